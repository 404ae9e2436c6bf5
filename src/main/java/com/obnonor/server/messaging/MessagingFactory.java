package com.obnonor.server.messaging;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.clustering.ClusteringConfiguration;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterImpl;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** This is the abstract factory class representing a collection of classes which operate together
  * to handle clustered messages.
  *
  */
public abstract class MessagingFactory implements MessagingConstants
{
  //  XPath expressions used by this class.
  private static final String FACTORY_IMPLEMENTATION_XPATH       = "/server/messaging/factory-implementation";
  private static final String DEFAULT_MESSAGING_FACTORY_XPATH    = "/server/messaging/default-factory-implementation/@class";
  private static final XPath  FACTORY_INSTANCE_XPATH             = XPathFactory.createXPath("factory-instance");
  private static final XPath  KEYS_XPATH                         = XPathFactory.createXPath("keys/key/text()");

  // The only factory class that may be used when clustering is disabled.
  private static final String IN_MEMORY_FACTORY_CLASS = "com.obnonor.server.messaging.inmemory.InMemoryMessagingFactory";

  // Message keys.
  private static final String MSG_NO_NAMED_FACTORY               = "noNamedFactory";
  private static final String MSG_NAMED_FACTORY_CORRESPONDS_TO_CLASS = "namedFactoryCorrespondsToClass";
  private static final String MSG_FACTORY_SHUTDOWN_FAILURE       = "factoryShutdownFailure";
  private static final String FACTORY_NOT_ALLOWED_BY_LICENSE     = "factoryNotAllowedByLicense";

  // The name of the performance meter used by the static methods of this class.
  private static final String MSG_STATIC_FACTORY_PERF_METER_NAME = ResourceDictionary.getMessage("staticFactoryPerfMeterName", MessagingFactory.class);

  // A map from names to factories.
  private static final Map s_nameToFactory = new HashMap(20);

  // The set of configured factory implementations.
  private static final Set s_implementations = new HashSet(20);

  // A performance meter based on this class name.
  private static final PerformanceMeter s_perfMeter = new PerformanceMeterImpl(MSG_STATIC_FACTORY_PERF_METER_NAME);

  private static boolean s_initialized = false;

  private static FactoryImplementation s_defaultFactory = null;

  private static String s_defaultFactoryClassName = null;

  /** This is the PerformanceMeter to be used by the Requester and Responder objects generated
    * by this factory, as well as the  Dispatcher and Receiver objects if this class is used for
    * their creation.
    */
  private PerformanceMeter _perfMeter = null;

  /** Get an instance of the factory responsible for the supplied key.
    *
    * @param key          The key, previously associated with a MessagingFactory through a
    *                     configuration file, for which a messaging factory is to be returned.
    *
    * @return             The MessagingFactory responsible for the supplied key.
    *
    * @exception MessagingComponentCreationException Is thrown if the factory could not be created.
    */
  public synchronized static MessagingFactory getFactory(String key) throws MessagingComponentCreationException
  {
    // Initialization runs lazily on first lookup; both getFactory methods are synchronized on the
    // class, so initializeClass never runs concurrently and the static maps are only read or
    // written under the same lock.
    if (!s_initialized)
      initializeClass();
    
    StringBuffer buf = new StringBuffer("getFactory(");
    buf.append(key).append(")");
    final Token  token = s_perfMeter.start(buf.toString());

    try
    {
      // A key is resolved once and cached, including keys that fell through to the default
      // factory, so later configuration of the same key has no effect until restart.
      if (s_nameToFactory.containsKey(key))
        return (MessagingFactory)s_nameToFactory.get(key);
      
      FactoryImplementation implToUse = null;
      
      // Iteration order over a HashSet is unspecified, so if two implementations list the same
      // key, which one wins is not fixed; the loop stops at the first match.
      for (Iterator i = s_implementations.iterator(); (implToUse == null && i.hasNext());)
      {
        FactoryImplementation current = (FactoryImplementation)i.next();
      
        if (current.isServicingKey(key))
          implToUse = current;
      }

      if (implToUse != null)
      {
        // Throws if no instance of the chosen implementation services the key, although
        // isServicingKey just said one does; the key is not cached in that case.
        MessagingFactory factory = implToUse.getFactoryForKey(key);
        s_nameToFactory.put(key, factory);

        if (s_log.isDebug())
          s_log.debug(ResourceDictionary.getMessage(MSG_NAMED_FACTORY_CORRESPONDS_TO_CLASS, MessagingFactory.class, new String[] { key, implToUse.getClassName() }));

        return factory;
      }
    
      // Unknown keys, including null, map to the default factory; this is the same object
      // getFactory() returns, so several keys can share one factory.
      MessagingFactory defaultFactory = getFactory();
      s_nameToFactory.put(key, defaultFactory);
    
      if (s_log.isDebug())
        s_log.debug(ResourceDictionary.getMessage(MSG_NO_NAMED_FACTORY, MessagingFactory.class, key));
    
      return defaultFactory;
    }
    finally
    {
      s_perfMeter.stop(token);
    }
  }

