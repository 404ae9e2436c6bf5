/*
 * Checks that an XmlUpdate, built from an xu:modifications string, edits the documents held in a
 * DocumentRegistry and fires the matching structure and attribute events. Registry keeps documents
 * in a table by name, and Recorder turns each after-change event into a short string, so a test
 * can compare the final XML and the event list with expected text. The tests apply each directive
 * to one UI document, replay a change list recorded on one copy onto another copy, select through
 * an undefined variable, and reject an unknown directive when the update is constructed.
 */
package com.obnonor.xml.xupdate;

import static org.junit.Assert.*;

import com.obnonor.protocol.util.BoundedVector;
import com.obnonor.protocol.util.DomChangeList;
import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.protocol.util.SimpleDomChangeList;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.DocumentListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class XmlUpdateTest
{
    /** Holds named documents, as the client's and server's registries do. */
    static class Registry implements DocumentRegistry
    {
        Hashtable docs = new Hashtable();
        /**
         * getUiDocument reads the entry registered under UI_DOCUMENT_NAME; registerDocument
         * ignores the location.
         */
        public Document getUiDocument() { return findDocument( UI_DOCUMENT_NAME ); }
        public Document findDocument( String name ) { return (Document) docs.get( name ); }
        /**
         * Location and name lookups give null, and listeners are neither kept nor removed.
         */
        public DocumentLocation findDocumentLocation( Document doc ) { return null; }
        public String findDocumentName( Document doc ) { return null; }
        public void registerDocument( DocumentLocation location, String name, Document document ) { docs.put( name, document ); }
        public Document unregisterDocument( String name ) { return (Document) docs.remove( name ); }
        public String[] getDocumentNames( DocumentLocation location ) { return null; }
        public String[] getUserDocumentNames( DocumentLocation location ) { return null; }
        public void addDocumentListener( DocumentListener listener ) {}
        public boolean removeDocumentListener( DocumentListener listener ) { return false; }
    }

    /** Records the document events it receives. */
    static class Recorder implements StructureChangeListener, AttributeChangeListener
    {
        Vector events = new Vector();
        public void beforeChildAdded( StructureChangeEvent evt ) {}
        /**
         * Only after-events are recorded; an addition is written with the parent's id, as in added
         * l4 to p1.
         */
        public void onChildAdded( StructureChangeEvent evt ) { events.addElement( "added " + name( evt.getChange() ) + " to " + evt.getSourceElement().getAttribute( "id" ) ); }
        public void beforeChildRemoved( StructureChangeEvent evt ) {}
        public void onChildRemoved( StructureChangeEvent evt ) { events.addElement( "removed " + name( evt.getChange() ) ); }
        public void beforeAttributeSet( AttributeChangeEvent evt ) {}
        public void onAttributeSet( AttributeChangeEvent evt ) { events.addElement( "set " + evt.getName() + "=" + evt.getNewValue() ); }
        public void beforeAttributeRemoved( AttributeChangeEvent evt ) {}
        public void onAttributeRemoved( AttributeChangeEvent evt ) { events.addElement( "removed @" + evt.getName() ); }
        /**
         * An Element is shown by its id attribute; any other child, such as text, is shown by its
         * string form in single quotes.
         */
        private static String name( Object o ) { return o instanceof Element ? ( (Element) o ).getAttribute( "id" ) : "'" + o + "'"; }
    }

    static final String UI =
        "<nxml><rootPane id=\"root\">" +
        "<panel id=\"p1\"><label id=\"l1\">old</label><label id=\"l2\" text=\"two\"/><button id=\"b1\"/></panel>" +
        "</rootPane></nxml>";

    /**
     * Directives run in document order, and later ones see earlier results: the last removes the
     * id of l3, which the third directive inserted.
     */
    static final String MODS =
        "<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\">" +
        "<xu:append select=\"id('p1')\"><label id=\"l4\"/></xu:append>" +
        "<xu:insert-before select=\"id('l1')\"><label id=\"l0\"/></xu:insert-before>" +
        "<xu:insert-after select=\"id('l2')\"><label id=\"l3\"/></xu:insert-after>" +
        "<xu:replace-children select=\"id('l1')\">new</xu:replace-children>" +
        "<xu:remove-element select=\"id('b1')\"/>" +
        "<xu:set-attribute select=\"id('l2')\"><xu:attribute name=\"text\">2 &amp; 3</xu:attribute></xu:set-attribute>" +
        "<xu:remove-attribute select=\"id('l3')/@id\"/>" +
        "</xu:modifications>";

    /** An xu:modifications document changes the UI document and its listeners hear of each change. */
    @Test
    public void appliesModificationsAndFiresEvents() throws Exception
    {
        Registry registry = new Registry();
        Document ui = ParserFactory.getParser().parseXml( UI );
        registry.registerDocument( DocumentLocation.CLIENT, "nxml", ui );
        Recorder recorder = new Recorder();
        // Listeners are added after parsing, so building the document fires nothing into the
        // recorder.
        ui.addStructureChangeListener( recorder );
        ui.addAttributeChangeListener( recorder );

        new XmlUpdate( MODS ).execute( registry );

        // Traced: l4 goes last, l0 before l1 and l3 after l2; l1's text old becomes new; b1 is
        // gone; l2's text is 2 & 3, escaped again on output; l3, without its id, prints as a bare
        // label.
        assertEquals( "<panel id=\"p1\"><label id=\"l0\"/><label id=\"l1\">new</label><label id=\"l2\" text=\"2 &amp; 3\"/><label/><label id=\"l4\"/></panel>",
                      ui.getElementById( "p1" ).toXmlWithoutAutoAssignedIds( false ) );
        assertNull( ui.getElementById( "b1" ) );
        // replace-children shows as a removal of the old text and then an addition of new to l1,
        // and set-attribute reports the unescaped value.
        assertEquals( "[added l4 to p1, added l0 to p1, added l3 to p1, removed 'old', added 'new' to l1, removed b1, set text=2 & 3, removed @id]",
                      recorder.events.toString() );
    }

    /** A text child recorded by a change list reaches the other side's copy whole, "]]>" included. */
    @Test
    public void recordedTextChangeAppliesWhole() throws Exception
    {
        Document ui = ParserFactory.getParser().parseXml( UI );
        // A MessageCollector with no queue, sequence or reliable storage behind it, so only the
        // change list's own record of updates is used.
        SimpleDomChangeList changes = new SimpleDomChangeList( new MessageCollector( null, null ) {
            protected BoundedVector getQueue( short type ) { return new BoundedVector(); }
            protected int getNextSequenceNumber() { return 0; }
            protected void addReliableMessageToBucket( int seqno, String message ) {}
            protected DomChangeList createDomChangeList() { return null; }
        } );
        ui.addStructureChangeListener( changes );
        // The text holds ]]>, which cannot sit inside one CDATA section, so the recorded update
        // must carry it in a form that reparses to the same text.
        ui.getElementById( "l2" ).appendChild( "a]]>b" );

        Registry other = new Registry();
        other.registerDocument( DocumentLocation.SERVER, "nxml", ParserFactory.getParser().parseXml( UI ) );
        // The recorded updates become the body of an xu:modifications element and are applied to a
        // second, separately parsed copy.
        new XmlUpdate( "<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\">" + changes.getUpdatesAsString() + "</xu:modifications>" ).execute( other );
        // l2 had no children before, so its list holds just the one text.
        assertEquals( "[a]]>b]", other.getUiDocument().getElementById( "l2" ).getChildren().toString() );
    }

    /** A select of an undefined variable, without mustExist, selects nothing and changes nothing. */
    @Test
    public void undefinedVariableSelectsNothing() throws Exception
    {
        Registry registry = new Registry();
        Document ui = ParserFactory.getParser().parseXml( UI );
        registry.registerDocument( DocumentLocation.CLIENT, "nxml", ui );

        // The test passes only if execute returns normally and no l9 appears.
        new XmlUpdate( "<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\"><xu:append select=\"$missing\"><label id=\"l9\"/></xu:append></xu:modifications>" ).execute( registry );

        assertNull( ui.getElementById( "l9" ) );
    }

    @Test(expected = UpdateException.class)
    public void unknownDirectiveRaisesUpdateException() throws Exception
    {
        // The exception is expected from the constructor alone, so directives are checked while
        // the string is read, before any execute.
        new XmlUpdate( "<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\"><xu:frobnicate select=\"/\"/></xu:modifications>" );
    }
}
