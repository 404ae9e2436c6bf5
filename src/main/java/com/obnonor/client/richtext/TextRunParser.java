/*
 * Turns rich-text markup, or plain text, into a chain of TextRun objects linked one after another
 * behind a given run. doParse wraps the markup in a synthetic root, parses it as XML and hands the
 * tree to parseElement. parseElement walks it recursively, giving each call its own copies of the
 * inherited style and tag table so that a child's changes never reach its siblings. Whitespace
 * collapsing keeps state in a field across text nodes and calls. parsePlainText skips XML and
 * appends one run.
 */
package com.obnonor.client.richtext;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.ParserImpl;

import java.util.Hashtable;
import java.util.Vector;

public class TextRunParser {

    /**
     * Character.isWhitespace is false for this character, so non-breaking spaces from &nbsp;
     * survive whitespace collapsing.
     */
    final String NBSP = "\u00A0";
    /**
     * Nothing resets this flag, so it carries across text nodes and across doParse calls.
     */
    private boolean _inWhite = false;
    private RichTextControl _rtControl;

    public TextRunParser(RichTextControl rtc) {
        _rtControl = rtc;
    }

    //-----------------------------------------------------------
    //
    //  doParse
    //
    //-----------------------------------------------------------
    public boolean doParse(String strText, TextStyle ts, TextRun runHead) {
        boolean bReturn = false;

        String strToParse;
        // The wrapper gives the fragment a single root, so bare text or several top-level tags
        // still parse; parseElement reads no style properties from this root.
        strToParse = "<fAKE>" + strText + "</fAKE>";
        try {
            Hashtable htXml = new Hashtable();
            Element e = parseStringXml(strToParse);
            parseElement(e, runHead, ts, htXml, null, null);
            bReturn = true;
        }
        catch (Exception ex) {
        }
        // True only when both the parse and the walk finish without throwing; any exception yields
        // false.
        return bReturn;
    }

    //-----------------------------------------------------------
    //
    //  parseElement
    //
    //-----------------------------------------------------------
    private TextRun parseElement(Element e, TextRun currRun, TextStyle ts, Hashtable htXml, String strLinkCommand, String strLinkTooltip) {
        Hashtable styleTags;
        boolean bInParagraph;
        // Works on clones, so one element's style and tag changes only reach its own subtree.
        // Returns the last run inserted, so the caller keeps appending after it.
        TextStyle tsClone = (TextStyle) ts.clone();
        styleTags = (Hashtable) htXml.clone();
        Hashtable xmlTags = new Hashtable();
        String tagName = e.getLocalName();
        if (tagName.equals("fAKE") == false) {
            // checkProperties fills xmlTags, which labels this element's paragraph, image and
            // empty-element runs. It also adds to styleTags, which starts from the inherited
            // table, labels text runs and is passed down to children.
            tsClone.checkProperties(null, e, tagName, styleTags, xmlTags);
        }
        bInParagraph = tagName.equals(TextStyle.TAG_P);
        // A paragraph opens with an empty run and, if it has children, closes with a run tagged
        // "\\p".
        if (bInParagraph) {
            TextRun tr = new TextRun(xmlTags, tsClone, "");
            currRun.insertAfter(tr);
            currRun = tr;
        }
        if (tagName.equals(TextStyle.TAG_IMG)) {
            String strSource = e.getAttribute(TextStyle.KEY_SRC);
            ImageRun imageRun = new ImageRun(xmlTags, _rtControl, strSource);
            currRun.insertAfter(imageRun);
            currRun = imageRun;
        }
        // Text inside a link's sub-elements, such as font, keeps the link's command and tooltip.
        String strCommand = strLinkCommand;
        String strTooltip = strLinkTooltip;
        if (tagName.equals(TextStyle.TAG_LINK)) {
            strCommand = e.getAttribute(TextStyle.KEY_LINK);
            strTooltip = e.getAttribute(TextStyle.KEY_HOVER);
        }
        Vector children;
        children = e.getChildren();
        int nkids = children.size();
        if (nkids > 0) {
            for (int i = 0; i < nkids; i++) {
                Object o = children.elementAt(i);
                if (o instanceof String) {
                    String strText = (String) o;

                    // cleanup white space at this point
                    strText = cleanupWhiteSpace(strText);

                    // Each text node becomes one run with the element's style and tags plus any
                    // link command and tooltip in effect.
                    TextRun tr = new TextRun(styleTags, tsClone, strText);
                    tr.setupTextRun(strCommand, strTooltip);
                    currRun.insertAfter(tr);
                    currRun = tr;
                }
                else {
                    currRun = parseElement((Element) o, currRun, tsClone, styleTags, strCommand, strTooltip);
                }
            }
        }
        else {
            // An empty non-paragraph element still gets an empty run carrying its tags. An image
            // with no children gets this run right after its ImageRun.
            if (bInParagraph == false) {
                TextRun tr = new TextRun(xmlTags, tsClone, "");
                currRun.insertAfter(tr);
                currRun = tr;
            }
        }

        // An empty paragraph gets only its opening run and no closing marker.
        if (bInParagraph && (nkids > 0)) {
            Hashtable paraTags = new Hashtable();
            paraTags.put("\\p", "");

            TextRun tr = new TextRun(paraTags, tsClone, "");
            currRun.insertAfter(tr);
            currRun = tr;
        }
        return currRun;
    }

    /**
     * Keeps every non-whitespace character and turns each run of whitespace into one space, so "a
     * \n  b" becomes "a b". Because _inWhite persists, "a " followed by " b" gives "a " and "b".
     */
    private String cleanupWhiteSpace(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean wasInWhite = _inWhite;
            _inWhite = Character.isWhitespace(c);
            if (!_inWhite) {
                sb.append(c);
            }
            else if (!wasInWhite) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    //-----------------------------------------------------------
    //
    //  parseStringXml
    //
    //-----------------------------------------------------------
    private Element parseStringXml(String s) throws Exception {
        ParserImpl p;
        Document d;
        Element e;

        p = (ParserImpl) ParserFactory.getParser();
        // This is registered so that &nbsp; in the markup, which XML does not predefine, parses
        // into a non-breaking space instead of failing.
        p.defineEntityReplacementText("nbsp", NBSP);
        // Rich text is mixed content: a space between two tags is text.
        d = p.parseXml(s, true);

        e = d.getRootElement();

        return e;
    }

    //-----------------------------------------------------------
    //
    //  parsePlainText
    //
    //-----------------------------------------------------------
    public void parsePlainText(String text, TextStyle ts, TextRun currRun, boolean multiLine) {
        // Each tab becomes four spaces and each carriage return is dropped.
        String tabReplacement = "    ";
        StringBuffer newText = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char curChar = text.charAt(i);
            switch (curChar) {
                case '\t':
                    newText.append(tabReplacement);
                    break;
                case '\r':
                    //strip out char
                    break;
                default:
                    newText.append(curChar);
                    break;
            }
        }
        String newTextString = newText.toString();
        // Single-line mode keeps only the text before the first newline, so "ab\ncd" becomes "ab".
        if (multiLine == false) {
            int iof = newTextString.indexOf('\n');
            if (-1 < iof) {
                if (iof > 0) {
                    if (newTextString.charAt(iof - 1) == '\r') {
                        iof--;
                    }
                }
                newTextString = newTextString.substring(0, iof);
            }
        }
        Hashtable xmlTags = new Hashtable();
        // The whole text becomes one run with an empty tag table, inserted directly after currRun.
        TextRun tr = new TextRun(xmlTags, ts, newTextString);
        currRun.insertAfter(tr);
    }
}
