/*
 * Prepares a UI element tree for printing and keeps a stack of captured images.
 * getPreprocessedElement deep-clones an element and walks original and clone in parallel: bounds
 * from the DisplayService become pt attributes, color attributes become #rrggbb, table rows take
 * their on-screen order, and bare text in rows is wrapped in cell elements. The original is only
 * read; every change goes to the clone. The images live in one shared static Vector: addElement
 * pushes, the no-argument getCapturedImage reads the newest and cleanup drops the newest, with the
 * public static accessors synchronized on the class.
 */
package com.obnonor.client.printservice.impl;

import com.obnonor.client.ClientSession;
import com.obnonor.client.Sorter;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.TreeTable;

public class PrintServiceUtil {
    public static Vector capturedImages;

    static {
        capturedImages = new Vector();
    }

    public synchronized static Element getPreprocessedElement(ClientSession s, Element e) {
        // The source element is walked alongside the clone so display lookups use the live
        // elements while edits land on the copy.
        Element test = e.deepClone(true);
        preprocessChildren(s, e, test);
        return test;
    }

    public synchronized static void addElement(Image i) {
        capturedImages.addElement(i);
    }

    public synchronized static Image getCapturedImage() {
        if (capturedImages.size() > 0)
            return (Image) capturedImages.lastElement();
        return null;
    }

    /**
     * Any index outside 0 to size minus 1 yields null instead of an exception.
     */
    public synchronized static Image getCapturedImage(int index) {
        if (capturedImages.size() > index && index >= 0)
            return (Image) capturedImages.elementAt(index);
        return null;
    }

    public synchronized static void cleanup() {
        if (capturedImages.size() > 0)
            capturedImages.removeElementAt(capturedImages.size() - 1);
    }

