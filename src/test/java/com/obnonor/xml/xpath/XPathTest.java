/*
 * Exercises the XPath engine: each test parses an XML string, compiles expressions through
 * XPathFactory and evaluates them from the document or from one element as context. Node-set
 * results are reduced to their id attributes in result order, so each assertion checks both which
 * elements match and their order. Scalar results use the string, integer and boolean evaluators
 * instead.
 */
package com.obnonor.xml.xpath;

import static org.junit.Assert.*;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.util.Vector;

import org.junit.Test;

public class XPathTest
{
    /**
     * Fixture with two panels and three labels, of which only l1 has text content, plus one
     * element under the mco prefix declared on the root.
     */
    static final String UI =
        "<nxml xmlns:mco=\"http://obnonor.com/mco\">" +
        "<rootPane id=\"root\">" +
        "<panel id=\"p1\"><label id=\"l1\" text=\"one\">first</label><label id=\"l2\" text=\"two\"/><button id=\"b1\"/></panel>" +
        "<panel id=\"p2\"><label id=\"l3\" text=\"three\"/></panel>" +
        "<mco:declare id=\"m1\" class=\"Handler\"/>" +
        "</rootPane></nxml>";

    /**
     * Casts each result node to Element, so it suits only expressions that select elements;
     * Vector's toString renders the ids as "[a, b]" for comparison.
     */
    private static Vector ids( Vector nodes )
    {
        Vector ids = new Vector();
        for ( int i = 0; i < nodes.size(); i++ )
            ids.addElement( ( (Element) nodes.elementAt( i ) ).getAttribute( "id" ) );
        return ids;
    }

    /** Axes, predicates and functions evaluated against a parsed UI document. */
    @Test
    public void evaluatesAxesPredicatesAndFunctions() throws Exception
    {
        Document doc = ParserFactory.getParser().parseXml( UI );
        Element l2 = doc.getElementById( "l2" );

        assertEquals( "[l1, l2, l3]", ids( XPathFactory.createXPath( "//label" ).evaluate( doc ) ).toString() );
        assertEquals( "[p1, p2]", ids( XPathFactory.createXPath( "/nxml/rootPane/panel" ).evaluate( doc ) ).toString() );
        assertEquals( "[l2]", ids( XPathFactory.createXPath( "//label[@text='two']" ).evaluate( doc ) ).toString() );
        assertEquals( "[l3]", ids( XPathFactory.createXPath( "//panel[2]/label" ).evaluate( doc ) ).toString() );
        // last() applies per parent panel, so each panel contributes its own final label.
        assertEquals( "[l2, l3]", ids( XPathFactory.createXPath( "//panel/label[last()]" ).evaluate( doc ) ).toString() );
        assertEquals( "p1", XPathFactory.createXPath( ".." ).evaluateAsElement( l2 ).getAttribute( "id" ) );
        assertEquals( "[root]", ids( XPathFactory.createXPath( "ancestor::rootPane" ).evaluate( l2 ) ).toString() );
        assertEquals( "[b1]", ids( XPathFactory.createXPath( "following-sibling::*" ).evaluate( l2 ) ).toString() );
        assertEquals( "[l1]", ids( XPathFactory.createXPath( "preceding-sibling::label" ).evaluate( l2 ) ).toString() );
        assertEquals( "[m1]", ids( XPathFactory.createXPath( "//mco:declare" ).evaluate( doc ) ).toString() );
        assertEquals( "two", XPathFactory.createXPath( "@text" ).evaluateAsString( l2 ) );
        assertEquals( 3, XPathFactory.createXPath( "count(//label)" ).evaluateAsInteger( doc ) );
        assertEquals( "first", XPathFactory.createXPath( "string(id('l1'))" ).evaluateAsString( doc ) );
        // //label[1] yields l1 and l3; converted to a string, the node-set gives the first node's
        // text, "one", which contains "ne".
        assertTrue( XPathFactory.createXPath( "contains(//label[1]/@text, 'ne')" ).evaluateAsBoolean( doc ) );
        assertEquals( "[l1]", ids( XPathFactory.createXPath( "//label[starts-with(@text, 'o') and string-length(@text) = 3]" ).evaluate( doc ) ).toString() );
        // Traced per position: label 1 gives (1+1)*2 - 2 = 2 and label 2 gives 3*2 - 2 = 4, so
        // only p1's second label, l2, passes.
        assertEquals( "[l2]", ids( XPathFactory.createXPath( "//panel/label[(position() + 1) * 2 - 6 div 3 = 4]" ).evaluate( doc ) ).toString() );
        assertEquals( "", XPathFactory.createXPath( "name(//missing)" ).evaluateAsString( doc ) );
        // string-length() with no argument measures the context node's text; only l1 holds
        // "first", which is five characters long.
        assertEquals( "[l1]", ids( XPathFactory.createXPath( "//*[local-name() = 'label' and string-length() = 5]" ).evaluate( doc ) ).toString() );
        assertEquals( "ree", XPathFactory.createXPath( "substring('three', 3)" ).evaluateAsString( doc ) );
        assertTrue( XPathFactory.createXPath( "not(count(//missing))" ).evaluateAsBoolean( doc ) );
        // a maps to x at its first occurrence, b has no partner in 'xy' and is dropped, and c is
        // kept unchanged, giving "xc".
        assertEquals( "xc", XPathFactory.createXPath( "translate('abc', 'aab', 'xy')" ).evaluateAsString( doc ) );
    }

