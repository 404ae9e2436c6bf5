package com.obnonor.server.session;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.events.SessionAttributeEvent;
import com.obnonor.server.session.events.SessionAttributeListener;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.ObjectUtils;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.BasicDocumentRegistry;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.session.ClientInfo;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Base64;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentProvider;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Server-side session that wraps an HttpSession. It can be written to XML with toXml and rebuilt
 * with fromXml, for example to carry a session across failover.
 */
public class ServerSessionImpl
	    implements ServerSession, XmlSerializable, SessionConstants, 
		       EncodingConstants
{
    public static final String SERVER_SESSION_TAG = "sn";
    private static final String SESSION_ID_TAG = "id";
    private static final String CONTEXT_PATH_TAG = "ctx";
    private static final String ATTRIBUTE_MAP_TAG = "attr-map";
    private static final String DOC_REGISTRY_TYPE_TAG = "doc-registry";
    /**
     * MessageFormat is not thread-safe, so every use of this shared instance synchronizes on it.
     * Arguments are inserted without escaping. For example, {"id", "abc"} gives "<id>abc</id>".
     */
    private static final MessageFormat ELEMENT_FORMAT = 
                                     new MessageFormat ("<{0}>{1}</{0}>");
    private static final String FROM_XML = "fromXml";
    private static final String NOT_SERIALIZABLE_ATTRIBUTE = 
	                                        "notSerializableAttr";
    
    private ClientInfo _clientInfo = null; //info for the client on which the session is created
    
    private DocumentRegistry _docRegistry = null;
    
    private HttpSession _httpSession = null;
    
    private List _attributeListeners = null;
    
    private Map _attributeMap = null;  //map storing session attributes
    
    private SessionConfig _sessionConfig = null;
    
    private String _contextPath = null;
    
    private String _id = null;
    
    /**
     * Volatile because invalidation and validity checks can come from different threads.
     */
    private volatile boolean _valid = true;
    
    private long _lastAccessTime = System.currentTimeMillis();		
    //updated every time access() is called
    
    /**
     * XmlSerializable constructor
     */
    public ServerSessionImpl (String xml)
        throws ParserException
    {
        Token token = s_perfMeter.start ("ctor( xml )");
        try
        {
            fromXml (xml);
        }
        finally
        {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * This method is not part of the ServerSession interface.
     * It is made package scoped and is an internal method.
     */
    ServerSessionImpl (String sessionId, String contextPath, HttpSession httpSession, ClientInfo clientInfo)
    {
        Token token = s_perfMeter.start ("ctor( String, String, HttpSession, SessionConfig )");
        try
        {
            _id = sessionId;
            _httpSession = httpSession;
            _clientInfo = clientInfo;
            _contextPath = contextPath;
            
            _attributeMap = new HashMap();
            // The list is synchronized for single calls, but iterating it still requires holding
            // its lock.
            _attributeListeners = Collections.synchronizedList (new LinkedList());
            _docRegistry = new ServerDocumentRegistry (this);
        }
        finally
        {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * Get the context path for this session.
     *
     * @return The application context path.
     */
    public String getApplicationContextPath()
    {
        if (!isValid()) {
            throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
        }
        return _contextPath;
    }
    
    
    /**
     * Get the session id for this session.
     *
     * @return The session id.
     */
    public String getSessionId()
    {
        return _id;
    }
    
    
    /**
     * Returns the information defined for the client on which this session was created.
     *
     * @return The ClientInfo object with information about the client.
     */
    public ClientInfo getClientInfo()
    {
        if (!isValid()) {
            throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
        }        
        
        return _clientInfo;
    }
    
    
    /**
     * This method returns the documentProvider implementation for this 
     * session.
     * @return A DocumentProvider for accessing documents in this session.
     */
    public DocumentProvider getDocumentProvider()
    {
        if (!isValid()) {
            throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
        }        
        
        return (DocumentProvider) _docRegistry;
    }
    
    
    /**
     * This method returns the document registry implementation being used in this session
     *
     * @return DocumentRegistry The document registry being used in this session
     */
    public DocumentRegistry getDocumentRegistry()
    {
        if (!isValid()) {
            throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
        }        
        
        return _docRegistry;
    }
    
    
    /**
     * This method returns the SessionConfig used for this session, or null if no SessionConfig was used to
     * initialize the client for this session, and if one has not been captured from this session yet.
     *
     * @return The session config used for this client, or null if one does not exist for this session.
     */
    public SessionConfig getSessionConfig()
    {
        return _sessionConfig;
    }
    
    
    /**
     * Sets an attribute within the session. If an Object is being put into the session that is not serializable,
     * it can still be placed in the session for use on the same server, however if a failover happens the object will
     * not be serialized.
     *
     * @param key The name of the attribute to be placed in the session.
     * @param value The object associated with the given name.
     */
    public void setAttribute (String key, Object value)
    {
        Token token = s_perfMeter.start ("setAttribute( String, Object )");
        try
        {
            if (!isValid()) {
                throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
            }        

            if (key == null) {
                throw new IllegalArgumentException (ResourceDictionary.getMessage ("nullKeySuppliedToFunction", ServerSessionImpl.class, "setAttribue(String,Object)"));
            }
            // Null values are rejected, so a null from the map always means the key is absent.
            if (value == null) {
                throw new IllegalArgumentException (ResourceDictionary.getMessage ("nullValueSuppliedToSetAttribute", ServerSessionImpl.class, key));
            }
    
            //ensure object is serializable, else this will cause failover to not work
            if ((!(value instanceof Serializable)) && s_log.isDebug()) {
                s_log.info (ResourceDictionary.getMessage (NOT_SERIALIZABLE_ATTRIBUTE, ServerSessionImpl.class, key));
            }
    
            // Listeners are notified while the map lock is held. Locks are always taken map first,
            // then listener list; keep that order everywhere to avoid deadlock.
            synchronized (_attributeMap) {
                _attributeMap.put (key, value);
                
                Iterator i = _attributeListeners.iterator();
                synchronized (_attributeListeners) {
                    while (i.hasNext()) {
                        SessionAttributeListener listener = (SessionAttributeListener) i.next();
                        listener.attributeSet (new SessionAttributeEvent (_id, key, value));
                    }
                }
            }
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * This method returns the value of the atribute within the session that corresponds to the given key.
     *
     * @param key The key of the object to be retreived.
     *
     * @return Object The object that is stored in the session for the given key.
     */
    public Object getAttribute (String key)
    {
        Token token = s_perfMeter.start ("getAttribute( String )");
        try
        {
            if (key == null) {
                throw new IllegalArgumentException (ResourceDictionary.getMessage ("nullKeySuppliedToFunction", ServerSessionImpl.class, "getAttribute(String)"));
            }
    
            // Unlike the other accessors, this lookup does not check validity, so it still works
            // after invalidation.
            synchronized (_attributeMap) {
                return _attributeMap.get (key);
            }
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * This method removes the object that corresponds to the given key from the session.
     *
     * @param key The key of the object to remove.
     *
     * @return Object The instance of the object that was removed, or null of one was not found.
     */
    public Object removeAttribute (String key)
    {
        Token token = s_perfMeter.start ("removeAttribute( String )");
        try
        {
            if (!isValid()) {
                throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
            }        
            if (key == null) {
                throw new IllegalArgumentException (ResourceDictionary.getMessage ("nullKeySuppliedToFunction", ServerSessionImpl.class, "removeAttribute(String)"));
            }
    
            synchronized (_attributeMap) {
                Object removed = _attributeMap.remove (key);
                // Listeners hear about a removal only when a value was actually present.
                if (removed != null)
                {
                    Iterator i = _attributeListeners.iterator();
                    synchronized (_attributeListeners) {
                        while (i.hasNext()) {
                            SessionAttributeListener listener = (SessionAttributeListener) i.next();
                            listener.attributeRemoved (new SessionAttributeEvent (_id, key, removed));
                        }
                    }
                }
                
                return removed;
            }
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * This method adds a listener that is notified when an attribute is added or removed from the session.
     *
     * @param listener The listener to add.
     */
    public void addAttributeListener (SessionAttributeListener listener)
    {
        Token token = s_perfMeter.start ("addAttributeListener( SessionAttributeListener )");
        try
        {
            if (!isValid()) {
                throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
            }        
            
            // The duplicate check runs before the null check. A null listener is never in the
            // list, so it reaches the second check.
            if (_attributeListeners.contains (listener)) {
                throw new IllegalArgumentException (ResourceDictionary.getMessage ("listenerAlreadyExists", ServerSessionImpl.class));
            }
            if (listener == null) {
                throw new IllegalArgumentException (ResourceDictionary.getMessage ("cannotAddNullListener", ServerSessionImpl.class));
            }
            
            _attributeListeners.add (listener);
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * This method removes a listener that is notified when an attribute is added or removed from the session.
     *
     * @param listener The listener to remove.
     *
     * @return boolean True if the listener was removed, false otherwise.
     */
    public boolean removeAttributeListener (SessionAttributeListener listener)
    {
        Token token = s_perfMeter.start ("removeAttributeListener( SessionAttributeListener )");
        try
        {
            if (!isValid()) {
                throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
            }        
            
            if (listener == null) {
                throw new IllegalArgumentException (ResourceDictionary.getMessage ("cannotRemoveNullListener", ServerSessionImpl.class));
            }
            
            return _attributeListeners.remove (listener);
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * This method returns a copy of the set of the names of the attributes currently in the session.
     *
     * @return Set A set of all the attribute names in the session.
     */
    public Set getAttributeNames()
    {
        Token token = s_perfMeter.start ("getAttributeNames()");
        try
        {
            if (!isValid()) {
                throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
            }        
    
            // The key set is a live view. It is copied under the map lock so the caller gets a
            // snapshot; the size read outside the lock only sets the initial capacity.
            Set keys = _attributeMap.keySet();
            Set keysClone = new HashSet (keys.size());
            synchronized (_attributeMap) {
                keysClone.addAll (keys);
            }
            return keysClone;
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * Returns the time the session was last accessed
     */
    public long getLastAccesTime()
    {
        return _lastAccessTime;
    }
    
    
    /**
     * Updates the lastAccessTime of the session everytime it is accessed.
     */
    public void access()
    {
        _lastAccessTime = System.currentTimeMillis();
    }
    
    
    /**
     * Returns false once the session is invalid or has been idle longer than the HttpSession
     * allows. A timeout invalidates both sessions.
     */
    public boolean checkValid()
    {
	// already marked invalid
        if (!_valid)
	    return false;
        //
        // Check to see if the real httpSession has timed out.
        int maxInterval = _httpSession.getMaxInactiveInterval();
        // The interval is in seconds. A value of zero or less disables the timeout. 1800 s becomes
        // 1,800,000 ms, and 1000L keeps the product in long, since for example 3,000,000 s times
        // 1000 would overflow an int.
        if (maxInterval > 0 && System.currentTimeMillis() - _lastAccessTime > maxInterval*1000L)
        {
	    // The HttpSession is invalidated first, then this session through the session manager.
	    _httpSession.invalidate();
	    
	    // re-check, another thread may have invalidated the server session meanwhile
            if (_valid)
                 invalidate();
            
            return false; 
        }       
        return true;
    }
	
    
    /**
     * This method invalidates the session, causing later calls on this object
     * to throw InvalidSessionException.
     */
    public void invalidate()
    {
        Token token = s_perfMeter.start ("invalidate()");
        
        try
        {
            // Invalidating twice throws. The state change itself is delegated to the manager,
            // which must be a SessionManagerImpl.
            if (!isValid()) {
                throw new InvalidSessionException ("sessionExpiredOrFailedOver", _id);
            }       
            
            SessionManagerImpl mgr = (SessionManagerImpl) ServiceManager.getSessionManager();
            mgr.invalidateSession (this);
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    
    /**
     * This method returns true if the session is valid or false if it has been invalidated.
     *
     * @return boolean True if the session is valid or false if it has been invalidated.
     */
    public boolean isValid()
    {
        return _valid;
    }
    
    
    /**
     * This method converts the information found in this object to an XML format.
     *
     * @return String The XML representation of the contents of this object.
     */
    public String toXml()
    {
        Token token = s_perfMeter.start ("toXml()");
        // toXml calls getClientInfo, which throws InvalidSessionException on an invalid session,
        // so only valid sessions can be serialized.
        synchronized (ELEMENT_FORMAT)
        {
            try
            {
                // Children are written with no whitespace between them; fromXml relies on this,
                // because it casts every child of the root to Element.
                StringBuffer body = new StringBuffer (ELEMENT_FORMAT.format (new Object[] {SESSION_ID_TAG, getSessionId()}));
                body.append (ELEMENT_FORMAT.format (new Object[] {DOC_REGISTRY_TYPE_TAG, _docRegistry.getClass().getName()}));
	            body.append (ELEMENT_FORMAT.format (new Object[] {CONTEXT_PATH_TAG, _contextPath}));

                ClientInfo clientInfo = getClientInfo();
                String clientInfoXml = "";
                if (clientInfo != null)
                    clientInfoXml = clientInfo.toXml();
                body.append (clientInfoXml);

                SessionConfig config = getSessionConfig();
                String configXml = "";
                if (config != null)
                    configXml = config.toXml();
                body.append (configXml);

                // An empty attribute map is written as an empty element.
                body.append (ELEMENT_FORMAT.format (new Object[] {ATTRIBUTE_MAP_TAG, getSerializedAttributeMap()}));
            
                return ELEMENT_FORMAT.format (new Object[] {SERVER_SESSION_TAG, body.toString()});
            }
            
            catch (IOException e) {
                // Serialization failures are logged, and toXml returns null instead of throwing.
                s_log.exception (e);
                return null;
            }
                
            catch (ClassNotFoundException e) {
                s_log.exception (e);
                return null;
            }
            finally {
                s_perfMeter.stop (token);
            }
        }
    }
    
    
    /**
     * This method takes the given XML and converts it back to the object it represents.
     *
     * @param xml The XML representation of the object.
     */
    public void fromXml (String xml)
        throws ParserException
    {
        Token token = s_perfMeter.start ("fromXml( String )");
        try
        {
            if (s_log.isDebug())
		    s_log.debug (ResourceDictionary.getMessage ("fromXml", ServerSessionImpl.class, xml));
		
            // Both collections are reset before parsing, so a missing attribute map leaves an
            // empty map. Listeners are never serialized, so a restored session starts with none.
            _attributeMap = new HashMap();
            _attributeListeners = Collections.synchronizedList (new LinkedList());
            
            Document eventDoc = ParserFactory.getParser().parseXml (xml);
            Element root = eventDoc.getRootElement();

            int childCount = root.getChildCount();
            Element el = null;
            String localName = null;
            for (int i = 0; i < childCount; i++)
            {
                el = (Element) root.getChildAt (i);
                localName = el.getLocalName();
    
                if (localName.equals (SESSION_ID_TAG)) {
                    _id = el.getFirstTextChild();
                }
        
                else if (localName.equals (DOC_REGISTRY_TYPE_TAG)) {
                    String docRegistryType = el.getFirstTextChild();
    
                    // Any unknown registry type falls back to BasicDocumentRegistry.
                    if (docRegistryType.equals (ServerDocumentRegistry.class.getName())) {
                        _docRegistry = new ServerDocumentRegistry (this);
                    }
                    else if (docRegistryType.equals (BasicDocumentRegistry.class.getName())) {
                        _docRegistry = new BasicDocumentRegistry (this);
                    }
                    else {
                        _docRegistry = new BasicDocumentRegistry (this);
                    }
                }
                
                else if (localName.equals (CONTEXT_PATH_TAG)) {
                    _contextPath = el.getFirstTextChild();
                }
            
                else if (localName.equals ("client-info")) {
                    _clientInfo = new ClientInfo (el);
                }
            
                else if (localName.equals ("session-config")) {
                    _sessionConfig = new SessionConfig (el);
                }
                else if (localName.equals (ATTRIBUTE_MAP_TAG)) {
                    String encodedAttributeMap = el.getFirstTextChild();
                    if (encodedAttributeMap != null) {
                        // Base64 text is ASCII, so encoding it as UTF-8 yields exactly the encoded
                        // bytes.
                        byte[] encoded = encodedAttributeMap.getBytes ("UTF-8");
                        byte[] decoded = Base64.decode (encoded);
                        // If an attribute class cannot be loaded, the exception is logged, the map
                        // stays empty, and later child elements are not read.
                        _attributeMap = (Map) ObjectUtils.objectFromByteBuffer (decoded);
                    }
                    if (_attributeMap == null) {
                    _attributeMap = new HashMap();
                    }
                }
            }
        }
        catch (IOException e) {
            s_log.exception (e);
        }
        catch (ClassNotFoundException e) {
            s_log.exception (e);
        }
        finally {
            s_perfMeter.stop (token);
        }
    }
    
    public void setSessionConfig (SessionConfig config)
    {
        _sessionConfig = config;
    }
    
    
    /**
     * This method returns the http session that this session wraps.
     */
    public HttpSession getHttpSession() 
    {
        return _httpSession;
    }
    
    
    /**
     * This method only used for ServerSessionImpl to adapt to an HttpSession for failover.
     * It is not part of the API, and should not be used to adapt this class to work in different
     * servlet API implementations' session (ie, used by Servlet Specification Request Wrappers).
     */
    public void setHttpSession (HttpSession httpSession)
    {
        _httpSession = httpSession;
    }
    
    
    /**
     * This method marks the session as valid or invalid.
     */
    public void setValid (boolean valid)
    {
        _valid = valid;
    }
    
    
    public void setDocumentRegistry (DocumentRegistry registry)
    {
        _docRegistry = registry;
    }
    
    
    /**
     * This method creates a ServerDocumentRegistry based on a BasicDocumentRegistry.
     */
    public void convertFromBasicDocumentRegistry()
    {
        // This requires the current registry to be a BasicDocumentRegistry and the session to be
        // valid. Only SERVER and CLIENT_AND_SERVER_SHARED documents are carried over.
        BasicDocumentRegistry oldRegistry = (BasicDocumentRegistry) getDocumentRegistry();
        ServerDocumentRegistry newRegistry = new ServerDocumentRegistry (this);
        setDocumentRegistry (newRegistry);
        
        String[] documentNames = oldRegistry.getDocumentNames (DocumentLocation.SERVER);
        String documentName = null;
        Document document = null;
        for (int i = 0; i < documentNames.length; i++)
        {
            //add the server document in ServerDocumentRegistry
            documentName = documentNames[i];
            document = oldRegistry.findDocument (documentName);
            
            newRegistry.setDocument (DocumentLocation.SERVER, documentName, document);
        }
        
        documentNames = oldRegistry.getDocumentNames (DocumentLocation.CLIENT_AND_SERVER_SHARED);
        for (int i = 0; i < documentNames.length; i++)
        {
            //add the shared document in ServerDocumentRegistry
            documentName = documentNames[i];
            document = oldRegistry.findDocument (documentName);
            
            newRegistry.setDocument (DocumentLocation.CLIENT_AND_SERVER_SHARED, documentName, document);
        }
    }

    
    /**
     * Serialize and Base64 encode the attributes in this session.
     * If the map cannot be serialized as a whole, attributes that are not
     * serializable are logged and left out.
     * @return String containing serialized/encoded value of the attributes in this session.
     */
    private String getSerializedAttributeMap() 
                            throws ClassNotFoundException, IOException
    {
        String encodedAttributeMap = "";
        byte[] attributeMapBuffer = null;
        synchronized (_attributeMap) {
            // An empty map produces no buffer, so the result is an empty string.
            if (_attributeMap.size() > 0) {
                try {
                    // The whole map is tried first. On NotSerializableException, the map is
                    // rebuilt from the values whose own type is Serializable. A Serializable value
                    // that holds a non-serializable field still makes the second attempt throw,
                    // and toXml then returns null.
                    attributeMapBuffer = ObjectUtils.objectToByteBuffer (_attributeMap);
                }
                catch (NotSerializableException e) {
                    Map temp = new HashMap();
                    Iterator iter = _attributeMap.keySet().iterator();
                    while (iter.hasNext()) {
                        // Keys are always Strings because setAttribute only takes String keys.
                        String key = (String) iter.next();
                        Object value = _attributeMap.get (key);
                        if (value instanceof Serializable) {
                            temp.put (key, value);
                        }
                        else {                          
                            s_log.info (ResourceDictionary.getMessage (NOT_SERIALIZABLE_ATTRIBUTE, ServerSessionImpl.class, key));
                        }
                    }
                    attributeMapBuffer = ObjectUtils.objectToByteBuffer (temp);
                }
            }
        }
        // Encoding runs outside the map lock; only the byte copy of the map needs it.
        if (attributeMapBuffer != null) {
            byte[] encodedBuffer = Base64.encode (attributeMapBuffer);
            encodedAttributeMap = new String (encodedBuffer, "UTF-8");
        }   
        return encodedAttributeMap;     
    }
    
}
