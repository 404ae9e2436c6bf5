package com.obnonor.client.webservices;

import com.obnonor.webservices.WebServiceException;

import java.net.URL;

/**
 * Creates local proxies (ports) for named web services.
 */
public interface WebServiceBroker
{

  /**
   * Returns a handle to a local stub that serves as the local representation
   * of the remote service.
   *
   * @param name the name of the web service.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name) throws WebServiceException;

  /**
   * Returns a handle to a local stub for the named service that talks to the
   * given endpoint.
   *
   * @param name the name of the web service.
   * @param addressUrl the endpoint where the service resides.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name, URL addressUrl) throws WebServiceException;

  /**
   * Returns a handle to a local stub that serves as the local representation
   * of the remote service.
   *
   * @param name the name of the web service.
   * @param portInterfaceName the name of the service endpoint interface.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name, String portInterfaceName) throws WebServiceException;

  /**
   * Returns a handle to a local stub that serves as the local representation
   * of the remote service and talks to the given endpoint.
   *
   * @param name the name of the web service.
   * @param portInterfaceName the name of the service endpoint interface.
   * @param addressUrl the endpoint where the service resides.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object getServicePort(String name, String portInterfaceName,
                               URL addressUrl) throws WebServiceException;

  /**
   * Returns local stubs for all ports exposed by the named service.
   *
   * @param name the name of the web service.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object[] getServicePorts(String name) throws WebServiceException;

  /**
   * Returns local stubs for all ports exposed by the named service, each
   * talking to the given endpoint.
   *
   * @param name the name of the web service.
   * @param addressUrl the endpoint where the service resides.
   * @exception WebServiceException is thrown if the implementation is unable to locate the service.
   */
  public Object[] getServicePorts(String name, URL addressUrl) throws WebServiceException;
}
