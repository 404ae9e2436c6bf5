/*
 * The constructor creates or empties a source tree (AxisSource, ObnonorSource) and a classes tree
 * (AxisClasses, ServerClasses, ClientClasses) under the given root. prepareForUse then fills these
 * trees in five generate-then-compile stages, each timed on the performance meter. Those stages
 * leave the state that port lookups share: _service (an instance of the generated locator),
 * _wsClassLoader over the Axis classes, _nxClassLoader over ServerClasses, and _axisPortNames.
 * Each getServicePort or getServicePorts call reflectively invokes the locator's public getters
 * whose return type is a recorded port interface, optionally passing an endpoint URL. It then
 * wraps each Axis stub it gets back in the generated server proxy for that stub's port interface.
 * Lookups made before prepareForUse has finished either fail with WebServiceException or yield no
 * ports.
 */
package com.obnonor.server.webservices;

import com.obnonor.common.util.ArchiveUtils;
import com.obnonor.common.util.Configuration;
import com.obnonor.server.clientmgmt.ClientClassService;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.ContextHome;
import com.obnonor.server.util.ObnonorClassLoader;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.webservices.WebServiceException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.rpc.Service;

import org.apache.axis.wsdl.toJava.Emitter;

/**
 * Turns one WSDL document into generated Axis client classes, Obnonor mirror beans, Obnonor port
 * versions and server and client port proxies, each compiled into its own directory under the
 * web-service root. Build with the constructor, call prepareForUse, then ask for ports.
 */
public class WebService
{
   /**
    * One loader shared by every WebService instance. The static block adds ObnonorClient.jar to
    * it, and it is used only as an extra compile-time loader for the client proxies.
    */
   private static final ObnonorClassLoader CLIENT_CLASSLOADER =
      new ObnonorClassLoader(true, WebService.class.getClassLoader());
   
   /**
    * Filters used by findSourceFiles: DIRECTORIES drives the recursion into package directories,
    * and SOURCE_FILES collects the .java files at each level.
    */
   private static final DirectoryFilter DIRECTORIES = new DirectoryFilter();
   private static final SourceFilter SOURCE_FILES = new SourceFilter();
   
   /**
    * Labels for the meter tokens. Every label is formatted with a one-element array holding the
    * logical name, so {0} in the resource text becomes the service's logical name.
    */
   private static final MessageFormat METER_AXIS_SOURCE_GENERATION =
      new MessageFormat(ResourceDictionary.getMessage("axisSourceGeneration", WebService.class));
   
   private static final MessageFormat METER_AXIS_COMPILATION =
      new MessageFormat(ResourceDictionary.getMessage("axisCompilation", WebService.class));
   
   private static final MessageFormat METER_NX_BEAN_GENERATION =
      new MessageFormat(ResourceDictionary.getMessage("nxBeanGeneration", WebService.class));
   
   private static final MessageFormat METER_NX_BEAN_COMPILATION =
      new MessageFormat(ResourceDictionary.getMessage("nxBeanCompilation", WebService.class));
   
   private static final MessageFormat METER_NX_SERVER_PROXY_GENERATION =
      new MessageFormat(ResourceDictionary.getMessage("nxServerProxyGeneration", WebService.class));
   
   private static final MessageFormat METER_NX_SERVER_PROXY_COMPILATION =
      new MessageFormat(ResourceDictionary.getMessage("nxServerProxyCompilation", WebService.class));
   
   private static final MessageFormat METER_NX_CLIENT_PROXY_GENERATION =
      new MessageFormat(ResourceDictionary.getMessage("nxClientProxyGeneration", WebService.class));
   
   private static final MessageFormat METER_NX_CLIENT_PROXY_COMPILATION =
      new MessageFormat(ResourceDictionary.getMessage("nxClientProxyCompilation", WebService.class));
   
   private static final MessageFormat METER_NX_OBNONOR_PORT_GENERATION =
      new MessageFormat(ResourceDictionary.getMessage("nxObnonorPortGeneration", WebService.class));
   
   private static final MessageFormat METER_NX_OBNONOR_PORT_COMPILATION =
      new MessageFormat(ResourceDictionary.getMessage("nxObnonorPortCompilation", WebService.class));
   
   /**
    * Read once, when the class is initialised. getCompiler instantiates this class reflectively,
    * so it needs a public no-argument constructor and must implement JavaCompiler.
    */
   private static final String COMPILER_CLASS_NAME =
      Configuration.getString("/server/web-service-broker/compiler/@class", "com.obnonor.server.webservices.JdtCompiler");
   
