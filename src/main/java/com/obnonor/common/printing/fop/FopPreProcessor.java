package com.obnonor.common.printing.fop;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FopPreProcessor class preprocesse the nxml element before you put it into
 * the FOP render, it also add several attributes.
 * More detailed functions:
 * 1. converts size attributes such as margin, border width
 * 2. converts text attribute into element children
 */

public class FopPreProcessor {

    /**
     * Only the values are tested, through contains(); keys and values are identical, so the two
     * lookups agree.
     */
    private static Hashtable s_elementsWithTextAttribute = new Hashtable();

    static {
        s_elementsWithTextAttribute.put("textField", "textField");
        s_elementsWithTextAttribute.put("label", "label");
        s_elementsWithTextAttribute.put("button", "button");
        s_elementsWithTextAttribute.put("comboBox", "comboBox");
        s_elementsWithTextAttribute.put("listItem", "listItem");
        s_elementsWithTextAttribute.put("cell", "cell");
        s_elementsWithTextAttribute.put("header", "header");
        s_elementsWithTextAttribute.put("link", "link");
    }

    /**
     * Converts size attributes such as margin, border width and converts text
     * attribute into element children.
     * 
     * @param nxmlElement not null.
     */
    
	public static void preprocessNxmlElement(Element nxmlElement) {

        // Sizes are converted before the children are recursed into. A child under a row or column
        // then reads its own margin and borderWidth before they receive their "pt" suffix.
        convertSizeAttributes(nxmlElement);

        // convert sub elements
        for (int i = 0; i < nxmlElement.getChildCount(); i++) {
            Object child = nxmlElement.getChildAt(i);
            if (child instanceof Element) {
                preprocessNxmlElement((Element) child);
            }
        }

        String elementName = nxmlElement.getLocalName();
        // Children are processed before their parent, so the text nodes appended here are never
        // preprocessed a second time.
        if (s_elementsWithTextAttribute.contains(elementName)) {
            convertTextAttributeToNodes(nxmlElement);
        } else if (elementName.equals("textArea") || elementName.equalsIgnoreCase("textView")) {
            convertTextAreaAndView(nxmlElement);
        }

    }

    /**
     * Add pt to all size attributes.
     * 
     * @param element
     */

    private static void convertSizeAttributes(Element element) {

        Element parent = element.getParent();
        if (parent != null && (parent.getLocalName().equals("row") || parent.getLocalName().equals("column"))) {
            insertBlockContainerMargin(element);
        }

        String margin = element.getAttribute("margin");
        if (margin != null) {
            // Adds a unit to each comma-separated value ending in a digit, for example "1,2,3px,4"
            // becomes "1pt 2pt 3px 4pt".
            margin = margin.replaceAll("(\\d)(?=,|$)", "$1pt").replace(',', ' ');
            element.setAttribute("margin", margin);
        }

        // handle border-width attribute

        String borderWidth = element.getAttribute("borderWidth");
        if (borderWidth != null) {
            borderWidth = borderWidth.replaceAll("(\\d)(?=,|$)", "$1pt").replace(',', ' ');
            element.setAttribute("borderWidth", borderWidth);
        }
    }

    /**
     * Insert block container margin.
     * 
     * @param element
     */

    private static void insertBlockContainerMargin(Element element) {

        String borderWidth = element.getAttribute("borderWidth");
        String margin = element.getAttribute("margin");

        if (borderWidth == null && margin == null) {
            return;
        }

        // Values are integers in the order top, right, bottom, left. A missing attribute counts as
        // all zeros; non-integer input throws NumberFormatException.
        int borderArray[] = getIntArrayFromString(borderWidth, ",");
        int marginArray[] = getIntArrayFromString(margin, ",");

        // set start indent
        StringBuffer startIndent = new StringBuffer(40);
        // Index 3 is the left side. For example, margin "5" and borderWidth "1,2,3,4" give
        // start-indent "9pt".
        startIndent.append(String.valueOf(marginArray[3] + borderArray[3]));
        element.setAttribute("start-indent", startIndent.append("pt").toString());

        // set end indent
        StringBuffer endIndent = new StringBuffer(40);
        endIndent.append(String.valueOf(marginArray[1] + borderArray[1]));
        element.setAttribute("end-indent", endIndent.append("pt").toString());

    }

