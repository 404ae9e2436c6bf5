/*
 * Adapts the FocusManager to two kinds of focus containers. ContainerPanel instances are asked
 * directly; any JComponent is reached through the SwingBridge handler that the session's UI
 * content handler maps to that peer. Each hook checks ContainerPanel first, so a class that is
 * both is handled as a ContainerPanel.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.xal.SwingBridge;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

public class InputRouter extends FocusManager implements KeyListener {

    protected InputRouter(ClientContext clientSession, ClientPanel contentPane) {
        super(clientSession, contentPane);
    }

    /**
     * Tab order comes from the ContainerPanel itself or from a JComponent's TAB_INDEX_PROPERTY
     * client property. -1 means none, including a JComponent without that property.
     */
    protected int getTabIndex(Component comp) {
        if (comp instanceof ContainerPanel) {
            return ((ContainerPanel) comp).getTabOrder();
        }

        if (isCustomFocusable(comp)) {
            // The cast expects the property to hold an Integer; any other type throws
            // ClassCastException.
            Integer tabIndex = (Integer) (((JComponent) comp).getClientProperty(EditorStrings.TAB_INDEX_PROPERTY));
            if (tabIndex != null) {
                return tabIndex.intValue();
            }
        }

        return -1;
    }

    protected boolean isCustomFocusable(Component comp) {
        return false || (comp instanceof JComponent);
    }


    // answers the queried active state of the container
    boolean isFocusRoot(Container cont) {
        boolean rc = false;
        if (cont instanceof ContainerPanel) {
            rc = ((ContainerPanel) cont).isFocusActive();
        } else if (isCustomFocusable(cont)) {
            // A JComponent without a SwingBridge handler is never an active focus root.
            AbstractTagImpl td = client.getSession().getUiContentHandler().getHandlerForPeer(cont);
            if ((td instanceof SwingBridge)) {
                rc = ((SwingBridge) td).isActive();
            }
        }
        return rc;
    }

    void notifyFocus(Container cont, boolean active, Component newComp, InputEvent event) {
        if (cont instanceof ContainerPanel) {
            ((ContainerPanel) cont).setFocusActive(active, newComp, event);
        } else if (isCustomFocusable(cont)) {
            AbstractTagImpl td = client.getSession().getUiContentHandler().getHandlerForPeer(cont);
            if ((td instanceof SwingBridge)) {
                ((SwingBridge) td).setActive(active, newComp, event);
            }
        }
    }

    /**
     * For a ContainerPanel, ownership decides. Other containers match themselves or any
     * descendant, and a null container matches nothing.
     */
    boolean containsComponent(Container cont, Component comp) {
        boolean rc = false;
        if (cont instanceof ContainerPanel) {
            rc = ((ContainerPanel) cont).isOwnerOf(comp);
        } else if (cont != null) {
            rc = (cont == comp || cont.isAncestorOf(comp));
        }
        return rc;
    }

    /**
     * A ContainerPanel follows its logical parent rather than its AWT parent.
     */
    Container getFocusParent(Container cont) {
        Container par = null;
        if (cont instanceof ContainerPanel) {
            par = ((ContainerPanel) cont).getLogicalParent();
        } else {
            par = cont.getParent();
        }

        return par;
    }
}
