/*
 * Fans out keyboard and mouse events from each component given to attachListeners to separately
 * registered key, mouse and mouse-motion handlers, in registration order. It remembers the
 * component that got the last press without a release, so sendMouseRelease can send the missing
 * release. Key presses first pass through function-key handling: F9 prints memory usage every
 * time, while F1 to F5 dump the UI or user documents or open service pages only when the session's
 * debug parameter is "true".
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.SessionContext;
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

public class InputEventDispatcher implements KeyListener, MouseListener, MouseMotionListener
{
	private Vector keyListeners = new Vector();
	private Vector mouseListeners = new Vector();
	private Vector mouseMotionListeners = new Vector();
	
	private SessionContext session;
	
	/**
	 * Set on each press and cleared on each release, so it is non-null only between a press and
	 * its release.
	 */
	private Component pressedComponent;
	
	/**
	 * Maximum number of characters per println in printLong.
	 */
	private int printChunkSize = 10200;
	
	public InputEventDispatcher(SessionContext session)
	{
	    this.session = session;
	}
    
    /**
     * Does nothing when no press is pending. Otherwise it dispatches a MOUSE_RELEASED at (-1,-1)
     * with click count 1 and no modifiers; while this dispatcher is still attached to that
     * component, the event reaches mouseReleased here and clears pressedComponent.
     */
    void sendMouseRelease()
    {            
        if (pressedComponent == null)
            return;
            
        MouseEvent me = new MouseEvent(pressedComponent, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, -1, -1, 1, false);
        pressedComponent.dispatchEvent(me);
    }
	
	public void attachListeners(Component trackComp)
	{
		trackComp.addMouseListener(this);
		trackComp.addMouseMotionListener(this);
		trackComp.addKeyListener(this);
	}
	
	public void detachListeners(Component trackComp)
	{
		trackComp.removeMouseListener(this);
		trackComp.removeMouseMotionListener(this);
		trackComp.removeKeyListener(this);
	}
	
	public void addKeyHandler(KeyListener listener)
	{
		// Duplicate registrations are ignored, so each handler is called once per event; the mouse
		// and motion add methods do the same.
		if (keyListeners.contains(listener) != false) 
			return;
		
		keyListeners.addElement(listener);
	}
	
	public void removeKeyHandler(KeyListener oldListener)
	{
		keyListeners.removeElement(oldListener);
	}
	
	public void addMouseHandler(MouseListener listener)
	{
		if (mouseListeners.contains(listener) != false) 
			return;
		
		mouseListeners.addElement(listener);
	}
	
	public void removeMouseHandler(MouseListener oldListener)
	{
		mouseListeners.removeElement(oldListener);
	}
	
	public void addMouseMotionHandler(MouseMotionListener listener)
	{
		if (mouseMotionListeners.contains(listener) != false) 
			return;
		
		mouseMotionListeners.addElement(listener);
	}
	
	public void removeMouseMotionHandler(MouseMotionListener oldListener)
	{
		mouseMotionListeners.removeElement(oldListener);
	}
	