   static
   {
      //
      // Add the ObnonorClient.jar to the client classloader...
      //
      try
      {
         // The servlet context must already be available when this class is first initialised,
         // because both the jar path and the temp directory come from it.
         ServletContext servletContext = ContextHome.getServletContext();
         
         // Get the path from the client.xml file...
         String path = Configuration.getStringFromConfig("/client-app/obnonor-client-archives/archive[@name='ObnonorClient.jar']/@path", "client.xml", "/WEB-INF/Obnonor/client/lib/ObnonorClient.jar");
         
         // Get the path to the unpacked library...
         URL url = servletContext.getResource(path);
         // The resource URL is passed through ArchiveUtils, together with the servlet temp
         // directory, before it is added to the loader.
         url = ArchiveUtils.makeArchiveSafeUrl(url,
                                 (File) servletContext.getAttribute("javax.servlet.context.tempdir"),
                                 true);
         
         // Add it to the client classloader...
         CLIENT_CLASSLOADER.addURL(url);
      }
      catch (Throwable t)
      {
         // A failure here is only logged. The class still initialises, and client proxy
         // compilation then runs without the jar on CLIENT_CLASSLOADER.
         LogFactory.getLog("WebServiceBroker").exception("Couldn't load ObnonorClient.jar for client proxy compilation.", t);
      }
   }
   
   /**
    * Filled lazily by initLog from the broker singleton; every constructor call goes through
    * initLog before any logging.
    */
   private static Log s_log;
   
   /**
    * Loads the Axis-generated classes from AxisClasses. It is created in
    * buildAndCompileAxisComponents and is also passed to each server proxy.
    */
   private ObnonorClassLoader _wsClassLoader = null;
   /**
    * Loads from ServerClasses. It is created only after the beans are compiled, and the port
    * versions, server proxies and proxy lookup in getServerPortProxy all resolve through it.
    */
   private ObnonorClassLoader _nxClassLoader = null;
   private File _axisSourceDir = null;
   private File _obnonorSourceDir = null;
   private File _axisClassesDir = null;
   private File _serverClassesDir = null;
   private File _clientClassesDir = null;
   /**
    * Holds the constructor's meter while prepareForUse builds, then the factory meter for the
    * logical name; the latter is the one handed to server proxies.
    */
   private PerformanceMeter _meter = null;
   private String _logicalName = null;
   /**
    * Fully qualified port interface names. They are filled only in
    * buildAndCompileObnonorVersionsOfPorts, and getActualAxisPorts iterates them to pick locator
    * getters.
    */
   private List _axisPortNames = new ArrayList();
   
   /**
    * The instantiated generated locator. It stays null when no locator class was produced, and
    * every port lookup then fails inside getActualAxisPorts.
    */
   private Service _service = null;
   
   private URL _wsdlUrl = null;
   
   /**
    * Synchronized, so concurrent constructors see a single assignment of s_log.
    */
   private static synchronized void initLog()
   {
      if (s_log == null)
      {
         s_log = WebServiceBrokerImpl.getInstance().getLog();
      }
   }
   
   /**
    * A new compiler instance is made for every compile call. Any failure, including a class that
    * does not implement JavaCompiler, is wrapped with the configured class name.
    */
   private static JavaCompiler getCompiler() throws WebServiceException
   {
      JavaCompiler compiler = null;
      
      try
      {
         Class compilerClass = Class.forName(COMPILER_CLASS_NAME);
         compiler = (JavaCompiler) compilerClass.newInstance();
      }
      catch (Exception e)
      {
         throw new WebServiceException("couldntObtainCompiler", COMPILER_CLASS_NAME, e);
      }
      
      return compiler;
   }
   
   /**
    * Only the five leaf directories are guaranteed empty afterwards. Because "source" and
    * "classes" are cleaned first, any other content under them from an earlier run is removed too.
    */
   public WebService(String logicalName,
                     URL wsdlUrl,
                     File webServiceRoot,
                     PerformanceMeter meter)
   {
      initLog();
      
      _logicalName = logicalName;
      _wsdlUrl = wsdlUrl;
      _meter = meter;
      
      if (!webServiceRoot.exists())
      {
         webServiceRoot.mkdirs();
      }
      
      File sourceDir = createOrCleanDir(webServiceRoot, "source");
      File classesDir = createOrCleanDir(webServiceRoot, "classes");
      
      _axisSourceDir = createOrCleanDir(sourceDir, "AxisSource");
      _obnonorSourceDir = createOrCleanDir(sourceDir, "ObnonorSource");
      _axisClassesDir = createOrCleanDir(classesDir, "AxisClasses");
      _serverClassesDir = createOrCleanDir(classesDir, "ServerClasses");
      _clientClassesDir = createOrCleanDir(classesDir, "ClientClasses");
   }
   
   URL getWsdlUrl()
   {
      return _wsdlUrl;
   }
   
