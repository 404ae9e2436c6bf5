/*
 * A static registry that maps components to string test identifiers and back. setTestIDInstance
 * builds an id from the XML element's local name (or the component's class name when there is no
 * element), an optional prefix taken from the nearest ancestor component's id, and a running count
 * per base name. setChildTestIds then gives inner parts of composite widgets ids made from that id
 * plus fixed suffixes, and removeChildIds or clearTestIdForObject take them out again. findObject
 * does the reverse lookup by scanning the map. All state lives in lazily created static Hashtables
 * shared by every caller. setApplicationContext must run before any call that passes a non-null
 * element.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TestIDInstanceManager {

    /**
     * Read by setTestIDInstance and addAncestorIds whenever an element is supplied, so it must
     * already be set then.
     */
    private static ApplicationContext s_appContext = null;

    /**
     * Counts are kept per base name (tag or class name), not per full id, so ancestor prefixes do
     * not split the counter.
     */
    private static Hashtable s_instanceCounts = null;
    /**
     * Component to id string; components are keys by identity, since java.awt.Component does not
     * override equals.
     */
    private static Hashtable s_testIds = null;

    /**
     * @param appContext
     */
    public static void setApplicationContext(ApplicationContext appContext) {
        s_appContext = appContext;
    }

    /**
     * Example: with ancestors off, the first two "button" elements get "button1" and "button2";
     * with ancestors on and a nearest ancestor component "panel3", the second gets
     * "panel3.button2".
     */
    public static void setTestIDInstance(Element elem, Component component) {
        long instanceCount = 0;
        Hashtable instanceCounts = getInstanceCounts();
        Long objWrapCount = null;

        String testId = component.getClass().getName();

        // If there's an element, use its tag name, else use the classname
        StringBuffer testIdBuf = new StringBuffer();
        if(elem != null) {
            testId = elem.getLocalName();

            // The ancestor prefix is written into the buffer before the base name, and only when
            // the context asks for it.
            if (s_appContext.getShowAncestorsInTestIds()) {
                addAncestorIds(testIdBuf, elem);
            }
        }
        testIdBuf.append(testId);

        // if this isn't a rootPane, add an instance count.
        if (!testId.equals("rootPane")) {
            // A name seen for the first time starts from 0, so its first id ends in 1.
            objWrapCount = (Long)instanceCounts.get(testId);
            if(objWrapCount != null) {
                instanceCount = objWrapCount.longValue();
            }
            instanceCount += 1;
            testIdBuf.append(instanceCount);
            instanceCounts.put(testId, new Long(instanceCount));
        }

        // Replaces any id the component already had.
        setTestId(component, testIdBuf.toString());
    }

    /**
     * Returns an empty string before any id exists, and "null" for a component without an id,
     * because StringBuffer.append prints a null reference that way.
     */
    public static String getTestId(Component component) {
        StringBuffer buf = new StringBuffer();
        if(s_testIds != null) {
            Object obj = component;
            buf.append(s_testIds.get(obj));
        }

        return buf.toString();
    }

    /**
     * Hashtable.contains checks values, so the linear key scan runs only when the id exists. If
     * several components share an id, such as un-numbered root panes, the first one in enumeration
     * order is returned.
     */
    public static Object findObject(String testId) {
        Object targetObj = null;
        Object curObj = null;

        if(s_testIds != null) {
            if(s_testIds.contains(testId)) {
                Enumeration keys = s_testIds.keys();
                while(keys.hasMoreElements()) {
                    curObj = (Object)keys.nextElement();
                    if(((String)s_testIds.get(curObj)).equals(testId)) {
                        targetObj = curObj;
                        break;
                    }
                }
            }
        }
        return targetObj;
    }

    /**
     * Also forgets every assigned id; the tables themselves stay allocated.
     */
    public static void clearIntanceCounts() {
        if(s_instanceCounts != null) {
            s_instanceCounts.clear();
        }
        if(s_testIds != null) {
            s_testIds.clear();
        }
    }

    public static void clearTestIdForObject(Element elem, Component object) {
        if(s_testIds != null) {
            // Derived child ids go first, while the element and component still describe the
            // composite.
            removeChildIds(elem, object);
            s_testIds.remove(object);
        }
    }

    private static Hashtable getInstanceCounts() {
        if(s_instanceCounts == null) {
            s_instanceCounts = new Hashtable();
        }
        return s_instanceCounts;
    }

    private static Long getInstanceCount(Component target) {
        Long longCount = null;

        if(s_testIds != null) {
            Object object = target;
            longCount = (Long)s_testIds.get(object);
        }

        return longCount;
    }

    private static void setTestId(Component comp, String testId) {
        if(s_testIds == null) {
            s_testIds = new Hashtable();
        }
        s_testIds.put(comp, testId);
    }

    /**
     * Create an qualified test object prefix like
     * the content pane of a rootpane would be rootPane1.contentPane.
     */
    private static void addAncestorIds(StringBuffer buf, Element elem) {
        // Walks up the element parents, asking the UI content handler for each one's handler. The
        // first ancestor whose peer is a Component adds its id and "." and ends the walk.
        // Ancestors with no handler or a non-component peer are skipped, and nothing is added if
        // none qualifies. An ancestor without an id contributes "null.".
        Vector ancestorElems = new Vector();
        PluginDocumentHandler uiContentHandler = s_appContext.getSession().getUiContentHandler();
        AbstractTagImpl handler = null;
        Component comp = null;
        Object peer = null;

        Element parentElem = elem.getParent();
        if (parentElem != null) {
            do {
                handler = uiContentHandler.getHandlerForElement(parentElem);
                if (handler != null) {
                    peer = handler.getPeer();

                    if (peer != null) {
                        // Have an ancestor handler. If it is a component, 
                        // add the testID to the buffer, else skip it.
                        if (peer instanceof Component) {
                            comp = (Component) peer;
                            buf.append(getTestId(comp));
                            buf.append(".");

                            // We have the first ancestor with a peer
                            // Stop the processing here;  bailout.
                            break;
                        }
                    }
                }
                parentElem = parentElem.getParent();
            } while (parentElem != null);
        }
    }
    
    // Components like NScrollPane have additional inner components
    // related to it. In order to create the full test context for
    // the component, these additional components need to accessed.

    public static void setChildTestIds(Element elem, Component component) {
        // The component should already have its own id. Example: a combo box "comboBox1" yields
        // "comboBox1.textField", "comboBox1.popupButton", "comboBox1.viewport" and
        // "comboBox1.viewport.view".
        if(elem != null) {
            // the component has been associated with a test id.
            String baseTestId = getTestId(component);
            if(baseTestId != null) {
                baseTestId += ".";

            String elemName = null;
            String id = null;

                elemName = elem.getLocalName();

                // The component must be an NCombobox here, or the cast throws ClassCastException.
                if(elemName.equals("comboBox")) {
                    NCombobox combobox = (NCombobox)component;

                    NTextField textCtrl = combobox.getTextField();
                    if(textCtrl != null) {
                        setTestId(textCtrl, baseTestId + "textField");
                    }

                    NButton deploymentButton = combobox.getPopupButton();
                    if(deploymentButton != null) {
                        setTestId(deploymentButton, baseTestId + "popupButton");
                    }

                    NScrollPane scrollPane = combobox.getSelectionComponent();
                    if(scrollPane != null) {
                        NViewport viewport = scrollPane.getViewport();
                        if(viewport != null) {
                            id = baseTestId + "viewport";
                            setTestId(viewport, id);

                            Component view = scrollPane.getViewport().getView();
                            if (view != null) {
                            setTestId(view, id + ".view");
                        }
                    }
                    }
                }
                else if(elemName.equals("listBox") ||
                elemName.equals("table") ||
                elemName.equals("tree") ||
                        elemName.equals("treeTable") ||
                        elemName.equals("gridTable")) {
                    // For every one of these five element names the component must be an
                    // NTreeTable, or the cast throws.
                    NScrollPane scrollPane = (NTreeTable)component;
                    NViewport viewport = scrollPane.getViewport();
                    if(viewport != null) {
                        id = baseTestId + "viewport";
                        setTestId(viewport, id);

                        // The view may not be set yet at this stage.
                        Component view = scrollPane.getViewport().getView();
                        if (view != null) {
                            String viewId = getTestId(view);
                        setTestId(view, id + ".view");
                        }
                    }
                }
                else if (elemName.equals("textArea") || elemName.equals("textView")) {
                    // Only a view that is an NRichLabel receives the "text" suffix.
                    NScrollPane scrollPane = (NScrollPane)component;
                    Component view = scrollPane.getViewport().getView();
                    if (view instanceof NRichLabel) {
                        setTestId(view, baseTestId + "text");
                    }
                }
                else if (elemName.equals("rootPane")) {
                    // Since root panes carry no count, their parts become, for example,
                    // "rootPane.contentPane" when no ancestor prefix applies.
                    NDesktopPane rootPane = (NDesktopPane)component;
                    NPanel contentPane = rootPane.getContentPane();
                    if (contentPane != null) {
                        setTestId(contentPane, baseTestId + "contentPane");
                    }
                    Component layeredPane = (Component)rootPane.getLayeredPane();
                    if (layeredPane != null) {
                        setTestId(layeredPane, baseTestId + "layeredPane");
                    }
                    NPanel glassPane = rootPane.getGlassPane();
                    if (glassPane != null) {
                        setTestId(glassPane, baseTestId + "glassPane");
                    }
                    NPanel modalDialogPanel = rootPane.getModalDialogPanel();
                    if (modalDialogPanel != null) {
                        setTestId(modalDialogPanel, baseTestId + "modalDialogPanel");
                }
            }
        }
        }
    }

    // This will remove any ids that are derived after componenets like NScrollPane,
    // NCombobox, NTreeTable, etc are instantiated, including their children.

    public static void removeChildIds(Element elem, Component component) {
        // Mirrors setChildTestIds with the same casts. It uses s_testIds directly, so the table
        // must already exist; clearTestIdForObject checks this before calling.
        if(elem != null) {
            String elemName = elem.getLocalName();

                if(elemName.equals("comboBox")) {
                    NCombobox combobox = (NCombobox)component;

                    NTextField textCtrl = combobox.getTextField();
                    if(textCtrl != null) {
                        s_testIds.remove(textCtrl);
                    }

                    NButton deploymentButton = combobox.getPopupButton();
                    if(deploymentButton != null) {
                        s_testIds.remove(deploymentButton);
                    }

                    NScrollPane scrollPane = combobox.getSelectionComponent();
                    if(scrollPane != null) {
                        NViewport viewport = scrollPane.getViewport();
                        if(viewport != null) {
                            s_testIds.remove(viewport);

                            Component view = scrollPane.getViewport().getView();
                            if (view != null) {
                            s_testIds.remove(view);
                        }
                    }
                }
                }
                else if(elemName.equals("listBox") ||
                elemName.equals("table") ||
                elemName.equals("tree") ||
                        elemName.equals("treeTable") ||
                        elemName.equals("gridTable")) {
                    NScrollPane scrollPane = (NTreeTable)component;
                    NViewport viewport = scrollPane.getViewport();
                    if(viewport != null) {
                        s_testIds.remove(viewport);

                        Component view = scrollPane.getViewport().getView();
                        if (view != null) {
                        s_testIds.remove(view);
                    }
                }
                }
                else if (elemName.equals("textArea") || elemName.equals("textView")) {
                    NScrollPane scrollPane = (NScrollPane)component;
                    Component view = scrollPane.getViewport().getView();
                    if (view instanceof NRichLabel) {
                        s_testIds.remove(view);
                    }
                }
                else if (elemName.equals("rootPane")) {
                    NDesktopPane rootPane = (NDesktopPane)component;
                    NPanel contentPane = rootPane.getContentPane();
                    if (contentPane != null) {
                        s_testIds.remove(contentPane);
                    }
                    Component layeredPane = (Component)rootPane.getLayeredPane();
                    if (layeredPane != null) {
                        s_testIds.remove(layeredPane);
                    }
                    NPanel glassPane = rootPane.getGlassPane();
                    if (glassPane != null) {
                        s_testIds.remove(glassPane);
                    }
                    NPanel modalDialogPanel = rootPane.getModalDialogPanel();
                    if (modalDialogPanel != null) {
                        s_testIds.remove(modalDialogPanel);
                    }
                }
        }
    }

    /**
     * Prints the id count and then each id, in Hashtable enumeration order, to standard output.
     */
    public static void dumpTestIds() {
        Object obj = null;
        String nwId = null;
        if(s_testIds != null) {
            Enumeration keys = s_testIds.keys();
            System.out.println("\nTestIds : " + s_testIds.size() + " ids.");
            while(keys.hasMoreElements()) {
                obj = (Object)keys.nextElement();
                if(obj != null) {
                    nwId = (String)s_testIds.get(obj);
                    System.out.println(nwId);
                }
            }
        }
    }
}
