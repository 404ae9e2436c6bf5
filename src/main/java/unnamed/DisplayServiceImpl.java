/*
 * Implements the DisplayService by forwarding to the ClientSessionImpl. Elements are mapped to UI
 * peers through the session's content handler to capture images and to compute positions, bounds
 * and visible row or column indexes. Listener registration and update freezing go to the UI
 * manager. Every alert goes through the private showAlert into MessageDialog. Style sheets are
 * fetched, parsed and cached in the session. A synchronized depth counter lets nested
 * pushGlassPane and popGlassPane calls share one overlay, which is hidden only when the count
 * returns to zero.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.AppletContentBridge;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;

public class DisplayServiceImpl implements DisplayService {
    private ClientSessionImpl session;

    /**
     * Count of pushGlassPane calls not yet matched by popGlassPane; isGlassPaneShown reports it as
     * greater than zero.
     */
    private int glassPaneDepth = 0;

    public DisplayServiceImpl(ClientSessionImpl session) {
        this.session = session;
    }

    public void showStatus(String message) {
        session.getClientPanel().showStatus(message);
    }

    public Image captureElement(Element element, boolean interactive) {
        Image retval = null;

        AbstractTagImpl peerResult = session.getUiContentHandler().getHandlerForElement(element);

        // An element whose handler is not an AWT component bridge has no component to paint, so no
        // image is produced.
        if (!(peerResult instanceof AwtComponentBridge)) {
            return null;
        }

        Component resultComp = ((AwtComponentBridge)peerResult).getUiComponent();

        try {
            Dimension originalDim = resultComp.getSize();

            // In interactive mode the component is temporarily resized to its preferred size and
            // laid out, so the image shows all of its content; otherwise it is captured at its
            // current size.
            if (interactive) {
                // Set the size to the preferred size
                resultComp.setSize((int) resultComp.getPreferredSize().width,
                    (int) resultComp.getPreferredSize().height);
                // Now lay the component out at the specified size.
                session.getUiManager().getViewController().layoutComponent(resultComp);
            }

            // Capture the image at the current size
            Dimension prefDim = resultComp.getSize();
            retval = resultComp.createImage(prefDim.width, prefDim.height);
            resultComp.paint(retval.getGraphics());

            // Restores the saved size and re-runs layout, so capturing leaves the on-screen
            // component as it was.
            if (interactive) {
                // Now reset the original size
                resultComp.setSize(originalDim);
                // Now re-do the layout
                session.getUiManager().getViewController().layoutComponent(resultComp);
            }
        } catch (Exception e) {
            // A failure is printed, and the method returns null if it came before the image was
            // created, or the partly painted image otherwise.
            e.printStackTrace();
        }

        return retval;
    }

    public Point getLocationFromTop(Element element) {
        AbstractTagImpl peerResult = session.getUiContentHandler().getHandlerForElement(element);
        if (!(peerResult instanceof AwtComponentBridge)) {
            return new Point(0, 0);
        }

        Component resultComp = ((AwtComponentBridge)peerResult).getUiComponent();
        // Converts the component's screen position to coordinates relative to the root panel of
        // the "nxml" document. For example, a component at (300,250) on screen with the panel at
        // (100,50) gives (200,200).
        Point retval = resultComp.getLocationOnScreen();

        // Now get the application panel on screen
        Element rootElement = session.getDocumentRegistry().findDocument("nxml").getRootElement();
        // The root element's handler is cast to AppletContentBridge so that its panel's screen
        // origin can be read.
        AppletContentBridge rootBlip = (AppletContentBridge)
            session.getUiContentHandler().getHandlerForElement(rootElement);
        Point loc = rootBlip.getPanel().getLocationOnScreen();

        retval.x -= loc.x;
        retval.y -= loc.y;
        return retval;
    }

    public Rectangle getBounds(Element element) {
        AbstractTagImpl peerResult = session.getUiContentHandler().getHandlerForElement(element);
        if (!(peerResult instanceof AwtComponentBridge)) {
            // Elements without a component bridge report an empty rectangle at the origin instead
            // of null.
            return new Rectangle(0, 0, 0, 0);
        }

        Component resultComp = ((AwtComponentBridge)peerResult).getUiComponent();
        return resultComp.getBounds();
    }

   public void freezeUiUpdates(boolean freeze) {
        session.getUiManager().getViewController().freezeUpdates(freeze);
    }

    public int getUiUpdateFreezeCount() {
        return session.getUiManager().getViewController().getFreezeCount();
    }

    public void addKeyListener(final KeyListener listener) {
        session.getUiManager().getEventRouter().addKeyListener(listener);
    }

    public void removeKeyListener(final KeyListener listener) {
        session.getUiManager().getEventRouter().removeKeyListener(listener);
    }

    public void addMouseListener(final MouseListener listener) {
        session.getUiManager().getEventRouter().addMouseListener(listener);
    }

    public void removeMouseListener(final MouseListener listener) {
        session.getUiManager().getEventRouter().removeMouseListener(listener);
    }

    public void addMouseMotionListener(final MouseMotionListener listener) {
        session.getUiManager().getEventRouter().addMouseMotionListener(listener);
    }

    public void removeMouseMotionListener(final MouseMotionListener listener) {
        session.getUiManager().getEventRouter().removeMouseMotionListener(listener);
    }

    public int getVisualRowIndex(Element element) {
        TreeNode row = (TreeNode) session.getUiContentHandler().convertElementToPeer(
            element, TreeNode.class);
        // Returns -1 when the element has no TreeNode peer.
        if (row == null) {
            return -1;

        }
        // Check if any ancestors are not visible in which case
        // we return an index of -1.
        TreeNode node = row;
        // Walks from the row through every ancestor; if any of them is hidden, the row is not on
        // screen and -1 is returned.
        while (node != null) {
            if (!node.isVisible3()) {
                return -1;

            }
            node = node.getParent2();
        }

        // Starts from the row's index among its parent's children (prevSibling holds the parent)
        // and subtracts one for each hidden earlier child. For example, index 4 with children 1
        // and 3 hidden gives 2.
        int retval = row.getIndex();
        TreeNode prevSibling = (TreeNode) row.getParent2();
        if (prevSibling != null) {
            for (int i = retval - 1; i >= 0; i--) {
                TreeNode sibling = (TreeNode) prevSibling.getChild(i);
                if (!sibling.isVisible3()) {
                    retval--;

                }
            }
        }
        return retval;
    }

    public int getVisualColumnIndex(Element element) {
        ConfigurableControl column = (ConfigurableControl) session.getUiContentHandler().convertElementToPeer(
            element, ConfigurableControl.class);
        // Returns -1 when the element has no ConfigurableControl peer or the control is not in a
        // TreeTable; otherwise it returns the column's position in the table's column order.
        if (column == null) {
            return -1;

        }
        TreeTable treeTable = column.getTreeTable();
        if (treeTable == null) {
            return -1;

        }
        return treeTable.getColumnOrderIndex(column);
    }

    public Object modalAlert(String title, String text, int iconType, String[] buttonText,
        Object[] buttonReturn) {
        return showAlert(title, text, iconType, buttonText, buttonReturn, false, null);
    }

    public Object modalCustomButtonAlert(String title, String text, int iconType,
        Element[] customDiv, Object[] buttonReturn) {
        return showAlert(title, text, iconType, customDiv, buttonReturn, false, null);
    }

    public Object modalInputAlert(String title, String text, int iconType, String buttonText,
        String initInput) {
        // A null label leaves buttonTexts null, and showAlert then supplies a single Ok button;
        // that button maps to the return value "Ok", and the result is cast to String.
        String[] buttonTexts = null;
        if (buttonText != null) {
            buttonTexts = new String[] { buttonText };
        }
        return (String) showAlert(title, text, iconType, buttonTexts,
            new Object[] { "Ok" }, true, initInput);
    }

    public String modalInputAlert(String title, String text, int iconType, String okButtonText,
        String cancelButtonText, String initInput) {
        // Missing labels default to Ok and Cancel; these buttons map to the return values "Ok" and
        // null.
        if (okButtonText == null) {
            okButtonText = "Ok";
        }
        if (cancelButtonText == null) {
            cancelButtonText = "Cancel";
        }
        return (String) showAlert(title, text, iconType, new String[] {
            okButtonText, cancelButtonText }, new Object[] { "Ok", null }, true,
                initInput);
    }

    private Object showAlert(String title, String text, int iconType, Object[] buttonText,
        Object[] buttonReturn, boolean allowInput, String initInput) {
        // All alert variants arrive here; null labels become a single Ok button, and the dialog is
        // given the session's host frame and the session.
        if (buttonText == null) {
            buttonText = new String[] { "Ok" };
        }
        return MessageDialog.showMessageDialog(title, text, iconType, buttonText, buttonReturn,
            allowInput, initInput, session.getClientPanel().getHostFrame(), session);
    }

    public void loadStyleSheet(String url)
        throws NetServiceException, com.obnonor.xml.ParserException {
        // The downloaded bytes are decoded as UTF-8 before parsing, and a parsed sheet is added to
        // the cache only when parse returns non-null.
        byte[] charBuffer = session.retrieveBytes(url);
        String sheetText = null;
        try {
            sheetText = new String(charBuffer, "UTF8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        StyleSheet userStyle = StyleSheet.parse(sheetText, url);
        if (userStyle != null) {
            session.getStyleSheetCache().addStyleSheet(userStyle);
        }
    }

    public void unloadStyleSheet(String url) {
        // Removal passes a StyleSheet built only from the url as the key to remove from the cache.
        session.getStyleSheetCache().removeStyleSheet(new StyleSheet(url));
    }

    public synchronized void pushGlassPane(Cursor cursor) {
        // The depth is incremented before the glass pane lookup, so it stays balanced with
        // popGlassPane even when no root pane exists yet.
        glassPaneDepth = glassPaneDepth + 1;
        Component glassPane = getGlassPane();
        if (glassPane == null) {
            return;
        }

        glassPane.setVisible(true);
        glassPane.setCursor(cursor);
        session.getClientPanel().setCursor(cursor);
    }

    public synchronized void pushGlassPane() {
        // With no cursor given, the wait cursor is shown.
        pushGlassPane(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public synchronized void popGlassPane() {
        // Only the pop that brings the depth back to zero hides the overlay and restores default
        // cursors. For example, two pushes and one pop leave the overlay shown with depth 1.
        glassPaneDepth = glassPaneDepth - 1;

        if (glassPaneDepth == 0) {
            Component glassPane = getGlassPane();
            if (glassPane == null) {
                return;
            }

            glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            glassPane.setVisible(false);
            session.getClientPanel().setCursor(
                Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public boolean isGlassPaneShown() {
        return (glassPaneDepth > 0);
    }

    /**
     * Returns the overlay of the client panel's root LayeredPanel, or null while there is no root
     * pane.
     */
    private Container getGlassPane() {
        LayeredPanel rootPane = session.getClientPanel().getRootPane();
        if (rootPane == null) {
            return null;
        }

        return rootPane.getOverlay();
    }
}