   void prepareForUse()
      throws WebServiceException,
             ClassNotFoundException,
             IOException,
             InstantiationException,
             IllegalAccessException
   {
      // The order matters: the Obnonor beans need the loaded Axis classes, and the port versions
      // and both proxy kinds need the beans and the loader created in the bean step.
      CompiledClass[] axisClasses = buildAndCompileAxisComponents();
      CompiledClass[] obnonorBeans = buildAndCompileObnonorBeansAndEnumeratedTypes(axisClasses);
      buildAndCompileObnonorVersionsOfPorts(axisClasses, obnonorBeans);
      buildAndCompileServerProxies(axisClasses, obnonorBeans);
      buildAndCompileClientProxies(axisClasses, obnonorBeans);
      
      // Swapped only after every stage succeeds. Build timings therefore go to the constructor's
      // meter, while proxies created later report to the per-service meter.
      _meter = PerformanceMeterFactory.getPerformanceMeter(_logicalName);
   }
   
   Service getService()
   {
      return _service;
   }
   
   //
   // This actually returns a server proxy for the end point...
   //
   Object getServicePort()
      throws WebServiceException
   {
      return getServicePort((URL) null);
   }
   
   //
   // This actually returns a server proxy for the end point...
   //
   Object getServicePort(String name)
      throws WebServiceException
   {
      return getServicePort(name, (URL) null);
   }
   
   /**
    * A null endpoint selects the locator's no-argument getters; a URL selects the one-argument
    * getters and passes the URL to them.
    */
   Object getServicePort(URL endpoint)
      throws WebServiceException
   {
      return getServerPortProxy(getActualAxisPort(endpoint));
   }
   
   Object getServicePort(String name, URL endpoint)
      throws WebServiceException
   {
      return getServerPortProxy(getActualAxisPort(name, endpoint));
   }
   
   Object[] getServicePorts()
      throws WebServiceException
   {
      return getServicePorts(null);
   }
   
   /**
    * The result has one proxy per matching locator getter, in the order produced by
    * getActualAxisPorts, and is empty when no getter matched.
    */
   Object[] getServicePorts(URL endpoint)
      throws WebServiceException
   {
      Remote[] axisPorts = getActualAxisPorts(endpoint);
      Object[] proxies = new Object[axisPorts.length];
      
      for (int i = 0; i < axisPorts.length; i++)
      {
         proxies[i] = getServerPortProxy(axisPorts[i]);
      }
      
      return proxies;
   }
   
   /**
    * Generated proxies must declare a public constructor taking (Remote, ClassLoader, ClassLoader,
    * PerformanceMeter, Class). It receives the stub, both loaders, the current meter, and QName
    * resolved through WebService's own loader.
    */
   private AbstractServerPortProxy getServerPortProxy(Remote axisPort) throws WebServiceException
   {
      try
      {
         String portInterfaceClassName = getPortInterfaceNameFromAxisPort(axisPort);
         
         // The proxy class name is the port interface name plus "ServerProxy", for example a port
         // interface a.b.Foo gives a.b.FooServerProxy, loaded from the Obnonor loader.
         Class proxyClass = Class.forName(portInterfaceClassName + "ServerProxy", true, _nxClassLoader);
         
         Constructor constructor = proxyClass.getConstructor(new Class[] {Remote.class,
                                                                          ClassLoader.class,
                                                                          ClassLoader.class,
                                                                          PerformanceMeter.class,
                                                                          Class.class });
         AbstractServerPortProxy proxy = (AbstractServerPortProxy)
            constructor.newInstance(new Object[] { axisPort,
                                                   _wsClassLoader,
                                                   _nxClassLoader,
                                                   _meter,
                                                   Class.forName("javax.xml.namespace.QName") });
         
         return proxy;
      }
      catch (WebServiceException e)
      {
         // Rethrown unchanged so that the message from getPortInterfaceNameFromAxisPort is not
         // wrapped a second time.
         throw e;
      }
      catch (Exception e)
      {
         throw new WebServiceException("Unable to obtain the service port.", e);
      }
   }
   
   /**
    * The Axis stub implements its port interface from its own package. Interfaces from any other
    * package are skipped, and if several share the package the last one listed wins. For example,
    * a stub a.b.FooBindingStub implementing a.b.Foo yields a.b.Foo.
    */
   private String getPortInterfaceNameFromAxisPort(Remote axisPort) throws WebServiceException
   {
      try
      {
         Class axisPortClass = axisPort.getClass();
         String packageName = axisPortClass.getPackage().getName();
         Class[] axisPortInterfaces = axisPortClass.getInterfaces();
         
         String portInterfaceClassName = null;
         
         for (int i = 0; i < axisPortInterfaces.length; i++)
         {
            if (axisPortInterfaces[i].getPackage().getName().equals(packageName))
            {
               portInterfaceClassName = axisPortInterfaces[i].getName();
            }
         }
         
         if (portInterfaceClassName == null)
         {
            throw new WebServiceException("Couldn't discover port interface class name");
         }
         
         return portInterfaceClassName;
      }
      catch (WebServiceException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new WebServiceException("Couldn't discover port interface class name.", e);
      }
   }
   
