/*
 * Starts the server components when the container initialises this filter, by passing the servlet
 * context to ObnonorServerLifecycleController. Requests pass straight through, and each call is
 * noted in the context log.
 */
package com.obnonor.server.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter class that ensures that the Obnonor Server components get launched properly.
 */
public class ObnonorServerInitializationFilter implements Filter {
   
   // fields
   
   private ServletContext _context = null;
   
   // filter api
   
   public void init(FilterConfig filterConfig) {
      _context = filterConfig.getServletContext();
      _context.log("ObnonorServerInitializationFilter.init()");
      // The container calls init before any doFilter, so the components are started before this
      // filter forwards its first request.
      ObnonorServerLifecycleController.initObnonorServer(_context);
   }

   public void destroy() {
      _context.log("ObnonorServerInitializationFilter.destroy()");
   }
   
   public void doFilter(ServletRequest req, ServletResponse res,
         FilterChain chain) throws IOException, ServletException {
      // Logged on every request, so the context log gets one line per filtered request.
      _context.log("ObnonorServerInitializationFilter.doFilter()");
      chain.doFilter(req, res);
   }
}
