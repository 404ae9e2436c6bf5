/*
 * Builds XPath instances by reflection: each createXPath call looks up the implementation class by
 * name, gets its one-String constructor and invokes it with the expression. A missing class or
 * constructor makes getXPathConstructor return null, which becomes an XPathException.
 */
package com.obnonor.xml.xpath;

import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 *  factory for creating instances of the XPath interface
 */
public class XPathFactory{
	private static final String XPATH_IMPL_CLASS = "com.obnonor.xml.xpath.XPathImpl";

	public static XPath createXPath(String expression){
		Constructor cons = getXPathConstructor();
		if (cons != null){
			try{
				return (XPath)cons.newInstance(expression);
			}catch (InvocationTargetException ex){
				// Unwraps the reflection wrapper so a runtime exception thrown by the
				// implementation's constructor reaches the caller as itself; checked causes are
				// wrapped instead.
				Throwable t = ex.getTargetException();
				if (t instanceof XPathException){
					throw (XPathException)t;
				}else if (t instanceof RuntimeException){
					throw (RuntimeException)t;
				}else{
					throw new XPathException("Could not construct XPath.", ex);
				}
			}catch (InstantiationException ex) {
                throw new XPathException("Could not construct XPath.", ex);
			}catch (IllegalAccessException ex) {
                throw new XPathException("Could not construct XPath.", ex);
			}
		}else{
			throw new XPathException("Obnonor Server was not properly initialized before the API was used.  XPath implentation classes could not be loaded.");
		}
	}

	/**
	 *	Returns a Constructor object for the XPath interface.
	 */
	private static Constructor getXPathConstructor(){		
		try{
			Class cls = Utils.getClass(XPATH_IMPL_CLASS);
			if (cls == null) return null;
			return cls.getConstructor(new Class[]{String.class});
		}catch (Exception e){
			LogFactory.getLog("XPath").error(e.getMessage());
		}
		return null;
	}
}
