/*
 * Hosts child components in a ChildPeer and routes each one by its component type. Dialogs are
 * handed to the peer, editors go onto the layered pane, and everything else joins the content pane
 * with any layout constraint. componentBridgeRemoved checks the same types in the same order, so
 * each child is removed from the container it was added to. Layout bridges are attached to the
 * content pane, the container that receives ordinary children.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.AbstractDialog;
import unnamed.ChildPeer;
import unnamed.ElementEditor;
import unnamed.LayeredPane;

/**
 * Bridge for a desktop pane. Dialogs are handed to the pane, editors go to its
 * layered pane and all other children are added to its content pane.
 */
public class DesktopPaneBridge  extends PanelBridge {

    protected void createUiComponent() {
        setUiComponent(new ChildPeer(getApplicationContext()));
    }

    public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge kid) {
        Container kidComponent = kid.getUiComponent();
        ChildPeer childWidget = (ChildPeer) getUiComponent();
        Container contentPane = childWidget.getContentPane();
        LayeredPane layeredPane = childWidget.getLayeredPane();
        if (kidComponent instanceof AbstractDialog) {
            childWidget.addDialog((AbstractDialog)kidComponent);
        } else if (kidComponent instanceof ElementEditor) {
            // Editors are placed on layer 300 of the layered pane rather than in the content pane,
            // so the layout bridge does not lay them out.
            layeredPane.addToLayer(kidComponent, 300);
        } else {
            int index = e.getIndex();
            Object constraint = null;
            // A constraint is looked up only when a layout bridge is present and the kid is a
            // ContainerBridge; otherwise null is passed to add.
            if (getLayoutBridge() != null && kid instanceof ContainerBridge) {
                constraint = getLayoutBridge().getConstraintForChild((ContainerBridge) kid);
            }
            // The element index from the event is translated into a content pane index before the
            // component is inserted.
            contentPane.add(kidComponent, constraint, translateIndexToContainerIndex(index, contentPane));
        }
    }

    public void layoutBridgeAdded(StructureChangeEvent e, LayoutBridge layoutBridge) {
        setLayoutBridge(layoutBridge, ((ChildPeer) getUiComponent()).getContentPane());
    }

    public void layoutBridgeRemoved(StructureChangeEvent e, LayoutBridge layoutBridge) {
        setLayoutBridge(null, ((ChildPeer) getUiComponent()).getContentPane());
    }


    public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge kid) {
        ChildPeer childWidget = (ChildPeer) getUiComponent();
        Container contentPane = childWidget.getContentPane();
        Container layeredPane = childWidget.getLayeredPane();
        Container kidComponent = kid.getUiComponent();
        if (kidComponent instanceof AbstractDialog) {
            childWidget.removeDialog((AbstractDialog)kidComponent);
        } else if (kidComponent instanceof ElementEditor) {
            layeredPane.remove(kidComponent);
        } else {
            contentPane.remove(kidComponent);
        }

    }
}