  /** Gets a handle to the default factory for the system, which will be the factory used when
    * no mapping exists from a given key to a factory.
    *
    * @exception MessagingComponentCreationException Is thrown if the factory could not be created
    *                                                due to runtime exceptions or due to a
    *                                                misconfigured client application.
    */
  public synchronized static MessagingFactory getFactory() throws MessagingComponentCreationException
  {
    if (!s_initialized)
      initializeClass();
        
    final Token token = s_perfMeter.start("getFactory()");

    try
    {
      // s_defaultFactory is never null here: initializeClass either sets it or throws before
      // setting s_initialized.
      MessagingFactory defaultFactory = s_defaultFactory.getDefaultFactory();
      // Recorded under the null key, which getFactory(String) also maps to the default factory, so
      // shutdownMessaging reaches it.
      s_nameToFactory.put(null, defaultFactory);
      return defaultFactory;
    }
    finally
    {
      s_perfMeter.stop(token);
    }
  }

  /** This method is called at server shutdown and ensures that cleanup is done for each
    * factory.  A given MessagingFactory shutdown method may be called more than once.
    */
  public synchronized static void shutdownMessaging()
  {
    // Several keys may map to the same factory instance; this set ensures each distinct factory is
    // shut down at most once per call, even if its shutdown throws.
    Set shutdownSet = new HashSet();
    
    for (Iterator i = s_nameToFactory.keySet().iterator(); i.hasNext(); )
    {
      String           name    = (String)i.next();
      MessagingFactory factory = (MessagingFactory)s_nameToFactory.get(name);
    
      if (!shutdownSet.contains(factory))
      {
        try
        {
          factory.shutdown();
        }
        catch (Throwable x)
        {
          // Throwable is caught so one failing factory does not stop the remaining factories from
          // being shut down.
          s_log.exception(ResourceDictionary.getMessage(MSG_FACTORY_SHUTDOWN_FAILURE, MessagingFactory.class, name), x);
        }
        
        shutdownSet.add(factory);
      }
    }
  }

