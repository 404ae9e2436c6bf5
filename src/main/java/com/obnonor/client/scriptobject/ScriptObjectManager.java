/*
 * Maps raw client objects to the script wrapper classes that scripts work with. createScriptObject
 * tests the object's type in a fixed order. A panel is classified by the local name of its element
 * in the session's UI document, found with an XPath id() lookup, and falls back to runtime-class
 * checks when no single element matches. XML elements are classified by local name; row, column
 * and unlisted elements are first resolved to their component peer through the listener attached
 * to the element. Unrecognized input, including null, yields null.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NBorder;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NButtonGroup;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.launcher.DefaultJvmDetector;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementImpl;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.awt.Color;
import java.util.Vector;

/**
 * Holds only static factory methods; the public constructor keeps no state.
 */
public class ScriptObjectManager {
    public ScriptObjectManager() {
    }

    /**
     * The first matching instanceof branch wins, so an object that matches several types gets the
     * earlier wrapper. null matches nothing and returns null.
     */
    public static Object createScriptObject(Object componentObject) {
        Object obj = null;
        if (componentObject instanceof NPanel) {
            obj = createNPanelScriptObject((NPanel)componentObject);
        } else if (componentObject instanceof ElementImpl) {
            obj = createElementScriptObject((ElementImpl)componentObject);
        } else if (componentObject instanceof NRow) {
            obj = new RowScriptObject((NRow)componentObject);
        } else if (componentObject instanceof NBorder) {
            obj = new BorderScriptObject(componentObject);
        } else if (componentObject instanceof NColumn) {
            obj = new ColumnScriptObject((NColumn)componentObject);
        } else if (componentObject instanceof NButtonGroup) {
            obj = new ButtonGroupScriptObject((NButtonGroup)componentObject);
        } else if (componentObject instanceof DefaultJvmDetector) {
            obj = new ApplicationScriptObject((DefaultJvmDetector)componentObject);
        } else if (componentObject instanceof Color) {
            obj = new ColorScriptObject((Color)componentObject);
        }

        return obj;
    }

    /**
     * The declared UI element's name takes priority over the Java class: a panel whose element is
     * named button becomes a ButtonScriptObject. An element name that has no wrapper falls back to
     * PanelScriptObject.
     */
    private static Object createNPanelScriptObject(NPanel componentObject) {
        Object obj = null;
        String strLocalName = getLocalNameFromObject(componentObject);
        if (strLocalName != null) {
            obj = createNPanelScriptObject(strLocalName, componentObject);
            if (obj == null) {
                obj = new PanelScriptObject(componentObject);
            }
        } else if (componentObject instanceof NPopupMenu) {
            obj = new PopupMenuScriptObject(componentObject);
        } else if (componentObject instanceof NButton) {
            obj = new ButtonScriptObject(componentObject);
        } else if (componentObject instanceof NPopup) {
            obj = new PopupScriptObject(componentObject);
        } else if (componentObject instanceof NScrollbar) {
            obj = new ScrollBarScriptObject(componentObject);
        } else if (componentObject instanceof NPanel) {
            obj = new PanelScriptObject(componentObject);
        }

        return obj;
    }

    /**
     * Returns null for names not listed, and each caller decides whether to fall back. popup and
     * tooltip both map to PopupScriptObject.
     */
    private static Object createNPanelScriptObject(String strName, NPanel componentObject) {
        Object obj = null;
        if (strName.equals("label")) {
            obj = new LabelScriptObject(componentObject);
        } else if (strName.equals("button")) {
            obj = new ButtonScriptObject(componentObject);
        } else if (strName.equals("textField")) {
            obj = new TextFieldScriptObject(componentObject);
        } else if (strName.equals("passwordField")) {
            obj = new PasswordFieldScriptObject(componentObject);
        } else if (strName.equals("checkBox")) {
            obj = new CheckBoxScriptObject(componentObject);
        } else if (strName.equals("comboBox")) {
            obj = new ComboBoxScriptObject(componentObject);
        } else if (strName.equals("listBox")) {
            obj = new ListBoxScriptObject(componentObject);
        } else if (strName.equals("radioButton")) {
            obj = new RadioButtonScriptObject(componentObject);
        } else if (strName.equals("tree")) {
            obj = new TreeScriptObject(componentObject);
        } else if (strName.equals("table")) {
            obj = new TableScriptObject(componentObject);
        } else if (strName.equals("treeTable")) {
            obj = new TreeTableScriptObject(componentObject);
        } else if (strName.equals("textArea")) {
            obj = new TextAreaScriptObject(componentObject);
        } else if (strName.equals("textView")) {
            obj = new TextViewScriptObject(componentObject);
        } else if (strName.equals("panel")) {
            obj = new PanelScriptObject(componentObject);
        } else if (strName.equals("popup")) {
            obj = new PopupScriptObject(componentObject);
        } else if (strName.equals("tooltip")) {
            obj = new PopupScriptObject(componentObject);
        } else if (strName.equals("popupMenu")) {
            obj = new PopupMenuScriptObject(componentObject);
        } else if (strName.equals("menu")) {
            obj = new MenuScriptObject(componentObject);
        } else if (strName.equals("menuItem")) {
            obj = new MenuItemScriptObject(componentObject);
        } else if (strName.equals("menuBar")) {
            obj = new MenuBarScriptObject(componentObject);
        } else if (strName.equals("toolBar")) {
            obj = new ToolBarScriptObject(componentObject);
        } else if (strName.equals("dialog")) {
            obj = new DialogScriptObject(componentObject);
        } else if (strName.equals("window")) {
            obj = new WindowScriptObject(componentObject);
        } else if (strName.equals("messageDialog")) {
            obj = new MessageDialogScriptObject(componentObject);
        } else if (strName.equals("tabPane")) {
            obj = new TabPaneScriptObject(componentObject);
        } else if (strName.equals("tab")) {
            obj = new TabScriptObject(componentObject);
        } else if (strName.equals("header")) {
            obj = new HeaderScriptObject(componentObject);
        } else if (strName.equals("verticalSeparator")) {
            obj = new VerticalSeparatorScriptObject(componentObject);
        } else if (strName.equals("horizontalSeparator")) {
            obj = new HorizontalSeparatorScriptObject(componentObject);
        } else if (strName.equals("checkBoxMenuItem")) {
            obj = new CheckBoxMenuItemScriptObject(componentObject);
        } else if (strName.equals("slider")) {
            obj = new SliderScriptObject(componentObject);
        } else if (strName.equals("scrollBar")) {
            obj = new ScrollBarScriptObject(componentObject);
        } else if (strName.equals("splitPane")) {
            obj = new SplitPaneScriptObject(componentObject);
        }
        return obj;
    }