    /** mod by zero is NaN, and a finite number mod an infinity is that number. */
    @Test
    public void modFollowsRemainderRules() throws Exception
    {
        Document doc = ParserFactory.getParser().parseXml( UI );

        assertEquals( "NaN", XPathFactory.createXPath( "string(7 mod 0)" ).evaluateAsString( doc ) );
        // 1 div 0 is positive infinity, so the remainder keeps 5.
        assertTrue( XPathFactory.createXPath( "5 mod (1 div 0) = 5" ).evaluateAsBoolean( doc ) );
    }

    /** Text siblings on the following axis, and positions counted per context node. */
    @Test
    public void followingAxisAndPositionsPerContextNode() throws Exception
    {
        Document doc = ParserFactory.getParser().parseXml(
            "<r><p id=\"p1\"><b id=\"b1\"/><b id=\"b2\"/></p><p id=\"p2\"><c id=\"c1\"/><b id=\"b3\"/></p>" +
            "<a id=\"a1\"><a id=\"a2\"><b id=\"b4\"/><b id=\"b5\"/></a></a>tail<z id=\"z1\"/></r>" );
        Element a1 = doc.getElementById( "a1" );

        // The following axis skips a1's own descendants, so the first text node after it is
        // "tail".
        assertEquals( "tail", XPathFactory.createXPath( "following::text()" ).evaluateAsString( a1 ) );
        // In p2, c1 is not a b, so b[1] there is b3.
        assertEquals( "[b1, b3]", ids( XPathFactory.createXPath( "/r/p/b[1]" ).evaluate( doc ) ).toString() );
        assertEquals( "[b1, b3]", ids( XPathFactory.createXPath( "//p/descendant::b[1]" ).evaluate( doc ) ).toString() );
        // //a matches both a1 and a2, and each finds b4 first; the duplicate is merged into one
        // result.
        assertEquals( "[b4]", ids( XPathFactory.createXPath( "//a/descendant::b[1]" ).evaluate( doc ) ).toString() );
    }

    /** Relational comparisons are numeric, booleans order as 0 and 1, an empty string is false. */
    @Test
    public void comparesNumbersBooleansAndStrings() throws Exception
    {
        Document doc = ParserFactory.getParser().parseXml( UI );
        Document numbers = ParserFactory.getParser().parseXml( "<n id=\"n\"><v>9</v><v>10</v></n>" );

        // Compared as strings, "9" would sort after "10"; a match shows the comparison is numeric,
        // 9 < 10.
        assertEquals( "[n]", ids( XPathFactory.createXPath( "/n[v[1] < v[2]]" ).evaluate( numbers ) ).toString() );
        assertTrue( XPathFactory.createXPath( "false() < true()" ).evaluateAsBoolean( doc ) );
        assertEquals( "[]", ids( XPathFactory.createXPath( "//label[string(@missing)]" ).evaluate( doc ) ).toString() );
    }

    @Test(expected = XPathException.class)
    public void badExpressionRaisesXPathException() throws Exception
    {
        // The predicate bracket is never closed, so compiling alone must throw.
        XPathFactory.createXPath( "//label[@text='two'" );
    }
}