   private Remote getActualAxisPort(String name)
      throws WebServiceException
   {
      return getActualAxisPort(name, null);
   }
   
   private Remote getActualAxisPort(URL endpoint)
      throws WebServiceException
   {
      return getActualAxisPort(null, endpoint);
   }
   
   /**
    * With no name, the first port returned is used. Otherwise the name must be a fully qualified
    * port interface, loaded through the locator's own loader, and the first stub assignable to it
    * is returned. Both an empty port list and the absence of a match end at the final throw.
    */
   private Remote getActualAxisPort(String name, URL endpoint)
      throws WebServiceException
   {
      try
      {
         Remote[] ports = getActualAxisPorts(endpoint);
         
         if (name == null)
         {
            if ((ports == null) || (ports.length == 0))
            {
               throw new WebServiceException("There are no ports provided by the service " + _logicalName);
            }
            else
            {
               return ports[0];
            }
         }
         else
         {
            Class portInterface = Class.forName(name, true, _service.getClass().getClassLoader());
            
            for (int i = 0; i < ports.length; i++)
            {
               if (portInterface.isAssignableFrom(ports[i].getClass()))
               {
                  return ports[i];
               }
            }
         }
      }
      catch (WebServiceException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new WebServiceException("There was no available port by the name '" + name + "'.", e);
      }
      
      throw new WebServiceException("There was no available port by the name '" + name + "'.");
   }
   
   /**
    * For each recorded port interface, this scans only the methods the locator class itself
    * declares. It keeps public ones whose return type equals that interface: zero-parameter
    * methods when endpoint is null, one-parameter methods otherwise. For example, getFoo() and
    * getFoo(URL) both returning Foo give getFoo() without an endpoint and getFoo(url) with one.
    * Every match is invoked, so one interface can add more than one port.
    */
   private Remote[] getActualAxisPorts(URL endpoint)
      throws WebServiceException
   {
      Method[] methods = null;
      Class[] argTypes = null;
      Object[] args = null;
      
      // args stays null without an endpoint, and Method.invoke accepts null arguments for a
      // zero-parameter method.
      if (endpoint != null)
      {
         argTypes = new Class[] { URL.class };
         args = new Object[] { endpoint };
      }
      
      try
      {
         List resultingPorts = new ArrayList(_axisPortNames.size());
         
         Class svcClass = _service.getClass();
         
         for (Iterator i = _axisPortNames.iterator(); i.hasNext(); /* NOP */)
         {
            String portName = (String) i.next();
            Class axisPort = Class.forName(portName, true, _wsClassLoader);
            
            methods = svcClass.getDeclaredMethods();
            
            for (int k = 0; k < methods.length; k++)
            {
               // if public
               if (Modifier.isPublic(methods[k].getModifiers()))
               {
                  // no endpoint contained
                  if (((endpoint != null) || (methods[k].getParameterTypes().length <= 0)) &&
                      
                      // has endpoint as an argument
                      ((endpoint == null) || (methods[k].getParameterTypes().length == 1)) &&
                      
                      // return value matches port interface
                      (methods[k].getReturnType().equals(axisPort)))
                  {
                     resultingPorts.add(methods[k].invoke(_service, args));
                  }
               }
            }
         }
         
         Remote[] ports = new Remote[resultingPorts.size()];
         ports = (Remote[]) resultingPorts.toArray(ports);
         
         return ports;
      }
      catch (Exception e)
      {
         // Any failure, including a null _service or an exception thrown by a locator getter, is
         // logged and then wrapped.
         s_log.exception(e);
         throw new WebServiceException("Unable to obtain the service ports.", e);
      }
   }
   