private boolean isDebugEnabled()
{
	// The parameter must equal "true" exactly; a missing value or any other case turns the debug
	// keys off.
	return "true".equals(session.getClientSession().getParameter(ClientConstants.DEBUG_PARAM));
}


	/**
	 * Runs before any handler sees the press and never consumes it, so handlers still receive
	 * function keys. A null client session skips all of them.
	 */
	private void handleDebugKey(KeyEvent e)
	{
		ClientSessionImpl session = (ClientSessionImpl)this.session.getClientSession();
		if (session != null)
		{
			if ((e.getKeyCode() == KeyEvent.VK_F2) && isDebugEnabled())
			{
				// Print the UI Document to the console.
				printLong(session.getDocumentRegistry().getUiDocument().toString());
			}
			else if ((e.getKeyCode() == KeyEvent.VK_F1) && isDebugEnabled())
			{
				// Print the UI Document to the console as XML.
				printLong(session.getDocumentRegistry().getUiDocument().toXml(true));
			}
			else if (e.getKeyCode() == KeyEvent.VK_F9)
			{
				// F9 is the only key here that does not need the debug parameter.
				session.printMemoryUsage();
			}
			else if ((e.getKeyCode() == KeyEvent.VK_F3) && isDebugEnabled())
			{
				// Open the services page in a browser.
				try
				{
					// The second argument is the context path with each '/' turned into 'x' plus a
					// suffix, e.g. "/app" gives "xappServices"; a MalformedURLException is
					// swallowed.
					session.getRequestService().openBrowser("/Obnonor/Services/index.jsp",
					session.getApplicationContextPath().replace('/', 'x') + "Services");
				}
				catch(MalformedURLException ex)
				{
				}
			}
			else if ((e.getKeyCode() == KeyEvent.VK_F4) && isDebugEnabled())
			{
				// Open the session info page in a browser.
				try
				{
					session.getRequestService().openBrowser("/Obnonor/Services/index.jsp?session=" + session.getSessionId(),
					session.getApplicationContextPath().replace('/', 'x') + "SessionInfo");
				}
				catch(MalformedURLException ex)
				{
				}
			}
			else if ((e.getKeyCode() == KeyEvent.VK_F5) && isDebugEnabled())
			{
				// Print all registered user documents to the console.
				System.out.println("All User Documents Registered:");
				DocumentRegistry docReg = session.getDocumentRegistry();
				// Client-only documents are printed first, then documents shared between client
				// and server.
				String[] names = docReg.getUserDocumentNames(DocumentLocation.CLIENT);
				for (int i = 0; i < names.length; i++)
				{
					Document doc = docReg.findDocument(names[i]);
					System.out.println("\n== Name: \"" + names[i] + "\" === " + "Location: \"Client\" " +
					"=================================\n");
					printLong(doc.toXml(true));
				}

				names = docReg.getUserDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
				for (int i = 0; i < names.length; i++)
				{
					Document doc = docReg.findDocument(names[i]);
					System.out.println("\n== Name: \"" + names[i] + "\" === " + "Location: \"Client and Server Shared\" " +
					"=================================\n");
					printLong(doc.toXml(true));
				}
			}
		}
	}
	
	/**
	 * Prints a string to the console in chunks of at most printChunkSize characters.
	 */
	private void printLong(String str)
	{
		int length = str.length();
		
		// Longer strings print as consecutive substrings on separate lines: 25000 characters with
		// a chunk size of 10200 print as 10200, 10200 and 4600.
		if (length > this.printChunkSize)
		{
			int start = 0;
			int end = this.printChunkSize;
			
			while (start < length)
			{
				if (end > length)
				{
					end = length;
				}
				
				System.out.println(str.substring(start, end));
				
				start = end;
				end += this.printChunkSize;
			}
		}
		else
		{
			System.out.println(str);
		}
	}
	
	public void keyPressed(KeyEvent e)
	{
		handleDebugKey(e);

		// Iterates by index over the live vector, so a handler added during dispatch is called in
		// the same pass.
		for (int i = 0; i < keyListeners.size(); i++)
			((KeyListener)keyListeners.elementAt(i)).keyPressed(e);
	}

	public void keyTyped(KeyEvent e)
	{
		for (int i = 0; i < keyListeners.size(); i++)
			((KeyListener)keyListeners.elementAt(i)).keyTyped(e);
	}

	public void keyReleased(KeyEvent e)
	{
		for (int i = 0; i < keyListeners.size(); i++)
			((KeyListener)keyListeners.elementAt(i)).keyReleased(e);
	}

	public void mousePressed(MouseEvent e)
	{
	    // Records the press source for sendMouseRelease.
	    this.pressedComponent = (Component)e.getSource();
	    
		for (int i = 0; i < mouseListeners.size(); i++)
			((MouseListener)mouseListeners.elementAt(i)).mousePressed(e);
	}

	public void mouseReleased(MouseEvent e)
	{
	    this.pressedComponent = null;

		for (int i = 0; i < mouseListeners.size(); i++)
			((MouseListener)mouseListeners.elementAt(i)).mouseReleased(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		for (int i = 0; i < mouseListeners.size(); i++)
			((MouseListener)mouseListeners.elementAt(i)).mouseClicked(e);
	}

	public void mouseEntered(MouseEvent e)
	{
		for (int i = 0; i < mouseListeners.size(); i++)
			((MouseListener)mouseListeners.elementAt(i)).mouseEntered(e);
	}

	public void mouseExited(MouseEvent e)
	{
		for (int i = 0; i < mouseListeners.size(); i++)
			((MouseListener)mouseListeners.elementAt(i)).mouseExited(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		for (int i = 0; i < mouseMotionListeners.size(); i++)
			((MouseMotionListener)mouseMotionListeners.elementAt(i)).mouseMoved(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		for (int i = 0; i < mouseMotionListeners.size(); i++)
			((MouseMotionListener)mouseMotionListeners.elementAt(i)).mouseDragged(e);
	}
}
