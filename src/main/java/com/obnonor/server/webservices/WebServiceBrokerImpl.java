package com.obnonor.server.webservices;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.servlet.ContextHome;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.UidProviderHome;
import com.obnonor.xml.events.DocumentListener;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * WebServiceBrokerImpl can create and maintain <code>WebService</code> objects.
 * The broker will create a specific <code>WebService</code> on demand for a
 * particular name and WSDL URL or it can read the definitions of one or more
 * <code>WebService</code> objects from a configuration file. In either case
 * the broker will maintain the <code>WebService</code> objects for the
 * duration of time that the container is running.  A web service that has
 * already been created under a given name is not created again.
 */
public class WebServiceBrokerImpl extends ServiceImpl implements WebServiceBroker
{
	/** Description of service to provide to web site as an aid to developers */
	private static final String DESCRIPTION = ResourceDictionary.getMessage("serviceDescription", WebServiceBrokerImpl.webServiceBrokerImplClass == null ? (WebServiceBrokerImpl.webServiceBrokerImplClass = classForName("com.obnonor.server.webservices.WebServiceBrokerImpl")) : WebServiceBrokerImpl.webServiceBrokerImplClass);
	
	/** MeterTag which defines the total prep time for a webservice */
	private static final MessageFormat METER_TOTAL_PREP_TIME = new MessageFormat(ResourceDictionary.getMessage("totalPrepTime", WebServiceBrokerImpl.webServiceBrokerImplClass == null ? (WebServiceBrokerImpl.webServiceBrokerImplClass = classForName("com.obnonor.server.webservices.WebServiceBrokerImpl")) : WebServiceBrokerImpl.webServiceBrokerImplClass));

	/** Format for default webservice directory.  Arg 0 is webapp root, arg1 is webservice name */
	private static final MessageFormat DEFAULT_DIR_FORMAT = new MessageFormat(Configuration.getString("/server/web-service-broker/default-dir-format", "{0}/WEB-INF/WebServices/{1}"));
	
	/** Singleton instance of webservice broker  */
	private static final WebServiceBrokerImpl instance = new WebServiceBrokerImpl();
	
	/** Map (name of webservice as String instance) to (webservice as WebService instance ) */
	private Map _nameToWebService = Collections.synchronizedMap(new HashMap());

	/**
	 * Returns an instance of this object.
	 * @return An instance of this object
	 */
	public static WebServiceBrokerImpl getInstance() {
		return instance;
	}
	
	/**
	 * Constructor, Singleton access only - use getInstance().
	 */
	private WebServiceBrokerImpl() {		
	}
	
	/**
	 * Returns a string describing this service.
	 * @return A string describing this service
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Returns details on the current status of the service.
	 * @return String describing current available web services
	 */
	protected String getStatusDetails()
	{
		// Iterates the live map without holding any lock, so a service registered concurrently may
		// disturb the iteration.
		StringBuffer buff = new StringBuffer("Available Web Services:");
		for(Iterator i=_nameToWebService.keySet().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			WebService service = (WebService)_nameToWebService.get(key);
			buff.append("\n\t").append(key).append("   wsdlUrl=\"").append(service.getWsdlUrl().toExternalForm()).append("\"");
		}
		return buff.toString();
	}

	protected void init()
		throws ServiceException
	{
		// The config file path can be overridden through configuration; the default is relative to
		// the servlet context root.
		String location = Configuration.getString("/server/web-service-broker/config-location", "/WEB-INF/obnonor-webservices.xml");
		ServletContext context = ContextHome.getServletContext();
		InputStream is = context.getResourceAsStream(location);
		// A missing config file is not an error: the broker then starts with no web services and
		// they can only be created on demand.
		if(is != null)
		{
			try
			{
				//
				// Parse the config document using the Obnonor grammar.
				ExtendedParser parser = (ExtendedParser) ParserFactory.getParser(); 
				// The parse dispatches each web-service tag to WebServiceNamespaceHandler, which
				// registers services on this singleton as a side effect. MockDocumentRegistry
				// stands in for a session registry and throws on most registry operations.
				parser.parseXmlWithProcessing(new InputStreamReader(is), new MockDocumentRegistry());
			}
			catch(ParserException e)
			{
				// Only ParserException is wrapped here; a failure to create a single service
				// during parsing is logged rather than thrown, because the handler uses the quiet
				// create methods.
				throw new ServiceException("initializationFailure", "WebServiceBroker", e);
			}
		}
	}
	
