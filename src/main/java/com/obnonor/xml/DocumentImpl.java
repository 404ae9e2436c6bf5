package com.obnonor.xml;

import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a static xml document.
 * <p>
 * The DocumentImpl class represents a static xml document either created by the user or created
 * as a result of parsing.  It contains one root element and information about the document type.  The
 * document owns the element(s) contained in it.
 * </p><p>
 * The document allows developers to listen for <i>pre-change</i> and <i>post-change</i>
 * events for both attributes and structure modifications.
 * </p>
 * @see Element
 * @see ParserListener
 * @see DocumentProvider
 * @see Document
 */


public class DocumentImpl implements
    Document {

    // message string keys
    private static final String ID_CONFLICT = "idConflict";
    private static final String PREFIX_CONFLICT = "prefixConflict";
    private static final String NULL_LOCALNAME = "nullLocalname";
    private static final String NULL_PREFIX = "nullPrefix";
    private static final String NULL_NAMESPACE = "nullNamespace";

    // Empty XML declaration.
	private static final String XML_DECL_WITHOUT_ENC = "<?xml version=\"1.0\"?>";

	/**
	 * A MessageFormat used to generate XML declarations containing an encoding.
	 */
	private static final MessageFormat XML_DECL_WITH_ENCODING =
		new MessageFormat("<?xml version=\"1.0\" encoding=\"{0}\"?>");

    // Internal Events
    private static final short BEFORE_ADD = 0;
    private static final short BEFORE_REMOVE = 1;
    private static final short ON_ADD = 2;
    private static final short ON_REMOVE = 3;

    private ElementImpl _rootElement = null;
    private ParserImpl _parser = null;
    private String _documentEncoding = null;
    
    /** Normal listeners, stored as adjacent listener / listener class pairs */
    private Vector _listeners = null;
    
    /** Store Obnonor listeners, in the same layout as the normal listeners */
    private Vector _obnonorListeners = null;
    
    /** Mapping of IDs to Elements */
    private Hashtable _idToElementMap = null;
    /** Mapping of Prefixes to namespaces */
    private Hashtable _prefixToNamespaceMap = null;
    /**
     * Object to lock on for synchronization of the DOM.
     * @see #getDomSynchronizationObject
     */
    private Object _domSynchronizationObject = new Object();
    /**
     * Optional mechanism by which separate threads can be notified during the DOM
     * notification process.
     * @see #setNotificationListener
     */
    private NotificationListener _notificationListener = null;    
    
    private UidProvider _uidProvider = null;

    /*
     * Constructor for the <code>DocumentImpl</code> class.
     * @param element Root element to add to the document.
     */
    public DocumentImpl(Element element){
       // This constructor assigns neither a UidProvider nor an owner for the element, so elements
       // created through this document get a null provider.
       this._rootElement = (ElementImpl)element;
    }

    /**
     * Default constructor for the <code>DocumentImpl</code> class.
     */
    DocumentImpl() {
        // Package-private documents get their own fresh UidProvider.
        _uidProvider = new UidProvider();
    }

    /**
     * This constructor takes a Reader and creates a properly formatted
     * document.
     *
     * @param reader Reader to parse.
     * @param parser Parser instance used to parse the input; must be a ParserImpl.
     * @param preserveWhiteSpace Passed on to the parser when building the DOM tree.
     * @param registry Passed to the parserListeners retrieved through the call to ParserImpl.getParserListeners().
     * @param parserListeners Listeners which are to be provided to the parser instance.
     * @param provider UidProvider used by this document.
     */
    DocumentImpl(Reader reader, Parser parser, boolean preserveWhiteSpace,
    				DocumentRegistry registry, Vector parserListeners, UidProvider provider)
    				throws ParserException {
	    try {
			// check to see whether or not the parser passed in is a parser impl
			if (!(parser instanceof ParserImpl)) {
				throw new ParserException("parserMustBeParserImpl");
			}
			
    		_uidProvider = provider;
    		
    		_parser = (ParserImpl)parser;
    		_parser.setInput(reader);
    		// Namespace processing must be on so elements carry prefixes and namespace URIs for
    		// the prefix map.
    		_parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
    		// start of document
    		_parser.require(XmlPullParser.START_DOCUMENT, null, null);
    		
    		/*
    		 * whitespace-type events can occur, i.e. before the xml declaration if it exists or
    		 * before the opening tag of the document element otherwise.
    		 */
    		boolean hasContentForMoreThanInlineText = false;
    		// read until the first start tag
    		while (_parser.next() != XmlPullParser.START_TAG) {
    			// text event
    			if (_parser.getEventType() == XmlPullParser.TEXT) {
    				/* Check for text that isn't just whitespace.
    				 * This check is a helper to catch malformed documents.
    				 */
    				if(_parser.getText().trim().length() != 0) {
    					hasContentForMoreThanInlineText = true;
    				}
    			}
    			// end of document
    			else if (_parser.getEventType() == XmlPullParser.END_DOCUMENT) {
    				// Reaching END_DOCUMENT with no tag distinguishes non-blank text, which is
    				// reported as malformed, from a blank input, which is reported as an empty
    				// document.
    				if(hasContentForMoreThanInlineText) {
    					throw new ParserException("The Document did not contain valid XML, only text");
    				}
    				else {
                        throw new EmptyDocumentException("documentHasNoStartTag");
                    }
    			}
    		}
    		_parser.require(XmlPullParser.START_TAG, null, null);

    		// store the document encoding taken from the xml Declaration
			this._documentEncoding = _parser.getInputEncoding();
    		
    		// process source xml
    		ParserImpl.parseDomTree(_parser, this, registry, parserListeners, preserveWhiteSpace);
    		
    		// end document
    		if(_parser.next() != XmlPullParser.END_DOCUMENT) {
    			throw new ParserException("onlyOneRootElementCanExist");
    		}
	    }
	    catch (IOException ioe) {
	    	// IO failures and listener rejections during the build are rewrapped, so callers only
	    	// ever see ParserException.
	    	throw new ParserException("ioexceptionParsing", ioe);
	    }
	    catch (ChangeRejectedException cre) {
	    	throw new ParserException("changeRejectedDuringParse", cre);
	    }
    }
    
    /**
     * This constructor takes a Reader and creates a properly formatted
     * document.
     *
     * @param reader Reader to parse.
     * @param parser Parser instance used to parse the input; must be a ParserImpl.
	 * @param preserveWhiteSpace Passed on to the parser when building the DOM tree.
	 */
    DocumentImpl(Reader reader, Parser parser, boolean preserveWhiteSpace) throws ParserException {
		this(reader, parser, preserveWhiteSpace, null, null, new UidProvider());
	}

    /**
     * This constructor takes a Reader and creates a properly formatted
     * document.  The UidProvider is taken from the registry.
     *
     * @param reader Reader to parse.
     * @param parser Parser instance used to parse the input; must be a ParserImpl.
	 * @param preserveWhiteSpace Passed on to the parser when building the DOM tree.
	 * @param registry Passed to the parserListeners retrieved through the call to ParserImpl.getParserListeners().
	 *					Must also be a UidProviderHome.
	 */
    DocumentImpl(Reader reader, Parser parser, boolean preserveWhiteSpace,
    				DocumentRegistry registry) throws ParserException {
		// The registry must implement UidProviderHome, otherwise a ClassCastException is thrown.
		// Passing a null registry leads to a NullPointerException here.
		this(reader, parser, preserveWhiteSpace, registry, null,
			((UidProviderHome)registry).getUidProvider());
	}								


	/**
	 * Creates a new <code>Element</code> with the local name <code>_localName</code>.
	 * This new <code>Element</code> will <strong>not</strong> have a namespace and will
	 * not have a prefix.
	 * @param _localName The name of the <code>Element</code> to create.
	 * @return Element The <code>Element</code> (if one is created) which has the local
	 *					name specified and no namespace or prefix.
	 * @throws IllegalArgumentException _localName is null.
	 */
	public Element createElement(String _localName) throws IllegalArgumentException {
		if (_localName == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_LOCALNAME,
								documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass));
		}
		
		return new ElementImpl(_localName, _uidProvider);
	}

	/**
	 * Creates a new <code>Element</code> with the local name <code>_localName</code>.
	 * This new <code>Element</code> will have the namespace <code>_namespaceUri</code>
	 * assigned to it, and will not have a prefix assigned to it.
	 * @param _localName The name of the <code>Element</code> to create.
	 * @param _namespaceUri The namespace of the new  <code>Element</code> to create.
	 * @return Element The <code>Element</code> (if one is created) which has the local
	 *					name specified and the namespace assigned to it; however, it will
	 *					not have a prefix.
	 * @throws IllegalArgumentException _localName or _namespaceUri is null.
	 */
	public Element createElement(String _localName, String _namespaceUri)
		throws IllegalArgumentException {
		if (_localName == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_LOCALNAME,
								documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass));
		}
		if (_namespaceUri == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_NAMESPACE,
								documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass));
		}

		// The local name and namespace are validated before the element is created. An empty
		// string passes and is stored as given.
		ElementImpl _newElement = new ElementImpl(_localName, _uidProvider);
		_newElement.setNamespaceUri(_namespaceUri);
		return _newElement;
	}

	/**
	 * Creates a new <code>Element</code> with the local name <code>_localName</code>.
	 * This new <code>Element</code> will have the namespace <code>_namespaceUri</code>
	 * and the prefix <code>_prefix</code> assigned to it.
	 * @param _localName The name of the <code>Element</code> to create.
	 * @param _prefix The prefix of the new <code>Element</code> to create.
	 * @param _namespaceUri The namespace of the new <code>Element</code> to create.
	 * @return Element The <code>Element</code> (if one is created) which has the local
	 *					name specified, the namespace specified, and the prefix specified.
	 * @throws IllegalArgumentException _localName, _prefix, or _namespaceUri is null.
	 */
	public Element createElement(String _localName, String _prefix,
	  													String _namespaceUri)
		throws IllegalArgumentException {
		if (_localName == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_LOCALNAME,
								documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass));
		}
		if (_namespaceUri == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_NAMESPACE,
								documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass));
		}
		if (_prefix == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_PREFIX,
								documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass));
		}
		
		ElementImpl _newElement = new ElementImpl(_localName, _uidProvider);
		// The prefix is stored on the element only. It is registered in the document's prefix map
		// when the element joins a tree here.
		_newElement.setPrefix(_prefix);
		_newElement.setNamespaceUri(_namespaceUri);
		return _newElement;
	}

    /**
     * Returns the root element for the document.
     * @return Element The root element if it exists, null otherwise.
     */
    public Element getRootElement(){
        return this._rootElement;
    }

	/**
	 * Returns the encoding used to create the XML Document.
	 * @return String The encoding used to create the XML Document.
	 */
	public String getEncoding() {
		return this._documentEncoding;
	}

    /**
     * Adds an <i>attribute listener</i> to the current document.
     *
     * @param listener <code>AttributeChangeListener</code> to be notified of attribute changes.
     * @see AttributeChangeListener
     */
    public void addAttributeChangeListener(AttributeChangeListener listener) {
        this.addNormalListener(listener,
                                attributeChangeListenerClass == null ? (attributeChangeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeChangeListenerClass);
    }

    /**
     * Removes an <i>attribute listener</i> from the current document.
     *
     * @param listener <code>AttributeChangeListener</code> to be removed.
     * @return true if found and removed
     * @see AttributeChangeListener
     */
    public boolean removeAttributeChangeListener(AttributeChangeListener listener) {
        return this.removeNormalListener(listener,
                                        attributeChangeListenerClass == null ? (attributeChangeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeChangeListenerClass);
    }

    /**
     * Adds a <i>structure listener</i> to the current document.
     *
     * @param listener <code>StructureChangeListener</code> to be notified
     *                  of structure changes.
     *
     * @see StructureChangeListener
     */
    public void addStructureChangeListener(StructureChangeListener listener) {
        this.addNormalListener(listener,
                                structureChangeListenerClass == null ? (structureChangeListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureChangeListenerClass);
    }

    /**
     * Removes an <i>structure listener</i> from the current document.
     *
     * @param listener <code>StructureChangeListener</code> to be removed.
     * @return true if found and removed
     *
     * @see StructureChangeListener
     */
    public boolean removeStructureChangeListener(StructureChangeListener listener) {
        return this.removeNormalListener(listener,
                                        structureChangeListenerClass == null ? (structureChangeListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureChangeListenerClass);
    }

    /**
     * Returns the Element with specified ID.
     *
     * @param id String representing the id to search  for.
     * @return Element with the specified id if found, null otherwise.
     */
    public Element getElementById(String id) {
        if(this._idToElementMap == null) {
            return null;
        }

        // The lookup covers only elements registered while attached to this document's root.
        return (Element)this._idToElementMap.get(id);
    }

    /**
     * Replaces the current root element with another.  Listeners will be
     * notified in the following order:
     * <ol>
     * <li>Obnonor pre-remove listeners
     * <li>Normal pre-remove listeners
     * <li>Obnonor remove listeners
     * <li>Normal remove listeners
     * <li>Obnonor pre-add listeners
     * <li>Normal pre-add listeners
     * <li>Obnonor add listeners
     * <li>Normal add listeners     
     * </ol>
     * @param root New root element to be set.
     */
    public void setRootElement(Element root){
     	
    	// Setting null when there is no root fires no events.
    	if(root == null && _rootElement == null) {
    		return;
    	}
    	
    	// remove old root if present
    	this.removeExistingRoot();
    	
    	// insert new root 
    	if(root !=null) {
	        StructureChangeEvent sce = new StructureChangeEvent(root);
	        
    		// pre-add
	        this.notifyListenersOfStructureChange(_obnonorListeners, sce, BEFORE_ADD);
	        // Normal listeners are bracketed by beforeNotification/afterNotification. Obnonor
	        // listeners above run outside that bracket. The finally block makes sure
	        // afterNotification runs even when a listener throws.
	        if (_notificationListener != null) {
	        	_notificationListener.beforeNotification();
	        }
	        try {
	        	this.notifyListenersOfStructureChange(_listeners, sce, BEFORE_ADD);
	        }
	        finally {
	        	if (_notificationListener != null) {
	        		_notificationListener.afterNotification();
	        	}
	        }
	        	        
	        // handle case where change has been substituted
	        _rootElement = (ElementImpl)sce.getChange(); // process dom mods
            // Detaches the new root from its current parent, or from another document where it is
            // root, before it is claimed by this document.
            if (_rootElement.getParent() != null) {				// remove el
                _rootElement.getParent().removeChild((Element)_rootElement);
            }
            else {
                if(_rootElement.getOwnerDocument() != null && _rootElement.getOwnerDocument() != this &&
                    _rootElement.getOwnerDocument().getRootElement() == _rootElement) {
                    _rootElement.getOwnerDocument().setRootElement(null);
                }
            }

	        // Ownership is set before the subtree is registered, so the per-element
	        // added-to-document callbacks run with the owner already in place.
	        _rootElement.setOwnerDocument(this);
	        
	        // add document fragment
	        this.addDocumentFragmentToIdMapAndCheckForPrefixCollisions(_rootElement);
	        
	        // fire on-add
	        this.notifyListenersOfStructureChange(_obnonorListeners, sce, ON_ADD);
	        if (_notificationListener != null) {
	        	_notificationListener.beforeNotification();
	        }
	        try {
	        	this.notifyListenersOfStructureChange(_listeners, sce, ON_ADD);
	        }
	        finally {
	        	if (_notificationListener != null) {
	        		_notificationListener.afterNotification();
	        	}
	        }
    	}
    	else {
    		_rootElement = null;
    	}
    }
        
    /**
     * Returns a representation of the document using xml format.
     *
     * @param prettyPrint If set to true the output string will be formatted
     *          using carriage returns/line feeds/spaces to indent the xml
     *          for readabillity.
     * @returns String containing the xml representation of the document.
     */
    public String toXml(boolean prettyPrint){
        return this.toStringHelper(prettyPrint, true);
    }

    /**
     * Returns a representation of the document using xml format, without
     * automatically assigned ids.
     *
     * @param prettyPrint If set to true the output string will be formatted
     *          using carriage returns/line feeds/spaces to indent the xml
     *          for readabillity.
     * @returns String containing the xml representation of the document.
     */
    public String toXmlWithoutAutoAssignedIds(boolean prettyPrint) {
        return this.toStringHelper(prettyPrint, false);
    }
    
    /**
     * Returns the object to lock on when manipulating the DOM from a thread
     * other than the notification thread.
     */
    public Object getDomSynchronizationObject() {
    	return _domSynchronizationObject;
    }
    
    /**
     * Returns a representation of the document using xml format.
     *
     * @returns String containing the xml representation of the document.
     */
    public String toString() {
        return this.toStringHelper(true, false);
    }

	/**
	 * Returns the parser that was used to construct this DocumentImpl.
	 * @return the parser attached to this document
	 */
	public Parser getParser() {
		return _parser;
	}

	/**
	 * Returns the UidProvider associated with this document.
	 * @return UidProvider The UidProvider for this document.
	 */
	public UidProvider getUidProvider() {
		return _uidProvider;
	}
	
    /**
     * Optional mechanism by which separate threads can be notified during the DOM
     * notification process.  It is called before and after the normal listeners
     * are notified.
     * @param nl The interface to receive notifications.
     * @see NotificationListener
     */
    public void setNotificationListener(NotificationListener nl) {
    	_notificationListener = nl;
    }
    
    /**
     * Returns the NotificationListener used by this DocumentImpl.
     * @return The NotificationListener, if one has been set, null otherwise.
     * @see #setNotificationListener
     */
    public NotificationListener getNotificationListener() {
    	return _notificationListener;
    }
    
    /*
     * Internal methods for the Obnonor framework.  These are not part of the public API.
     */

    /**
     * Adds an attribute listener to the internal obnonor list of listeners.
     *
     * @param listener AttributeChangeListener to add to internal listeners.
     */
    public void addObnonorAttributeChangeListener(AttributeChangeListener listener) {
        this.addObnonorListener(listener,
                                attributeChangeListenerClass == null ? (attributeChangeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeChangeListenerClass);
    }

    /**
     * Removes an attribute listener from the internal obnonor list of listeners.
     *
     * @param listener AttributeChangeListener to remove from internal listeners.
     */
    public boolean removeObnonorAttributeChangeListener(AttributeChangeListener listener) {
        return this.removeObnonorListener(listener,
                                        attributeChangeListenerClass == null ? (attributeChangeListenerClass = classForName("com.obnonor.xml.events.AttributeChangeListener")) : attributeChangeListenerClass);
    }


    /**
     * Adds a listener to the obnonor internal structure listeners list.
     *
     * @param listener StructureChangeListener to be added to the obnonor list of listeners.
     */
    public void addObnonorStructureChangeListener(StructureChangeListener listener) {
        this.addObnonorListener(listener,
                                structureChangeListenerClass == null ? (structureChangeListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureChangeListenerClass);
    }

    /**
     * Removes a listener from the obnonor internal structure listeners list.
     *
     * @param listener StructureChangeListener to be removed from the obnonor list of listeners.
     */
    public boolean removeObnonorStructureChangeListener(StructureChangeListener listener) {
        return this.removeObnonorListener(listener,
                                        structureChangeListenerClass == null ? (structureChangeListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureChangeListenerClass);
    }

    /**
     * Clears any obnonor listeners associated with the document.
     */
    public void clearObnonorListeners() {
        // The Vector itself is kept so later registrations reuse it.
        if(this._obnonorListeners != null) {
            this._obnonorListeners.removeAllElements();
        }
    }

    /*
     * Returns the prefix for a certain namespace.  If more than one prefix has been assigned
     * to the namespace, then an arbitrary prefix is returned.  If there are no prefixes assigned
     * for the specified namespace, then null is returned.
     *
     * @return String The prefix assigned to the namespace.
     */
    public String getPrefixForNamespace(String namespace) {
        if(_prefixToNamespaceMap == null) {
            return null;
        }

        String prefix = null;
        String key;
        String nspc;
        Enumeration e = this._prefixToNamespaceMap.keys();

        // Hashtable enumeration order is unspecified, so when several prefixes share a namespace,
        // which one is returned is arbitrary. The loop stops at the first match.
        while(prefix == null && e.hasMoreElements()) {
            key = (String)e.nextElement();
            nspc = (String)this._prefixToNamespaceMap.get(key);

            if(nspc.equals(namespace)){
                prefix = key;
            }
        }

        return prefix;
    }

    /* ------------------------------------------------------------------------------------
     *
     *  INTERNAL -- Methods below not part of the API
     *
     * ----------------------------------------------------------------------------------*/
    /** Retrieves the normal listeners added to the document. */
    final Vector getNormalListeners() {   
    	return _listeners;
    }
        
    /* 
     * Retrieves the obnonor listeners added to the document; null if none were ever added.
     */
    final Vector getObnonorListeners()   {
        return _obnonorListeners;
    }
    
    /* Adds a Document fragment to the ID-to-HashMap.  This must be done for
     * all elements that are added to the DocumentImpl.  An element added to the DocumentImpl
     * is identified when it is set as rootElement or one of its ancestors is.
     *
     * @param e Element to add to to the ID-to-HashMap
     */
    final void addDocumentFragmentToIdMapAndCheckForPrefixCollisions(Element e) 
    	throws IllegalStateException {
        
    	// Every element in the subtree is registered under its "id" attribute, then its prefix is
    	// checked. Recursion is depth-first, parent before children.
    	this.addIdToElementMapping(e.getAttribute("id"), e);
		this.checkPrefixForCollisionAndRegister(e);
		((ElementImpl)e).notifyListenersOnAddedToDocument(this);
		
	    for(int i=0; i<e.getChildCount(); i++) {
	    	Object o = e.getChildAt(i);
	    	
	    	if(o instanceof Element) {
	    		Element child = (Element)o;
	    		this.addDocumentFragmentToIdMapAndCheckForPrefixCollisions(child);
	    	}
	    }
    }

    /* Removes a document fragment from the ID-element HashMap.  Removes
     * all Elements beneath the Element passed in including the Element passed in.
     *
     * @param e Element for which all ids should be removed from the
     *      id-element hashtable.
     */
    final void removeDocumentFragmentFromIdMap(Element e) {
        // Mirrors the registration above: removes the element's id entry, then recurses into
        // element children. Text children are ignored.
        if(this._idToElementMap != null) {
            this._idToElementMap.remove(e.getAttribute("id"));
        }
        ((ElementImpl)e).notifyListenersOnRemovedFromDocument(this);
		
        for(int i=0; i<e.getChildCount(); i++) {
        	Object o = e.getChildAt(i);
        	
        	if(o instanceof Element) {
        	    Element child = (Element)o;
                removeDocumentFragmentFromIdMap(child);
        	}
        }
    }

    /* Moves the id-element mapping of an element of this document whose id changed. */
    final void changeId(String oldId, String newId, Element e) throws IllegalStateException {
        if(oldId != null && this._idToElementMap != null) {
            this._idToElementMap.remove(oldId);
        }
        if(newId != null) {
            this.addIdToElementMapping(newId, e);
        }
    }

    /*
     * Returns the namespace assigned to the prefix specified. Returns null if the
     * prefix doesn't map to a Namespace.
     *
     * @return String The namespace i.e. http://ns.example where the prefix "ex" is assigned to the
     *			      Namespace. Returns null if the prefix doesn't map to a Namespace.
     */
    final String getNamespaceForPrefix(String prefix) {
		if(_prefixToNamespaceMap == null) {
			return null;
		}
	    
	    return (String)this._prefixToNamespaceMap.get(prefix);
    }

	/* 
	 * Registers a prefix with a URI, replacing any URI previously registered for the prefix.
	 * The internal prefix to namespace map gets its values e.g.:
	 * 1. During the building of a Document with a known prefix, i.e. the document has the form: 
	 *	  <xm:person xmlns:xm="xyz.example"/>.
	 * 2. During the call to setRootElement where the new root element and its children
	 *    are added to the document.
	 *
	 * @param prefix The prefix to register
	 * @param uri	 The Universal Resource Identifier (URI) to associate prefix with.
	 */
	final void registerPrefix(String prefix, String uri) throws IllegalStateException {
		if(this._prefixToNamespaceMap == null) {
			this._prefixToNamespaceMap = new Hashtable();
		}

		// Unlike checkPrefixForCollisionAndRegister, this overwrites an existing binding without
		// any check.
		this._prefixToNamespaceMap.put(prefix, uri);
	}

    /* ------------------------------------------------------------------------------------
     *
     *  PRIVATE -- Methods internal to DocumentImpl
     *
     * ----------------------------------------------------------------------------------*/

    /**
     * Removes the current root element.  Listeners will be notified in the following order:
     * <ol>
     * <li>Obnonor pre-remove listeners
     * <li>Normal pre-remove listeners
     * <li>Obnonor remove listeners
     * <li>Normal remove listeners
     * </ol>
     */
    private void removeExistingRoot() {
    	// remove old root
    	if(_rootElement != null) {
    		StructureChangeEvent sce = new StructureChangeEvent(_rootElement);
       	
    		// pre-remove listeners
    		this.notifyListenersOfStructureChange(_obnonorListeners, sce, BEFORE_REMOVE);
	        if (_notificationListener != null) {
	        	_notificationListener.beforeNotification();
	        }
	        try {
	        	this.notifyListenersOfStructureChange(_listeners, sce, BEFORE_REMOVE);
	        }
	        finally {
	        	if (_notificationListener != null) {
	        		_notificationListener.afterNotification();
	        	}
	        }

			// Ownership is cleared before the fragment's ids are unregistered, so the on-remove
			// listeners see a detached element.
			_rootElement.setOwnerDocument(null);

			// remove fragment
			this.removeDocumentFragmentFromIdMap(_rootElement);
			
	        // remove final listeners
	        this.notifyListenersOfStructureChange(_obnonorListeners, sce, ON_REMOVE);
	        if (_notificationListener != null) {
	        	_notificationListener.beforeNotification();
	        }
	        try {
	        	this.notifyListenersOfStructureChange(_listeners, sce, ON_REMOVE);
	        }
	        finally {
	        	if (_notificationListener != null) {
	        		_notificationListener.afterNotification();
	        	}
	        }
       	}
    }
        
    /**
     * Notifies the listeners belonging to the listeners vector, which is structured with
     * adjacent elements of Objects and Classes, respectively.
     */
    private void notifyListenersOfStructureChange(Vector listeners,
    				StructureChangeEvent sce, short type) throws ChangeRejectedException {
                
        if(listeners != null) {
        	synchronized(listeners) {
		        // Steps by two because every listener is stored next to the Class it was
		        // registered as.
		        for(int i=0; i<listeners.size(); i=i+2) {
		        	// Only notify objects registered as StructureChangeListener; the same
		        	// object may also be registered as a listener of another type.
			    	if(listeners.elementAt(i) instanceof StructureChangeListener &&
			    		(listeners.elementAt(i+1) == (structureChangeListenerClass == null ? (structureChangeListenerClass = classForName("com.obnonor.xml.events.StructureChangeListener")) : structureChangeListenerClass))) 
			    	{
				    	StructureChangeListener listener = (StructureChangeListener)listeners.elementAt(i);
				    		
		        		switch(type) {
		        			case BEFORE_ADD:
		        				listener.beforeChildAdded(sce);
		        				break;
				    		case BEFORE_REMOVE:
		        				listener.beforeChildRemoved(sce);
		        				break;
				    		case ON_ADD:
		        				listener.onChildAdded(sce);
		        				break;
					    	case ON_REMOVE:
					    		listener.onChildRemoved(sce);
		        				break;			        	
		        		}
		        		
		        		// if element is no longer at expected location, then decrement
		        		// i so we go over that interface again.
			        	if(i >= listeners.size() || listeners.elementAt(i) != listener) {
			        		i=i-2;
			        	}
					}
    	    	}
	    	}
    	}
    }

    
    /**
    * Adds a mapping of ID --&gt; element.  If the ID already exists an
    * exception is thrown.
    * @param id ID for which to create the mapping.
    * @param e Element to map the id to.
    * @throw IllegalStateException when the ID already exists
    */
    private void addIdToElementMapping(String id, Element e) throws IllegalStateException {
        if(this._idToElementMap == null) {
            this._idToElementMap = new Hashtable();
        }
    
        // already contains the specified id as a key
        if(this._idToElementMap.containsKey(id)) {
            throw new IllegalStateException(ResourceDictionary.getMessage(ID_CONFLICT,
            				documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass, id));
        }
    
        // add new mapping
        this._idToElementMap.put(id, e);
    }

	/*
	 * Checks the prefix for an element and registers the prefix against the namespace.
	 * @param e Element to check prefix.
	 * @throw IllegalStateException if a prefix exists with a different namespace than the prefix
	 *			in Element e.
	 */
	private void checkPrefixForCollisionAndRegister(Element e) throws IllegalStateException {
		// nothing to register if there is no prefix
		if(e.getPrefix() == null) {
			return;
		}
		
		if(this._prefixToNamespaceMap == null) {
			this._prefixToNamespaceMap = new Hashtable();
		}
		
		if(this._prefixToNamespaceMap.containsKey(e.getPrefix())) {
			String currentNs = (String)this._prefixToNamespaceMap.get(e.getPrefix());
			String newNs = e.getNamespaceUri();
			
			// A prefix keeps the first namespace it was bound to. Rebinding it to a different
			// namespace throws, while the same namespace again is accepted silently.
			if(!currentNs.equals(newNs)) {
				throw new IllegalStateException(ResourceDictionary.getMessage(PREFIX_CONFLICT,
								documentImplClass == null ? (documentImplClass = classForName("com.obnonor.xml.DocumentImpl")) : documentImplClass,
								new String[]{e.getPrefix(), currentNs, e.getPrefix(), newNs}));
			}
		}
		else {
			// The first element using a prefix decides its namespace for the whole document.
			this._prefixToNamespaceMap.put(e.getPrefix(), e.getNamespaceUri());
		}
	}


    /** 
     * Adds a listener to the normal listeners, registered with listenerType.  Note: if the listener
     * of the same type has been inserted into the list before this element will not
     * be added.
     * @param listener Listener to add to list.
     * @param listenerType Type to register the listener as.
     */
    private void addNormalListener(Object listener, Class listenerType) {
    	// Only the lazy creation is guarded by the document lock. Adding a pair is guarded by the
    	// list's own lock inside addListener.
    	synchronized (this) {
    		if (_listeners == null) {
    			_listeners = new Vector();
    		}
       }      
       addListener(listener, listenerType, _listeners);
    }

    /** 
     * Adds a Obnonor listener to listeners, registered with listenerType.  Note: if 
     * the listener of the same type has been inserted into the list before this element will not
     * be added.
     * @param listener Listener to add to list.
     * @param listenerType Type to register the listener as.
     */
    private void addObnonorListener(Object listener, Class listenerType) {
    	synchronized (this) {
    		if (_obnonorListeners == null) {
    			_obnonorListeners = new Vector();
    		}
       }      
       addListener(listener, listenerType, _obnonorListeners);
    }

    /**
     * Removes a listener from listeners of type an element of listenerClass.
     * @param listener Listener to remove.
     * @param listenerType Class of listener to remove.
     */
    private boolean removeNormalListener(Object listener, Class listenerType) {        	
		return removeListener(listener, listenerType, _listeners);
    } 

    /**
     * Removes a obnonor listener from listeners of type an element of listenerClass.
     * @param listener Listener to remove.
     * @param listenerType Class of listener to remove.
     */
    private boolean removeObnonorListener(Object listener, Class listenerType) {        	
		return removeListener(listener, listenerType, _obnonorListeners);
    } 


    /**
     * Adds the listener registered as listenerType to the specified listenerList,
     * if it's not already registered as such.
     * @param listener Listener to add.
     * @param listenerType Listener type to register listener as.
     * @param listenerList List to add the listener/listenerType to.
     */
    private void addListener(Object listener, Class listenerType, Vector listenerList) {
		synchronized(listenerList) {
		    int prevIndex = 0;
        	
    		while(true) {
	   	    	// Searching from prevIndex lets the same object appear several times, once per
	   	    	// type. prevIndex = index + 1 moves the search past the current listener slot.
	   	    	int index = listenerList.indexOf(listener, prevIndex);
	   	    	
    			if(index == -1) {
		    		listenerList.addElement(listener);
			    	listenerList.addElement(listenerType);
			    	return;
	   	    	}
				else {
					// Identity comparison is enough because the type keys come from the cached
					// static Class fields.
					if (listenerList.elementAt(index + 1) == listenerType) {
						return; // already have this listener registered as this type
					}
					else {
						prevIndex = index + 1;
					}
				}
			}
		}
    }
    
	/**
	 * Removes the listener registered as listenerType, from the listener list specified
	 * if it's registered as such in the list.
	 * @param listener Listener to remove.
	 * @param listenerType Listener type to remove.
	 * @param listenerList List to remove the listener/listenerType from.
	 * @return true if the listener was found in the list.
	 */
	private boolean removeListener(Object listener, Class listenerType, Vector listenerList) {
		// The caller has already read the field, so a list created after that read is not seen and
		// the call returns false.
		synchronized(this) {
			if (listenerList == null) {
				return false;
			}
		}

		synchronized(listenerList) {
			int prevIndex = 0;
        	
       		while(true) {
	   	    	int index = listenerList.indexOf(listener, prevIndex);
	   	    	
    	   		if(index == -1) {
	    	   		return false;
	       		}
	   	    	else {
					// Removes the type slot before the listener slot, so index still points at the
					// listener when it is removed.
					if (listenerList.elementAt(index + 1) == listenerType) {
			    		listenerList.removeElementAt(index + 1);
				    	listenerList.removeElementAt(index);
		        	
						return true;
					}
					else {
						prevIndex = index + 1;
					}
			    }
			}
		}
    }
    
    /**
     * Builds the xml representation of the document: the xml declaration followed
     * by the root element's output.
     * @param prettyPrint Whether to format the output for readability.
     * @param withInternalIds Whether automatically assigned ids are included.
     * @return String containing the xml representation of the document.
     */
    private String toStringHelper(boolean prettyPrint, boolean withInternalIds) {

    	// this is now the string representing the actual document element, not the XML declaration.
    	String elementOutput = "";

        // With no root element, the output is just the declaration (plus a newline when pretty
        // printing).
        if (this._rootElement != null) {
        	if (withInternalIds) {
        		elementOutput = this._rootElement.toXml(prettyPrint);
        	}
        	else {
				elementOutput = (this._rootElement).toXmlWithoutAutoAssignedIds(prettyPrint);
        	}
        }
        
		StringBuffer sbuf = null;
		
		/*
		 * ensure that the xml decl is added to the output if there is a document encoding, then
		 * append the element output string.
		 */
		if (this._documentEncoding == null) {
			int length = elementOutput.length() + XML_DECL_WITHOUT_ENC.length() + 2;
			sbuf = new StringBuffer(length);
			sbuf.append(XML_DECL_WITHOUT_ENC);
		}
		else {
			// 12 is the length of ` encoding=""`, the extra text the encoded declaration adds, and
			// 2 is slack for the newline. For example, with "UTF-8" the capacity is element length
			// + 21 + 12 + 5 + 2.
			int length = elementOutput.length() + XML_DECL_WITHOUT_ENC.length() + 12 + _documentEncoding.length() + 2;
			sbuf = new StringBuffer(length);
			
			// synchronize here in case some other thread is formatting too
			synchronized(XML_DECL_WITH_ENCODING) {
				sbuf.append(XML_DECL_WITH_ENCODING.format(new String[] { _documentEncoding }));
			}
		}
		
		if (prettyPrint) {
			sbuf.append('\n');
		}
		
		sbuf.append(elementOutput);
		
		return sbuf.toString();
    }
    
    //
    // Lazily resolved class references, used as listener type keys and for message lookup
    //

    static Class documentImplClass;
    static Class attributeChangeListenerClass;
    static Class structureChangeListenerClass;
    
    /**
     * Resolves and caches the Class objects used as listener-type keys and as the message-lookup
     * owner. A missing class surfaces as an Error rather than a checked exception.
     */
    static Class classForName (String name) {
    	try {
    		return Class.forName(name);
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError (e.getMessage ());
    	}
    }
}