    /**
     * Searches direct children only and returns the first with that local name, or null.
     */
    public static Element getElementByName(Element root, String name) {
        Vector v = root.getChildren();
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element) v.elementAt(i);
            if (e != null && name.equals(e.getLocalName()))
                return e;
        }
        return null;
    }

    private static void preprocessChildren(ClientSession s, Element from, Element copy) {
        applyElementBounds(s, from, copy);
        convertColorAttributes(copy);
        String elementName = from.getLocalName();
        Vector rowOrderMap = null;
        if (elementName.equals("table"))
            rowOrderMap = reorderTableRows(s, from, copy);
        for (int i = 0; i < from.getChildCount(); i++) {
            Object child = from.getChildAt(i);
            Object copyChild = null;
            // For tables the clone's children were reordered, so entry i of the map gives where
            // original child i now sits in the clone.
            if (elementName.equals("table") && rowOrderMap != null) {
                Integer index = (Integer) rowOrderMap.elementAt(i);
                copyChild = copy.getChildAt(index.intValue());
            } else copyChild = copy.getChildAt(i);
            if (child instanceof Element)
                preprocessChildren(s, (Element) child, (Element) copyChild);
            else if (child instanceof String && from.getLocalName().equals("row")) {
                // The text node is replaced by a new cell holding the same text, inserted at the
                // text's own position.
                copy.removeChild((String) copyChild);
                Element cell = ParserFactory.getParser()
                        .createEmptyDocument().createElement("cell");
                cell.appendChild((String) copyChild);
                copy.insertChildAt(i, cell);
            }
        }
    }

    /**
     * Leading non-row children keep their index in the map; from the first row on, each row is
     * removed from the clone, always at firstRow since every removal shifts the next one there,
     * paired with its visual row index, sorted with Sorter.quickSort and reinserted in that order.
     * For example, a header at 0 and rows at 1 to 3 with visual indices 2, 0, 1 give the map 0, 3,
     * 1, 2.
     */
    private static Vector reorderTableRows(ClientSession s, Element from, Element copy) {
        int row = 0;
        int visualIndex = 1;
        int rows = copy.getChildCount();
        int firstRow = -1;
        Vector map = new Vector();
        Object[][] container = null;
        for (int i = 0; i < rows; i++) {
            Element e = (Element) from.getChildAt(i);
            if (e.getLocalName().equals("row")) {
                if (firstRow == -1) firstRow = i;
                if (container == null)
                    container = new Object[rows - firstRow][2];
                int visualIx = s.getDisplayService().getVisualRowIndex(e);
                map.addElement(new Integer(visualIx + firstRow));
                container[i - firstRow][row] = new Integer(visualIx);
                container[i - firstRow][visualIndex] = (Element) copy.removeChildAt(firstRow);
            } else {
                map.addElement(new Integer(i));
            }
        }
        if (container != null) {
            Sorter.quickSort(container, true);
            for (int i = firstRow; i < rows; i++) {
                Element e = (Element) container[i - firstRow][visualIndex];
                copy.insertChildAt(i, e);
            }
            return map;
        }
        return map;
    }

    private static void applyElementBounds(ClientSession s, Element from, Element copy) {
        // Rows, cells, list items and headers get no bounds of their own.
        if (!from.getLocalName().equals("row") &&
                !from.getLocalName().equals("cell") &&
                !from.getLocalName().equals("listItem") &&
                !from.getLocalName().equals("header")) {
            DisplayService ds = s.getDisplayService();
            Rectangle bounds = null;
            if (from.getLocalName().equals("column") ||
                    from.getLocalName().equals("lockedColumn")) {
                // A column takes the bounds of its header, which must be its first child.
                if (from.getChildCount() > 0) {
                    Element headElem = (Element) from.getChildAt(0);
                    if (headElem.getLocalName().equals("header"))
                        bounds = ds.getBounds(headElem);
                }
            } else bounds = ds.getBounds(from);
            if (bounds != null) {
                // Every bound is written in points, for example a width of 120 becomes "120pt".
                copy.setAttribute("width", new StringBuffer().append("")
                        .append(bounds.width).append("pt").toString());
                copy.setAttribute("height", new StringBuffer().append("")
                        .append(bounds.height).append("pt").toString());
                copy.setAttribute("x", new StringBuffer().append("")
                        .append(bounds.x).append("pt").toString());
                copy.setAttribute("y", new StringBuffer().append("")
                        .append(bounds.y).append("pt").toString());
            }
            if (from.getLocalName().equals("table")) {
                AbstractTagImpl ati = s.getUiContentHandler().getHandlerForElement(from);
                // A table shown as a TreeTable takes its width and height from the whole view
                // rather than the visible viewport, so scrolled-off content is sized in full.
                if (ati != null && ati.getPeer() instanceof TreeTable) {
                    TreeTable tt = (TreeTable) ati.getPeer();
                    Dimension dim = tt.getViewport().getView().getSize();
                    copy.setAttribute("width", dim.width + "pt");
                    copy.setAttribute("height", dim.height + "pt");
                }
            }
        }
    }

    private static void convertColorAttributes(Element target) {
        Enumeration attribs = target.getAttributeNames();
        String attrName;
        String attrVal;
        while (attribs.hasMoreElements()) {
            attrName = (String) attribs.nextElement();
            // Any attribute whose name contains "color", in any case, is rewritten.
            if (attrName.toLowerCase().indexOf("color") != -1) {
                attrVal = target.getAttribute(attrName);
                target.setAttribute(attrName, normalizeColor(attrVal));
            }
        }
    }

    /**
     * Values that fail conversion stay unchanged.
     */
    private static String normalizeColor(String color) {
        String ret = color;
        try {
            Color c = AttributeConverter.toColor(color);
            if (c != null) {
                // getRGB gives ARGB; the alpha is masked off and the color kept as six hex
                // digits, for example ff336699 becomes #336699, whatever the alpha.
                String hexColor = Integer.toHexString((c.getRGB() & 0xffffff) | 0x1000000).substring(1);
                ret = new StringBuffer().append("#").append(hexColor).toString();
            } else if (color.indexOf("gradient") != -1) {
                ret = new StringBuffer().append("#").append(Integer.toHexString(Color.lightGray.getRGB()).substring(2)).toString();
            }
        } catch (AttributeConversionException e) {
        }
        return ret;
    }
}