  /** Called only once for the class to perform required initialization.
    */
  private static void initializeClass() throws MessagingComponentCreationException
  {
    if (!s_initialized)
    {
      // The default class name must be read before any FactoryImplementation is built, because the
      // constructor compares each class name against it.
      s_defaultFactoryClassName = Configuration.getStringFromConfig(DEFAULT_MESSAGING_FACTORY_XPATH, "obnonor.xml", "com.obnonor.server.messaging.jgroups.JGMessagingFactory");

      FactoryImplementation firstImplementation = null;
      List                  implementations    = Configuration.getElements(FACTORY_IMPLEMENTATION_XPATH, "obnonor.xml");

      for (Iterator i = implementations.iterator(); i.hasNext(); )
      {
        Element fiElement        = (Element)i.next();
        String  factoryClassName = fiElement.getAttribute("class");
      
        s_log.debug("Found FactoryImplementation: " + fiElement);
      
        // Check to make sure that this factory is allowed by the license for use.
        if (!LicenseManager.isMessagingFactoryAllowed(factoryClassName))
        {
          s_log.info(ResourceDictionary.getMessage(FACTORY_NOT_ALLOWED_BY_LICENSE, MessagingFactory.class, factoryClassName));
        }
        else
        {
          // Regardless of the factory implementation class, we only use the InMemoryMessagingFactory
          // if clustering is disabled.
          if (ClusteringConfiguration.isClusteringEnabledByConfigSetting() || (factoryClassName.equals(IN_MEMORY_FACTORY_CLASS)))
          {
            // The constructor throws on a missing class attribute or no factory-instance children,
            // aborting the whole initialization with s_initialized still false, so the next call
            // retries with partly filled static sets.
            FactoryImplementation fi    = new FactoryImplementation(fiElement);

            if (firstImplementation == null)
              firstImplementation = fi;
          
            s_implementations.add(fi);
         
            if (fi.isDefaultImplementation())
            {
              // If several implementations match the default class name, the last one read becomes
              // the default.
              s_defaultFactory = fi;
            }
          }
        }
      }

      // No usable implementation was configured, licensed and allowed by the clustering setting.
      if (firstImplementation == null)
      {
        throw new MessagingComponentCreationException("noFactoryImplementationsSpecified");
      }

      if (s_defaultFactory == null)
      {
        // If there's no default set, we use the first in the list.
        s_defaultFactory = firstImplementation;
        // Marks the fallback so isDefaultImplementation agrees with s_defaultFactory.
        s_defaultFactory.setAsDefault();
      }
    
      s_initialized = true;
    }
  }

  /** Default constructor.
    */
  protected MessagingFactory()
  {
  }

  /** Initializes the MessagingFactory.  This is an instance method called by a static method,
    * so a throw of a MessagingComponentCreationException must be linked to a specific
    * component.
    *
    * @param instanceData   A simple Element containing configuration data for this factory.
    *                       The value provided for this variable will be specific to this object's
    *                       factory class, and will be provided to the local factory class through
    *                       this API.  However, existence of whatever information the factory
    *                       implementation might require for initialization is not guaranteed.
    *
    * @exception MessagingComponentCreationException Is thrown if the factory encounters a
    *                                                non-configuration related problem while it's
    *                                                attempting to initialize.
    */
  protected abstract void initialize(Element instanceData) throws MessagingComponentCreationException;

  /** Method called on Obnonor shutdown signalling this class to shutdown all resources.
    */
  protected abstract void shutdown();

  /** Gets a Dispatcher created by the factory implementation.
    */
  protected abstract Dispatcher getDispatcherInternal() throws MessagingComponentCreationException;

  /** Gets a Receiver created by the factory implementation.
    */
  protected abstract Receiver getReceiverInternal() throws MessagingComponentCreationException;

  /** Gets a valid Dispatcher from this factory.
    *
    * @exception MessagingComponentCreationException Is thrown if a Dispatcher could not be
    *                                                properly created.
    */
  public Dispatcher getDispatcher() throws MessagingComponentCreationException
  {
    // _perfMeter is set only in doInitialize, so these methods require a factory obtained through
    // getFactory, not one built directly.
    final Token token = _perfMeter.start("getDispatcher()");

    try
    {
      return getDispatcherInternal();
    }
    finally
    {
      _perfMeter.stop(token);
    }
  }

  /** Creates a Receiver for receiving messages from cluster members.
    */
  public Receiver getReceiver() throws MessagingComponentCreationException
  {
    final Token token = _perfMeter.start("getReceiver()");

    try
    {
      return getReceiverInternal();
    }
    finally
    {
      _perfMeter.stop(token);
    }
  }

  /** Get an instance of a Requester created by this factory.
    */
  public Requester getRequester() throws MessagingComponentCreationException
  {
    final Token token = _perfMeter.start("getRequester()");

    try
    {
      // A Requester gets its own fresh Dispatcher and Receiver rather than sharing them with other
      // components.
      return new Requester( getDispatcherInternal(), getReceiverInternal(), _perfMeter);
    }
    finally
    {
      _perfMeter.stop(token);
    }
  }