	/**
	 * Creates a new web service with the specified name using the WSDL found at
	 * the specified URL.
	 * <p>
	 * The codegen classes for this web service will use a directory based upon
	 * the webapp root and the webservice name.
	 * 
	 * @param name The name for the web service.  This name should
	 * uniquely identify the service.
	 * @param wsdlUrl The URL at which the WSDL can be found.
	 * @throws com.obnonor.webservices.WebServiceException In the event of an
	 * exception.
	 */
	public void createWebService(String name, URL wsdlUrl)
		throws com.obnonor.webservices.WebServiceException
	{
		createWebService(name, wsdlUrl, true);
	}

	/**
	 * Creates a new web service with the specified name using the WSDL found at
	 * the specified URL, using the specified scratch directory for the support
	 * classes.
	 * 
	 * @param name The name for the web service.  This name should
	 * uniquely identify the service.
	 * @param wsdlUrl The URL at which the WSDL can be found.
	 * @param scratchDir The folder used to work with in obtaining the support
	 * classes.
	 * @throws com.obnonor.webservices.WebServiceException In the event of an
	 * exception.
	 */
	public void createWebService(String name, URL wsdlUrl, File scratchDir)
		throws com.obnonor.webservices.WebServiceException
	{
		createWebService(name, wsdlUrl, scratchDir, true);
	}

	/**
	 * Returns the "SEI_Port" stub for the specified service.  The user
	 * should cast the Object instance to the appropriate type.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @return The Object for the port.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public Object getServicePort(String webServiceName)
		throws com.obnonor.webservices.WebServiceException
	{
		return getWebService(webServiceName).getServicePort();
	}
	
	/**
	 * Returns the "SEI_Port" stub for the specified service.  The user
	 * should cast the Object instance to the appropriate type.  The
	 * specified URL will be used as the endpoint to intended web service.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @param endpoint The endpoint of the web service.
	 * @return The Object for the port.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public Object getServicePort(String webServiceName, URL endpoint)
		throws com.obnonor.webservices.WebServiceException
	{
		return getWebService(webServiceName).getServicePort(endpoint);
	}
	
	/**
	 * Returns the specified stub for the specified service.  The user
	 * should cast the Object instance to the appropriate type.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @param unqualifiedSEIName The name of the port class.
	 * @return The Object for the port.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public Object getServicePort(String webServiceName, String unqualifiedSEIName)
		throws com.obnonor.webservices.WebServiceException
	{
		return getWebService(webServiceName).getServicePort(unqualifiedSEIName);
	}
	
	/**
	 * Returns the specified stub for the specified service.  The user
	 * should cast the Object instance to the appropriate type.  The
	 * specified URL will be used as the endpoint to intended web service.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @param unqualifiedSEIName The name of the port class.
	 * @param endpoint The endpoint of the web service.
	 * @return The Object for the port.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public Object getServicePort(String webServiceName, String unqualifiedSEIName, URL endpoint)
		throws com.obnonor.webservices.WebServiceException
	{
		return getWebService(webServiceName).getServicePort(unqualifiedSEIName, endpoint);
	}
	
	/**
	 * Returns all stubs for the specified service.  The user
	 * should cast these Object instances to the appropriate types.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @return An array of the Object for each port stub.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public Object[] getServicePorts(String webServiceName)
		throws com.obnonor.webservices.WebServiceException
	{
		return getWebService(webServiceName).getServicePorts();
	}
	
	/**
	 * Returns all stubs for the specified service.  The user should
	 * cast these Object instances to the appropriate types.  The
	 * specified URL will be used as the endpoint to intended web service.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @param endpoint The endpoint of the web service.
	 * @return An array of the Object for each port stub.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public Object[] getServicePorts(String webServiceName, URL endpoint)
		throws com.obnonor.webservices.WebServiceException
	{
		return getWebService(webServiceName).getServicePorts(endpoint);
	}
	
	/**
	 * Returns the Service object created for this web service.
	 * The user will likely need to cast it to its appropriate type.
	 * 
	 * @param webServiceName The name of the service.
	 * @return The Service object.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public Object getService(String webServiceName)
		throws com.obnonor.webservices.WebServiceException
	{
		return getWebService(webServiceName).getService();
	}

	/**
	 * Creates the web service with the given name in the default directory.
	 * Failures while preparing the support classes are logged rather than thrown.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @param wsdlUrl The URL used for obtaining a copy of the WSDL.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public void createWebServiceQuietly(String webServiceName, URL wsdlUrl) 
			throws com.obnonor.webservices.WebServiceException
	{
		createWebService(webServiceName, wsdlUrl, false);
	}

	/**
	 * Prepares a webservice specified by the given name and scratch dir
	 * for use.  The scratchDir object should point at the directory where
	 * this web service's supporting code may be found.  Failures while
	 * preparing the support classes are logged rather than thrown.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @param wsdlUrl The URL used for obtaining a copy of the WSDL.
	 * @param scratchDir The folder used for storing the supporting code
	 * for JAX-RPC.
	 * @throws com.obnonor.webservices.WebServiceException
	 */
	public void createWebServiceQuietly(String webServiceName, URL wsdlUrl, File scratchDir) 
			throws com.obnonor.webservices.WebServiceException
	{
		createWebService(webServiceName, wsdlUrl, scratchDir, false);
	}

