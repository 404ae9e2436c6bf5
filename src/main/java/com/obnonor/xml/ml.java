/*
 * Holds an XML document as one root element plus an id index and a prefix-to-namespace map, both
 * built by walking the root's subtree. The parsing constructor drives a ParserImpl to the first
 * start tag, hands the rest to ParserImpl.parseDocument, and demands the end of input right after
 * the root. setRootElement detaches the old root through clearRoot and then adopts the new one.
 * Each side fires a before and an after structure event to both listener vectors and re-indexes
 * the subtree. Serialization puts an XML declaration in front of the root's XML, naming the
 * encoding when one was read.
 */
package com.obnonor.xml;

import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Lifecycle;

public class ml implements Document
{

    /**
     * All fields start empty, and the given root is then adopted through setRootElement while no
     * listener is registered yet. uidProvider stays null on this path, and createElement passes
     * that null on to new elements.
     */
    public ml(Element rootElement)
    {
        this.rootElement = null;
        parser = null;
        encoding = null;
        attributeListeners = null;
        structureListeners = null;
        idIndex = null;
        namespaceByPrefix = null;
        // Each document has its own lock object, handed out by getDomSynchronizationObject to
        // callers that modify the tree.
        domLock = new Object();
        changeBatchHandler = null;
        uidProvider = null;
        setRootElement(rootElement);
    }

    ml()
    {
        rootElement = null;
        parser = null;
        encoding = null;
        attributeListeners = null;
        structureListeners = null;
        idIndex = null;
        namespaceByPrefix = null;
        domLock = new Object();
        changeBatchHandler = null;
        uidProvider = null;
        uidProvider = new UidProvider();
    }

    /**
     * Accepts only a ParserImpl; any other Parser is rejected with ParserException before input is
     * read. The processNamespaces argument goes to parseDocument, while the parser's own namespace
     * feature is switched on regardless.
     */
    ml(Reader r, Parser p, boolean processNamespaces, DocumentRegistry dr, Vector unmanagedEntitiesRecord, UidProvider uidProvider)
        throws ParserException
    {
        rootElement = null;
        parser = null;
        encoding = null;
        attributeListeners = null;
        structureListeners = null;
        idIndex = null;
        namespaceByPrefix = null;
        domLock = new Object();
        changeBatchHandler = null;
        this.uidProvider = null;
        try
        {
            if(p instanceof ParserImpl)
            {
                this.uidProvider = uidProvider;
                parser = (ParserImpl)p;
                parser.setInput(r);
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
                parser.require(0, null, null);
                // Events are skipped until event 2. If event 1 comes first, the error depends on
                // whether non-blank text (event 4) was seen: ParserException for text only,
                // otherwise EmptyDocumentException.
                boolean sawNonWhitespaceData = false;
                do
                {
                    if(parser.next() == 2)
                        break;
                    if(parser.getEventType() == 4 && parser.getText().trim().length() != 0)
                        sawNonWhitespaceData = true;
                    else
                    if(parser.getEventType() == 1)
                        if(sawNonWhitespaceData)
                            throw new ParserException("The Document did not contain valid XML, only text");
                        else
                            throw new EmptyDocumentException("documentHasNoStartTag");
                } while(true);
                parser.require(2, null, null);
                encoding = parser.getInputEncoding();
                ParserImpl.parseDocument(parser, this, dr, unmanagedEntitiesRecord, processNamespaces);
                // After the root has been parsed, the very next event must be 1; any other event
                // raises onlyOneRootElementCanExist.
                if(parser.next() != 1)
                    throw new ParserException("onlyOneRootElementCanExist");
            } else
            {
                throw new ParserException("parserMustBeParserImpl");
            }
        }
        catch(IOException e)
        {
            // I/O failures and listener rejections during the parse both surface as
            // ParserException, with the original exception as cause.
            throw new ParserException("ioexceptionParsing", e);
        }
        catch(ChangeRejectedException e)
        {
            throw new ParserException("changeRejectedDuringParse", e);
        }
    }

    ml(Reader r, Parser p, boolean processNamespaces)
        throws ParserException
    {
        // No registry and no unmanaged-entity record, with a fresh UidProvider for this document.
        this(r, p, processNamespaces, null, null, new UidProvider());
    }

