/*
 * Builds the Java accessibility object that describes each of the client's N-prefixed components
 * to assistive technology. createAccessibleComponent picks the context by the component's exact
 * runtime class, and for some classes also by a type code or flag. Classes it does not list fall
 * through to createAccessibleContext. Plain NPanel instances go to createAccessibleNPanel, which
 * chooses by the role the panel plays in its parent. The other static methods only construct the
 * cell, node, header and key-binding objects for tables, trees, buttons and tabs, so callers
 * depend on this class rather than on the concrete accessible types.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.component.NDialog;
import com.obnonor.client.component.NDialogPane;
import com.obnonor.client.component.NDragOutline;
import com.obnonor.client.component.NLayeredPane;
import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NMessageDialog;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.NSeparator;
import com.obnonor.client.component.NSplitter;
import com.obnonor.client.component.NTabbedPane;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.NToggleButton;
import com.obnonor.client.component.NToolbar;
import com.obnonor.client.component.NWindow;
import com.obnonor.client.component.accessible.treetable.AccessibleComboBoxCell;
import com.obnonor.client.component.accessible.treetable.AccessibleNGridTable;
import com.obnonor.client.component.accessible.treetable.AccessibleNListBox;
import com.obnonor.client.component.accessible.treetable.AccessibleNTable;
import com.obnonor.client.component.accessible.treetable.AccessibleNTree;
import com.obnonor.client.component.accessible.treetable.AccessibleNTreeTable;
import com.obnonor.client.component.accessible.treetable.AccessibleTableCell;
import com.obnonor.client.component.accessible.treetable.AccessibleTableHeader;
import com.obnonor.client.component.accessible.treetable.AccessibleTreeNode;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NGridTable;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NXmlCellRenderer;
import com.obnonor.client.component.treetable.StringRenderer;

import java.awt.Container;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleKeyBinding;
import javax.accessibility.AccessibleTable;

/**
 * Static-only holder with no fields, so every call builds a new object and calls never share
 * state.
 */
public final class AccessibleNFactory
{
    /**
     * Private so the factory cannot be instantiated.
     */
    private AccessibleNFactory()
	{
	}

    public static AccessibleContext createAccessibleComponent(NPanel c)
    {
        // Matching compares the exact class, not instanceof, so a subclass of any listed type
        // matches no branch and ends in createAccessibleContext. For example, a class extending
        // NButton gets a plain AccessibleNPanel rather than a button context.
        Class cls = c.getClass();
        // Only an exact NPanel reaches the parent-based glass-pane and content-pane check; NPanel
        // subclasses never do.
        if (NPanel.class.equals(cls))
            return createAccessibleNPanel(c);
        else if (NButton.class.equals(cls))
		{
            // button type 6 is a menu item
            if (((NButton)c).getButtonType() == 6)
                return new AccessibleNMenuItem((NButton)c);
            // Any button type other than 6, for example 0, gets the ordinary button context.
            return new AccessibleNButton((NButton)c);
		}
        else if (NCombobox.class.equals(cls))
            return new AccessibleNCombobox((NCombobox)c);
        else if (NDesktopPane.class.equals(cls))
            return new AccessibleNDesktopPane((NDesktopPane)c);
        else if (NDialog.class.equals(cls))
            return new AccessibleNDialog((NDialog)c);
        else if (NDialogPane.class.equals(cls))
            return new AccessibleNPanel(c);
        else if (NDragOutline.class.equals(cls))
            return new AccessibleNDragOutline((NDragOutline)c);
        else if (NLayeredPane.class.equals(cls))
            return new AccessibleNLayeredPane((NLayeredPane)c);
        else if (NMenu.class.equals(cls))
		{
            // Menus use the same type-6 test as buttons, so a menu whose type is 6 is exposed as a
            // menu item instead of a menu with children.
            if (((NButton)c).getButtonType() == 6)
                return new AccessibleNMenuItem((NMenu)c);
            return new AccessibleNMenu((NMenu)c);
		}
        else if (NMessageDialog.class.equals(cls))
            return new AccessibleNDialog((NDialog)c);
        else if (NPopup.class.equals(cls))
            return new AccessibleNPopup((NPopup)c);
        else if (NPopupMenu.class.equals(cls))
            return new AccessibleNPopupMenu((NPopupMenu)c);
        else if (NRichLabel.class.equals(cls))
            return new AccessibleNRichLabel((NRichLabel)c);
        else if (NScrollbar.class.equals(cls))
            return new AccessibleNScrollbar((NScrollbar)c);
        else if (NScrollPane.class.equals(cls))
            return new AccessibleNScrollPane((NScrollPane)c);
        else if (NSeparator.class.equals(cls))
            return new AccessibleNSeparator((NSeparator)c);
        else if (NSplitter.class.equals(cls))
            return new AccessibleNSplitter((NSplitter)c);
        else if (NTabbedPane.class.equals(cls))
            return new AccessibleNTabbedPane((NTabbedPane)c);
        else if (NTextField.class.equals(cls))
            return new AccessibleNTextField((NTextField)c);
        else if (NToggleButton.class.equals(cls))
            return new AccessibleNToggleButton((NToggleButton)c);
        else if (NToolbar.class.equals(cls))
		{
            // One toolbar class serves two roles, and this flag alone decides between the menubar
            // context and the toolbar context.
            if (((NToolbar)c).isMenuBar())
                return new AccessibleNMenubar((NToolbar)c);
            return new AccessibleNToolbar((NToolbar)c);
		}
        else if (NTreeTable.class.equals(cls))
        {
            // tree table type: 2 table, 3 tree, 4 list box
            switch (((NTreeTable)c).getType())
            {
                case 4:
                    return new AccessibleNListBox((NTreeTable)c);
                
                case 2:
                    return new AccessibleNTable((NTreeTable)c);
                
                case 3:
                    return new AccessibleNTree((NTreeTable)c);
                
                // Any type value not listed above, for example 0 or 1, falls here and gets the
                // combined tree-table context.
                default:
                    return new AccessibleNTreeTable((NTreeTable)c);
            }
        }
        else if (NGridTable.class.equals(cls))
            return new AccessibleNGridTable((NGridTable)c);
        else if (NTabbedPane.NTab.class.equals(cls))
            return new AccessibleNTab((NTabbedPane.NTab)c);
        else if (NViewport.class.equals(cls))
            return new AccessibleNViewport((NViewport)c);
        else if (NWindow.class.equals(cls))
            return new AccessibleNWindow((NWindow)c);
        else if (NXmlCellRenderer.class.equals(cls))
            return new AccessibleNPanel(c);
        else if (StringRenderer.class.equals(cls))
            return new AccessibleNPanel(c);
		else
            return createAccessibleContext(c);
    }
    