   private CompiledClass[] buildAndCompileObnonorVersionsOfPorts(CompiledClass[] axisClasses, CompiledClass[] obnonorBeans)
      throws IOException, WebServiceException
   {
      List ports = new ArrayList();
      
      for (int i = 0; i < axisClasses.length; i++)
      {
         // This stage is where port names are recorded, so the lookups depend on it having run.
         if (axisClasses[i].isPort())
         {
            _axisPortNames.add(axisClasses[i].getClassObject().getName());
            ports.add(axisClasses[i]);
         }
      }
      
      ObnonorPortVersionBuilder builder = null;
      Token token = _meter.start(METER_NX_OBNONOR_PORT_GENERATION.format(new String[] { _logicalName }));
      
      List sourceFiles = new ArrayList();
      
      CompiledClass port = null;
      
      try
      {
         for (Iterator i = ports.iterator(); i.hasNext(); /* NOP */)
         {
            port = (CompiledClass) i.next();
            builder = new ObnonorPortVersionBuilder(port, obnonorBeans);
            builder.writeFile(_obnonorSourceDir);
            sourceFiles.add(builder.getSourceFile());
         }
      }
      catch (IOException e)
      {
         // The message names the port whose source was being written when the IOException
         // occurred, or "null port" if the loop had not yet taken one.
         throw new WebServiceException("nxBeanGenFail", ((port == null) ? "null port" : port.getFullyQualifiedName()));
      }
      finally
      {
         _meter.stop(token);
      }
      
      CompiledClass[] classes = null;
      token = _meter.start(METER_NX_OBNONOR_PORT_COMPILATION.format(new String[] { _logicalName }));
      
      SourceFile[] source = new SourceFile[sourceFiles.size()];
      source = (SourceFile[]) sourceFiles.toArray(source);
      
      try
      {
         // Compiled against _nxClassLoader so the generated port versions can refer to the Obnonor
         // beans already in ServerClasses.
         classes = compileSourceCode(source, _serverClassesDir, _nxClassLoader);
      }
      finally
      {
         _meter.stop(token);
      }
      
      // Each port must yield exactly one compiled class. For example, two ports must produce two
      // classes, and any other count aborts with couldntObtainClasses.
      if (classes.length != ports.size())
      {
         throw new WebServiceException("couldntObtainClasses", _logicalName);
      }
      
      for (int i = 0; i < classes.length; i++)
      {
         // A copy also goes into ClientClasses, which is later added to the client classpath.
         classes[i].writeFile(_clientClassesDir);
      }
      
      return classes;
   }
   
   private CompiledClass[] buildAndCompileAxisComponents()
      throws MalformedURLException,
             ClassNotFoundException,
             WebServiceException,
             InstantiationException,
             IllegalAccessException
   {
      SourceFile[] sourceFiles = generateAxisSource();
      CompiledClass[] axisClasses = null;
      
      Token token = _meter.start(METER_AXIS_COMPILATION.format(new String[] { _logicalName }));
      
      try
      {
         // The two-argument overload gives the compiler no extra loaders, because the Axis sources
         // depend only on what the compiler already sees.
         axisClasses = compileSourceCode(sourceFiles, _axisClassesDir);
      }
      finally
      {
         _meter.stop(token);
      }
      
      // The Axis classes get a loader of their own, with its first constructor argument false
      // where the Obnonor loaders use true; the Obnonor loader is built from
      // ObnonorClassLoader.getInstance() as well, not from this one.
      _wsClassLoader = new ObnonorClassLoader(false, ObnonorClassLoader.getInstance());
      // The directory URL lets the loader resolve the compiled Axis classes by their package
      // paths.
      _wsClassLoader.addURL(_axisClassesDir.toURL());
      
      // Loading attaches each Class object to its CompiledClass; later stages read it back through
      // getClassObject, for example when recording port names and creating the locator.
      loadClasses(axisClasses,_wsClassLoader);
      
      String portName = null;
      
      // Stop once a port and the service locator have both been found
      for (int i = 0; (portName == null || _service == null) && i < axisClasses.length; i++)
      {
         if (axisClasses[i].isPort())
         {
            portName = axisClasses[i].getFullyQualifiedName();
         }
         else if (axisClasses[i].isLocator())
         {
            // The locator is created through its public no-argument constructor.
            _service = (Service) axisClasses[i].getClassObject().newInstance();
         }
      }
      
      return axisClasses;
   }
   
   private CompiledClass[] buildAndCompileObnonorBeansAndEnumeratedTypes(CompiledClass[] axisClasses) throws MalformedURLException,
                                                                                                    ClassNotFoundException,
                                                                                                    WebServiceException,
                                                                                                    IOException
   {
      SourceFile[] obnonorBeanSources = null;
      Token token = _meter.start(METER_NX_BEAN_GENERATION.format(new String[] { _logicalName }));
      
      try
      {
         obnonorBeanSources = mirrorBeansAndEnumeratedTypes(axisClasses);
      }
      finally
      {
         _meter.stop(token);
      }
      
      CompiledClass[] obnonorBeans = null;
      token = _meter.start(METER_NX_BEAN_COMPILATION.format(new String[] { _logicalName }));
      
      try
      {
         // Written to ServerClasses first and then copied into ClientClasses, so the beans are
         // available on both sides.
         obnonorBeans = compileSourceCode(obnonorBeanSources, _serverClassesDir);
      }
      finally
      {
         _meter.stop(token);
      }
      
      for (int i = 0; i < obnonorBeans.length; i++)
      {
         obnonorBeans[i].writeFile(_clientClassesDir);
      }
      
      // Built only after the beans are on disk, so that every later stage compiling or loading
      // against _nxClassLoader finds them.
      _nxClassLoader = new ObnonorClassLoader(true, ObnonorClassLoader.getInstance());
      _nxClassLoader.addURL(_serverClassesDir.toURL());
      
      return obnonorBeans;
   }
   