    /**
     * Get integer array from string.
     * 
     * @param string, tokens
     * @return int[]
     */

    private static int[] getIntArrayFromString(String stringArray, String tokens) {
        if (stringArray == null) {
            return new int[] { 0, 0, 0, 0 };
        } else {
            int arraySize = 4;
            int valueArray[] = new int[arraySize];
            int i = 0;
            StringTokenizer tokenizer = new StringTokenizer(stringArray, tokens);
            while (tokenizer.hasMoreElements() && i < arraySize) {
                String element = (String) tokenizer.nextElement();
                valueArray[i++] = Integer.valueOf(element.trim());
            }
            // Missing values repeat the first one, so "5" becomes {5,5,5,5}. With "5,6" the result
            // is {5,6,5,5}, not the CSS-style repetition.
            while (i < arraySize) {
                valueArray[i++] = valueArray[0];
            }
            return valueArray;
        }
    }

    /**
     * Convert text attribute into node.
     * 
     * @param element
     */

    private static void convertTextAttributeToNodes(Element element) {

        String text = element.getAttribute("text");
        // The text attribute is removed even when it is blank, so blank text yields no attribute
        // and no child.
        element.removeAttribute("text");

        if (text == null || text.trim().length() == 0) {
            return;
        }

        String richText = element.getAttribute("richText");

        if (richText != null && richText.equals("true")) {
            appendRichTextAsNodes(element, text);
        } else {
            element.appendChild(text);
        }
    }

    /**
     * Conver text area and view.
     * 
     * @param element
     */

    private static void convertTextAreaAndView(Element element) {

        // if the element's richText attribute is set to true
        // OR if the element is a textView and its richText attribute isn't set

        String text = element.getFirstTextChild();

        if (text != null) {
            String richText = element.getAttribute("richText");
            if ((richText != null && richText.equals("true")) || (richText == null && element.getLocalName().equals("textView"))) {

                element.removeChild(text);
                appendRichTextAsNodes(element, text);
            }
        }

    }

    /**
     * Covert rich text as node.
     * 
     * @param element, text
     */

    private static void appendRichTextAsNodes(Element element, String text) {
        if (text == null || text.trim().length() == 0) {
            return;
        }

        String plainText = text;
        // Escaped angle brackets are turned back into markup so that rich text can be parsed as
        // XML. Other entities stay as they are.
        text = replaceAll(text, "&lt;", "<");
        text = replaceAll(text, "&gt;", ">");
        // add <root> tag to parse it as well format xml
        text = "<root>" + text + "</root>";

        try {
            Document d = ParserFactory.getParser().parseXml(text);
            // The child list is cloned because appendChild moves each node away from the parsed
            // root while the loop is still running.
            Vector nodes = (Vector) d.getRootElement().getChildren().clone();
            for (int i = 0; i < nodes.size(); i++) {
                Object o = nodes.elementAt(i);
                if (o instanceof String) {
                    element.appendChild((String) o);
                } else {
                    Element richTextElement = (Element) o;
                    if (richTextElement.getLocalName().equals("link")) {
                        richTextElement.setAttribute("link-kind", "html");
                    }
                    element.appendChild(richTextElement);
                }
            }
        } catch (ParserException ex) {
            // Malformed rich text is kept as plain text, since the original text has already been
            // removed from the element.
            ex.printStackTrace();
            element.appendChild(plainText);
        }
    }

    /**
     * Replace all.
     * 
     * @param s, toReplace, replacement
     */

    private static String replaceAll(String s, String toReplace, String replacement) {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        int start = 0;
        // The search resumes after each replacement, so a replacement containing toReplace is
        // never replaced again. An empty toReplace would loop forever.
        while ((i = s.indexOf(toReplace, start)) != -1) {
            buf.append(s.substring(start, i));
            buf.append(replacement);
            start = i + toReplace.length();
        }
        buf.append(s.substring(start, s.length()));
        return buf.toString();
    }
}
