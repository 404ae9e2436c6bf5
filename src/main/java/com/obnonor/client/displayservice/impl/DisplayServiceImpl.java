/*
 * Carries out the display service for one client session by looking up each element's UI handler
 * through the session's UI content handler, or by handing the call to the application context's
 * repaint manager and global event listener. The glass pane is reference counted: each push shows
 * it, and only the pop that brings the count back to zero hides it, so pushes and pops must be
 * paired. All four modal alert methods go through showBlockingDialog, which supplies a default Ok
 * button and the host frame. Style sheets are fetched through the session, decoded as UTF-8,
 * parsed and added to the session's stylesheet set.
 */
package com.obnonor.client.displayservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.DocRootBridge;
import com.obnonor.client.component.NBlockingDialog;
import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.stylesheet.Stylesheet;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;

public class DisplayServiceImpl
	implements DisplayService
{
	private ClientSessionImpl _session;
	/**
	 * Number of pushGlassPane calls not yet matched by popGlassPane; it is raised even when no
	 * glass pane exists, so the matching pop still brings it back down.
	 */
	private int _glassPaneCount = 0;
	/**
	 * Set when the server told this session that it runs with an invalid license.
	 */
	private boolean _hadInvalidLicense = false;

	public DisplayServiceImpl(ClientSessionImpl session)
	{
		_session = session;
	}


	/**
	 * Only stores the flag; within this class it is read only by hadInvalidLicense.
	 */
	public void setHadInvalidLicense(boolean hadInvalidLicense)
	{
		_hadInvalidLicense = hadInvalidLicense;
	}

	public boolean hadInvalidLicense()
	{
		return _hadInvalidLicense;
	}

	public void showStatus(String message)
	{
		_session.getClientPanel().showStatus(message);
	}

	/* A simple, sample implementation of alert */
	public void alert(final String s,String title, int messageType)
	{
		// Null buttons make showBlockingDialog fall back to a single Ok button; the dialog's
		// return value is discarded.
		modalAlert(s,title,messageType,(String[])null,null);
	}

	public Image captureElement(Element e,boolean useElementDefaultSize)
	{
        Image im = null;
        // Only elements whose handler is an AwtComponentBridge have a component that can be
        // painted; for any other element the result is null.
        Object o = _session.getUiContentHandler().getHandlerForElement(e);
        if(!(o instanceof AwtComponentBridge))
        	return null;
        Component c = ((AwtComponentBridge)o).getUiComponent();
		try
		{
            Dimension oldSize = null;
			// The component is resized to its preferred size and validated at once so that its
			// layout matches before painting; for example, a 300x40 component that prefers 120x25
			// is painted into a 120x25 image and then set back to 300x40.
			if(useElementDefaultSize)
            {
                oldSize = c.getSize();
                c.setSize(c.getPreferredSize().width,c.getPreferredSize().height);
                _session.getApplicationContext().getRepaintManager().validateImmediately(c);
     
			}
            Dimension d = c.getSize();
            // Component.createImage returns null for a component that is not displayable; the
            // getGraphics call then throws, and the catch below returns null.
            im = c.createImage(d.width,d.height);
            Graphics offscreen = im.getGraphics();
            c.paint(offscreen);
            if(useElementDefaultSize)
            {
                c.setSize(oldSize);
                _session.getApplicationContext().getRepaintManager().validateImmediately(c);
            }
		}
        catch(Exception e1)
		{
			// The failure is only printed, and the method returns whatever image was created
			// before it, which may be null.
			e1.printStackTrace();
		}
		return im;
	}

	public java.awt.Point getLocationFromTop(Element e)
	{

		// Elements without an AWT component report the origin (0,0) rather than failing.
		Object bridge = _session.getUiContentHandler().getHandlerForElement(e);
        if(!(bridge instanceof AwtComponentBridge))
            return new java.awt.Point(0,0);

		// first get location of the component relative to the screen
		java.awt.Point p = ((AwtComponentBridge)bridge).getUiComponent().getLocationOnScreen();
		// now get location of the client panel on the screen.
		Element rootElement = _session.getDocumentRegistry().findDocument("nxml").getRootElement();
		// The root element of the "nxml" document maps to a DocRootBridge, whose client panel
		// supplies the origin for the result.
		bridge = _session.getUiContentHandler().getHandlerForElement(rootElement);
		Point appletPoint = ((DocRootBridge)bridge).getClientPanel().getLocationOnScreen();
		// Subtracting the panel's screen position makes the point relative to the client panel;
		// for example, a component at screen (500,300) with the panel at (100,50) gives (400,250).
		p.x -= appletPoint.x;
		p.y -= appletPoint.y;
		return p;
	}
    
    public Rectangle getBounds(Element e)
	{
		Object bridge = _session.getUiContentHandler().getHandlerForElement(e);
        if(!(bridge instanceof AwtComponentBridge))
            return new Rectangle(0,0,0,0);

        // Component.getBounds is relative to the component's parent container, not to the client
        // panel as getLocationFromTop is.
        return ((AwtComponentBridge)bridge).getUiComponent().getBounds();
    }

	public void freezeUiUpdates(boolean truth)
	{
		// The freeze state lives in the repaint manager, so getUiUpdateFreezeCount reads the state
		// changed here.
		_session.getApplicationContext().getRepaintManager().freezeUpdates(truth);
	}

	public int getUiUpdateFreezeCount()
	{
		return _session.getApplicationContext().getRepaintManager().getUpdateFreezeCount();
	}

    public void addKeyListener(KeyListener kl)
    {
        // Listeners are registered on the application context's global event listener rather than
        // on a single component, which is how they receive events from every element.
        _session.getApplicationContext().getGlobalEventListener().addKeyListener(kl);
    }

    public void removeKeyListener(KeyListener kl)
    {
        _session.getApplicationContext().getGlobalEventListener().removeKeyListener(kl);
    }

    public void addMouseListener(MouseListener ml)
    {
        _session.getApplicationContext().getGlobalEventListener().addMouseListener(ml);
    }

    public void removeMouseListener(MouseListener ml)
    {
        _session.getApplicationContext().getGlobalEventListener().removeMouseListener(ml);
    }

    public void addMouseMotionListener(MouseMotionListener ml)
    {
        _session.getApplicationContext().getGlobalEventListener().addMouseMotionListener(ml);
    }

    public void removeMouseMotionListener(MouseMotionListener ml)
    {
        _session.getApplicationContext().getGlobalEventListener().removeMouseMotionListener(ml);
    }

    /**
     * Returns the visual row index for the specified row element, not counting
     * hidden siblings before it. Returns -1 if the row or one of its ancestors
     * is hidden, or if the element is not a treetable row.
     */
    public int getVisualRowIndex(Element e)
    {
        // Asking for an NRow peer yields null for any element that is not a treetable row.
        NRow row = (NRow)_session.getUiContentHandler().convertElementToPeer(e,NRow.class);
        if(row == null)
            return -1;

        int rowIndex;
        // Walks from the row up through its parents; if any of them, the row included, is hidden,
        // the row has no visual index.
        for(NRow r = row;r != null;)
        {
            if(!r.isVisible())
                return -1;
            else
                r = r.getParent();
        }
        // Starts from the row's position among its siblings and subtracts one for each hidden
        // sibling before it; for example, index 4 with siblings 1 and 3 hidden gives 2.
        rowIndex = row.getIndex();
        NRow parent = row.getParent();
        int startIndex = rowIndex;
		if(parent != null)
		{
			for(int i=startIndex-1;i >=0;i--)
			{
				if(!parent.getChild(i).isVisible())
					rowIndex--;
			}
			return rowIndex;
		}
		else 
			return rowIndex;
    }

    public int getVisualColumnIndex(Element columnElement)
    {
        // Elements that are not treetable columns, or columns not attached to a table, return -1.
        NColumn column = (NColumn)_session.getUiContentHandler().convertElementToPeer(columnElement,NColumn.class);
        if(column == null)
            return -1;
        NTreeTable table = column.getTreeTable();

        if(table == null)
            return -1;
        return table.getColumnOnScreenIndex(column);
    }
    
    public Object modalAlert(String text,String title,int messageType,String[] buttons,Object[] buttonValues)
    {
    	// Both button-based alerts share showBlockingDialog without a text field and differ only
    	// in whether the buttons are labels or elements.
    	return showBlockingDialog(text, title, messageType, buttons, buttonValues, false, null);
    }

    public Object modalCustomButtonAlert(String text,String title,int messageType,Element[] buttons,Object[] buttonValues)
    {
    	return showBlockingDialog(text, title, messageType, buttons, buttonValues, false, null);
    }

    public Object modalInputAlert(String text,String title,int messageType,String buttonLabel,String initialValue)
    {
        String[] buttons = null;
        if(buttonLabel != null)
            buttons = new String[]{buttonLabel};
        // The single value "Ok" pairs with the one button; when the label is null,
        // showBlockingDialog's default Ok button is used instead.
        Object[] buttonValues = new Object[]{"Ok"};

        return (String)showBlockingDialog(text, title, messageType, buttons, buttonValues, true, initialValue);
    }
    
    public String modalInputAlert(String text,String title,int messageType,String okButtonLabel,String cancelLabel,String initialValue)
    {
        if(okButtonLabel == null)
        	okButtonLabel = "Ok";
        
        if(cancelLabel == null)
        	cancelLabel = "Cancel";
        
        String[] buttons = new String[]{okButtonLabel,cancelLabel};
        // The cancel button maps to null, which is how a cancelled input is reported as null.
        Object[] buttonValues = new Object[]{"Ok",null};
        
        return (String)showBlockingDialog(text, title, messageType, buttons, buttonValues, true, initialValue);
    }    
    
    private Object showBlockingDialog(String text, String title, int messageType,Object[] buttons, Object[] buttonValues, boolean hasTextfield, String initalValue)
    {
    	// Only the labels are defaulted; buttonValues is passed through unchanged, even when null.
    	if(buttons == null)
    		buttons = new String[]{"Ok"};
       	
		// The client panel's host frame becomes the owner of the dialog.
		Frame topFrame = _session.getClientPanel().getHostFrame();
		
	      Object returnValue =
	      		NBlockingDialog.showDialog(text,title,messageType,buttons,buttonValues,hasTextfield,initalValue,topFrame,_session);

	      return returnValue;
    }

    public void loadStyleSheet(String location)
        throws NetServiceException,ParserException
    {
        // A failed load throws NetServiceException to the caller before any decoding happens.
        byte[] bytes = _session.loadFile(location);
        String s = null;
        try
        {
            s= new String(bytes,"UTF8");
        } catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // A parse error throws ParserException; a null result adds nothing to the set.
        Stylesheet newSheet = Stylesheet.parseStyleSheet(s,location);
		if(newSheet != null)
        	_session.getStylesheetSet().addStyleSheet(newSheet);
    }

    public void unloadStyleSheet(String location)
    {
        // Removal works by passing a new Stylesheet built only from the location, so it depends on
        // how the stylesheet set matches it against the sheet it holds.
        _session.getStylesheetSet().removeStyleSheet(new Stylesheet(location));
    }

	public synchronized void pushGlassPane(Cursor cursor)
	{
		// The count is raised before the null check so that a later popGlassPane stays balanced
		// even when there is no glass pane.
		_glassPaneCount++;
		Container pane = getGlassPane();
		if(pane == null)
		    return;
		// The cursor is set on both the glass pane and the client panel, and popGlassPane resets
		// both.
		pane.setVisible(true);
		pane.setCursor(cursor);
		_session.getClientPanel().setCursor(cursor);
	}

	public synchronized void pushGlassPane()
	{
		pushGlassPane(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public synchronized void popGlassPane()
	{
		// Only the pop that brings the count to zero hides the pane and restores the default
		// cursors; after two pushes and one pop the pane stays visible with a count of 1.
		_glassPaneCount--;
		if(_glassPaneCount == 0)
        {
			Container pane = getGlassPane();
            if(pane != null)
            {
                pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                pane.setVisible(false);
			    _session.getClientPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
	}

	public boolean isGlassPaneShowing()
	{
		// True while pushes outnumber pops, whether or not a glass pane exists.
		return _glassPaneCount > 0;
	}

	private Container getGlassPane()
	{
		// Without a root pane there is no glass pane, and the push and pop methods then leave
		// visibility and cursors untouched.
		NDesktopPane pane = _session.getClientPanel().getRootPane();
		if(pane == null)
		    return null;
		else
		{
			return pane.getGlassPane();
		}
	}


}
