package com.obnonor.client.tags.xal;

import com.obnonor.client.bridges.xal.PanelBridge;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.LayoutManager;

/**
 * Base bridge for the xal layout panes: a panel that owns its layout manager and gives each
 * child component the constraint a subclass reads from the child's attributes.
 */
public abstract class LayoutPaneBridge extends PanelBridge {
    /**
     * The array order fixes each name's position: START 0, CENTER 1, END 2.
     */
    public static final String[] ALIGN_NAMES = { START, CENTER, END };

    private LayoutManager _layoutManager = null;

    /**
     * The layout manager is created right after the panel, before the attributes are parsed,
     * because attribute handlers configure it.
     */
    protected void createUiComponent() {
        super.createUiComponent();
        createLayoutManager();
    }

    protected abstract void createLayoutManager();

    /**
     * Final, so the field and the layout set on the panel are always updated together.
     */
    public final void setLayoutManager(LayoutManager layoutManager) {
        _layoutManager = layoutManager;
        getUiComponent().setLayout(layoutManager);
    }

    public final LayoutManager getLayoutManager() {
        return _layoutManager;
    }

    public Object getConstraintForChild(ContainerBridge child) {
        // The default gives every child no constraint; subclasses override this to read one from
        // the child.
        return null;
    }

    public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge bridge) {
        Component c = bridge.getUiComponent();
        // Children that are not ContainerBridges are always added with a null constraint.
        Object constraint = null;
        if (bridge instanceof ContainerBridge) {
            constraint = getConstraintForChild((ContainerBridge) bridge);
        }
        // The element index from the event is first turned into a position in the AWT container.
        int index = translateIndexToContainerIndex(e.getIndex(), getUiComponent());
        getUiComponent().add(c, constraint, index);
    }
}