    public Element createElement(String tagName)
    {
        // The Class used for the message lookup is resolved on first use and cached in a static
        // field.
        if(tagName == null)
            throw new IllegalArgumentException(ResourceDictionary.getMessage("nullLocalname", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass));
        Element el = new ElementImpl(tagName, uidProvider);
        return el;
    }

    public Element createElement(String tagName, String namespace)
    {
        if(tagName == null)
            throw new IllegalArgumentException(ResourceDictionary.getMessage("nullLocalname", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass));
        if(namespace == null)
            throw new IllegalArgumentException(ResourceDictionary.getMessage("nullNamespace", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass));
        ElementImpl el = new ElementImpl(tagName, uidProvider);
        el.setNamespaceUri(namespace);
        return el;
    }

    public Element createElement(String tagName, String prefix, String namespace)
    {
        // Arguments are checked in the order name, namespace, prefix, so the first null one
        // decides the message.
        if(tagName == null)
            throw new IllegalArgumentException(ResourceDictionary.getMessage("nullLocalname", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass));
        if(namespace == null)
            throw new IllegalArgumentException(ResourceDictionary.getMessage("nullNamespace", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass));
        if(prefix == null)
            throw new IllegalArgumentException(ResourceDictionary.getMessage("nullPrefix", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass));
        ElementImpl el = new ElementImpl(tagName, uidProvider);
        el.setPrefix(prefix);
        el.setNamespaceUri(namespace);
        return el;
    }

