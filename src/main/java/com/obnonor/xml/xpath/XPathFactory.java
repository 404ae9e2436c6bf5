/*
 * Builds XPath objects by reflectively loading a named implementation class and calling its
 * single-String constructor with the expression. createXPath asks getXPathConstructor for that
 * constructor on each call. A null constructor, returned when the class lookup yields null or any
 * exception occurs, causes an XPathException. Exceptions thrown inside the constructor are
 * unwrapped so that XPathException and other runtime exceptions reach the caller unchanged.
 */
package com.obnonor.xml.xpath;

import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory class that instantiate <code>XPath</code> objects.
 *
 */
public class XPathFactory {
    private static final String XPATH_IMPL_CLASS = "com.obnonor.xml.xpath.XPathImpl";

    /**
     * Creates a new <code>XPath</code> object.
     *
     * @param expression Expression for this <code>XPath</code>
     * @return <code>XPath</code> object that corresponds to the given
     *    XPath expression
     * @throws XPathException expression is
     *    not a valid xpath expression or an internal error occurs
     */
    public static XPath createXPath(String expression) throws XPathException {
        Constructor constructor;

        constructor = getXPathConstructor();

        if (constructor != null) {
            try {
                return (XPath) constructor.newInstance(new Object[] { expression });
            } catch (InvocationTargetException e) {
                // Unwrap the constructor's own exception; checked ones other than XPathException
                // are wrapped, with the InvocationTargetException as the cause.
                Throwable t = e.getTargetException();

                if (t instanceof XPathException) {
                    throw (XPathException) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new XPathException("Could not construct XPath.", e);
                }
            } catch (InstantiationException e) {
                throw new XPathException("Could not construct XPath.", e);
            } catch (IllegalAccessException e) {
                throw new XPathException("Could not construct XPath.", e);
            }
        } else {
            throw new XPathException("Obnonor Server was not properly initialized before the API was used.  XPath implentation classes could not be loaded.");
        }
    }

    private static Constructor getXPathConstructor() {
        Class[] param;
        Class impl;

        try {
            impl = Utils.getClass(XPATH_IMPL_CLASS);

            if (impl == null) {
                return null;
            }

            // stringClass is filled on first use and reused on later calls.
            param = new Class[] {
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass
                    };
            return impl.getConstructor(param);
        } catch (Exception e) {
            // Any lookup failure, including a missing String constructor, is logged and reported
            // as null rather than thrown.
            LogFactory.getLog("XPath").error(e.getMessage());
            return null;
        }
    }

    static Class stringClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an Error, which the catch of Exception in
            // getXPathConstructor does not intercept.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
