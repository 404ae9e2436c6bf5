/*
 * Acts as a single key, mouse and mouse-motion listener that can be attached to components. It
 * re-dispatches every event it receives to its own lists of registered listeners, in registration
 * order. Key presses pass through debug-key handling before being forwarded. The component that
 * got the last mouse press is remembered until a release arrives, so sendMouseRelease can
 * synthesize the missing release for it. The ApplicationContext supplies the session that the
 * debug keys use.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.util.Vector;
import com.obnonor.client.ApplicationContext;

public class InputEventRouter implements KeyListener, MouseListener, MouseMotionListener {

    /**
     * Each list holds a listener at most once, because the add methods skip one that is already
     * present by equals.
     */
    private Vector keyListeners = new Vector();
    private Vector mouseListeners = new Vector();
    private Vector motionListeners = new Vector();
    private ApplicationContext session;
    /**
     * Set on mouse press and cleared on release; non-null means a press is still outstanding.
     */
    private Component pressedSource;


    public InputEventRouter(ApplicationContext context) {
        this.session = context;
    }

    /**
     * Does nothing unless a press is outstanding. The synthetic release has no modifiers, position
     * -1,-1 and a click count of 1. When this router is attached to that component, the release
     * comes back through mouseReleased, which clears pressedSource and forwards it to the mouse
     * listeners.
     */
    void sendMouseRelease() {
        if (pressedSource == null) { return; }
        java.awt.event.MouseEvent me = new java.awt.event.MouseEvent(pressedSource,
                                                                     MouseEvent.MOUSE_RELEASED,
                                                                     System.currentTimeMillis(),
                                                                     0, -1, -1,1, false);
        pressedSource.dispatchEvent(me);
    }


    /**
     * Attach and detach should be paired per component: AWT accepts the same listener twice, so a
     * double attach would forward each event twice.
     */
    public void attachTo(Component comp)
    {
        comp.addMouseListener(this);
        comp.addMouseMotionListener(this);
        comp.addKeyListener(this);
    }

    public void detachFrom(Component comp)
    {
        comp.removeMouseListener(this);
        comp.removeMouseMotionListener(this);
        comp.removeKeyListener(this);
    }

    public void addKeyListener(KeyListener listener) {
        if (keyListeners.contains(listener))
            return;
        keyListeners.addElement(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        keyListeners.removeElement(listener);
    }

    public void addMouseListener(MouseListener listener) {
        if (mouseListeners.contains(listener))
            return;
        mouseListeners.addElement(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        mouseListeners.removeElement(listener);
    }

    public void addMouseMotionListener(MouseMotionListener listener) {
        if (motionListeners.contains(listener))
            return;
        motionListeners.addElement(listener);
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        motionListeners.removeElement(listener);
    }


    /**
     * Only the exact parameter value "true" enables the debug keys.
     */
    private boolean isDebugKeysEnabled() {
        return "true".equals(session.getSession().getParameter("debug-keys-enabled"));
    }

    /**
     * Requires the session to be a ClientSessionImpl and does nothing when it is null. F9 flushes
     * the log whether or not debug keys are enabled, while F1 to F5 act only when they are. F1
     * prints the UI document as XML, F2 prints its string form, F3 and F4 open service pages and
     * F5 prints every user document.
     */
    private void handleDebugKey(KeyEvent event) {
        ClientSessionImpl sess = (ClientSessionImpl) session.getSession();
        if (sess == null) { return; }

        if (event.getKeyCode() == KeyEvent.VK_F1 && isDebugKeysEnabled()) {
            System.out.println(sess.getDocumentRegistry().getUiDocument().toXml(true));
        }
        else if (event.getKeyCode() == KeyEvent.VK_F2 && isDebugKeysEnabled()) {
            System.out.println(sess.getDocumentRegistry().getUiDocument());
        }
	else if (event.getKeyCode() == KeyEvent.VK_F9) {
	    sess.flushLog();
	}
        else if (event.getKeyCode() == KeyEvent.VK_F3 && isDebugKeysEnabled()) {
            try {
                // The window name is the context path with each slash replaced by x plus a suffix,
                // so a path of /shop gives xshopServices.
                sess.getNetService().openBrowser("/Obnonor/Services/index.jsp",
                                                    sess.getApplicationContextPath().replace('/', 'x') + "Services");
            }
            catch (MalformedURLException e) {}
        }
        else if (event.getKeyCode() == KeyEvent.VK_F4 && isDebugKeysEnabled()) {
            try {
                // Passes the session id as a query parameter and uses a window name ending in
                // SessionInfo.
                sess.getNetService().openBrowser("/Obnonor/Services/index.jsp?session=" + sess.getSessionId(),
                                                    sess.getApplicationContextPath().replace('/', 'x') + "SessionInfo");
            }
            catch (MalformedURLException e) {}
        }
        else if (event.getKeyCode() == KeyEvent.VK_F5 && isDebugKeysEnabled()) {
            System.out.println("All User Documents Registered:");
            DocumentRegistry reg = sess.getDocumentRegistry();
            // Client documents are printed first, then those shared between client and server,
            // each under a header with its name and location.
            String[] docNames = reg.getUserDocumentNames(DocumentLocation.CLIENT);
            for (int i=0; i < docNames.length; i++) {
                Document doc = reg.findDocument(docNames[i]);
                System.out.println("\n== Name: \""+ docNames[i] + "\" === Location: \"Client\" "+
                                    "=================================\n");
                System.out.println(doc.toXml(true));
            }
            docNames = reg.getUserDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
            for (int i=0; i < docNames.length; i++) {
                Document doc = reg.findDocument(docNames[i]);
                System.out.println("\n== Name: \""+ docNames[i] + "\" === Location: \"Client and Server Shared\" "+
                                    "=================================\n");
                System.out.println(doc.toXml(true));
            }
        }
    }

    /**
     * Debug keys are handled before forwarding, so listeners still receive F-key presses after the
     * debug action has run.
     */
    public void keyPressed(KeyEvent e) {

        handleDebugKey(e);

        for (int i = 0; i < keyListeners.size(); i++)
            ((KeyListener)keyListeners.elementAt(i)) .keyPressed(e);
    }

    public void keyTyped(KeyEvent e) {
        for (int i = 0; i < keyListeners.size(); i++)
            ((KeyListener)keyListeners.elementAt(i)).keyTyped(e);
    }

    public void keyReleased(KeyEvent e) {
        for (int i = 0; i < keyListeners.size(); i++)
            ((KeyListener)keyListeners.elementAt(i)).keyReleased(e);
    }

    public void mousePressed(MouseEvent e) {
        // The cast assumes the source is a Component, which holds for events from components this
        // router is attached to.
        pressedSource = (Component) e.getSource();
        for (int i = 0; i < mouseListeners.size(); i++)
            ((MouseListener)mouseListeners.elementAt(i)).mousePressed(e);
    }

    public void mouseReleased(MouseEvent e) {
        pressedSource = null;
        for (int i = 0; i < mouseListeners.size(); i++)
            ((MouseListener)mouseListeners.elementAt(i)).mouseReleased(e);
    }

    public void mouseClicked(MouseEvent e) {
        for (int i = 0; i < mouseListeners.size(); i++)
            ((MouseListener)mouseListeners.elementAt(i)).mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e) {
        for (int i = 0; i < mouseListeners.size(); i++)
            ((MouseListener)mouseListeners.elementAt(i)).mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        for (int i = 0; i < mouseListeners.size(); i++)
            ((MouseListener)mouseListeners.elementAt(i)).mouseExited(e);
    }

    public void mouseMoved(MouseEvent e) {
        for (int i = 0; i < motionListeners.size(); i++)
            ((MouseMotionListener)motionListeners.elementAt(i)).mouseMoved(e);
    }

    public void mouseDragged(MouseEvent e) {
        for (int i = 0; i < motionListeners.size(); i++)
            ((MouseMotionListener)motionListeners.elementAt(i)).mouseDragged(e);
    }

}
