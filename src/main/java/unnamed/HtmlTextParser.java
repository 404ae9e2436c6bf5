/*
 * Turns a markup fragment or plain text into a chain of HtmlNode objects under a given parent.
 * parseFragment wraps the fragment in a single root, parses it, and hands the tree to buildNodes.
 * buildNodes recurses through the elements, carrying a cloned font style, an inherited attribute
 * table and the current link command and tooltip. Each inserted node becomes the insertion point
 * for the next, so nodes land in document order. Whitespace collapsing keeps its state in a field,
 * so a run of spaces split across text children still yields one space.
 */
package unnamed;

import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.ParserImpl;

import java.util.Hashtable;
import java.util.Vector;

public class HtmlTextParser
{
    final String nonBreakingSpace = "\u00A0";

    /**
     * Whether the last character seen by collapseWhitespace was whitespace; it carries over
     * between text children and between calls, and nothing here resets it.
     */
    private boolean lastWasSpace = false;
    private TextEditor owner = null;

    /** Command and tooltip of the enclosing link element, if any, while building nodes. */
    private String linkCommand = null;
    private String linkToolTip = null;


    public HtmlTextParser(TextEditor owner)
    {
        this.owner = owner;
    }

    public boolean parseFragment(String xml, FontStyle fs, HtmlNode parent)
    {
        boolean ok = false;

        // XML allows only one root, so the wrapper lets fragments such as "a<p>b</p>c" parse;
        // buildNodes skips styling for this tag.
        xml = "<fAKE>" + xml + "</fAKE>";

        try
        {
            Hashtable ht = new Hashtable();
            Element root = parseElement(xml);
            // Resets link state, which an exception inside an earlier buildNodes call could have
            // left set.
            this.linkCommand = null;
            this.linkToolTip = null;
            buildNodes(root, parent, fs, ht);

            // Reached only when parsing and building both finish; any exception skips this and the
            // method returns false, and nodes inserted before a failure inside buildNodes stay in
            // place.
            ok = true;
        }
        catch (Exception e) {}

        return ok;
    }

    /**
     * Adds nodes for root and its subtree after parent and returns the last node inserted, which
     * the caller uses as its next insertion point. Style and attribute table are cloned so changes
     * made for this element do not reach its siblings or ancestors.
     */
    private HtmlNode buildNodes(Element root, HtmlNode parent, FontStyle fs, Hashtable htParent)
    {
        FontStyle newStyle = (FontStyle)fs.clone();

        // attributes for <this> element - inherit parent attributes also
        Hashtable htThis = (Hashtable)htParent.clone();
        // htSelf starts empty while htThis starts as a copy of the inherited table;
        // collectTagStyle is given both.
        Hashtable htSelf = new Hashtable();

        String tag = root.getLocalName();

        // don't look for fake root wrapper tag in stylesheet
        if (!tag.equals("fAKE"))
            newStyle.collectTagStyle((TextEditor) null, root, tag, htThis, htSelf);

        // paragraph
        boolean newNode = tag.equals("p");

        if (newNode)
        {
            // A paragraph opens with an empty-text node carrying only its own attributes; its text
            // children follow it.
            HtmlNode newPar = new HtmlNode(htSelf, newStyle, "");
            parent.insertNode(newPar);
            parent = newPar;
        }

        if(tag.equals("img"))
        {
            String path = root.getAttribute("src");

            // The src attribute is passed as the image path.
            HtmlNode hn = new ImageElement(htSelf, this.owner, path);

            parent.insertNode(hn);
            parent = hn;
        }

        // handle <link> tag - which can have embedded <font> sub-elements
        String outerCommand = this.linkCommand, outerToolTip = this.linkToolTip;
        // Outside a link the enclosing command and tooltip stay in force, so text in a font
        // element nested inside a link keeps the link's command.
        String onCommand = outerCommand, toolTip = outerToolTip;
        if(tag.equals("link"))
        {
            onCommand = root.getAttribute("onCommand");
            toolTip = root.getAttribute("tooltip");
        }
        this.linkCommand = onCommand;
        this.linkToolTip = toolTip;

        Vector kids = root.getChildren();
        int count = kids.size();

        // process children of root element (children include some text elements)
        if (count > 0)
        {
            for (int i=0; i < count; i++)
            {
                Object o = kids.elementAt(i);

                // child element text
                if (o instanceof String)
                {
                    // Runs of whitespace become one space, also across neighbouring text children.
                    String s = collapseWhitespace((String)o);

                    // Text nodes carry inherited plus own attributes, unlike the empty marker
                    // nodes, which use htSelf.
                    HtmlNode hn = new HtmlNode(htThis, newStyle, s);
                    hn.setCommand(onCommand, toolTip);

                    parent.insertNode(hn);
                    parent = hn;
                }
                // child element tag
                else
                {
                    // The child returns its last node, so the next sibling is inserted after the
                    // child's whole subtree.
                    parent = buildNodes((Element)o, parent, newStyle, htThis);
                }
            }
        }
        // handle tags with no text
        else if (!newNode)
        {
            // An element with no children still leaves an empty node with its own attributes; an
            // empty paragraph is skipped here since its paragraph node already exists.
            HtmlNode hn = new HtmlNode(htSelf, newStyle, "");
            parent.insertNode(hn);
            parent = hn;
        }

        // after finishing paragraph (with text) append break node
        if (newNode && count > 0)
        {
            // The break node holds only the "\\p" key and empty text; an empty paragraph gets no
            // break.
            Hashtable htBreak = new Hashtable();
            htBreak.put("\\p", "");
            HtmlNode brk = new HtmlNode(htBreak, newStyle, "");
            parent.insertNode(brk);
            parent = brk;
        }

        // Restores the outer link so a link element affects only its own subtree.
        this.linkCommand = outerCommand;
        this.linkToolTip = outerToolTip;

        return parent;
    }