    public Element getRootElement()
    {
        return rootElement;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void addAttributeChangeListener(AttributeChangeListener listener)
    {
        addToAttributeListeners(listener, attributeListenerClass == null ? (attributeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeListenerClass);
    }

    public boolean removeAttributeChangeListener(AttributeChangeListener listener)
    {
        return removeFromAttributeListeners(listener, attributeListenerClass == null ? (attributeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeListenerClass);
    }

    public void addStructureChangeListener(StructureChangeListener listener)
    {
        addToAttributeListeners(listener, structureListenerClass == null ? (structureListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureListenerClass);
    }

    public boolean removeStructureChangeListener(StructureChangeListener listener)
    {
        return removeFromAttributeListeners(listener, structureListenerClass == null ? (structureListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureListenerClass);
    }

    public Element getElementById(String identity)
    {
        // The index is created lazily by registerId, so a document that never indexed an element
        // answers null for every id.
        if(idIndex == null)
            return null;
        else
            return (Element)idIndex.get(identity);
    }

    public void setRootElement(Element rootElement)
    {
        // There is nothing to do when there is neither an old nor a new root, so no events fire.
        if(rootElement == null && this.rootElement == null)
            return;
        clearRoot();
        if(rootElement != null)
        {
            StructureChangeEvent e = new StructureChangeEvent(rootElement);
            // Code 0 (before added) goes to structureListeners first, then to attributeListeners
            // inside a batch begin/end whose end runs even if a listener throws.
            fireStructureEvent(structureListeners, e, (short)0);
            if(changeBatchHandler != null)
                changeBatchHandler.begin();
            try
            {
                fireStructureEvent(attributeListeners, e, (short)0);
            }
            finally
            {
                if(changeBatchHandler != null)
                    changeBatchHandler.end();
            }
            // The root is read back from the event rather than from the argument, and it must be
            // an ElementImpl.
            this.rootElement = (ElementImpl)e.getChange();
            // An element still inside another tree is removed from its parent, and one that is
            // another document's root is cleared there, so it belongs only to this document
            // afterwards.
            if(this.rootElement.getParent() != null)
                this.rootElement.getParent().removeChild(this.rootElement);
            else
            if(this.rootElement.getOwnerDocument() != null && this.rootElement.getOwnerDocument().getRootElement() == this.rootElement)
                this.rootElement.getOwnerDocument().setRootElement(null);
            this.rootElement.setRootDocument(this);
            // Indexing throws IllegalStateException on a repeated id or on a prefix bound to two
            // namespaces; the code 2 (after added) events are then not fired.
            indexSubtree(this.rootElement);
            fireStructureEvent(structureListeners, e, (short)2);
            if(changeBatchHandler != null)
                changeBatchHandler.begin();
            try
            {
                fireStructureEvent(attributeListeners, e, (short)2);
            }
            finally
            {
                if(changeBatchHandler != null)
                    changeBatchHandler.end();
            }
        } else
        {
            this.rootElement = null;
        }
    }

    public String toXml(boolean indentOutput)
    {
        // Keeps auto-assigned ids in the output; toXmlWithoutAutoAssignedIds leaves them out.
        return serialize(indentOutput, true);
    }

    public String toXmlWithoutAutoAssignedIds(boolean indentOutput)
    {
        return serialize(indentOutput, false);
    }

    public Object getDomSynchronizationObject()
    {
        return domLock;
    }

    public String toString()
    {
        // Always indented and without auto-assigned ids.
        return serialize(true, false);
    }

    public Parser getParser()
    {
        return parser;
    }

    public UidProvider getUidProvider()
    {
        return uidProvider;
    }

    public Lifecycle getChangeBatchHandler()
    {
        return changeBatchHandler;
    }

    public void attachAttributeListener(AttributeChangeListener listener)
    {
        // Goes into structureListeners, paired with the AttributeChangeListener class;
        // fireStructureEvent shows which pairs get dispatched.
        addToStructureListeners(listener, attributeListenerClass == null ? (attributeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeListenerClass);
    }

    public boolean detachAttributeListener(AttributeChangeListener listener)
    {
        return removeFromStructureListeners(listener, attributeListenerClass == null ? (attributeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeListenerClass);
    }

    public void attachStructureListener(StructureChangeListener listener)
    {
        addToStructureListeners(listener, structureListenerClass == null ? (structureListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureListenerClass);
    }

    public boolean detachStructureListener(StructureChangeListener listener)
    {
        return removeFromStructureListeners(listener, structureListenerClass == null ? (structureListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureListenerClass);
    }

    final Vector getAttributeListeners()
    {
        // Returns the live vector itself, or null before any listener was added.
        return attributeListeners;
    }

    final Vector getStructureListeners()
    {
        return structureListeners;
    }

    final void indexSubtree(Element e)
    {
        // Depth-first, parent before children: each element's id and prefix are registered and the
        // element is attached to this document. Children that are not Elements are skipped.
        registerId(e.getAttribute("id"), e);
        registerPrefix(e);
        ((ElementImpl)e).attachDocument(this);
        for(int cursor = 0; cursor < e.getChildCount(); cursor++)
        {
            Object child = e.getChildAt(cursor);
            if(child instanceof Element)
                indexSubtree((Element)child);
        }

    }

    final void unindexSubtree(Element e)
    {
        // idIndex is non-null here because the subtree was indexed when it became the root.
        idIndex.remove(e.getAttribute("id"));
        ((ElementImpl)e).detachDocument(this);
        for(int cursor = 0; cursor < e.getChildCount(); cursor++)
        {
            Object child = e.getChildAt(cursor);
            if(child instanceof Element)
                unindexSubtree((Element)child);
        }

    }

    private void clearRoot()
    {
        // Mirror of attaching: code 1 (before removed) is fired, then the root's document link is
        // cleared and its subtree unindexed, then code 3 (after removed) is fired. The rootElement
        // field itself is replaced by the caller.
        if(rootElement != null)
        {
            StructureChangeEvent e = new StructureChangeEvent(rootElement);
            fireStructureEvent(structureListeners, e, (short)1);
            if(changeBatchHandler != null)
                changeBatchHandler.begin();
            try
            {
                fireStructureEvent(attributeListeners, e, (short)1);
            }
            finally
            {
                if(changeBatchHandler != null)
                    changeBatchHandler.end();
            }
            rootElement.setRootDocument(null);
            unindexSubtree(rootElement);
            fireStructureEvent(structureListeners, e, (short)3);
            if(changeBatchHandler != null)
                changeBatchHandler.begin();
            try
            {
                fireStructureEvent(attributeListeners, e, (short)3);
            }
            finally
            {
                if(changeBatchHandler != null)
                    changeBatchHandler.end();
            }
        }
    }

    private void fireStructureEvent(Vector listeners, StructureChangeEvent e, short event)
    {
        // Walks the vector two entries at a time and calls only pairs whose class entry is the
        // StructureChangeListener class, compared by reference. For [A, StructureChangeListener,
        // B, AttributeChangeListener] only A is called. The vector's lock is held through the
        // callbacks; Java locks are reentrant, so a listener on the same thread can still remove
        // itself.
        if(listeners == null)
            return;
        synchronized(listeners)
        {
            for(int cursor = 0; cursor < listeners.size(); cursor += 2)
                if((listeners.elementAt(cursor) instanceof StructureChangeListener) && listeners.elementAt(cursor + 1) == (structureListenerClass == null ? (structureListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureListenerClass))
                {
                    StructureChangeListener listener = (StructureChangeListener)listeners.elementAt(cursor);
                    switch(event)
                    {
                    case 0: // '\0'
                        listener.beforeChildAdded(e);
                        break;

                    case 1: // '\001'
                        listener.beforeChildRemoved(e);
                        break;

                    case 2: // '\002'
                        listener.onChildAdded(e);
                        break;

                    case 3: // '\003'
                        listener.onChildRemoved(e);
                        break;
                    }
                    // the listener removed itself, so revisit this position
                    if(cursor >= listeners.size() || listeners.elementAt(cursor) != listener)
                        cursor -= 2;
                }

        }
    }

    private void registerId(String identity, Element e)
    {
        // Creates the index on first use. A second element with an id already present throws
        // IllegalStateException, for example two elements in one subtree that both have id a.
        if(idIndex == null)
            idIndex = new Hashtable();
        if(idIndex.containsKey(identity))
            throw new IllegalStateException(ResourceDictionary.getMessage("idConflict", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass, identity));
        idIndex.put(identity, e);
    }

    private void registerPrefix(Element e)
    {
        // Unprefixed elements are ignored. The first namespace seen for a prefix stays bound: x to
        // urn:a and then x to urn:a again is accepted, while x to urn:b afterwards throws
        // IllegalStateException.
        if(e.getPrefix() == null)
            return;
        if(namespaceByPrefix == null)
            namespaceByPrefix = new Hashtable();
        if(namespaceByPrefix.containsKey(e.getPrefix()))
        {
            String origNs = (String)namespaceByPrefix.get(e.getPrefix());
            String newNs = e.getNamespaceUri();
            if(!origNs.equals(newNs))
                throw new IllegalStateException(ResourceDictionary.getMessage("prefixConflict", xmlDocumentClass == null ? (xmlDocumentClass = classForName("com.obnonor.xml.ml")) : xmlDocumentClass, new String[] {
                    e.getPrefix(), origNs, e.getPrefix(), newNs
                }));
        } else
        {
            namespaceByPrefix.put(e.getPrefix(), e.getNamespaceUri());
        }
    }

    private void addToAttributeListeners(Object listener, Class listenerClass)
    {
        // Lazy creation happens under the document's lock, so concurrent first registrations share
        // one vector; the entry itself is then added under the vector's lock.
        synchronized(this)
        {
            if(attributeListeners == null)
                attributeListeners = new Vector();
        }
        addListenerEntry(listener, listenerClass, attributeListeners);
    }

    private void addToStructureListeners(Object listener, Class listenerClass)
    {
        synchronized(this)
        {
            if(structureListeners == null)
                structureListeners = new Vector();
        }
        addListenerEntry(listener, listenerClass, structureListeners);
    }

    private boolean removeFromAttributeListeners(Object listener, Class listenerClass)
    {
        return removeListenerEntry(listener, listenerClass, attributeListeners);
    }

    private boolean removeFromStructureListeners(Object listener, Class listenerClass)
    {
        return removeListenerEntry(listener, listenerClass, structureListeners);
    }

    // entries are stored as consecutive listener/class pairs
    private void addListenerEntry(Object listener, Class listenerClass, Vector mainVector)
    {
        // Scans each occurrence of the listener and returns if one is already paired with this
        // class; otherwise it appends a new pair. With [L, A] and L added for class S, the search
        // finds L at 0, sees A at 1, finds nothing after, and appends to give [L, A, L, S].
        synchronized(mainVector)
        {
            int initialPos = 0;
            do
            {
                int pos = mainVector.indexOf(listener, initialPos);
                if(pos == -1)
                {
                    mainVector.addElement(listener);
                    mainVector.addElement(listenerClass);
                    return;
                }
                if(mainVector.elementAt(pos + 1) == listenerClass)
                    return;
                initialPos = pos + 1;
            } while(true);
        }
    }

    private boolean removeListenerEntry(Object listener, Class listenerClass, Vector mainVector)
    {
        synchronized(this)
        {
            // A vector that was never created holds nothing, so removal reports false.
            if(mainVector == null)
                return false;
        }
        synchronized(mainVector)
        {
            int initialPos = 0;
            do
            {
                int pos = mainVector.indexOf(listener, initialPos);
                if(pos == -1)
                {
                    return false;
                } else
                {
                    if(mainVector.elementAt(pos + 1) == listenerClass)
                    {
                        // The class entry at pos + 1 is removed before the listener at pos, so pos
                        // still points at the listener for the second removal. For [L, A, L, S],
                        // removing L with S drops index 3 and then index 2.
                        mainVector.removeElementAt(pos + 1);
                        mainVector.removeElementAt(pos);
                        return true;
                    }
                    initialPos = pos + 1;
                }
            } while(true);
        }
    }

    private String serialize(boolean indentOutput, boolean reportIds)
    {
        // Without a root the output is just the declaration, plus a newline when indenting.
        String rootElementXml = "";
        if(rootElement != null)
            if(reportIds)
                rootElementXml = rootElement.toXml(indentOutput);
            else
                rootElementXml = rootElement.toXmlWithoutAutoAssignedIds(indentOutput);
        StringBuffer xmlBuf = null;
        if(encoding == null)
        {
            // Capacities are only size estimates; the buffer grows if they fall short.
            xmlBuf = new StringBuffer("<?xml version=\"1.0\"?>".length() + rootElementXml.length() + 2);
            xmlBuf.append("<?xml version=\"1.0\"?>");
        } else
        {
            xmlBuf = new StringBuffer("<?xml version=\"1.0\"?>".length() + rootElementXml.length() + 12 + encoding.length() + 2);
            // MessageFormat instances are not thread-safe, so the shared static formatter is
            // locked while formatting.
            synchronized(xmlDeclarationFormat)
            {
                xmlBuf.append(xmlDeclarationFormat.format(new String[] {
                    encoding
                }));
            }
        }
        // With encoding UTF-8 and no indentation, the declaration naming UTF-8 is followed
        // directly by the root's XML, with no newline between.
        if(indentOutput)
            xmlBuf.append('\n');
        xmlBuf.append(rootElementXml);
        return xmlBuf.toString();
    }

    static Class classForName(String clsName)
    {
        try
        {
            // Turns a missing class into NoClassDefFoundError, an unchecked Error, so the caching
            // expressions need no try block.
            return Class.forName(clsName);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Shared by all documents, hence the lock in serialize.
     */
    private static final MessageFormat xmlDeclarationFormat = new MessageFormat("<?xml version=\"1.0\" encoding=\"{0}\"?>");
    private ElementImpl rootElement;
    private ParserImpl parser;
    private String encoding;
    /**
     * Null until the first listener is added.
     */
    private Vector attributeListeners;
    private Vector structureListeners;
    /**
     * Maps id attribute values to elements across the whole root subtree; created lazily.
     */
    private Hashtable idIndex;
    /**
     * Prefix-to-namespace bindings seen during indexing; created lazily.
     */
    private Hashtable namespaceByPrefix;
    private Object domLock;
    /**
     * When set, its begin and end bracket each dispatch to attributeListeners.
     */
    private Lifecycle changeBatchHandler;
    private UidProvider uidProvider;
    /**
     * Lazily filled Class caches for message lookups and for the class entries of listener pairs.
     */
    static Class xmlDocumentClass; /* synthetic field */
    static Class attributeListenerClass; /* synthetic field */
    static Class structureListenerClass; /* synthetic field */

}
