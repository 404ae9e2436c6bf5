/*
 * Creates client-side proxy objects for named web services. Each lookup gets a proxy class name in
 * one of two ways: it asks the server through the session's net service at SERVLET_PATH, or it
 * builds the name from a given port name. It then loads that class through the session's class
 * loader and calls its constructor reflectively with the session, the service name and, in the URL
 * variants, a URL. The multi-port lookups read a Java-serialized String array from the reply, and
 * the deserialization is filtered by SerialFilter.VALUE_TYPES. The Class objects used as
 * constructor parameter types are cached lazily in static fields shared by all instances.
 */
package com.obnonor.client.webservices;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.LogFactory;
import com.obnonor.util.SerialFilter;
import com.obnonor.webservices.WebServiceException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * The webservice broker looks up webservice ports.
 *
 */
public class WebServiceBrokerImpl implements WebServiceBroker {

  /**
   * The servlet path used to resolve webservice requests.
   */
  public static final String SERVLET_PATH = "ObnonorWebServices";

  /**
   * Supplies the net service and class manager for every lookup, and is passed as the first
   * argument to each proxy constructor.
   */
  private ClientSessionImpl session = null;

  public WebServiceBrokerImpl(ClientSessionImpl session) {
    this.session = session;
  }

  /**
   * The server's reply bytes are decoded as UTF-8 and used as a full class name, so a reply naming
   * class X builds X(ClientSession, String). A null reply throws inside the try, so the catch
   * below logs it and throws a fresh exception with the same key.
   */
  public Object getServicePort(String serviceName) throws WebServiceException {
    try {
      byte[] content = session.getNetService().retrieve(SERVLET_PATH + "?svcName=" + serviceName + "&port=true").getContent();
      if (content == null) {
        throw new WebServiceException("unknownService", serviceName);
      } else {
        String clientProxyName = new String(content, "UTF8");
        // The session's class loader is used, not this class's, so proxy classes known only to the
        // class manager can still be found.
        Class clientProxyClass = session.getClassManager().getClassLoader().loadClass(clientProxyName);
        // getConstructor matches parameter types exactly, so the proxy must declare a public
        // constructor taking (ClientSession, String). A ClientSession-typed parameter alone does
        // not match.
        Constructor cons = clientProxyClass.getConstructor( new Class[] { (clientSessionClass == null)? (clientSessionClass = classForName("com.obnonor.client.ClientSession")) : clientSessionClass,
                                                                          (stringClass == null)?      (stringClass = classForName("java.lang.String")) : stringClass });
        return cons.newInstance(new Object[] { session, serviceName});
      }
    } catch (Exception ex) {
      // The new exception is built from the key and service name only, so this log entry is the
      // only record of the real cause.
      LogFactory.getLog("WebServiceBroker").exception(ex);
      throw new WebServiceException("unknownService", serviceName);
    }
  }

  /**
   * Sends the same query as the one-argument form; the URL is never sent to the server and only
   * reaches the proxy as a third constructor argument.
   */
  public Object getServicePort(String serviceName, URL serviceURL) throws WebServiceException {
    try {
      byte[] content = session.getNetService().retrieve(SERVLET_PATH + "?svcName=" + serviceName + "&port=true").getContent();
      if (content == null) {
        throw new WebServiceException("unknownService", serviceName);
      } else {
        String clientProxyName = new String(content, "UTF8");
        Class clientProxyClass = session.getClassManager().getClassLoader().loadClass(clientProxyName);
        Constructor cons = clientProxyClass.getConstructor( new Class[] { (clientSessionClass == null)? (clientSessionClass = classForName("com.obnonor.client.ClientSession")) : clientSessionClass,
                                                                          (stringClass == null)?      (stringClass = classForName("java.lang.String")) : stringClass,
                                                                          (urlClass == null)?         (urlClass = classForName("java.net.URL")) : urlClass }
                                                                  );
        return cons.newInstance(new Object[] { session, serviceName, serviceURL });
      }
    } catch (Exception ex) {
      LogFactory.getLog("WebServiceBroker").exception(ex);
      throw new WebServiceException("unknownService", serviceName);
    }
  }

  /**
   * Makes no server round trip and derives the class name directly. For example, portName
   * "a.b.Foo" loads "a.b.FooClientProxy", and serviceName is only passed to the constructor and
   * used in the error.
   */
  public Object getServicePort(String serviceName, String portName) throws WebServiceException {
    try {
      String clientProxyName = portName + "ClientProxy";
      Class clientProxyClass = session.getClassManager().getClassLoader().loadClass(clientProxyName);
      Constructor cons = clientProxyClass.getConstructor( new Class[] { (clientSessionClass == null)? (clientSessionClass = classForName("com.obnonor.client.ClientSession")) : clientSessionClass,
                                                                          (stringClass == null)?      (stringClass = classForName("java.lang.String")) : stringClass });
      return cons.newInstance(new Object[] { session, serviceName});
    } catch (Exception ex) {
      LogFactory.getLog("WebServiceBroker").exception(ex);
      throw new WebServiceException("unknownService", serviceName);
    }
  }