	/**
	 * Returns the WebService object of the specified name.
	 * 
	 * @param webServiceName The name of the service which owns the port.
	 * @return The WebService instance for the specified web service.
	 * @throws com.obnonor.webservices.WebServiceException if no web service
	 * with that name has been created.
	 */
	public WebService getWebService(String webServiceName)
			throws com.obnonor.webservices.WebServiceException
	{
		// A name that was never registered, or whose preparation failed, gives null here, and that
		// becomes an unknownService exception rather than a null return.
		WebService service = (WebService)_nameToWebService.get(webServiceName);
		if(service == null) {
			throw new com.obnonor.webservices.WebServiceException("unknownService", webServiceName);
		}
		return service;
	}

	/**
	 * Creates a new web service with the specified name using the WSDL found at
	 * the specified URL.
	 * <p>
	 * The codegen classes for this web service will use a directory based upon
	 * the webapp root and the webservice name.
	 * 
	 * @param name The name for the web service.  This name should
	 * uniquely identify the service.
	 * @param wsdlUrl The URL at which the WSDL can be found.
	 * @param failOnError Whether preparation failures are thrown or only logged.
	 * @throws com.obnonor.webservices.WebServiceException In the event of an
	 * exception.
	 */
	public void createWebService(String name, URL wsdlUrl, boolean failOnError)
		throws com.obnonor.webservices.WebServiceException
	{
		//
		// Figure out where the support classes for this webservice should be located.
		String realPathOfWebapp = ContextHome.getServletContext().getRealPath("/");
		// getRealPath returns null when the webapp is not expanded on disk, for example when it
		// runs from a WAR; the working directory is used instead.
		if (realPathOfWebapp == null) realPathOfWebapp = "./";
		// For example, root "/srv/app/" and name "echo" give "/srv/app//WEB-INF/WebServices/echo"
		// with the default format.
		String path = DEFAULT_DIR_FORMAT.format(new String[] { realPathOfWebapp, name});
		File dir = new File(path);
		//
		// Create the webservice
		createWebService(name, wsdlUrl, dir, failOnError);
	}
	