    /**
     * Maps each whitespace run to one space, so "a \n\t b" becomes "a b"; since lastWasSpace
     * outlives the call, text starting with a space after text ending with one loses that space.
     */
    private String collapseWhitespace(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++)
        {
            char newChar = s.charAt(i);

            boolean wasWhiteSpace = this.lastWasSpace;

            this.lastWasSpace = Character.isWhitespace(newChar);

            if (!this.lastWasSpace)
                sb.append(newChar);
            else
            {
                if (!wasWhiteSpace)
                    sb.append(' ');  // leave 1st space for lastWasSpace flag
            }
        }

        return sb.toString();
    }

    private Element parseElement(String x) throws ParserException
    {
        // map "nbsp" to a non-breaking space for the parser

        ParserImpl nexanParser = (ParserImpl)ParserFactory.getParser();
        // XML predefines no nbsp entity, so it is declared here to map the entity to U+00A0.
        nexanParser.defineEntity("nbsp", "\u00A0");

        return nexanParser.parseXml(x).getRootElement();
    }

    // add plain text (no XML)

    public void addPlainText(String s, FontStyle fs, HtmlNode parent, boolean enableReturns)
    {
        // Removes carriage returns and widens each tab to four spaces, so "a\tb\r\nc" becomes "a
        // b\nc".
        StringBuffer buff = new StringBuffer(s.length());

        final String tab = "    ";

        for (int i=0; i < s.length(); i++)
        {
            char x = s.charAt(i);

            switch (x)
            {
                // strip carriage return - if any
                case '\r': continue;

                // replace tab with 4 spaces
                case '\t':
                    buff.append(tab);
                    break;

                default:
                    buff.append(x);
                    break;
            }
        }

        s = buff.toString();

        // chop text if return disabled
        if (!enableReturns)
        {
            // With returns disabled only the text before the first newline stays: "a    b\nc"
            // becomes "a    b".
            int bad = s.indexOf('\n');
            if (-1 < bad)
            {
                // if CR/LF - don't show CR also
                if (bad > 0 && s.charAt(bad-1) == '\r')
                    bad--;
                s = s.substring(0, bad);
            }
        }

        Hashtable htEmpty = new Hashtable();
        // The whole text becomes one node with an empty attribute table; no whitespace collapsing
        // or markup parsing is applied.
        HtmlNode hn = new HtmlNode(htEmpty, fs, s);
        parent.insertNode(hn);
    }
}
