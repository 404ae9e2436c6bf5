package com.obnonor.server.servlet;

import javax.servlet.ServletContext;

/**
 * Provides access to the <code>ServletContext</code> for non-servlet
 * classes internal to the Obnonor Server.
 */
public class ContextHome {
   
   // name of the servlet context attribute holding the temporary directory
   public static final String CONTEXT_TEMPDIR_ATTRIBUTE_NAME =
      "javax.servlet.context.tempdir";
   
   /**
    * This holds a single context per class loader; until setServletContext is called,
    * getServletContext returns null.
    */
   private static ServletContext s_context = null;
   
   // public
   
   public static ServletContext getServletContext() {
      return s_context;
   }
   
   public static void setServletContext(final ServletContext context) {
      s_context = context;
   }
   
   // private
   
   private ContextHome() {}
}
