package com.obnonor.client;

import java.applet.Applet;
import java.lang.reflect.Method;

/**
* This class calls Javascript methods using Netscape's JSObject class.
* Javascript calls are only supported from within applets.
*/

public class JavascriptService {

    private Applet _applet=null;
    private int _isAvailable=-1;
    
    // cached classes used for the reflective JSObject lookups
    
    static Class stringClass;
    static Class objectArrayClass;
    static Class appletClass;


	/**
	 * Creates a new javascript service
	 */
	public JavascriptService(Applet a){
		_applet = a;
	}

	
	/**
	* Checks if javascript calls can be made.
	*/
	public boolean isAvailable(){

		// _isAvailable is a tri-state cache: -1 means not yet probed, 0 unavailable, 1 available.
		// The probe runs once per instance, and any exception also settles it to 0.
		if(_isAvailable==-1){
			try{
				Object o = call("isJavascriptAvailable", null);
				if(o==null)
					_isAvailable=0;
				else
					_isAvailable=1;
			}catch(Exception e){
				_isAvailable=0;
			}
		}

		return(_isAvailable==1);
	}


	/**
	 * Calls a Javascript method
	 * @param methodName Name of the Javascript method to call
	 * @param params Parameters to pass the Javascript method
	 */
	public Object call(String methodName, Object[] params)throws Exception, RuntimeException{

		// Without an applet there is no browser window to reach, so every call quietly returns
		// null instead of throwing.
		if(_applet==null)
			return(null);

		return(call(_applet,methodName,params));
    }


	/**
	 * Calls a Javascript method
	 * @param methodName Name of the Javascript method to call
	 */
	public Object call(String methodName)throws Exception, RuntimeException{

		if(_applet==null)
			return(null);

		return(call(_applet,methodName,null));

    }



    /**
    * Uses reflection to invoke JSObject.call().
    */
    
    private static Object call(Applet caller,String methodName, Object[] params)throws Exception, RuntimeException{

    	// JSObject is looked up by name so this class still loads where the browser plugin classes
    	// are absent; a ClassNotFoundException here propagates to the caller.
    	Class JSObject = Class.forName("netscape.javascript.JSObject");
		
        Method call = JSObject.getMethod("call",
        	new Class[]{stringClass==null ? (stringClass=classForName("java.lang.String")):stringClass,
        				objectArrayClass==null ? (objectArrayClass=classForName("[Ljava.lang.Object;")):objectArrayClass});
		

        // getWindow may return null when the window lookup fails, and invoking call on a null
        // target with a non-static method then throws.
        return(call.invoke(getWindow(caller), new Object[]{methodName,params}));
    }


    private static Object getWindow(Applet caller){
    	Object jsObject=null;
    	Method getWindow=null;

		try {
			Class JSObject = Class.forName("netscape.javascript.JSObject");
			getWindow = JSObject.getMethod("getWindow",
                new Class[]{appletClass==null ? (appletClass=classForName("java.applet.Applet")):appletClass});

			// getWindow is static on JSObject, hence the null receiver; any failure is swallowed
			// and null is returned.
			jsObject = getWindow.invoke(null, new Object[]{caller});

        } catch(Throwable e) {}
        
        return(jsObject);
	}


	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// A missing core class is treated as a linkage error rather than a checked exception,
			// so callers need no handler.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
