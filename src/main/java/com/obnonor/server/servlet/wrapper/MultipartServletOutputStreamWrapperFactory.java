package com.obnonor.server.servlet.wrapper;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletOutputStream;

/**
 * Specifies which MultipartServletOutputStreamWrapper should be used at runtime.
 */
public class MultipartServletOutputStreamWrapperFactory {

    private static final String CLASSNAME_CONFIG_PATH = "/server/output-stream-wrapper/@class";

    private static Class s_wrapperClass = null;
    private static Constructor s_wrapperConstructor = null;
    private static Log s_logger = LogFactory.getLog("MultipartServletOutputStreamWrapperFactory");

    static {
        // static initializer can't throw exception so this block catches it, logs it
        // and we continue
        try {
            String classname = Configuration.getString(CLASSNAME_CONFIG_PATH);
            // Any failure here leaves the constructor null, and every getWrapper call then returns
            // null instead of throwing.
            s_wrapperClass = Utils.getClass(classname);
            // The configured class must declare a (ServletOutputStream, String) constructor. It
            // need not be public, but it must be accessible from this package.
            s_wrapperConstructor = s_wrapperClass.getDeclaredConstructor(new Class[]{ServletOutputStream.class, String.class});
        }
        catch (NoSuchMethodException e)
        {
            // put a bit more description around the error
            s_logger.exception(new WrapperException("multipartSosWrapperConstructor", e));
        }
        catch (Throwable e) {
            s_logger.exception(e);
        }
    }

    /**
     * Create a new ServletOutputStream wrapper that is ready to begin writing.
     * @param actual The real stream (usually stream of servletResponse)
     * @param boundary Delimits the mulitpart boundaries
     * @return Newly constructed wrapper, or null if issue creating wrapper
     */
    public static synchronized MultipartServletOutputStreamWrapper getWrapper(ServletOutputStream actual, String boundary) {
        // Callers must handle null, because initialization failures are reported only through the
        // log.
        if (s_wrapperConstructor == null) {
            return null; // something went wrong in static initialization
        }

        try {
            // Exceptions thrown by the wrapper's constructor arrive wrapped in
            // InvocationTargetException, and are logged with null returned.
            return (MultipartServletOutputStreamWrapper) s_wrapperConstructor.newInstance(new Object[]{actual, boundary});
        }
        catch (IllegalArgumentException e) {
            s_logger.exception(e);
        }
        catch (InstantiationException e) {
            s_logger.exception(e);
        }
        catch (IllegalAccessException e) {
            s_logger.exception(e);
        }
        catch (InvocationTargetException e) {
            s_logger.exception(e);
        }

        return null;
    }
}
