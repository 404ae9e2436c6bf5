/*
 * Builds the JMS connection factory, destination, dispatcher and receiver for one messaging
 * factory instance, using settings from XML configuration. initialize first reads the instance
 * element's jmsConfigName, finds the matching server/jms block, and copies its JNDI names,
 * initial-context environment, session flags and client id into fields. An inner Runnable then
 * does the JNDI lookups and builds the dispatcher and receiver; it runs on its own thread when the
 * ActiveMQ context factory is configured, and on the caller's thread otherwise. Later,
 * createConnection and createSession use the stored connection factory and session settings,
 * choosing the topic or queue variant by runtime type. shutdown stops the receiver, then the
 * dispatcher, and drops the references.
 */
package com.obnonor.server.messaging.jms;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.MessagingComponentCreationException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

//////////////////////////////////////////////////////////////////////////
/**
MessagingFactory implementation for creating and managing JMS messaging 
components (JMSDispatcher and JMSReceiver instances).
*/
//////////////////////////////////////////////////////////////////////////
public class JMSMessagingFactory extends MessagingFactory implements MessagingConstants
{
    //
    // CONSTANTS
    //
    private static final MessageFormat JMS_CONFIG_ELEMENT_FORMAT =
	new MessageFormat("server/jms[@name=''{0}'']");

    /**
     * The context factory class name is read once, at class load, from the configuration file,
     * with the literal as the default; initialize and initializeJMS compare the configured
     * java.naming.factory.initial against it to choose the threaded start-up and the
     * embedded-broker retry.
     */
    private static final String ACTIVEMQ_INITIAL_CONTEXT_FACTORY =
	Configuration.getStringFromConfig("server/jms/activemq/initial-context-factory",
					  "obnonor.xml",
					  "org.activemq.jndi.ActiveMQInitialContextFactory");

    /**
     * These paths are evaluated relative to the selected server/jms element, not the document
     * root.
     */
    private static final XPath CONNECTION_FACTORY_XPATH = XPathFactory.createXPath("jndi/connection-factory-jndi-name");
    private static final XPath DESTINATION_NAME_XPATH = XPathFactory.createXPath("jndi/destination-jndi-name");
    private static final XPath INITIAL_CONTEXT_ENVIRONMENT_XPATH = XPathFactory.createXPath("jndi/initial-context-environment");

    private static final XPath TRANSACTED_XPATH = XPathFactory.createXPath("session/transacted");
    private static final XPath ACKNOWLEDGE_MODE_XPATH = XPathFactory.createXPath("session/acknowledge-mode");
    private static final XPath CLIENT_ID_XPATH = XPathFactory.createXPath("connection/client-id");


