package com.obnonor.server.webservices;

import com.obnonor.server.services.Service;
import com.obnonor.webservices.WebServiceException;

import java.io.File;
import java.net.URL;

/**
 * Broker provides access point for Web Service WSDLs, QNames and ports.  
 * Broker simplifies access to Web Services because it does not require
 * user to specify QNames. QNames for services, ports, operations and faults
 * are automatically extracted from WSDLs.
 *   
 */
public interface WebServiceBroker extends Service{

	/**
	 * The alias is the name under which the WSDL is registered; the rootDirectory overload
	 * supplies the location where generated artifacts are placed.
	 */
	void createWebService(String alias, URL wsdl) throws WebServiceException;
	void createWebService(String alias, URL wsdl, File rootDirectory) throws WebServiceException;
	
	/**
	 * This returns every port defined for the named service; the URL overload selects which WSDL
	 * source to use.
	 */
	Object[] getServicePorts(String serviceName) throws WebServiceException;
	Object[] getServicePorts(String serviceName, URL service) throws WebServiceException;

	/**
	 * Create new port for specified service.
	 * @param serviceName service name
	 * @return Web Service port proxy
	 * @throws WebServiceException if operation fails
	 */
	Object getServicePort(String serviceName) throws WebServiceException;
	/**
	 * Create new port for specified service/port pair. If serviceName to be associated with a
	 * WSDL file, use <code>getServicePort(String serviceName, URL wsdl)</code> method instead.
	 * @param serviceName service name
	 * @param portName port name
	 * @return Web Service port proxy
	 * @throws WebServiceException if operation fails
	 */
	Object getServicePort(String serviceName, String portName) throws WebServiceException;
	/**
	 * Create new port for specified service using QName associated with this service/URL pair
	 * (service parameter disambiguates between services with the name QNames contained in the 
	 * specified WSDL).
	 * @param serviceName service name
	 * @return Web Service port proxy
	 * @throws WebServiceException if operation fails
	 */
	Object getServicePort(String serviceName, URL wsdl) throws WebServiceException;
	/**
	 * Create new port for specified service using QName associated with this service/URL pair
	 * (service parameter disambiguates between services with the name QNames contained in the 
	 * specified WSDL).
	 * @param serviceName service name
	 * @param portName port name
	 * @return Web Service port proxy
	 * @throws WebServiceException if operation fails
	 */
	Object getServicePort(String serviceName, String portName, URL wsdl) throws WebServiceException;

	/**
	 * Get service.
	 * @param serviceName service name
	 * @return service object
	 * @throws WebServiceException if operation fails
	 */
	Object getService(String serviceName) throws WebServiceException;
}
