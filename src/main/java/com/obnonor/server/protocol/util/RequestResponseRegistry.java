package com.obnonor.server.protocol.util;

import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.util.ResourceDictionary;

import java.util.HashMap;

/**
 * Static storage of the mapping between the request, the parser, and the response.
 */
public class RequestResponseRegistry
{
    
    /**
     * Singleton access
     */
    public static RequestResponseRegistry getInstance() {
        return s_instance;
    }
    
    /**
     * Singleton code
     */
    private RequestResponseRegistry() {
    }
    
    /**
     * Expose the mapping of Parser to Request.
     * @param parser The parser we want the request for
     * @return The request, or null if none is registered for the parser.
     */
    public synchronized ObnonorServletRequestWrapper getRequest(com.obnonor.xml.Parser parser)
    {
        return (ObnonorServletRequestWrapper) _requestMap.get(parser);
    }

    /**
     * Expose mapping of Parser to Response.
     * @param parser The parser we want the response for
     * @return The response, or null if none is registered for the parser.
     */
    public synchronized ObnonorServletResponseWrapper getResponse(com.obnonor.xml.Parser parser)
    {
        return (ObnonorServletResponseWrapper) _responseMap.get(parser);
    }
    
    /**
     * Check whether a parser is registered with the request/response regsitry.
     * @param parser The parser to check for
     * @return true if the parser to req/resp map already contains information for the parser in question.
     */
    public synchronized boolean isParserRegistered(com.obnonor.xml.Parser parser) 
    {
        // This method is synchronized, like the other methods that read these HashMaps, so
        // it cannot race with register and unregister.
        return _requestMap.containsKey(parser) && _responseMap.containsKey(parser);
    }

	/**
	 * Register a request and response to enable lookups by parser below.  
	 * @param parser The alias is simply the parser object 
	 * @param request The resquest instance to register.
	 * @param response The response instance to register
	 * @throws IllegalStateException If the parser is already registered.
	 */
	public synchronized void registerRequestAndResponse(com.obnonor.xml.Parser parser, 
                                                        ObnonorServletRequestWrapper request, 
                                                        ObnonorServletResponseWrapper response) 
    {
		// Both maps are checked so that a half-registered parser is also rejected. Put and remove
		// always change the two maps together while holding the instance lock.
		if (_requestMap.containsKey(parser) || _responseMap.containsKey(parser))
			throw new IllegalStateException(ResourceDictionary.getMessage("duplicateParserMapping", requestResponseRegistryClass == null ? (requestResponseRegistryClass = classForName("com.obnonor.server.protocol.util.RequestResponseRegistry")) : requestResponseRegistryClass));

		// Both entries are added under the same lock, so synchronized readers never see a parser
		// registered in only one map.
		_requestMap.put(parser,request);
		_responseMap.put(parser,response);
	}

	/**
	 * Remove the entry for this parser.
	 */
	public synchronized void unregisterRequestAndResponse(com.obnonor.xml.Parser parser) 
    {
		_requestMap.remove(parser);
		_responseMap.remove(parser);        
	}
    
    /**
     * Parser to Request map
     */
	private HashMap _requestMap = new HashMap();
    
    /**
     * Parser to Response map
     */
	private HashMap _responseMap = new HashMap();

    /**
     * The instance is created eagerly when the class loads, so getInstance() never returns null.
     */
    private static RequestResponseRegistry s_instance = new RequestResponseRegistry();
    
    // class mapping code
     static Class requestResponseRegistryClass;

     /**
      * A missing class is turned into an Error, so callers do not have to handle a checked
      * exception. This path only runs when the lazily filled Class field is still null.
      */
     static Class classForName(String className) 
     {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
     }  
}