  /** Gets an instance of a Responder created by this factory, for a given RequestHandler.
    */
  public Responder getResponder(RequestHandler handler) throws MessagingComponentCreationException
  {
    final Token  token = _perfMeter.start("getResponder()");

    try
    {
      return (new Responder(getDispatcherInternal(), getReceiverInternal(), handler, _perfMeter));
    }
    finally
    {
      _perfMeter.stop(token);
    }
  }

  /** Provides access to the PerformanceMeter for this MessagingFactory.  Not intended to be called
    * by client applications.
    */
  protected final PerformanceMeter getPerformanceMeter()
  {
    return _perfMeter;
  }

  /** This method is called by the wrapper class to take care of required extra
    * initialization - providing a PerformanceMeter and calling the protected
    * initialize method.
    */
  private void doInitialize(FactoryInstance instance) throws MessagingComponentCreationException
  {
    // The meter name combines the concrete class and the instance's position among its siblings,
    // for example "...JGMessagingFactory(1)" for the second factory-instance element, so instances
    // of one class are told apart.
    _perfMeter = new PerformanceMeterImpl(new StringBuffer(getClass().getName()).append("(").append(instance.getInstanceIndex()).append(")").toString());
    // The meter is created before initialize so subclasses can call getPerformanceMeter during
    // initialization.
    initialize(instance.getInstanceElement());
  }

  //##################################################################
  //###                       Inner classes                          ###
  //##################################################################

  /** An inner class representing the implementation of the MessagingFactory interface in
    * terms of underlying factories.
    */
  private final static class FactoryImplementation
  {
    private Set                _instances               = new HashSet(20);
    private Element            _implementationElement   = null;
    private boolean            _default                 = false;
    private FactoryInstance    _defaultInstance         = null;
    private String             _className               = null;
    private Class              _class                   = null;

    /** Constructor.
      */
    public FactoryImplementation(Element implementationElement)
    {
      _implementationElement = implementationElement;
      _className = _implementationElement.getAttribute("class");

      // getAttribute is assumed to return null for a missing attribute; the default comparison
      // below is skipped in that case.
      if (_className == null)
        throw new MessagingComponentCreationException("classNameNotSpecified", implementationElement.toString());
      else if (s_defaultFactoryClassName.equals(_className))
        _default = true;

      // Indexes follow document order of factory-instance elements, starting at 0.
      Vector          v             = FACTORY_INSTANCE_XPATH.evaluate(implementationElement);
      FactoryInstance firstInstance = null;
      int             index         = 0;
      
      for (Enumeration e = v.elements(); e.hasMoreElements(); )
      {
        Element         instance = (Element)e.nextElement();
        FactoryInstance current  = new FactoryInstance(index, instance);

        if (firstInstance == null)
          firstInstance = current;
        
        _instances.add(current);
 
        // As with implementations, the last instance marked default="true" wins.
        if (current.isDefaultInstance())
          _defaultInstance = current;
        
        index += 1;
      }

      if (_instances.size() == 0)
      {
        throw new MessagingComponentCreationException("noInstancesForImpl", implementationElement.toString());
      }
      else
      {
        if (_defaultInstance == null)
        {
          // Without an explicit default, the first instance in document order is used.
          _defaultInstance = firstInstance;
          _defaultInstance.setAsDefault();
        }
      }
    }
    
    public boolean isServicingKey(String key)
    {
      boolean servicing = false;

      // Scans every instance with no early exit; the result is true if any instance lists the key.
      for (Iterator i = _instances.iterator(); i.hasNext(); )
      {
        FactoryInstance instance = (FactoryInstance)i.next();

        if (instance.isServicingKey(key))
        {
          servicing = true;
        }
      }

      return servicing;
    }

    public boolean isDefaultImplementation()
    {
      return _default;
    }

    public void setAsDefault()
    {
      _default = true;
    }

    public String getClassName()
    {
      return _className;
    }
    