    /**
     * Cell, list item, menu, menu item, check box menu item and separator elements wrap the
     * element itself, while row, column and every other name wrap the component peer. Here menu
     * yields MenuElementScriptObject, not the panel-based MenuScriptObject.
     */
    private static Object createElementScriptObject(ElementImpl element) {
        Object obj = null;
        String strName = element.getLocalName();
        if (strName.equals(XmlTokens.TABLE_CELL)) {
            obj = new CellScriptObject(element);
        } else if (strName.equals("row")) {
            // A row element with no peer yields null rather than a wrapper around nothing.
            Object rowObj = getComponentObject(element);
            if (rowObj != null) {
                obj = new RowScriptObject((NRow)rowObj);
            }
        } else if (strName.equals("column")) {
            Object columnObj = getComponentObject(element);
            if (columnObj != null) {
                obj = new ColumnScriptObject((NColumn)columnObj);
            }
        } else if (strName.equals(XmlTokens.LIST_ITEM)) {
            obj = new ListItemScriptObject(element);
        } else if (strName.equals("menu")) {
            obj = new MenuElementScriptObject(element);
        } else if (strName.equals(XmlTokens.MENUITEM)) {
            obj = new MenuItemElementScriptObject(element);
        } else if (strName.equals("checkBoxMenuItem")) {
            obj = new CheckBoxMenuItemElementScriptObject(element);
        } else if (strName.equals("horizontalSeparator")) {
            obj = new HorizontalSeparatorElementScriptObject(element);
        } else if (strName.equals("verticalSeparator")) {
            obj = new VerticalSeparatorElementScriptObject(element);
        } else {
            // The panel path's PanelScriptObject fallback does not apply here, so a name not
            // listed returns null. The peer is cast to NPanel.
            Object componentObject = getComponentObject(element);
            obj = createNPanelScriptObject(strName, (NPanel)componentObject);
        }
        return obj;
    }

    /**
     * Class for the listener lookup in getComponentObject, loaded on first use and then reused.
     */
    static Class attributeChangeListenerClass;

    /**
     * Finds the component by asking the element for its registered AttributeChangeListener; when
     * that listener is an AbstractTagImpl, its peer is the component. A null element, or any other
     * kind of listener, gives null.
     */
    private static Object getComponentObject(ElementImpl element) {
        Object objReturn = null;
        if (element != null) {
            Object objListener = element.getListenerInstance(attributeChangeListenerClass == null ? (attributeChangeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeChangeListenerClass);
            if (objListener != null && objListener instanceof AbstractTagImpl) {
                objReturn = ((AbstractTagImpl)objListener).getPeer();
            }
        }
        return objReturn;
    }

    /**
     * Builds an XPath id() query from the panel's name (a name of okBtn gives id('okBtn')) and
     * evaluates it against the root of the session's UI document. Only an exact single match
     * yields a name. Zero or several matches return null, which sends the caller to the
     * class-based checks.
     */
    private static String getLocalNameFromObject(NPanel componentObject) {
        String strLocalName = null;
        String strName = componentObject.getName();
        String strExpression = new StringBuffer().append("id('").append(strName).append("')").toString();
        XPath path = XPathFactory.createXPath(strExpression);

        Document doc = componentObject.getApplicationContext().getSession().getDocumentRegistry().getUiDocument();
        Element root = doc.getRootElement();
        Vector v = path.evaluate(root);
        if (v != null && v.size() == 1) {
            Object vObj = v.elementAt(0);
            if (vObj != null) {
                strLocalName = ((ElementImpl)vObj).getLocalName();
            }
        }

        return strLocalName;
    }

    /**
     * Converts ClassNotFoundException to an unchecked error in the same way as RowScriptObject.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
