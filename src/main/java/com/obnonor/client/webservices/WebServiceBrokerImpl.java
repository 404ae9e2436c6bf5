package com.obnonor.client.webservices;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.util.LogFactory;
import com.obnonor.util.SerialFilter;
import com.obnonor.webservices.WebServiceException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * Client-side broker that resolves web service port classes, either by asking
 * the server-side servlet or by naming convention, and instantiates them.
 */
public class WebServiceBrokerImpl implements WebServiceBroker
{
  public static final String SERVLET_PATH  = "ObnonorWebServices";

  private ClientSessionImpl _session = null;

  public WebServiceBrokerImpl(ClientSessionImpl session)
  {
    this._session = session;
  }

  /**
   * Asks the server for the port class of the named service and returns a
   * new instance of it as the local representation of the remote service.
   *
   * @param name the name of the web service.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name) throws WebServiceException
  {
    try
    {
      NetService ns = _session.getNetService();
      HttpResponse response = ns.retrieve(SERVLET_PATH + "?svcName=" + name + "&port=true");
      byte[] bytes = response.getContent();

      if (bytes == null)
        throw new WebServiceException("unknownService", name);
      else
      {
        String portClassName = new String(bytes, "UTF8");
        ClassLoader loader = _session.getBeanLoader().getClassLoader();
        Class portClass = loader.loadClass(portClassName);
        Constructor c = portClass.getConstructor(new Class[]
          {
            ClientSession.class, String.class
          });
        return c.newInstance(new Object[]
          {
            _session, name
          });
      }
    }
    catch (Exception e)
    {
      LogFactory.getLog("WebServiceBroker").exception(e);
      throw new WebServiceException("unknownService", name);
    }
  }

    /**
   * Asks the server for the port class of the named service and returns a
   * new instance of it bound to the given endpoint.
   *
   * @param name the name of the web service.
   * @param endpoint the endpoint where the service resides.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name, URL endpoint) throws WebServiceException
  {
    try
    {
      NetService ns = _session.getNetService();
      HttpResponse response = ns.retrieve(SERVLET_PATH + "?svcName=" + name + "&port=true");
      byte[] bytes = response.getContent();

      if (bytes == null)
        throw new WebServiceException("unknownService", name);
      else
      {
        String portClassName = new String(bytes, "UTF8");
        ClassLoader loader = _session.getBeanLoader().getClassLoader();
        Class portClass = loader.loadClass(portClassName);
        Constructor c = portClass.getConstructor(new Class[]
          {
            ClientSession.class, String.class,
            URL.class});
        return c.newInstance(new Object[]
          {
            _session, name, endpoint});
      }
    }
    catch (Exception e)
    {
      LogFactory.getLog("WebServiceBroker").exception(e);
      throw new WebServiceException("unknownService", name);
    }
  }

  /**
   * Instantiates the client proxy belonging to the given port interface.
   *
   * @param name the name of the web service.
   * @param portInterfaceName the name of the service endpoint interface.  The proxy class
   * is loaded using this name appended with "ClientProxy".
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name, String portInterfaceName) throws WebServiceException
  {
    try
    {
      String portClassName = portInterfaceName + "ClientProxy";
      ClassLoader loader = _session.getBeanLoader().getClassLoader();
      Class portClass = loader.loadClass(portClassName);
      Constructor c = portClass.getConstructor(new Class[]
        {
          ClientSession.class, String.class
        });
      return c.newInstance(new Object[]
        {
          _session, name
        });
    }
    catch (Exception e)
    {
      LogFactory.getLog("WebServiceBroker").exception(e);
      throw new WebServiceException("unknownService", name);
    }
  }

  /**
   * Instantiates the client proxy belonging to the given port interface,
   * bound to the given endpoint.
   *
   * @param name the name of the web service.
   * @param portInterfaceName the name of the service endpoint interface.  The proxy class
   * is loaded using this name appended with "ClientProxy".
   * @param endpoint the endpoint where the service resides.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name, String portInterfaceName,
                               URL endpoint) throws WebServiceException
  {
    try
    {
      String portClassName = portInterfaceName + "ClientProxy";
      ClassLoader loader = _session.getBeanLoader().getClassLoader();
      Class portClass = loader.loadClass(portClassName);
      Constructor c = portClass.getConstructor(new Class[]
        {
          ClientSession.class, String.class,
          URL.class});
      return c.newInstance(new Object[]
        {
          _session, name, endpoint});
    }
    catch (Exception e)
    {
      LogFactory.getLog("WebServiceBroker").exception(e);
      throw new WebServiceException("unknownService", name);
    }
  }

  /**
   * Asks the server for the port class names of all ports of the named service
   * and returns a new instance of each.
   *
   * @param name the name of the web service.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object[] getServicePorts(String name) throws WebServiceException
  {
    try
    {
      NetService ns = _session.getNetService();
      HttpResponse response = ns.retrieve(SERVLET_PATH + "?svcName=" + name +
                                          "&port=true&all=true");
      byte[] bytes = response.getContent();

      if (bytes == null)
        throw new WebServiceException("unknownService", name);
      else
      {
        ObjectInputStream ois =  new ObjectInputStream(new ByteArrayInputStream(bytes));
        ois.setObjectInputFilter(SerialFilter.VALUE_TYPES);
        Object obj = ois.readObject();

        if (obj instanceof WebServiceException)
          throw (WebServiceException)obj;
        if (obj.getClass().isArray() &&
            obj.getClass().getComponentType() == String.class)
        {
          ClassLoader loader = _session.getBeanLoader().getClassLoader();
          String portNames[] = (String[])obj;
          Constructor c;
          Class portClass;
          Object[] ports = new Object[portNames.length];
          for (int i=0; i<ports.length; i++)
          {
            portClass = loader.loadClass(portNames[i]);
            c = portClass.getConstructor(new Class[]
              {
                ClientSession.class, String.class
              });
            ports[i] = c.newInstance(new Object[]
              {
                _session, name
              });
          }
          return ports;
        }
        else
          throw new WebServiceException("unknownService", name);
      }
    }
    catch (WebServiceException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new WebServiceException("unknownService", name);
    }
  }

  /**
   * Asks the server for the port class names of all ports of the named service
   * and returns a new instance of each, bound to the given endpoint.
   *
   * @param name the name of the web service.
   * @param endpoint the endpoint where the service resides.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object[] getServicePorts(String name, URL endpoint) throws WebServiceException
  {
    try
    {
      NetService ns = _session.getNetService();
      HttpResponse response = ns.retrieve(SERVLET_PATH + "?svcName=" + name +
                                          "&port=true&all=true");
      byte[] bytes = response.getContent();

      if (bytes == null)
        throw new WebServiceException("unknownService", name);
      else
      {
        ObjectInputStream ois =  new ObjectInputStream(new ByteArrayInputStream(bytes));
        ois.setObjectInputFilter(SerialFilter.VALUE_TYPES);
        Object obj = ois.readObject();

        if (obj instanceof WebServiceException)
          throw (WebServiceException)obj;
        if (obj.getClass().isArray() &&
            obj.getClass().getComponentType() == String.class)
        {
          ClassLoader loader = _session.getBeanLoader().getClassLoader();
          String portNames[] = (String[])obj;
          Constructor c;
          Class portClass;
          Object[] ports = new Object[portNames.length];
          for (int i=0; i<ports.length; i++)
          {
            portClass = loader.loadClass(portNames[i]);
            c = portClass.getConstructor(new Class[]
              {
                ClientSession.class, String.class,
                URL.class});
            ports[i] = c.newInstance(new Object[]
              {
                _session, name, endpoint});
          }
          return ports;
        }
        else
          throw new WebServiceException("unknownService", name);
      }
    }
    catch (WebServiceException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new WebServiceException("unknownService", name);
    }
  }
}