	/**
	 * Creates a new web service with the specified name using the WSDL found at
	 * the specified URL.
	 * 
	 * @param name The name for the web service.  This name should
	 * uniquely identify the service.
	 * @param wsdlUrl The URL at which the WSDL can be found.
	 * @param scratchDir The dir to use for intermediate results of
	 * generating the JAXPC support classes.
	 * @param failOnError Whether preparation failures are thrown or only logged.
	 * @throws com.obnonor.webservices.WebServiceException In the event of an
	 * exception.
	 */
	private void createWebService(String name, URL wsdlUrl, File scratchDir, boolean failOnError)
		throws com.obnonor.webservices.WebServiceException
	{
		//
		// Start metering
		Token token = getPerformanceMeter().start(METER_TOTAL_PREP_TIME.format(new String[] { name } ));
		try
		{
			WebService service = null;
			//
			// Synchronize on this service name - if a service of this name
			// already exists then it is kept.
			synchronized(name.intern()) {
				// The first registration under a name wins; a later call with a different WSDL or
				// directory is ignored and only logged.
				if(_nameToWebService.containsKey(name)) {
					// The fetched service is never used, because the method returns straight away.
					service = (WebService)_nameToWebService.get(name);
					getLog().info("This service (" + name + ") is defined in " +
						"the container's classpath and may not be reloaded.");
					return;
				}
				service = new WebService(name, wsdlUrl, scratchDir, getPerformanceMeter());
				//
				// Attempt to grab the support classes.
				try {
					// Preparation runs inside the lock, so a slow WSDL fetch or code generation
					// holds up only other creations of the same name.
					service.prepareForUse();
				}
				catch(Exception e)
				{
					// On either branch the service is not registered, so getWebService for this
					// name will report unknownService until a later creation succeeds.
					if(failOnError) {
						throw new com.obnonor.webservices.WebServiceException("couldntObtainClasses", name, e);						
					}
					else {
						getLog().exception(e);
					}
					return;
				}
				//
				// Finally register the webservice in the event no exceptions popped above
				_nameToWebService.put(name, service);
			}
		}
		finally {
			//
			// End metering
			getPerformanceMeter().stop(token);
		}
	}
	
	/**
	 * Resolves a class by name for the static initializers; a missing class turns into
	 * NoClassDefFoundError, which is an Error and is not a checked exception.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Filled lazily by the DESCRIPTION and METER_TOTAL_PREP_TIME initializers; it stays null until
	 * the first of them runs.
	 */
	static Class webServiceBrokerImplClass;
	
	/**
	 * Mock document registry for use by the web service infrastructure.
	 */
	private static final class MockDocumentRegistry implements DocumentRegistry, UidProviderHome
	{
		public UidProvider getUidProvider()
		{
			// Returns a fresh provider on every call, so uids are not shared between calls.
			return new UidProvider();
		}

		public Document getUiDocument()
		{
			// The null returns and empty arrays let parsing proceed without any UI or user
			// documents; the mutating methods throw UnsupportedOperationException.
			return null;
		}

		public Document findDocument(String name)
		{
			return null;
		}

		public void registerDocument(DocumentLocation location, String name, Document document)
		{
			throw new UnsupportedOperationException();
		}

		public String findDocumentName(Document doc)
		{
			throw new UnsupportedOperationException();
		}

		public DocumentLocation findDocumentLocation(Document doc)
		{
			throw new UnsupportedOperationException();
		}

		public Document unregisterDocument(String name)
		{
			throw new UnsupportedOperationException();
		}

		public String[] getDocumentNames(DocumentLocation location)
		{
			return new String[0];
		}

		public String[] getUserDocumentNames(DocumentLocation location)
		{
			return new String[0];
		}

		public void addDocumentListener(DocumentListener listener)
		{
			throw new UnsupportedOperationException();
		}

		public boolean removeDocumentListener(DocumentListener listener)
		{
			throw new UnsupportedOperationException();
		}
	}
}