   private CompiledClass[] buildAndCompileServerProxies(CompiledClass[] axisClasses, CompiledClass[] obnonorBeans)
      throws IOException, WebServiceException
   {
      // The port list is rebuilt from the isPort flag in each of the three port stages in the same
      // way, so all of them see the same ports in the same order.
      List ports = new ArrayList();
      
      for (int i = 0; i < axisClasses.length; i++)
      {
         if (axisClasses[i].isPort())
         {
            ports.add(axisClasses[i]);
         }
      }
      
      ServerPortProxyBuilder builder = null;
      Token token = _meter.start(METER_NX_SERVER_PROXY_GENERATION.format(new String[] { _logicalName }));
      
      List sourceFiles = new ArrayList();
      
      CompiledClass port = null;
      
      try
      {
         for (Iterator i = ports.iterator(); i.hasNext(); /* NOP */)
         {
            port = (CompiledClass) i.next();
            builder = new ServerPortProxyBuilder(port, obnonorBeans);
            builder.writeFile(_obnonorSourceDir);
            sourceFiles.add(builder.getSourceFile());
         }
      }
      catch (IOException e)
      {
         throw new WebServiceException("nxBeanGenFail", ((port == null) ? "null port" : port.getFullyQualifiedName()));
      }
      finally
      {
         _meter.stop(token);
      }
      
      SourceFile[] source = new SourceFile[sourceFiles.size()];
      source = (SourceFile[]) sourceFiles.toArray(source);
      
      token = _meter.start(METER_NX_SERVER_PROXY_COMPILATION.format(new String[] { _logicalName }));
      
      try
      {
         // Output goes to ServerClasses, the directory _nxClassLoader reads, which is where
         // getServerPortProxy later looks up the interface-name-plus-ServerProxy class.
         return compileSourceCode(source, _serverClassesDir, _nxClassLoader);
      }
      finally
      {
         _meter.stop(token);
      }
   }
   
   private CompiledClass[] buildAndCompileClientProxies(CompiledClass[] axisClasses, CompiledClass[] obnonorBeans)
      throws IOException, WebServiceException, MalformedURLException
   {
      List ports = new ArrayList();
      
      for (int i = 0; i < axisClasses.length; i++)
      {
         if (axisClasses[i].isPort())
         {
            ports.add(axisClasses[i]);
         }
      }
      
      ClientPortProxyBuilder builder = null;
      Token token = _meter.start(METER_NX_CLIENT_PROXY_GENERATION.format(new String[] { _logicalName }));
      
      List sourceFiles = new ArrayList();
      
      CompiledClass port = null;
      
      try
      {
         for (Iterator i = ports.iterator(); i.hasNext(); /* NOP */)
         {
            port = (CompiledClass) i.next();
            builder = new ClientPortProxyBuilder(port, obnonorBeans);
            builder.writeFile(_obnonorSourceDir);
            sourceFiles.add(builder.getSourceFile());
         }
      }
      catch (IOException e)
      {
         throw new WebServiceException("nxBeanGenFail", ((port == null) ? "null port" : port.getFullyQualifiedName()));
      }
      finally
      {
         _meter.stop(token);
      }
      
      SourceFile[] source = new SourceFile[sourceFiles.size()];
      source = (SourceFile[]) sourceFiles.toArray(source);
      
      token = _meter.start(METER_NX_CLIENT_PROXY_COMPILATION.format(new String[] { _logicalName }));
      
      try
      {
         // Client proxies compile against both the Obnonor classes and ObnonorClient.jar, which
         // the static block adds to CLIENT_CLASSLOADER.
         CompiledClass[] clientProxies = compileSourceCode(source, _clientClassesDir,
                                                           new ClassLoader[] { _nxClassLoader, CLIENT_CLASSLOADER });
         
         ClientClassService clientClassService = (ClientClassService)
            ServiceManager.getServiceByInterface(ClientClassService.class);
         
         // Registering ClientClasses exposes the client proxies together with the bean and
         // port-version copies placed there by the earlier stages.
         clientClassService.addDirectoryToClasspath(_clientClassesDir.toURL());
         
         return clientProxies;
      }
      finally
      {
         _meter.stop(token);
      }
   }
   
