/*
 * Parses a UI document that mixes entities, two namespace prefixes and an element without id, and
 * checks the resulting Element tree. It then writes the tree out without auto-assigned ids and
 * parses the output again to confirm the round trip. Malformed input and blank input each raise
 * their own exception.
 */
package com.obnonor.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParserImplTest
{
    static final String UI =
        "<nxml xmlns:mco=\"http://obnonor.com/mco\" xmlns:xi=\"http://obnonor.com/xinclude\">\n" +
        "  <rootPane id=\"root\">\n" +
        "    <panel id=\"p1\" layout=\"grid\">\n" +
        "      <label id=\"l1\" text=\"a &amp; b\">Hello &lt;world&gt;</label>\n" +
        "      <button id=\"b1\" onCommand=\"mco:handler.ok()\"/>\n" +
        "      <label text=\"second\"/>\n" +
        "    </panel>\n" +
        "    <xi:include href=\"part.xml\"/>\n" +
        "  </rootPane>\n" +
        "</nxml>";

    /** A UI document with several namespaces parses into Elements and is written back out. */
    @Test
    public void parsesAndWritesBack() throws Exception
    {
        Document doc = ParserFactory.getParser().parseXml(UI);
        Element root = doc.getRootElement();
        assertEquals("nxml", root.getLocalName());
        Element rootPane = doc.getElementById("root");
        // Index 0 being the panel, and index 1 the include, means whitespace between elements is
        // not kept as child nodes.
        Element panel = (Element) rootPane.getChildAt(0);
        assertEquals("grid", panel.getAttribute("layout"));
        Element label = doc.getElementById("l1");
        assertSame(panel, label.getParent());
        assertEquals("a & b", label.getAttribute("text"));
        assertEquals("Hello <world>", label.getFirstTextChild());
        Element include = (Element) rootPane.getChildAt(1);
        // assertSame expects the very String instance of the literal, such as an interned one, not
        // just an equal string.
        assertSame("http://obnonor.com/xinclude", include.getNamespaceUri());
        assertEquals("xi:include", include.getQName());
        // an element without id got a generated one
        String generated = ((Element) panel.getChildAt(2)).getAttribute("id");
        // Index 2 is the third child of the panel, the label written without id.
        assertTrue(ElementImpl.isGeneratedId(generated));
        assertSame(panel.getChildAt(2), doc.getElementById(generated));

        String out = doc.toXmlWithoutAutoAssignedIds(false);
        assertFalse(out.contains(generated));
        Document again = ParserFactory.getParser().parseXml(out);
        assertTrue(root.equals(again.getRootElement(), true));
        // Writing the reparsed document must give the same text, so the output is stable across a
        // second round.
        assertEquals(out, again.toXmlWithoutAutoAssignedIds(false));
    }

    @Test(expected = ParserException.class)
    public void malformedXmlRaisesParserException() throws Exception
    {
        ParserFactory.getParser().parseXml("<nxml><panel></nxml>");
    }

    @Test(expected = EmptyDocumentException.class)
    public void emptyInputIsAnEmptyDocument() throws Exception
    {
        // Whitespace alone counts as empty, not as malformed.
        ParserFactory.getParser().parseXml("  ");
    }
}