    //
    // LOG ERROR MESSAGE KEYS
    // 
    private static final String JMS_CONFIG = "jmsConfig";
    private static final String CLIENT_ID = "clientId";
    private static final String MESSAGING_FACTORY_INSTANCE = "factoryInstance";
    private static final String CREATING_INITIAL_CONTEXT = "creatingInitialContext";
    private static final String DESTINATION = "destination";
    private static final String SETTING_CLIENT_ID_NOT_ALLOWED = "clientIdSetNotAllowed";
    /**
     * Unlike the other keys, which are looked up when a message is logged, this message text is
     * resolved once during static initialization.
     */
    private static final String ATTEMPTING_EMBEDDED_BROKER =
	ResourceDictionary.getMessage("attemptingEmbeddedBroker", JMSMessagingFactory.jmsMessagingFactoryClass == null ? (JMSMessagingFactory.jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : JMSMessagingFactory.jmsMessagingFactoryClass);
    /**
     * Lazily filled Class cache used by every logging call: each call tests it for null and
     * assigns it through classForName on first use.
     */
    static Class jmsMessagingFactoryClass;    
    private static final String CONNECTION_FACTORY = "connectionFactory";


    //
    // INSTANCE VARIABLES
    // 
    private JMSDispatcher _dispatcher = null;
    private JMSReceiver _receiver = null;
    /**
     * Package-visible; the initializer assigns it and createConnection reads it.
     */
    ConnectionFactory _connectionFactory = null;
    private Destination _dest = null;
    private String _connectionFactoryJndiName = null;
    private String _destinationJndiName = null; 
    /**
     * Replaced with a fresh table by initConfigParams; the embedded-broker retry adds an entry to
     * it in place.
     */
    private Hashtable _initialContextEnvironment = new Hashtable();
    private Element _factoryInstanceElement = null;
    private Element _jmsConfigElement = null;
    private String _jmsConfigName = null;
    private boolean _transacted = false;
    private String _clientId = null;
    /**
     * Kept when the configuration has no acknowledge-mode element; _transacted likewise defaults
     * to false.
     */
    private int _acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    protected void initialize(Element instanceElement)
    {
	// A ConfigurationException is only logged, so initialization goes on with whatever fields were
	// set before the failure.
	try
	{
	    initConfigParams(instanceElement);
	}
	catch (ConfigurationException ce)
	{
	    s_log.exception(ce);
	}

	JmsFactoryInitializer initializer = new JmsFactoryInitializer(this);
	
	String contextFactory = (String)_initialContextEnvironment.get("java.naming.factory.initial"); 
	if (contextFactory != null &&
	    contextFactory.equals(ACTIVEMQ_INITIAL_CONTEXT_FACTORY))
	{
	    // ActiveMQ is initialized in its own thread, using this class's loader as the context class loader
	    Thread t = new Thread(initializer);
	    // The new thread resolves classes through this class's loader rather than through the
	    // creating thread's context loader.
	    t.setContextClassLoader(this.getClass().getClassLoader()); 
	    t.start();
	    try
	    {
		// Blocks until the initializer finishes, so the stored exception and the built components
		// are visible here.
		t.join();
		if (initializer._exception != null)
		{
		    // Rethrows on the calling thread the failure that the initializer recorded, because an
		    // exception thrown inside the worker thread cannot reach this caller.
		    throw initializer._exception; 
		}
	    }
	    catch (InterruptedException e)
	    {
		// On interruption the wait ends, and the recorded exception is not checked.
		s_log.exception(e); 
	    }
	}
	else
	{
	    // On this path, run's own rethrow reaches the caller directly.
	    initializer.run(); 
	}
    }

    /**
     * Inner class, so it reads and writes the enclosing factory's fields; the factory reference it
     * holds is passed to the dispatcher and receiver it builds.
     */
    private final class JmsFactoryInitializer implements Runnable
    {
	MessagingComponentCreationException _exception = null;
	private JMSMessagingFactory _messagingFactory = null; 
	
	JmsFactoryInitializer(JMSMessagingFactory factory)
	{
	    _messagingFactory = factory; 
	}
	
	public void run()
	{
	    try
	    {
		Context initialContext = createInitialContext(_initialContextEnvironment); 
		initializeJMS(initialContext);
	    }
	    catch (RuntimeException e)
	    {
		// Stored so that initialize() rethrows it after the join; thrown alone, it would only end
		// this thread.
		_exception = (e instanceof MessagingComponentCreationException) ? (MessagingComponentCreationException)e
		    : new JMSMessagingComponentCreationException("unexpectedException", _jmsConfigElement.toString(), e);
		throw e;
	    }
	}

	private Context createInitialContext(Hashtable env)
	{
	    Context initialContext = null;

	    try
	    {
		if (s_log.isDebug())
		{
		    s_log.debug(ResourceDictionary.getMessage(CREATING_INITIAL_CONTEXT, jmsMessagingFactoryClass == null ? (jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : jmsMessagingFactoryClass, env.toString()));
		}
		    
		initialContext = new InitialContext(env); 
	    }
	    catch (NamingException ne)
	    {
		// Recorded before throwing, so initialize can report it even when this runs on the worker
		// thread.
		_exception = 
		    new JMSMessagingComponentCreationException("initialContextCreationError", _initialContextEnvironment.toString(), ne);
		throw _exception; 
	    }
	    
	    return initialContext; 
	}
	
	private void initializeJMS(Context initialContext)
	{
	    try
	    {
		initializeMessagingComponents(initialContext); 
	    }
	    catch (Exception e)
	    {
		// Only the ActiveMQ context factory gets a second attempt; any other provider fails on the
		// first error.
		String contextFactory = (String)_initialContextEnvironment.get("java.naming.factory.initial"); 
		if (contextFactory != null &&
		    contextFactory.equals(ACTIVEMQ_INITIAL_CONTEXT_FACTORY))
		{
		    s_log.exception(e); 
		    
		    // try creating an embedded broker 
		    if (s_log.isDebug())
		    {
			s_log.debug(ATTEMPTING_EMBEDDED_BROKER); 
		    }
			
		    // Clears the failure from the first attempt so that, if the retry succeeds, initialize
		    // does not rethrow a stale exception.
		    _exception = null; 
		    // The flag is added to the shared environment table itself, so it stays set for any
		    // later context built from this table.
		    _initialContextEnvironment.put("useEmbeddedBroker", "true"); 
		    initialContext = createInitialContext(_initialContextEnvironment);
		    // A failure here is not caught in this method; it propagates to run, which records it.
		    initializeMessagingComponents(initialContext); 
		}
		else
		{
		    // Creation exceptions pass through unchanged; any other exception is wrapped together
		    // with the config element's text.
		    if (e instanceof JMSMessagingComponentCreationException)
		    {
			throw (JMSMessagingComponentCreationException)e;
		    }
		    throw new JMSMessagingComponentCreationException("unexpectedException", _jmsConfigElement.toString(), e);  
		}
	    }	
	}

	/**
	 * _connectionFactory is assigned first, so createConnection, which reads it, is ready for
	 * anything the dispatcher and receiver do with the factory they are handed.
	 */
	private void initializeMessagingComponents(Context initialContext)
	{
	    _connectionFactory = createConnectionFactory(initialContext); 
	    _dest = createDestination(initialContext); 
	    _dispatcher = createDispatcher(_dest); 
	    _receiver = createReceiver(_dest); 
	}

	private ConnectionFactory createConnectionFactory(Context initialContext)
	{
	    ConnectionFactory factory = null;
	    
	    try
	    {
		factory = (ConnectionFactory)initialContext.lookup(_connectionFactoryJndiName);
		// A lookup that returns null is treated as an error, just as an unbound name is.
		if (factory == null)
		{
		    _exception = new JMSMessagingComponentCreationException("nullConnectionFactory", _jmsConfigElement.toString());
		    throw _exception; 
		}
		if (s_log.isDebug()) { s_log.debug(ResourceDictionary.getMessage(CONNECTION_FACTORY, jmsMessagingFactoryClass == null ? (jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : jmsMessagingFactoryClass, new String[] { factory.toString(), _connectionFactoryJndiName })); }
	
	    }
	    catch (NamingException ne)
	    {
		_exception = new JMSMessagingComponentCreationException("connectionFactoryNotFound", _connectionFactoryJndiName, ne);
		throw _exception; 
	    }

	    return factory; 
	}
	
	
	private Destination createDestination(Context initialContext)
	{
	    Destination dest = null;
	    
	    try
	    {
		dest = (Destination)initialContext.lookup(_destinationJndiName);
		if (dest == null)
		{
		    _exception = new JMSMessagingComponentCreationException("nullDestination", _jmsConfigElement.toString());
		    throw _exception; 
		}
		if (s_log.isDebug()) { s_log.debug(ResourceDictionary.getMessage(DESTINATION, jmsMessagingFactoryClass == null ? (jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : jmsMessagingFactoryClass, new String[] { dest.toString(), _destinationJndiName })); }
		
	    }
	    catch (NamingException ne)
	    {
		_exception = new JMSMessagingComponentCreationException("destinationNotFound", _destinationJndiName, ne); 
		throw _exception; 
	    }
	    
	    return dest; 
	}
	
	
	private JMSDispatcher createDispatcher(Destination dest)
	{
	    JMSDispatcher dispatcher = null;
	    
	    try
	    { 
		// Failures here are wrapped but not stored in _exception; run's catch records them
		// instead.
		dispatcher = new JMSDispatcher(getPerformanceMeter(), _messagingFactory, dest, _jmsConfigElement); 
	    }
	    catch (JMSException jmse)
	    {
		throw new JMSMessagingComponentCreationException("dispatcherCreationError", _jmsConfigElement.toString(), jmse); 
	    }
	    catch (ConfigurationException ce)
	    {
		throw new JMSMessagingComponentCreationException("dispatcherCreationError", _jmsConfigElement.toString(), ce); 
	    }
	    
	    return dispatcher; 
	}
	
	
	private JMSReceiver createReceiver(Destination dest)
	{
	    JMSReceiver receiver = null; 
	    
	    try
	    {
		    receiver = new JMSReceiver(getPerformanceMeter(), _messagingFactory, dest, _jmsConfigElement); 
	    }
	    catch (JMSException jmse)
	    {
		throw new JMSMessagingComponentCreationException("receiverCreationError", _jmsConfigElement.toString(), jmse); 
	    }
	    
	    return receiver; 
	}
    }
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    private void initConfigParams(Element instanceElement)
        throws ConfigurationException
    {
	_factoryInstanceElement = instanceElement;
	
	// This name selects which server/jms block in the configuration file the factory uses.
	_jmsConfigName = _factoryInstanceElement.getAttribute("jmsConfigName");

	if (s_log.isDebug())
	{
	    s_log.debug(ResourceDictionary.getMessage(MESSAGING_FACTORY_INSTANCE, jmsMessagingFactoryClass == null ? (jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : jmsMessagingFactoryClass, instanceElement.toString()));
	}
	
        // MessageFormat is not thread-safe, so formatting on the shared static instance is
        // serialized; the doubled quotes in its pattern produce literal quotes, so the name main
        // gives server/jms[@name='main'].
        synchronized(JMS_CONFIG_ELEMENT_FORMAT)
        {
	    String xpath = JMS_CONFIG_ELEMENT_FORMAT.format(new Object[] { _jmsConfigName });

	    _jmsConfigElement = Configuration.getElement(xpath, "obnonor.xml");
        }

	// A jmsConfigName with no matching block stops configuration here.
	if (_jmsConfigElement == null)
	{
	    throw new JMSMessagingComponentCreationException("nullJmsConfig", _factoryInstanceElement.toString()); 
	}
	
	if (s_log.isDebug()) 
	{ 
	    s_log.debug(ResourceDictionary.getMessage(JMS_CONFIG, jmsMessagingFactoryClass == null ? (jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : jmsMessagingFactoryClass, _jmsConfigElement.toString())); 
	}
	
	_connectionFactoryJndiName = CONNECTION_FACTORY_XPATH.evaluateAsString(_jmsConfigElement);
	_destinationJndiName = DESTINATION_NAME_XPATH.evaluateAsString(_jmsConfigElement);
	
	Element initialContextElement = INITIAL_CONTEXT_ENVIRONMENT_XPATH.evaluateAsElement(_jmsConfigElement); 
	// A new table is built for every call, so entries from an earlier configuration do not carry
	// over.
	_initialContextEnvironment = new Hashtable(); 
	if (initialContextElement != null)
	{
	    Vector props = initialContextElement.getChildren(); 
	    // Each child element adds one environment entry from its name and value attributes; an
	    // element with name java.naming.factory.initial sets the context factory that initialize
	    // checks.
	    for (int i = 0; i < props.size(); i++)
	    {
		Element prop = (Element)props.get(i); 
		_initialContextEnvironment.put(prop.getAttribute("name"), prop.getAttribute("value")); 
	    }
	}
	
	Element transactedElement = TRANSACTED_XPATH.evaluateAsElement(_jmsConfigElement);
	Element acknowledgeModeElement = ACKNOWLEDGE_MODE_XPATH.evaluateAsElement(_jmsConfigElement); 
	Element clientIdElement = CLIENT_ID_XPATH.evaluateAsElement(_jmsConfigElement); 
	
	
	if (transactedElement != null)
	{
	    // Boolean parsing yields true only for the text true, in any case; any other text, such as
	    // yes, gives false.
	    _transacted = new Boolean(transactedElement.getFirstTextChild()).booleanValue();
	}
	
	if (acknowledgeModeElement != null)
	{
	    String textValue = acknowledgeModeElement.getFirstTextChild();  
	    // A value such as javax.jms.Session.CLIENT_ACKNOWLEDGE is resolved by reflection to that
	    // constant, which the JMS API defines as 2; any other text must be a plain integer.
	    if (textValue.startsWith("javax.jms.Session"))  
	    {
		try
		{
		    _acknowledgeMode = getIntegerFieldValue(textValue);
		}
		catch (Exception e)
		{
		    // Reflection failures, such as a misspelled constant name, become a configuration
		    // error that quotes the bad text and the accepted formats.
		    throw new ConfigurationException("invalidValue", new String[] { textValue, "javax.jms.Session.<acknowledge-mode-constant> as the fully qualified field name or a simple int"}, e);
		}
	    }
	    else
	    {
		// The text 2 gives mode 2 directly; non-numeric text throws NumberFormatException from
		// here.
		_acknowledgeMode = (new Integer(textValue)).intValue();
	    }
	}
	
	if (clientIdElement != null)
	{
	    _clientId = clientIdElement.getFirstTextChild();
	}
    }
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    protected void shutdown()
    {
	// Receiver is stopped before dispatcher; the finally block clears the references even if a
	// shutdown call throws, so later getter calls return null.
	try
	{
	    if (_receiver != null)
	    {
		_receiver.shutdown(); 
	    }
	    if (_dispatcher != null)
	    {
		_dispatcher.shutdown(); 
	    }
	}
	finally 
	{
	    _dispatcher = null;
	    _receiver = null; 
	    _connectionFactory = null; 
	}
    }
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    protected Dispatcher getDispatcherInternal()
    {
	return _dispatcher;
    }
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    protected Receiver getReceiverInternal()
    {
	return _receiver;
    }
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    Connection createConnection()
    {
	Connection connection = null; 
	try
	{
	    // Any factory that is not a TopicConnectionFactory is cast to QueueConnectionFactory, so
	    // the looked-up factory must be one of the two.
	    if (_connectionFactory instanceof TopicConnectionFactory)
	    {
		connection = ((TopicConnectionFactory)_connectionFactory).createTopicConnection();
	    }
	    else
	    {
		connection = ((QueueConnectionFactory)_connectionFactory).createQueueConnection();  
	    }
	    
	    String clientId = connection.getClientID();
	    // A client id is set only when the provider has not already assigned one; a configured id
	    // wins, and otherwise a generated one is used, e.g. ClientID: followed by a new uid.
	    if (clientId == null)
	    {
		try
		{
		    if (_clientId != null)
		    {
			connection.setClientID(_clientId); 
		    }
		    else
		    {
			connection.setClientID("ClientID:" + UidProvider.createId());
		    }
		}
		catch (JMSException jmse)
		{
		    // A provider that refuses setClientID is only logged at info level, and the connection
		    // is still returned.
		    s_log.info(ResourceDictionary.getMessage(SETTING_CLIENT_ID_NOT_ALLOWED, jmsMessagingFactoryClass == null ? (jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : jmsMessagingFactoryClass, jmse.toString()));
		}
	    }
	    
	    if (s_log.isDebug()) { s_log.debug(ResourceDictionary.getMessage(CLIENT_ID, jmsMessagingFactoryClass == null ? (jmsMessagingFactoryClass = classForName("com.obnonor.server.messaging.jms.JMSMessagingFactory")) : jmsMessagingFactoryClass, connection.getClientID())); }
	}
	catch (JMSException jmse)
	{
	    throw new JMSMessagingComponentCreationException("connectionCreationError", _jmsConfigElement.toString(), jmse); 
	} 
	
	return connection; 
    }
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    Session createSession(Connection connection)
    {
	Session session = null; 
	
	try
	{
	    // The session type follows the connection type, and it takes the transacted flag and
	    // acknowledge mode read in initConfigParams.
	    if (connection instanceof TopicConnection)
	    {
		session = ((TopicConnection)connection).createTopicSession(_transacted, _acknowledgeMode); 
	    }
	    else
	    {
		session = ((QueueConnection)connection).createQueueSession(_transacted, _acknowledgeMode);
	    }
	}
	catch (JMSException jmse)
	{
	    throw new JMSMessagingComponentCreationException("sessionCreationError", _jmsConfigElement.toString(), jmse); 
	}
	
	return session; 
    }

    /**
     * Splits at the last dot: javax.jms.Session.AUTO_ACKNOWLEDGE gives class javax.jms.Session and
     * field AUTO_ACKNOWLEDGE. Because getInt is passed null, the field must be a public static
     * int.
     */
    int getIntegerFieldValue(String field) 
	throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException 
    {
	String className = field.substring(0,field.lastIndexOf("."));
	String fieldName = field.substring(field.lastIndexOf(".")+1);
	Class clazz = Class.forName(className);
	Field reflectField = clazz.getField(fieldName);
	return reflectField.getInt(null);
    }

    /**
     * Same name split and lookup as getIntegerFieldValue, but reads the static field as a long.
     */
    long getLongFieldValue(String field) 
	throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException 
    {
	String className = field.substring(0,field.lastIndexOf("."));
	String fieldName = field.substring(field.lastIndexOf(".")+1);
	Class clazz = Class.forName(className);
	Field reflectField = clazz.getField(fieldName);
	return reflectField.getLong(null);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so that the inline
     * Class-cache expressions can call it from field initializers and from methods that do not
     * declare the checked exception.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
}