    public Class getFactoryClass() throws MessagingComponentCreationException
    {
      // The class is loaded and checked once, then cached; a failed load is retried on the next
      // call.
      if (_class == null)
      {
        try
        {
          ClassLoader loader = ObnonorClassLoader.getInstance();
          // The Obnonor class loader is used so factory classes can be located outside the loader
          // of this class; initialize=true runs static initializers now.
          _class = Class.forName(_className, true, loader);

          if (!(MessagingFactory.class.isAssignableFrom(_class)))
          {
            throw new MessagingComponentCreationException("implNotAMessagingFactory", _className);
          }
        }
        catch (ClassNotFoundException x)
        {
          throw new MessagingComponentCreationException("implNotFound", new String [] { _className }, x);
        }
      }
      
      return _class;
    }

    public MessagingFactory getDefaultFactory() throws MessagingComponentCreationException
    {
      return (_defaultInstance.getFactory(getFactoryClass()));
    }

    public MessagingFactory getFactoryForKey(String key) throws MessagingComponentCreationException
    {
      MessagingFactory factory = null;
      
      // Stops at the first instance listing the key; instance order comes from a HashSet and is
      // unspecified.
      for (Iterator i = _instances.iterator(); (factory == null && i.hasNext()); )
      {
        FactoryInstance instance = (FactoryInstance)i.next();

        if (instance.isServicingKey(key))
          factory = instance.getFactory(getFactoryClass());
      }

      if (factory == null)
        throw new MessagingComponentCreationException("noFactoryInstanceForKey", new String [] { getClassName(), key });

      return factory;
    }

    public String toString()
    {
      return _implementationElement.toString();
    }
    
  }

  /** A factory instance defined in the configuration XML file.
    */
  private final static class FactoryInstance
  {
    private Set                _keys                    = new HashSet(20);
    private boolean            _default                 = false;
    private Element            _instanceElement         = null;
    private MessagingFactory   _factory                 = null;
    private int                _instanceIndex           = -1;

    public FactoryInstance(int index, Element instanceElement)
    {
      _instanceIndex   = index;
      _instanceElement = instanceElement;

      // Initialize the key set.
      Vector     keysText = KEYS_XPATH.evaluate(_instanceElement);
      Enumeration e        = keysText.elements();
      
      while (e.hasMoreElements())
      {
        Text t = (Text)e.nextElement();
        // Duplicate keys collapse in the set; key text is matched exactly, with no trimming.
        _keys.add(t.getText());
      }
      
      // Only the exact string "true" marks a default instance.
      if ("true".equals(_instanceElement.getAttribute("default")))
        _default = true;
    }

    public int getInstanceIndex()
    {
      return _instanceIndex;
    }
    
    public Element getInstanceElement()
    {
      return _instanceElement;
    }

    public boolean isServicingKey(String key)
    {
      return _keys.contains(key);
    }

    public boolean isDefaultInstance()
    {
      return _default;
    }

    public void setAsDefault()
    {
      _default = true;
    }

    public MessagingFactory getFactory(Class factoryClass) throws MessagingComponentCreationException
    {
      // Each instance creates and initializes its factory once and then returns the same object;
      // calls are serialized by the synchronized static callers.
      if (_factory == null)
      {
        try
        {
          // newInstance requires an accessible no-argument constructor in the concrete factory
          // class.
          MessagingFactory factory = (MessagingFactory)factoryClass.newInstance();
          // _factory is set only after doInitialize succeeds, so a failed initialization is
          // retried on the next call.
          factory.doInitialize(this);
          _factory = factory;
        }
        catch (InstantiationException x)
        {
          throw new MessagingComponentCreationException("couldntInstantiateFacotry", factoryClass.getName(), x);
        }
        catch (IllegalAccessException x)
        {
          throw new MessagingComponentCreationException("couldntInstantiateFacotry", factoryClass.getName(), x);
        }
        catch (SecurityException x)
        {
          throw new MessagingComponentCreationException("couldntInstantiateFacotry", factoryClass.getName(), x);
        }
        catch (ExceptionInInitializerError x)
        {
          throw new MessagingComponentCreationException("couldntInstantiateFacotry", factoryClass.getName(), x);
        }
      }

      return _factory;
    }

    public String toString()
    {
      return _instanceElement.toString();
    }
  }
}
