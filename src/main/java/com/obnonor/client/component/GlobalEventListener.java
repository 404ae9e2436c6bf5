/*
 * Forwards AWT key, mouse and mouse-motion events from every component passed to register to this
 * object's own listener lists, so a listener added here hears input from all of those components
 * at once. Each list is a Vector walked in insertion order, and the add methods ignore a listener
 * that is already present. Before any key press is forwarded, it goes through handleDebugKeys.
 * That method reads the session and can print documents, flush the log or open browser pages. The
 * source of the latest mouse press is kept until the next release, so
 * fireMouseReleaseOnLastPressedComponent can later send that component a synthetic release.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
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

public class GlobalEventListener implements KeyListener, MouseListener, MouseMotionListener
{
    /**
     * Listeners are called in the order they were added, and contains uses equals, so an equal
     * listener is only stored once.
     */
    private Vector _keyListeners = new Vector();
    private Vector _mouseListeners = new Vector();
    private Vector _mouseMotionListeners = new Vector();
    private ApplicationContext _context;
    /**
     * Set by mousePressed and set to null by mouseReleased, so null means no press is waiting for
     * its release.
     */
    private Component _lastPressedComponent;
    
    public GlobalEventListener(ApplicationContext c)
    {
        _context = c;
    }
    
    /**
     * Dispatches a synthetic mouse release to the component that last
     * received a mouse press, so it does not stay in a pressed state.
     */
    void fireMouseReleaseOnLastPressedComponent()
    {
        if (_lastPressedComponent==null)
            return;
            
		// The synthetic release has modifiers 0, position (-1,-1), click count 1 and no popup
		// trigger. When the component is registered here, dispatching it reaches mouseReleased
		// below, which clears the field.
		MouseEvent e = new MouseEvent(_lastPressedComponent,
									  MouseEvent.MOUSE_RELEASED,
									  System.currentTimeMillis(),
									  0,
									  -1,
									  -1,
									  1,
									  false);
		_lastPressedComponent.dispatchEvent(e);
    }
        
    /**
     * Adds this object as all three listener kinds. Pair it with unregister on the same component,
     * or that component keeps feeding events into the shared lists.
     */
    public void register(Component c)
    {
        c.addMouseListener(this);
        c.addMouseMotionListener(this);
        c.addKeyListener(this);
    }
    
    public void unregister(Component c)
    {
        c.removeMouseListener(this);
        c.removeMouseMotionListener(this);
        c.removeKeyListener(this);
    }
    
    public void addKeyListener(KeyListener l)
    {
        if (_keyListeners.contains(l))
            return;
        _keyListeners.addElement(l);
    }
    
    /**
     * removeElement drops only the first equal entry, and removing a listener that is absent does
     * nothing.
     */
    public void removeKeyListener(KeyListener l)
    {
        _keyListeners.removeElement(l);
    }
    
    public void addMouseListener(MouseListener l)
    {
        if (_mouseListeners.contains(l))
            return;
        _mouseListeners.addElement(l);
    }
    
    public void removeMouseListener(MouseListener l)
    {
        _mouseListeners.removeElement(l);
    }
    
    public void addMouseMotionListener(MouseMotionListener l)
    {
        if (_mouseMotionListeners.contains(l))
            return;
        _mouseMotionListeners.addElement(l);
    }
    
    public void removeMouseMotionListener(MouseMotionListener l)
    {
        _mouseMotionListeners.removeElement(l);
    }
    
    /**
     * Read from the session parameters on every call. Only the exact string "true" turns the keys
     * on, and a missing parameter gives null, which compares false.
     */
    private boolean debugKeysEnabled()
    {
    	String s = _context.getSession().getParameter("debug-keys-enabled");
    	return "true".equals(s);
    }
    
    /**
     * At most one branch runs per event: F2 prints the UI document, F1 prints it as XML, F3 and F4
     * open service pages, F5 dumps user documents and F9 flushes the log. F9 is the only key that
     * works without the debug-keys parameter.
     */
    private void handleDebugKeys(KeyEvent e)
    {
        // The session must be a ClientSessionImpl for this cast, and a null session ends the
        // method before debugKeysEnabled reads the session.
        ClientSessionImpl clientSession = (ClientSessionImpl) _context.
            getSession();
        if (clientSession == null)
        {
        	return;
        }
    	
    	if (e.getKeyCode() == KeyEvent.VK_F2 && debugKeysEnabled())
    	{
    		System.out.println(clientSession.getDocumentRegistry().getUiDocument());
    	}
    	else if (e.getKeyCode() == KeyEvent.VK_F1 && debugKeysEnabled())
    {
            System.out.println(clientSession.getDocumentRegistry().getUiDocument().toXml(true));
    	}
        else if (e.getKeyCode() == KeyEvent.VK_F9)
        {
            clientSession.flushLog();
        }
        else if (e.getKeyCode() == KeyEvent.VK_F3 && debugKeysEnabled())
        {
            try
            {
                // The window name comes from the context path with each '/' turned into 'x'. For
                // example, "/app" gives "xapp" plus "Services", which is "xappServices". A
                // MalformedURLException leaves the key with no effect.
                clientSession.getNetService().openBrowser( 
                        "/Obnonor/Services/index.jsp",
                        clientSession.getApplicationContextPath().replace('/', 'x')   
                        + "Services");
            }
            catch (MalformedURLException e1)
            {
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_F4 && debugKeysEnabled())
        {
            try
            {
                // Same page as F3 with the session id added as a query parameter, opened in a
                // window named with the "SessionInfo" suffix.
                clientSession.getNetService().openBrowser( 
                        "/Obnonor/Services/index.jsp?session="
                        + clientSession.getSessionId(),
                        clientSession.getApplicationContextPath().replace('/', 'x')   
                        + "SessionInfo");
            }
            catch (MalformedURLException e1)
            {
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_F5 && debugKeysEnabled())
        {
            System.out.println("All User Documents Registered:");
            DocumentRegistry registry = clientSession.getDocumentRegistry();
            // Client-only documents are printed first, then the shared ones. Each name is looked
            // up again through findDocument before its XML is printed.
            String[] names = 
                registry.getUserDocumentNames(DocumentLocation.CLIENT);
            for (int i = 0; i < names.length; i++)
            {
                Document doc = registry.findDocument(names[i]);
                System.out.println("\n== Name: \"" + names[i] + "\" === " +
                        "Location: \"Client\" " +
                        "=================================\n");
                System.out.println(doc.toXml(true));
            }
            names = 
                registry.getUserDocumentNames(
                        DocumentLocation.CLIENT_AND_SERVER_SHARED);
            for (int i = 0; i < names.length; i++)
            {
                Document doc = registry.findDocument(names[i]);
                System.out.println("\n== Name: \"" + names[i] + "\" === " +
                        "Location: \"Client and Server Shared\" " +                        
                        "=================================\n");
                System.out.println(doc.toXml(true));
            }
        }
    }
    
    public void keyPressed(KeyEvent e)
    {
        // Debug handling runs first, and the event is still forwarded to every listener even when
        // a debug key matched.
        handleDebugKeys(e);
        // The size is read again on each pass, so a listener added during dispatch is called in
        // the same pass.
        for (int i = 0; i < _keyListeners.size(); i++)
        {
            ((KeyListener)_keyListeners.elementAt(i)).keyPressed(e);
        }
    }
    
    public void keyTyped(KeyEvent e)
    {
        for (int i = 0; i < _keyListeners.size(); i++)
        {
            ((KeyListener)_keyListeners.elementAt(i)).keyTyped(e);
        }
    }
    
    public void keyReleased(KeyEvent e)
    {
        for (int i = 0; i < _keyListeners.size(); i++)
        {
            ((KeyListener)_keyListeners.elementAt(i)).keyReleased(e);
        }
    }
    
    public void mousePressed(MouseEvent e)
    {
        // Recorded before forwarding so that fireMouseReleaseOnLastPressedComponent can target
        // this component. The cast relies on events coming from registered Components.
        _lastPressedComponent = (Component) e.getSource();

        for (int i = 0; i < _mouseListeners.size(); i++)
        {
            ((MouseListener)_mouseListeners.elementAt(i)).mousePressed(e);
        }

    }
    
    public void mouseReleased(MouseEvent e)
    {
        // Cleared before listeners run, so a listener that calls
        // fireMouseReleaseOnLastPressedComponent from here sends nothing.
        _lastPressedComponent = null;
        for (int i = 0; i < _mouseListeners.size(); i++)
        {
            ((MouseListener)_mouseListeners.elementAt(i)).mouseReleased(e);
        }
    }
    
    public void mouseClicked(MouseEvent e)
    {
        for (int i = 0; i < _mouseListeners.size(); i++)
        {
            ((MouseListener)_mouseListeners.elementAt(i)).mouseClicked(e);
        }
    }
    
    public void mouseEntered(MouseEvent e)
    {
        for (int i = 0; i < _mouseListeners.size(); i++)
        {
            ((MouseListener)_mouseListeners.elementAt(i)).mouseEntered(e);
        }
    }
    
    public void mouseExited(MouseEvent e)
    {
        for (int i = 0; i < _mouseListeners.size(); i++)
        {
            ((MouseListener)_mouseListeners.elementAt(i)).mouseExited(e);
        }
    }
    
    public void mouseMoved(MouseEvent e)
    {
        // Motion events go only to the motion list; the plain mouse listeners never see them.
        for (int i = 0; i < _mouseMotionListeners.size(); i++)
        {
            ((MouseMotionListener)_mouseMotionListeners.
                    elementAt(i)).mouseMoved(e);
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        for (int i = 0; i < _mouseMotionListeners.size(); i++)
        {
            ((MouseMotionListener)_mouseMotionListeners.
                    elementAt(i)).mouseDragged(e);
        }
    }
}