  /**
   * Builds the name as in the overload above, but needs a public constructor taking
   * (ClientSession, String, URL).
   */
  public Object getServicePort(String serviceName, String portName, URL serviceURL) throws WebServiceException {
    try {
      String clientProxyName = portName + "ClientProxy";
      Class clientProxyClass = session.getClassManager().getClassLoader().loadClass(clientProxyName);
      Constructor cons = clientProxyClass.getConstructor( new Class[] { (clientSessionClass == null)? (clientSessionClass = classForName("com.obnonor.client.ClientSession")) : clientSessionClass,
                                                                        (stringClass == null)?      (stringClass = classForName("java.lang.String")) : stringClass,
                                                                        (urlClass == null)?         (urlClass = classForName("java.net.URL")) : urlClass } );
      return cons.newInstance(new Object[] { session, serviceName, serviceURL });
    } catch (Exception ex) {
      LogFactory.getLog("WebServiceBroker").exception(ex);
      throw new WebServiceException("unknownService", serviceName);
    }
  }

  /**
   * The extra "all=true" parameter asks for every port of the service, and the reply is read as a
   * serialized object rather than as text.
   */
  public Object[] getServicePorts(String serviceName) throws WebServiceException {
    try {
      byte[] content = session.getNetService().retrieve(SERVLET_PATH + "?svcName=" + serviceName + "&port=true&all=true").getContent();
      if (content == null) {
        throw new WebServiceException("unknownService", serviceName);
      } else {
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ObjectInputStream oin = new ObjectInputStream(in);
        // The filter has to be set before readObject, because ObjectInputStream rejects a filter
        // change once reading has started.
        oin.setObjectInputFilter(SerialFilter.VALUE_TYPES);
        Object obj = oin.readObject();
        // A WebServiceException sent by the server leaves through the first catch clause
        // unchanged, so the caller sees the server's own error.
        if (obj instanceof WebServiceException)
          throw (WebServiceException)obj;
        // Only an array whose component type is exactly String is accepted. A null object causes a
        // NullPointerException, which the second catch turns into unknownService, and an empty
        // array returns an empty result.
        if (obj.getClass().isArray() && obj.getClass().getComponentType() == ((stringClass == null)? (stringClass = classForName("java.lang.String")) : stringClass)) {
          ClassLoader loader = session.getClassManager().getClassLoader();
          String[] portList = (String[])obj;
          Object[] ports = new Object[portList.length];
          for (int i=0; i<ports.length; i++) {
              // Each entry is a full class name. If any one entry fails to load or construct, the
              // whole lookup fails and no partial result is returned.
              Constructor cons = loader.loadClass(portList[i])
                                       .getConstructor( new Class[] { (clientSessionClass == null)? (clientSessionClass = classForName("com.obnonor.client.ClientSession")) : clientSessionClass,
                                                                      (stringClass == null)? (stringClass = classForName("java.lang.String")) : stringClass } );
              ports[i] = cons.newInstance(new Object[] { session, serviceName});
          }
          return ports;
        } else
          throw new WebServiceException("unknownService", serviceName);
      }
    } catch (WebServiceException exw) {
      // Unlike the single-port lookups, both catch clauses here rethrow without logging.
      throw exw;
    } catch (Exception ex2) {
      throw new WebServiceException("unknownService", serviceName);
    }
  }

  /**
   * Works like getServicePorts(String), but each proxy needs a (ClientSession, String, URL)
   * constructor and receives serviceURL.
   */
  public Object[] getServicePorts(String serviceName, URL serviceURL) throws WebServiceException {
    try {
      byte[] content = session.getNetService().retrieve(SERVLET_PATH + "?svcName=" + serviceName + "&port=true&all=true").getContent();
      if (content == null) {
        throw new WebServiceException("unknownService", serviceName);
      } else {
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ObjectInputStream oin = new ObjectInputStream(in);
        oin.setObjectInputFilter(SerialFilter.VALUE_TYPES);
        Object obj = oin.readObject();
        if (obj instanceof WebServiceException)
          throw (WebServiceException)obj;
        if (obj.getClass().isArray() && obj.getClass().getComponentType() == ((stringClass == null)? (stringClass = classForName("java.lang.String")) : stringClass)) {
          ClassLoader loader = session.getClassManager().getClassLoader();
          String[] portList = (String[])obj;
          Object[] ports = new Object[portList.length];
          for (int i=0; i<ports.length; i++) {
              Constructor cons = loader.loadClass(portList[i])
                                       .getConstructor( new Class[] { (clientSessionClass == null)? (clientSessionClass = classForName("com.obnonor.client.ClientSession")) : clientSessionClass,
                                                                      (stringClass == null)?      (stringClass = classForName("java.lang.String")) : stringClass,
                                                                      (urlClass == null)?         (urlClass = classForName("java.net.URL")) : urlClass } );
              ports[i] = cons.newInstance(new Object[] { session, serviceName, serviceURL});
          }
          return ports;
        } else
          throw new WebServiceException("unknownService", serviceName);
      }
    } catch (WebServiceException exw) {
      throw exw;
    } catch (Exception ex2) {
      throw new WebServiceException("unknownService", serviceName);
    }
  }

  // utils

  static Class classForName(String className) {
      // Turns the checked ClassNotFoundException into NoClassDefFoundError. That is an Error, so
      // the catch (Exception) blocks above do not convert it into a WebServiceException.
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException x) {
          throw new NoClassDefFoundError(x.getMessage());
      }
  }

  /**
   * These three caches start null and are filled on first use by the conditional expressions in
   * each lookup, after which every instance reuses them.
   */
  static Class clientSessionClass;
  static Class stringClass;
  static Class urlClass;
}