   /**
    * Loading initialises each class, which runs its static initialisers. The first missing class
    * throws, leaving the entries before it already set.
    */
   private void loadClasses(CompiledClass[] classes, ClassLoader loader) throws ClassNotFoundException
   {
      for (int i = 0; i < classes.length; i++)
      {
         CompiledClass compiledClass = classes[i];
         Class cls = Class.forName(compiledClass.getFullyQualifiedName(), true, loader);
         compiledClass.setClassObject(cls);
         debugType(compiledClass);
      }
   }
   
   /**
    * The two checks are independent, so a class flagged as both a bean and an enumerated type
    * contributes two sources. Output order follows axisClasses.
    */
   private SourceFile[] mirrorBeansAndEnumeratedTypes(CompiledClass[] axisClasses) throws WebServiceException
   {
      ArrayList list = new ArrayList();
      
      for (int i = 0; i < axisClasses.length; i++)
      {
         if (axisClasses[i].isBean())
         {
            list.add(buildObnonorBeanSource(axisClasses[i]));
         }
         
         if (axisClasses[i].isEnumeratedType())
         {
            list.add(buildObnonorEnumeratedType(axisClasses[i]));
         }
      }
      
      SourceFile[] files = new SourceFile[list.size()];
      
      return (SourceFile[]) list.toArray(files);
   }
   
   /**
    * Writes into ObnonorSource and turns an IOException into nxBeanGenFail, naming the class being
    * mirrored.
    */
   private SourceFile buildObnonorEnumeratedType(CompiledClass cls) throws WebServiceException
   {
      ObnonorEnumSource enumType = new ObnonorEnumSource(cls);
      
      try
      {
         enumType.writeFile(_obnonorSourceDir);
      }
      catch (IOException e)
      {
         throw new WebServiceException("nxBeanGenFail", cls.getFullyQualifiedName());
      }
      
      return enumType.getSourceFile();
   }
   
   /**
    * Same pattern as buildObnonorEnumeratedType, but for bean mirrors.
    */
   private SourceFile buildObnonorBeanSource(CompiledClass cls) throws WebServiceException
   {
      ObnonorBeanSource bean = new ObnonorBeanSource(cls);
      
      try
      {
         bean.writeFile(_obnonorSourceDir);
      }
      catch (IOException e)
      {
         throw new WebServiceException("nxBeanGenFail", cls.getFullyQualifiedName());
      }
      
      return bean.getSourceFile();
   }
   
   private SourceFile[] generateAxisSource() throws WebServiceException
   {
      Token token = _meter.start(METER_AXIS_SOURCE_GENERATION.format(new String[] { _logicalName }));
      Thread currentThread = Thread.currentThread();
      ClassLoader context = currentThread.getContextClassLoader();
      
      // Let components that load services through the context classloader (e.g. Axis)
      // use this class's loader while the source is generated; restored afterwards.
      currentThread.setContextClassLoader(getClass().getClassLoader());
      
      try
      {
         Emitter emitter = new Emitter();
         
         // Credentials embedded in the WSDL URL are handed to the emitter so it can fetch a
         // protected WSDL.
         String userInfo = _wsdlUrl.getUserInfo();
         
         if (userInfo != null)
         {
            if (s_log.isDebug()) s_log.debug("There is user information in the WSDL URL.");
            
            // The split is at the first colon only. For example, "user:pa:ss" gives username
            // "user" and password "pa:ss", "user:" gives an empty password, and "user" sets no
            // password at all.
            int i = userInfo.indexOf(':');
            
            if (i >= 0)
            {
               emitter.setUsername(userInfo.substring(0, i));
               emitter.setPassword(userInfo.substring(i + 1));
            }
            else
            {
               emitter.setUsername(userInfo);
            }
         }
         
         emitter.setOutputDir(_axisSourceDir.getAbsolutePath());
         // The emitter writes its Java sources beneath AxisSource in package directories, and
         // getAxisSourceFiles then walks that tree.
         emitter.run(_wsdlUrl.toString());
         
         return getAxisSourceFiles();
      }
      catch (Exception e)
      {
         throw new WebServiceException("generationFailure", new String[] {_logicalName, _wsdlUrl.toExternalForm()}, e);
      }
      finally
      {
         // Restored in finally, so the caller's context loader comes back and the token stops even
         // when generation fails.
         currentThread.setContextClassLoader(context);
         _meter.stop(token);
      }
   }
   
   private CompiledClass[] compileSourceCode(SourceFile[] sourceFiles, File classesDir)
      throws WebServiceException
   {
      return getCompiler().compile(_logicalName, sourceFiles, classesDir, _meter);
   }
   
   private CompiledClass[] compileSourceCode(SourceFile[] sourceFiles, File classesDir, ClassLoader loader)
      throws WebServiceException
   {
      // Wraps the single loader in a one-element array so that it shares the compiler entry point
      // used by the multi-loader overload.
      return getCompiler().compile(_logicalName, sourceFiles, classesDir, new ClassLoader[] { loader }, _meter);
   }
   
