package com.obnonor.server.xml;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.macro.MacroRegistry;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.NotificationListener;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.DocumentListener;
import com.obnonor.xml.events.StructureChangeListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ServerDocumentRegistry registers documents based upon their
 * DocumentLocation as follows:
 * 
 * DocumentLocation.SERVER (and DocumentLocation.LOCAL)
 * 	 Register the document in this registry and add the server-side
 * 	 change listeners.
 *    
 * DocumentLocation.CLIENT_AND_SERVER_SHARED
 * 	 1. Register the document with the client, unless the request came
 * 	    from the client.
 * 	 2. Add the client change notification listener and the
 * 	    client/server synchronized change listeners.
 * 	 3. Register the document in this registry.
 * 	 
 * DocumentLocation.CLIENT
 * 	 Register the document with the client only.
 * 
 * Note that this class provides no thread safety.
 */
public class ServerDocumentRegistry extends BasicDocumentRegistry
	implements MacroRegistry {
	private static final Log s_log = LogFactory.getLog("Session");
	// DocumentListener classes that are always in place when creating
	// a registry.
	private static final String SERVER_DOC_LISTENERS_XPATH = "/server/document-listeners";
	private static final String OBNONOR_DOCUMENT_LISTENERS_XPATH =
		SERVER_DOC_LISTENERS_XPATH + "/obnonor/listener/@class";
	
	private static final String DOCUMENT_LISTENERS_XPATH =
		SERVER_DOC_LISTENERS_XPATH + "/listener/@class";
	private static final String ATTRIBUTE_CHANGE_XPATH =
		SERVER_DOC_LISTENERS_XPATH + "/attribute-change-listeners";
	private static final String STRUCTURE_CHANGE_XPATH =
		SERVER_DOC_LISTENERS_XPATH + "/structure-change-listeners";
	private static final String SYNC_ATTRIBUTE_CHANGE_LISTENERS =
		ATTRIBUTE_CHANGE_XPATH + 
		"/listener[@documentsSynchronizedBetweenClientAndServer='true']/@class";
	private static final String OBNONOR_SYNC_ATTRIBUTE_CHANGE_LISTENERS =
		ATTRIBUTE_CHANGE_XPATH + 
		"/obnonor/listener[@documentsSynchronizedBetweenClientAndServer='true']/@class";
	private static final String SYNC_STRUCTURE_CHANGE_LISTENERS =
		STRUCTURE_CHANGE_XPATH +
		"/listener[@documentsSynchronizedBetweenClientAndServer='true']/@class";
	private static final String OBNONOR_SYNC_STRUCTURE_CHANGE_LISTENERS =
		STRUCTURE_CHANGE_XPATH +
		"/obnonor/listener[@documentsSynchronizedBetweenClientAndServer='true']/@class";
	private static final String SERVER_SIDE_ATTRIBUTE_CHANGE_LISTENERS =
		ATTRIBUTE_CHANGE_XPATH +
		"/listener[@serverSideDocuments='true']/@class";
	private static final String OBNONOR_SERVER_SIDE_ATTRIBUTE_CHANGE_LISTENERS =
		ATTRIBUTE_CHANGE_XPATH +
		"/obnonor/listener[@serverSideDocuments='true']/@class";
	private static final String SERVER_SIDE_STRUCTURE_CHANGE_LISTENERS =
		STRUCTURE_CHANGE_XPATH +
		"/listener[@serverSideDocuments='true']/@class";
	private static final String OBNONOR_SERVER_SIDE_STRUCTURE_CHANGE_LISTENERS =
		STRUCTURE_CHANGE_XPATH + 
		"/obnonor/listener[@serverSideDocuments='true']/@class";
	private static final String MSG_IMPLEMENTATION_OF_X_REQUIRED =
		"implementationOfXRequired";
	private static final String MSG_LISTENER_CLASS_NOT_FOUND =
		"listenerClassNotFound";
	private static final String MSG_COULD_NOT_OBTAIN_INSTANCE =
		"couldNotObtainInstance";
	private static final String MSG_INVALID_DOCUMENT_NAME =
		"invalidDocumentName";
	private static final String MSG_NULL_DOCUMENT = "nullDocument";
	private static final String MSG_CLIENT_DOCUMENT = "setClientDocument";
	private static final String MSG_LICENSE_DOES_NOT_ALLOW_LISTENER =
		"listenerNotAllowedByLicense";
	private static final String MSG_LOADED_LISTENER_CLASS = "loadedListenerClass";
	private static final String MSG_LISTENER_WRONG_TYPE = "listenerWrongTypeo";
	private static Set s_documentListenerClasses = new HashSet();
	// These two have a client and server end point
	private static Set s_clientServerSyncAttributeChangeListenerClasses =
		new HashSet();
	private static Set s_clientServerSyncStructureChangeListenerClasses =
		new HashSet();
	// These two only have server end point
	private static Set s_serverSideAttributeChangeListenerClasses =
		new HashSet();
	private static Set s_serverSideStructureChangeListenerClasses =
		new HashSet();
	// Obnonor Listeners
	private static Set s_nxClientServerSyncAttributeChangeListenerClasses =
		new HashSet();
	private static Set s_nxClientServerSyncStructureChangeListenerClasses =
		new HashSet();
	private static Set s_nxServerSideAttributeChangeListenerClasses =
		new HashSet();
	private static Set s_nxServerSideStructureChangeListenerClasses =
		new HashSet();
	private static ClientServerProtocolService s_protocolService = null;
	// Notification listener added to any client/server synchronized document
	private static NotificationListener s_notificationListener =
		new ClientChangeNotificationListener();
	private ServerSession _session = null;
	
	/**
	 * Allow for dynamic listener changes (yuk)
	 */
	public static void addObnonorDocumentListenerClass(Class cl) {
		s_documentListenerClasses.add(cl);
	}
	
	/**
	 * Allow for dynamic listener changes (yuk)
	 */
	public static void addObnonorStructureChangeListenerClass(Class cl) {
		s_nxClientServerSyncStructureChangeListenerClasses.add(cl);
		s_nxServerSideStructureChangeListenerClasses.add(cl);
	}
	
	/**
	 * Allow for dynamic listener changes (yuk)
	 */
	public static void addObnonorAttributeChangeListenerClass(Class cl) {
		s_nxClientServerSyncAttributeChangeListenerClasses.add(cl);
		s_nxServerSideAttributeChangeListenerClasses.add(cl);
	}
	
	/**
	 * Created lazily on first use and then shared by every registry. Synchronized so that
	 * concurrent first calls look the service up only once, even though the rest of the class is
	 * not thread safe.
	 */
	private static synchronized ClientServerProtocolService
	getClientServerProtocolService() {
		if (s_protocolService == null) {
			s_protocolService = (ClientServerProtocolService)
				ServiceManager.getServiceByInterface(ClientServerProtocolService.class);
		}
		return s_protocolService;
	}
	
	/**
	 * Loads the listener classes and performs other initialization
	 * necessary to instantiate Server Document Registries.
	 * 
	 * This method must be called before creating any ServerDocumentRegisties.
	 */
	public static void init() throws ConfigurationException {
		// This method must be called to initialize internal classes
		// and data structures of ServerDocumentRegistry
		loadListenerClasses(DocumentListener.class, OBNONOR_DOCUMENT_LISTENERS_XPATH,
					s_documentListenerClasses,
					true /* Is fatal error */ );
				loadListenerClasses( DocumentListener.class,
					DOCUMENT_LISTENERS_XPATH,
					s_documentListenerClasses,
					false /* Only give warnings */ );
				// first get all the ObnonorAttributeChangeListeners
				loadListenerClasses(
					AttributeChangeListener.class,
					OBNONOR_SYNC_ATTRIBUTE_CHANGE_LISTENERS,
					s_nxClientServerSyncAttributeChangeListenerClasses,
					true /* is fatal */);
				// Now add "regular" AttributeChangeListeners
				loadListenerClasses(
					AttributeChangeListener.class,
					SYNC_ATTRIBUTE_CHANGE_LISTENERS,
					s_clientServerSyncAttributeChangeListenerClasses,
					false /* Only give warnings */ );
				// Now do it again for StructureChangeListeners
				loadListenerClasses(
					StructureChangeListener.class,
					OBNONOR_SYNC_STRUCTURE_CHANGE_LISTENERS,
					s_nxClientServerSyncStructureChangeListenerClasses,
					true /* Is fatal */  );
				loadListenerClasses( StructureChangeListener.class,
					SYNC_STRUCTURE_CHANGE_LISTENERS,
					s_clientServerSyncStructureChangeListenerClasses,
					false /* Only give warnings */ );
				// Server Side only listeners
				// 1. Attribute Change Listeners
				loadListenerClasses(
					AttributeChangeListener.class,
					OBNONOR_SERVER_SIDE_ATTRIBUTE_CHANGE_LISTENERS,
					s_nxServerSideAttributeChangeListenerClasses,
					true /* is fatal */);
				loadListenerClasses(
					AttributeChangeListener.class,
					SERVER_SIDE_ATTRIBUTE_CHANGE_LISTENERS,
					s_serverSideAttributeChangeListenerClasses,
					false /* Only give warnings */ );
				// 2. And again for Structure Change Listeners
				loadListenerClasses(
					StructureChangeListener.class,
					OBNONOR_SERVER_SIDE_STRUCTURE_CHANGE_LISTENERS,
					s_nxServerSideStructureChangeListenerClasses,
					true /* Is fatal */  );
				// Again load regular listeners
				loadListenerClasses(
					StructureChangeListener.class,
					SERVER_SIDE_STRUCTURE_CHANGE_LISTENERS,
					s_serverSideStructureChangeListenerClasses,
					false /* Only give warnings */ );
	}
	
	/**
	 * Reads class names at xPath from obnonor.xml and adds each loadable class that implements
	 * listenerType to the set. Names the license rejects are skipped silently, with only a debug
	 * message, even when errors are fatal. With errorsAreFatal, a missing class or a class of the
	 * wrong type aborts loading with a ConfigurationException. Classes already added to the set
	 * stay there.
	 */
	private static void loadListenerClasses(Class listenerType,
											String xPath,
											Set setToAddListenersTo,
											boolean errorsAreFatal)
	throws ConfigurationException {
		List listenerNames = Configuration.getStrings(
			xPath,
			"obnonor.xml");
		Iterator i = listenerNames.iterator();
		Class loadedListenerClass = null;
		String className = null;
		while (i.hasNext()) {
			className = (String) i.next();
			if (! LicenseManager.isListenerAllowed(className)) {
				if (s_log.isDebug()) {
					s_log.debug(
						ResourceDictionary.getMessage(
							MSG_LICENSE_DOES_NOT_ALLOW_LISTENER,
							ServerDocumentRegistry.class,
							className));
				}
				continue;
			}
			try {
				loadedListenerClass = Class.forName(className);
				if (listenerType.isAssignableFrom(loadedListenerClass)) {
					if (s_log.isDebug()) {
						s_log.debug(
							ResourceDictionary.getMessage(
								MSG_LOADED_LISTENER_CLASS,
								ServerDocumentRegistry.class,
								className));
					}
					setToAddListenersTo.add(loadedListenerClass);
				} else {
					if (errorsAreFatal) {
						throw new ConfigurationException(
							"invalidClass",
							new String [] {
								loadedListenerClass.getName(),
								listenerType.getName() } );
					} else {
						// report error but continue
						s_log.error(
							ResourceDictionary.getMessage(
								MSG_IMPLEMENTATION_OF_X_REQUIRED,
								ServerDocumentRegistry.class,
								new String [] {
									listenerType.getName(),
									loadedListenerClass.getName() } ));
					}
				}
			} catch (ClassNotFoundException e) {
				// When errors are not fatal, the message logs the listener type rather than the
				// missing class name. The class name only appears in the exception.
				if (errorsAreFatal) {
					throw new ConfigurationException(
						"missingClass",
						className,
						e);
				}
				s_log.exception(
					ResourceDictionary.getMessage(
						MSG_LISTENER_CLASS_NOT_FOUND,
						ServerDocumentRegistry.class,
						listenerType.getName()),
					e);
			}
		}
	}
	
	/**
	 * Document listeners are created and attached here, once per registry, from the static set as
	 * it stands now. Classes added to that set later do not reach existing registries.
	 */
	public ServerDocumentRegistry(ServerSession session) {
		super(session.getSessionId());
		_session = session;
		addDocumentListeners();
	}
	
	//macro processor
	private Map _macroNameToMacro = new HashMap();

	public void defineMacro(String name, Object macro) {
		_macroNameToMacro.put(name, macro);
	}

	public Object getMacro(String name) {
		return _macroNameToMacro.get(name);
	}
	
	public void registerDocument(DocumentLocation location,
								 String name,
								 Document document) {
		// Just the regular way of registering
		registerDocument(location, name, document, false);
	}
	
	public Document unregisterDocument(String name) {
		return unregisterDocument(name, false);
	}
	
	public void registerDocument(DocumentLocation location,
								 String name,
								 Document document,
								 boolean fromClient) {
		// "nxml" is a reserved name. It cannot be registered or unregistered here and can only go
		// through setDocument.
		if (name == null || name.trim().equals("") ||
			"nxml".equals(name)) {
			throw new IllegalArgumentException(
				ResourceDictionary.getMessage(
					MSG_INVALID_DOCUMENT_NAME,
					ServerDocumentRegistry.class,
					new String [] {
						"registerDocument", // called method
						name } ));  // for method signature
		}
		if (document == null) {
			throw new IllegalArgumentException(
				ResourceDictionary.getMessage(
					MSG_NULL_DOCUMENT,
					ServerDocumentRegistry.class,
					new String [] {
						"registerDocument", // called method
						name } ));  // for method signature
		}
		// Client documents are only sent to the client. They are not stored in this registry and
		// get no server-side listeners.
		if (location == DocumentLocation.CLIENT) {
			ClientCommunicator cc = getClientServerProtocolService()
				.getClientCommunicator(_session);
			cc.registerDocumentForClient(name, document);
			return;
		}
		else if (location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			// When the request came from the client, the client already has the document, so
			// sending it back is skipped. The notification listener is set in both cases.
			if (! fromClient) {
				ClientCommunicator cc = getClientServerProtocolService()
					.getClientCommunicator(_session);
				cc.registerDocumentForClientAndServer(name, document);
			}
			((DocumentImpl) document).setNotificationListener(s_notificationListener);
		}
		// Listeners are attached before the document enters the registry, so the registration
		// itself can already be observed by them. The before/after pair brackets the registry
		// change, and the finally clause makes sure afterNotification runs even if the base class
		// throws.
		addChangeListeners(location, document, name);
		s_notificationListener.beforeNotification();
		try {
			super.registerDocument(location, name, document);
		} finally {
			s_notificationListener.afterNotification();
		}
	}
	
	/**
	 * Differs from the normal unregister method in that it takes a boolean
	 * flag to determine if this is initiated from the client or server
	 */
	public Document unregisterDocument(String name, boolean fromClient) {
		if (name == null || name.trim().equals("") ||
			"nxml".equals(name)) {
			throw new IllegalArgumentException(
				ResourceDictionary.getMessage(
					MSG_INVALID_DOCUMENT_NAME,
					ServerDocumentRegistry.class,
					new String [] {
						"unregisterDocument", // called method
						name } ));  // for method signature
		}
		// The document must be looked up, and its shared status checked, before the base class
		// removes it. After removal, isRegisteredForClientAndServer could no longer report the
		// shared state, and the client would not be told.
		Document document = findDocument(name);
		// Listeners and the notification listener are detached first, so the removal itself does
		// not trigger change notifications from this document.
		if (document != null) {
			((DocumentImpl) document).clearObnonorListeners();
			((DocumentImpl) document).setNotificationListener(null);
			// The client is only told when the server started the removal. A removal coming from
			// the client is not echoed back to it.
			if (isRegisteredForClientAndServer(name) && ! fromClient) {
				ClientCommunicator cc = getClientServerProtocolService()
					.getClientCommunicator(_session);
				cc.unregisterDocument(name);
			}
		}
		s_notificationListener.beforeNotification();
		try {
			return super.unregisterDocument(name);
		} finally {
			s_notificationListener.afterNotification();
		}
	}

	public void setDocument(DocumentLocation location,
	                        String name,
	                        Document document) {
		// LOCAL is mapped to SERVER before validation, so every later check and the chosen
		// listener sets treat both the same way.
		if (location == DocumentLocation.LOCAL) {
			// local documents are treated as server documents
			location = DocumentLocation.SERVER;
		}
		if (name == null || name.trim().equals("")) {
			throw new IllegalArgumentException(
				ResourceDictionary.getMessage(
					MSG_INVALID_DOCUMENT_NAME,
					ServerDocumentRegistry.class,
					new String [] {
						"setDocument", // called method
						name } ));  // for method signature
		}
		// A null document is accepted only for the name "nxml" at a non-SERVER location. Because
		// this check runs first, a null document at CLIENT fails with the null-document message
		// rather than the client message. Any non-null CLIENT document is rejected by the next
		// branch.
		if ((document == null &&
			 location == DocumentLocation.SERVER) ||
			(! "nxml".equals(name) &&
			 document == null)) {
			// A null document is only allowed for "nxml" outside the
			// server location
			throw new IllegalArgumentException(
				ResourceDictionary.getMessage(
					MSG_NULL_DOCUMENT,
					ServerDocumentRegistry.class,
					new String [] {
						"setDocument", // called method
						name } ));  // for method signature
		} else if (location == DocumentLocation.CLIENT) {
			// setDocument is not supported for client documents
			throw new IllegalArgumentException(
				ResourceDictionary.getMessage(
					MSG_CLIENT_DOCUMENT,
					ServerDocumentRegistry.class));
		}
		// Set up change listeners before setting the document
		if (document != null) {
			addChangeListeners(location,
							   document,
							   name);
		}
		// Unlike registerDocument, no client communication or notification bracketing happens
		// here. That is left to the base class.
		super.setDocument(location,
					 name,
					 document);
		return;
	}
	
	/**
	 * Removes the server side of a shared document and clears its
	 * Obnonor listeners.
	 */
	public void removeServerSideOfSharedDocument(String name) {
		if (name == null || name.trim().equals("")) {
			throw new IllegalArgumentException(
				ResourceDictionary.getMessage(
					MSG_INVALID_DOCUMENT_NAME,
					ServerDocumentRegistry.class,
					new String [] {
						"removeSynchronizedDocument", // called method
						name } ));  // for method signature
		}
		// Just remove from map and then remove any listeners
		DocumentImpl doc = (DocumentImpl)
			getNameToSynchronizedClientServerDocumentMap().remove(name);
		if (doc != null) {
			doc.clearObnonorListeners();
		}
	}
	
	public ServerSession getSession() {
		return _session;
	}
	
	private void addDocumentListeners() {
		Iterator i = s_documentListenerClasses.iterator();
		Class listenerClass = null;
		DocumentListener listener = null;
		while (i.hasNext()) {
			listenerClass = (Class) i.next();
			listener = getDocumentListenerInstance(listenerClass);
			if (listener != null) {
				addDocumentListener(listener);
			}
		}
	}
	
	/**
	 * Instances are tried in this order: a static getInstance(), a constructor taking the
	 * ServerSession, then the no-argument constructor. Failures are logged and the next way is
	 * tried. If all ways fail, null is returned and the caller skips the class. A result that is
	 * not a DocumentListener is logged and also yields null.
	 */
	private DocumentListener getDocumentListenerInstance(Class listenerClass) {
		DocumentListener listener = null;
		try {
			listener = (DocumentListener) getInstance(listenerClass);
			if (listener == null) {
				try {
					Constructor constructor = listenerClass.getDeclaredConstructor(new Class[] { ServerSession.class });
					listener = (DocumentListener) constructor.newInstance(
								   new Object[] {_session});
				} catch (NoSuchMethodException e) {
					// Nothing to do - try to use the default constructor
				} catch (IllegalAccessException e) {
					s_log.exception(e);
				} catch (InvocationTargetException e) {
					s_log.exception(e);
				} catch (InstantiationException e) {
					s_log.exception(e);
				}
				if (listener == null) {
					try {
						listener = (DocumentListener) listenerClass.newInstance();
					} catch (IllegalAccessException e) {
						s_log.exception(
							ResourceDictionary.getMessage(
								MSG_COULD_NOT_OBTAIN_INSTANCE,
								ServerDocumentRegistry.class,
								new String[] {
									"DocumentListener",
									listenerClass.getName() } ),
							e);
					} catch (InstantiationException e) {
						s_log.exception(
							ResourceDictionary.getMessage(
								MSG_COULD_NOT_OBTAIN_INSTANCE,
								ServerDocumentRegistry.class,
								new String[] {
									"DocumentListener",
									listenerClass.getName() } ),
							e);
					}
				}
			}
		} catch (ClassCastException e) {
			// log error, but don't prevent continuing
			s_log.exception(
				ResourceDictionary.getMessage(
					MSG_LISTENER_WRONG_TYPE,
					ServerDocumentRegistry.class,
					new String[] {
						listenerClass.getName(),
						"com.obnonor.xml.events.DocumentListener" } ),
				e);
			return null;
		}
		return listener;
	}
	
	/**
	 * Attempts to call the class's getInstance method. If the method
	 * returns an instance of the given Class, it is returned.
	 */
	private Object getInstance(Class cls) {
		try {
			Method getInstanceMethod = cls.getDeclaredMethod("getInstance");
			Object o = null;
			try {
				// A null target calls the method as static. The null argument list means no
				// arguments.
				o = getInstanceMethod.invoke(null, null);
				if (cls.isAssignableFrom(o.getClass())) {
					return o;
				}
			} catch (IllegalAccessException e) {
				s_log.exception(e);
				// Just indicates inaccessibility, so just return null
				return null;
			} catch (InvocationTargetException e) {
				s_log.exception(e);
				return null;
			}
		} catch (NoSuchMethodException e) {
		}
		return null;
	}
	
	/**
	 * LOCAL and SERVER documents get the server-only listener sets, and shared documents get the
	 * synchronized sets. Any other location, such as CLIENT, gets no change listeners.
	 */
	private void addChangeListeners(DocumentLocation location,
									Document doc,
									String documentName) {
		if (location == DocumentLocation.LOCAL ||
			location == DocumentLocation.SERVER) {
			addAttributeChangeListeners(doc,
										documentName,
										s_nxServerSideAttributeChangeListenerClasses,
										s_serverSideAttributeChangeListenerClasses);
			addStructureChangeListeners(doc,
										documentName,
										s_nxServerSideStructureChangeListenerClasses,
										s_serverSideStructureChangeListenerClasses);
		} else if (location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			addAttributeChangeListeners(doc,
										documentName,
										s_nxClientServerSyncAttributeChangeListenerClasses,
										s_clientServerSyncAttributeChangeListenerClasses);
			addStructureChangeListeners(doc,
										documentName,
										s_nxClientServerSyncStructureChangeListenerClasses,
										s_clientServerSyncStructureChangeListenerClasses);
		}
	}
	
	/**
	 * Obnonor listeners are attached through DocumentImpl, so the document is assumed to be a
	 * DocumentImpl whenever that set is non-empty. They are attached before the regular listeners.
	 * Within each set, the attach order follows HashSet iteration and is unspecified. A new
	 * instance is created per document, unless the class supplies a shared one through
	 * getInstance.
	 */
	private void addStructureChangeListeners(Document doc,
											 String documentName,
											 Set nxListeners,
											 Set listeners) {
		Iterator i = nxListeners.iterator();
		Class listenerClass = null;
		StructureChangeListener listener = null;
		while (i.hasNext()) {
			listenerClass = (Class) i.next();
			listener = (StructureChangeListener)
				getChangeListenerInstance(
					listenerClass,
					documentName,
					"StructureChangeListener");
			if (listener != null) {
				((DocumentImpl) doc).addObnonorStructureChangeListener(
					listener);
			}
		}
		i = listeners.iterator(); // get regular listeners now
		while (i.hasNext()) {
			listenerClass = (Class) i.next();
			listener = (StructureChangeListener)
				getChangeListenerInstance(
					listenerClass,
					documentName,
					"StructureChangeListener");
			if (listener != null) {
				doc.addStructureChangeListener(
					listener);
			}
		}
	}
	
	/**
	 * Same order and rules as addStructureChangeListeners, applied to attribute change listeners.
	 */
	private void addAttributeChangeListeners(Document doc,
			 							 	 String documentName,
			 								 Set nxListeners,
			 								 Set listeners) {
		Iterator i = nxListeners.iterator();
		Class listenerClass = null;
		AttributeChangeListener listener = null;
		while (i.hasNext()) {
			listenerClass = (Class) i.next();
			listener = (AttributeChangeListener)
				getChangeListenerInstance(
					listenerClass,
					documentName,
					"AttributeChangeListener");
			if (listener != null) {
				((DocumentImpl) doc).addObnonorAttributeChangeListener(
					listener);
			}
		}
		i = listeners.iterator(); // get regular listeners now
		while (i.hasNext()) {
			listenerClass = (Class) i.next();
			listener = (AttributeChangeListener)
				getChangeListenerInstance(
					listenerClass,
					documentName,
					"AttributeChangeListener");
			if (listener != null) {
				doc.addAttributeChangeListener(
					listener);
			}
		}
	}
	
	/**
	 * Like getDocumentListenerInstance, except that the constructor tried second takes the session
	 * and the document name, so each instance can be bound to its document. There is no type check
	 * here; a class of the wrong type surfaces as a ClassCastException at the caller's cast.
	 */
	private Object getChangeListenerInstance(Class listenerClass,
											 String documentName,
											 String typeMsg) {
		Object listener = getInstance(listenerClass);
		if (listener == null) {
			try {
				Constructor constructor = listenerClass.getDeclaredConstructor(new Class[] {ServerSession.class, String.class});
				listener = constructor.newInstance(
							new Object[] { _session, documentName });
			} catch (NoSuchMethodException e) {
				// Nothing to do - try to use the default constructor
			} catch (IllegalAccessException e) {
				s_log.exception(e);
			} catch (InvocationTargetException e) {
				s_log.exception(e);
			} catch (InstantiationException e) {
				s_log.exception(e);
			}
			if (listener == null) {
				try {
					listener = listenerClass.newInstance();
				} catch (IllegalAccessException e) {
					s_log.exception(
						ResourceDictionary.getMessage(
							MSG_COULD_NOT_OBTAIN_INSTANCE,
							ServerDocumentRegistry.class,
							new String[] {
								typeMsg, 
								listenerClass.getName() } ),
						e);
				} catch (InstantiationException e) {
					s_log.exception(
						ResourceDictionary.getMessage(
							MSG_COULD_NOT_OBTAIN_INSTANCE,
							ServerDocumentRegistry.class,
							new String[] {
								typeMsg,
								listenerClass.getName() } ),
						e);
				}
			}
		}
		return listener;
	}
}
