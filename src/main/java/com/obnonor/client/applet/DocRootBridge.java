/*
 * Links the UI document's root to the client panel and keeps the panel's root pane in step with
 * the document. When a buffered desktop pane element is added under the root, its peer becomes the
 * panel's root pane. When the element behind the current root pane is removed, the panel's root
 * pane is cleared. As a stylesheet listener, it appends each sheet's definitions block to the
 * document root, and init replays this for every stylesheet already in the session's set.
 */
package com.obnonor.client.applet;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.stylesheet.Stylesheet;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.stylesheet.StylesheetSet;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

public class DocRootBridge extends AbstractTagImpl implements StylesheetListener
{
    private ClientPanel _clientPanel;
    private ClientSessionImpl _clientSession;

    //=========================================================================
    //  Public Methods
    //=========================================================================
    
    /**
     * Returns the client panel related to this document root.
     */
    public ClientPanel getClientPanel()
    {
        return _clientPanel;    
    }
    
    public DocRootBridge(ClientPanel clientPanel, ClientSessionImpl session)
    {
        _clientPanel = clientPanel;
        _clientSession = session;
    }
    
    /**
     * Runs stylesheetAdded for every stylesheet already in the session's set, so those sheets get
     * their definitions blocks appended exactly as sheets announced later do.
     */
    public void init()
    {
        StylesheetSet s = _clientSession.getStylesheetSet();
        for (int i = 0; i < s.getCount(); i++)
            stylesheetAdded(s.getStylesheet(i).getUri());
    }
    
    //=========================================================================
    //  Document Event Hooks for capturing NDesktopPanes and Style Sheets
    //=========================================================================
    
    private static Class NDesktopPaneClass;
    /**
     * Class objects filled in on first use by the child hooks and passed to convertElementToPeer
     * as the wanted peer type, so each class is looked up once.
     */
    private static Class containerClass;
    
    public void onChildAdded(StructureChangeEvent e)
    {
        // Structure events whose type is 1 are skipped and never change the root pane.
        if (e.getType() == 1)
            return;
        Element childElement = (Element) e.getChange();
        
        // Asks the content handler for the child's peer as an NDesktopPane; a null result leaves
        // the panel untouched.
        NDesktopPane p = (NDesktopPane) _clientSession.getUiContentHandler().
        convertElementToPeer(childElement, NDesktopPaneClass == null ? 
        (NDesktopPaneClass =
        loadClass("com.obnonor.client.component.NDesktopPane")) : NDesktopPaneClass);
    
        // Only a desktop pane that uses a buffer replaces the panel's root pane; an unbuffered one
        // causes no replacement.
        if (p != null && p.getUseBuffer())
        {
			getClientPanel().replaceRootPane(p);
        }
    }
    
    public void onChildRemoved(StructureChangeEvent e)
    {
        if (e.getType() == 1)
            return;
        Element childElement = (Element) e.getChange();
        
        Container c = (Container) _clientSession.getUiContentHandler().
        convertElementToPeer(childElement, containerClass == null ?
        (containerClass = loadClass("java.awt.Container")) : containerClass);
    
        // Identity comparison, so only removing the element whose peer is the current root pane
        // clears it; removing any other container child leaves the root pane alone.
        if (c == getClientPanel().getRootPane())
        {
            getClientPanel().replaceRootPane(null);
        }
        
        // Runs for every removal that gets past the type check, whether or not the root pane
        // changed.
        afterChildRemoved(e);
    }
    
    /**
     * Empty, so a definitions block appended for a sheet stays in the document after that sheet is
     * removed.
     */
    public void stylesheetRemoved(String sheet)
    {
    }
    
    public void stylesheetAdded(String sheetName)
    {
        Stylesheet sheet = _clientSession.getStylesheetSet().
            getStylesheet(sheetName);
        
        //  Append the definition block to the DOM tree if one exists
        // --------------------------------------------------------------------
        Document d = getUiDocument();
        // Both the lookup of the definitions block and the append happen while holding the
        // document's DOM lock.
        synchronized (d.getDomSynchronizationObject())
        {
            Element defsBlock = sheet.getDefinitionsBlock();
            
            //  If no definition block exists for this sheet, abort
            // ----------------------------------------------------------------
            if (defsBlock == null)
                return;
            
            try
            {
                //  Append to the DOM
                // ------------------------------------------------------------
                ThreadBasedSynchronizer.pushSynchronizationState(false);
                d.getRootElement().appendChild(defsBlock);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                ThreadBasedSynchronizer.popSynchronizationState(false);
            }
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy field
     * assignments in the hooks can call this inline without a try block.
     */
    static Class loadClass(String className) 
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