    /**
     * This builder and the ones after it only forward their arguments to the matching constructor,
     * adding no checks and no caching.
     */
    public static Accessible createAccessibleComboBoxCell(NRow row, NTreeTable nTable)
    {
        return new AccessibleComboBoxCell(row, nTable);
    }
    
    /**
     * The mnemonic character is handed over unchanged to build the key binding reported for a
     * button.
     */
    public static AccessibleKeyBinding createAccessibleNButtonKeyBinding(char nemonic)
    {
        return new NButtonKeyBinding(nemonic);
    }
    
    /**
     * Same as the button case, but produces the tab-specific key binding.
     */
    public static AccessibleKeyBinding createAccessibleNTabKeyBinding(char nemonic)
    {
        return new NTabKeyBinding(nemonic);
    }
    
    public static Accessible createAccessibleTreeNode(NTreeTable nTable, NRow row, Accessible parent)
    {
        return new AccessibleTreeNode(nTable, row, parent);
    }
    
    public static AccessibleTable createAccessibleTableHeader(NViewport nTable, String id)
    {
        return new AccessibleTableHeader(nTable, id);
    }
    
    /**
     * The column index and nodeId are passed through as given; this method does not check them
     * against the row or table.
     */
    public static Accessible createAccessibleTableCell(NRow row, NColumn ncolumn, int index, String nodeId, NTreeTable nTable)
    {
        return new AccessibleTableCell(row, ncolumn, index, nodeId, nTable);
    }
    
    protected static AccessibleContext createAccessibleContext(NPanel c)
    {
        AccessibleContext aContext = null;

        // Unlike the exact-class dispatch above, this fallback uses instanceof, so subclasses of
        // NPopup still get a popup context. Every other unlisted class gets the generic panel
        // context.
        if (c instanceof NPopup)
        {
            aContext = new AccessibleNPopup((NPopup)c);
        } else
        {
            aContext = new AccessibleNPanel(c);
        }
        return aContext;
    }
    
    protected static AccessibleContext createAccessibleNPanel(NPanel c)
    {
        AccessibleContext aContext = null;
        
         // See if it is a content pane or a glass pane
        Container parent = c.getParent();
        // The glass-pane test runs first and compares by identity, not equality. A panel that has
        // no parent yet, for instance one not yet added to a container, fails both tests and gets
        // a plain panel context.
        if ((parent != null) && (parent instanceof NDialogPane) && (((NDialogPane) parent).getGlassPane() == c))
        {
            aContext = new AccessibleNGlassPane(c);
        } else if ((parent != null) && (parent instanceof NDesktopPane) && (((NDesktopPane) parent).getContentPane() == c))
        {
            // Reached only when the parent is an NDesktopPane and the panel is that pane's current
            // content pane.
            aContext = new AccessibleNContentPane(c);
        } else
        {
            // Covers an ordinary panel, including one inside an NDialogPane or NDesktopPane that
            // is not that parent's glass or content pane.
            aContext = new AccessibleNPanel(c);
        }
        return (aContext);
    }

}