   private CompiledClass[] compileSourceCode(SourceFile[] sourceFiles, File classesDir, ClassLoader[] loaders)
      throws WebServiceException
   {
      return getCompiler().compile(_logicalName, sourceFiles, classesDir, loaders, _meter);
   }
   
   private SourceFile[] getAxisSourceFiles()
   {
      ArrayList list = new ArrayList();
      // The walk starts at the AxisSource root with an empty package name, so files directly in
      // the root belong to the default package.
      findSourceFiles("", list, _axisSourceDir);
      SourceFile[] files = new SourceFile[list.size()];
      return (SourceFile[]) list.toArray(files);
   }
   
   /**
    * Directory names become package segments as the walk descends. For example,
    * AxisSource/com/example/Foo.java is recorded with package "com.example". Subdirectories are
    * visited before the current directory's files, so deeper sources come earlier in the list.
    */
   private void findSourceFiles(String packageName, List list, File currentDir)
   {
      File[] dirs = currentDir.listFiles(DIRECTORIES);
      
      for (int i = 0; i < dirs.length; i++)
      {
         String pkg = dirs[i].getName();
         
         if (packageName.length() > 0)
         {
            pkg = packageName + "." + pkg;
         }
         
         findSourceFiles(pkg, list, dirs[i]);
      }
      
      File[] sourceFiles = currentDir.listFiles(SOURCE_FILES);
      
      for (int i = 0; i < sourceFiles.length; i++)
      {
         list.add(new SourceFile(packageName, sourceFiles[i]));
      }
   }
   
   /**
    * Only the first matching flag is logged, in this fixed order, and nothing is computed unless
    * debug logging is on.
    */
   private void debugType(CompiledClass compiledClass)
   {
      if (s_log.isDebug())
      {
         String name = compiledClass.getFullyQualifiedName();
         
         if (compiledClass.isLocator())
         {
            s_log.debug("ServiceLocator: " + name);
         }
         else if (compiledClass.isPort())
         {
            s_log.debug("Port Interface: " + name);
         }
         else if (compiledClass.isBinding())
         {
            s_log.debug("Binding Stub: " + name);
         }
         else if (compiledClass.isBean())
         {
            s_log.debug("Bean: " + name);
         }
         else if (compiledClass.isService())
         {
            s_log.debug("Service Interface: " + name);
         }
         else if (compiledClass.isObnonorServerProxy())
         {
            s_log.debug("ObnonorServerProxy: " + name);
         }
         else if (compiledClass.isObnonorClientProxy())
         {
            s_log.debug("ObnonorClientProxy: " + name);
         }
         else if (compiledClass.isObnonorBean())
         {
            s_log.debug("Obnonor Bean: " + name);
         }
         else if (compiledClass.isEnumeratedType())
         {
            s_log.debug("Enumerated Type: " + name);
         }
         else if (compiledClass.isObnonorEnumeratedType())
         {
            s_log.debug("Obnonor Enumerated Type: " + name);
         }
         else
         {
            s_log.debug("UNKNOWN CLASS TYPE ENCOUNTERED: " + name);
         }
      }
   }
   
   /**
    * The directory itself is kept and returned in both cases; only its contents are removed.
    */
   private File createOrCleanDir(File parent, String name)
   {
      File dir = new File(parent, name);
      
      if (!dir.exists())
      {
         dir.mkdirs();
      }
      else
      {
         File[] files = dir.listFiles();
         
         // Children are deleted together with their contents, so package subdirectories left by
         // a previous run are removed along with their stale .java files.
         for (int i = 0; i < files.length; i++)
         {
            deleteTree(files[i]);
         }
      }
      
      return dir;
   }
   
   /**
    * Deletion is post-order because File.delete cannot remove a directory that still has entries.
    */
   private static void deleteTree(File file)
   {
      File[] children = file.isDirectory() ? file.listFiles() : null;
      
      if (children != null)
      {
         for (int i = 0; i < children.length; i++)
         {
            deleteTree(children[i]);
         }
      }
      
      file.delete();
   }
   
   private static final class SourceFilter implements FileFilter
   {
      public boolean accept(File javaFile)
      {
         // The suffix check ignores case, and directories whose names end in ".java" are excluded.
         return javaFile.getName().toLowerCase().endsWith(".java") && !javaFile.isDirectory();
      }
   }
   
   private static final class DirectoryFilter implements FileFilter
   {
      public boolean accept(File dir)
      {
         // Accepts only existing directories; each one is treated as a package segment by
         // findSourceFiles.
         return dir.exists() && dir.isDirectory();
      }
   }
}
