/*
 * Rewrites a parsed element tree in place before FOP printing. It adds pt units to numeric margin
 * and border widths and derives start-indent and end-indent for elements under a row or column. It
 * also turns text held in a text attribute or text child into child nodes, parsing that text as
 * markup when rich text applies. preprocessNxmlElement is the public entry point: it works
 * depth-first, handling each element's sizes before its children and its text after them. The only
 * shared state is the static set of element names filled once by the static block.
 */
package com.obnonor.common.printing.fop;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FopPreProcessor {
      
     /*********************************************************************************
      * STATIC INITIALIZATION
      *********************************************************************************/
      
    // Element names that have text as attribute just below the element
    private static Hashtable s_elementsWithTextAttribute;
    
     /*********************************************************************************
      * STATIC APIs
      *********************************************************************************/
      
    public static void preprocessNxmlElement(Element clone){
        // Add pt units to margin and border widths
        convertSizeAttributes(clone);
        
        // Recurse through the children
        for (int i = 0; i < clone.getChildCount(); ++i){
            // Only Element children are recursed into, and other children such as text strings are
            // skipped. Text conversion below runs after this loop, so nodes it appends to clone
            // are not themselves visited.
            Object child = clone.getChildAt(i);
            if (child instanceof Element){
                preprocessNxmlElement((Element)child);
            }
        }
        
        // Convert attributes to nodes
        String elementName = clone.getLocalName();
        // Hashtable.contains tests values, which here equal the keys, so this is a name lookup in
        // the table filled by the static block.
        if (s_elementsWithTextAttribute.contains(elementName)){
            convertTextAttributeToNodes(clone);
        }else if (elementName.equals("textArea") || elementName.equalsIgnoreCase("textView")){
            convertTextAreaAndView(clone);
        }
    }

    /**
     * Rewrites a measure list as space-separated tokens, adding pt to each token that ends in a
     * digit and leaving other tokens as they are. For example "1,2,3px" becomes "1pt 2pt 3px "
     * with a trailing space. Commas are the delimiter when any comma is present, otherwise
     * whitespace, and StringTokenizer drops empty tokens.
     */
    private static void convertMeasures(Element clone, String attributeName) {
        String attValues = clone.getAttribute(attributeName);
        if (attValues == null) {
            return;
        }
        String correctedValues = "";
        // Two cases: 1,2,3 and 1 2 3
        if (attValues.indexOf(",") != -1) {
            // The delimiter is , 
            StringTokenizer st = new StringTokenizer(attValues, ",");
            while (st.hasMoreTokens()) {
                String val = st.nextToken();
                if (Character.isDigit(val.charAt(val.length() - 1))) {
                    // Append the pt.
                    val += "pt";
                }
                correctedValues += (val + " ");
            }
        } else {
            StringTokenizer st = new StringTokenizer(attValues);
            while (st.hasMoreTokens()) {
                String val = st.nextToken();
                if (Character.isDigit(val.charAt(val.length() - 1))) {
                    // Append the pt.
                    val += "pt";
                }
                correctedValues += (val + " ");
            }
        }
        // An attribute holding no tokens, such as an empty string, is left unchanged.
        if (correctedValues.length() > 0) {
            clone.setAttribute(attributeName, correctedValues);
        }
    }
    private static void convertSizeAttributes(Element clone){
        Element parent = clone.getParent();
        // Only the parent's name is read here; its own attributes were already rewritten, since
        // each element is processed before its children.
        if (parent != null && (parent.getLocalName().equals("row") || parent.getLocalName().equals("column"))) {
            // need to convert the border width / margins into start-indent and 
            // end-indent only in case of row and col for nxml
            insertBlockContainerMargin(clone);
        }
        
        // This runs after insertBlockContainerMargin because that method parses the raw numbers,
        // and a value already rewritten to "2pt" would fail to parse and count as 0.
        convertMeasures(clone, "margin");
        convertMeasures(clone, "borderWidth");
    }
    
    /**
     * Sets start-indent from the fourth margin and border values and end-indent from the second,
     * so the indent is measured from inside the border. For example margin "2,4,6,8" and
     * borderWidth "1" give start-indent 9pt and end-indent 5pt. A missing attribute counts as all
     * zeros.
     */
    private static void insertBlockContainerMargin(Element clone) {
        String borders = clone.getAttribute("borderWidth");
        String margins = clone.getAttribute("margin");
        if (borders == null && margins == null) {
            return;
        }
        int[] borderArray = getIntArrayFromString(borders, ",");
        int[] marginArray = getIntArrayFromString(margins, ",");
        // indent should start from the beginning of the content and not the 
        // border.
        // first set the start-indent
        StringBuffer indentBuffer = new StringBuffer(40);
        indentBuffer.append(String.valueOf((marginArray[3] + borderArray[3])));
        clone.setAttribute("start-indent", indentBuffer.append("pt").toString());
        indentBuffer = new StringBuffer(40);
        indentBuffer.append(String.valueOf(marginArray[1] + borderArray[1]));
        clone.setAttribute("end-indent", indentBuffer.append("pt").toString());
    }
    
    /**
     * Parses up to four integers, splitting on commas if any are present and on whitespace
     * otherwise, and ignores tokens past the fourth. A px or % suffix is stripped; any other token
     * that is not a number, such as "2pt", becomes 0.
     */
    private static int[] getIntArrayFromString(String stringArray, String tokens) {
        if (stringArray == null) {
            return new int[] {0, 0, 0, 0};
        }
        int arraySize = 4;
        int[] valueArray = new int[arraySize];
        int i = 0;
        StringTokenizer tokenizer = null;
        if (stringArray.indexOf(",") != -1) {
            tokenizer = new StringTokenizer(stringArray, ",");
        } else {
            tokenizer = new StringTokenizer(stringArray);
        }
        while (tokenizer.hasMoreElements() && (i < arraySize)) {
            String element = (String)tokenizer.nextElement();
            if (element.endsWith("px")) {
                element = element.substring(0, element.length() - 2);
            } else if (element.endsWith("%")) {
                element = element.substring(0, element.length() - 1);
            }
            try {
                // trim removes spaces left around comma-split tokens, as in "1, 2".
                valueArray[i++] = Integer.valueOf(element.trim()).intValue();
            } catch (NumberFormatException e) {
                valueArray[i++] = 0;
            }
        }
        // Missing positions repeat the first value: "5" gives {5,5,5,5}, "1 2" gives {1,2,1,1},
        // and an empty string gives all zeros.
        while (i < arraySize) {
            valueArray[i++] = valueArray[0];
        }
        return valueArray;
    }

    private static void convertTextAttributeToNodes(Element clone){
        String textData = clone.getAttribute("text");
        // The attribute is removed even when blank, so blank text leaves neither the attribute nor
        // a child.
        clone.removeAttribute("text");
        
        if (textData == null || textData.trim().length() == 0)
            return;

        String created = clone.getAttribute("richText");
        if (created != null && created.equals("true")){
            appendRichTextAsNodes(clone, textData);
        }else{
            clone.appendChild(textData);
        }
    }

    private static void convertTextAreaAndView(Element clone){
        String textData = clone.getFirstTextChild();
        
        // Text is treated as rich when richText is "true", or when richText is absent on a
        // textView; otherwise the text child stays as it is.
        if (textData != null){
            String created = clone.getAttribute("richText");
            if ((created != null && created.equals("true")) ||
                (created == null && clone.getLocalName().equals("textView"))){
                // The plain text child is removed before parsing; if parsing fails it is appended
                // back as plain text.
                clone.removeChild(textData);
                appendRichTextAsNodes(clone, textData);
            }
        }
    }
    
    private static void appendRichTextAsNodes(Element clone, String textData){
        if (textData == null || textData.trim().length() == 0)
            return;
        
        String originalText = textData;
        // Only &lt; and &gt; are unescaped, so "a &lt;b&gt;x&lt;/b&gt;" becomes "<root>a
        // <b>x</b></root>", giving a text child "a " and a b element. The root wrapper lets text
        // with several top-level nodes parse as one document.
        textData = replaceAll(textData, "&lt;", "<");
        textData = replaceAll(textData , "&gt;", ">");
        textData = "<root>" + textData + "</root>";
        
        try{
            Document d = ParserFactory.getParser().parseXml(textData);
            // The loop walks a clone of the root's child vector rather than the live list.
            Vector nodes = ((Vector)d.getRootElement().getChildren().clone());
            for (int i = 0; i < nodes.size(); ++i) {
                Object o = nodes.elementAt(i);
                if (o instanceof String) {
                    clone.appendChild((String)o);
                } else {
                    Element richTextElement = (Element)o;
                    // Parsed link elements are marked with link-kind html.
                    if (richTextElement.getLocalName().equals("link")){
                        richTextElement.setAttribute("link-kind", "html");
                    }
                    clone.appendChild(richTextElement);
                }
            }
        }catch(ParserException ex){
            ex.printStackTrace();
            // On a parse failure the unmodified input, with its entities still escaped, is
            // appended as plain text, so the text is kept.
            clone.appendChild(originalText);
        }
    }
    
    private static String replaceAll(String s, String toReplace, String replacement) {
        StringBuffer buf = new StringBuffer();
        int i = 0, start = 0;
        // Matches are found left to right without overlap, and each search resumes after the
        // previous match in the source, so inserted replacements are never rescanned.
        while ((i = s.indexOf(toReplace, start)) != -1) {
            buf.append(s.substring(start, i));
            buf.append(replacement);
            start = i + toReplace.length();
        }
        buf.append(s.substring(start, s.length()));
        return buf.toString();
    }
      
     /*********************************************************************************
      * STATIC CONSTRUCTOR
      *********************************************************************************/
      
    static {
        // Keys and values are the same names; these are the elements whose text is read from a
        // text attribute.
        s_elementsWithTextAttribute = new Hashtable();
        s_elementsWithTextAttribute.put("textField", "textField");
        s_elementsWithTextAttribute.put("label", "label");
        s_elementsWithTextAttribute.put("button", "button");
        s_elementsWithTextAttribute.put("comboBox", "comboBox");
        s_elementsWithTextAttribute.put("listItem", "listItem");
        s_elementsWithTextAttribute.put("cell", "cell");
        s_elementsWithTextAttribute.put("header", "header");
        s_elementsWithTextAttribute.put("link", "link");
    }
}
