/*
 * Declares a service, usable wherever a Service is expected, that forwards a wrapped request and
 * response under a given name, letting IO and servlet exceptions reach the caller.
 */
package com.obnonor.server.servlet.forwarder;

import com.obnonor.server.services.Service;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;

import java.io.IOException;

import javax.servlet.ServletException;

public interface RequestForwardingService extends Service {
    public void forward(String name, ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response) throws IOException, ServletException;
}
