package com.obnonor.server.proxy;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.services.Service;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * API for proxying HTTP requests.
 */
public interface RequestProxyService  extends Service
{
    /**
     * Proxy an HTTP request.
     * @param url
     * @param request
     * @param response
     * @throws IOException
     * @throws ObnonorException
     */
    public void proxyRequest(URL url, HttpServletRequest request, HttpServletResponse response) throws IOException, ObnonorException;

    /**
     * @return Returns the requestHeaderPropagationExclusionSet.
     */
    public Set getRequestHeaderPropagationExclusionSet();

    /**
     * @return Returns the responseHeaderPropagationExclusionSet.
     */
    public Set getResponseHeaderPropagationExclusionSet();
}
