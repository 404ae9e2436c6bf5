package com.obnonor.util;

import java.lang.reflect.Method;

/**
 * This class is a "util" to the obnonor utils methods.
 *
 */
public class Utils {

	// the class that is used for doing a Class.forName on to test a runtime on the client
	private static final String CLIENT_CLASS = "com.obnonor.client.ClientSession";

	// the name of the server configuration bean to invoke.
	private static final String SERVER_CONFIGURATION_CLASS = "com.obnonor.server.util.Configuration";
		
	// this will be computed only once, and then after that it will come out of the variable
	private static boolean s_isRunningOnClient = false;

	// whether the client test has already been run
	private static boolean s_ranTest = false;
		
	/**
	 * This is used by ObnoNor framework testing apps to set what the value will
	 * be from requests inside UidProvider for if the seed is long or short.
	 * 
	 * The default value is short, i.e., true.
	 * 
	 */
	private static boolean s_isClientShortSeed = true;

	private static Class utilsClass;

	/**
	 * This method will return a class loader for the server if it
	 * exists, and if it doesn't, it will return the class loader
	 * for this class.
	 *
	 * @return ClassLoader the class loader to be used by the server
	 *
	 * @see com.obnonor.server.util.ObnonorClassLoader
	 * 
	 */
	public static ClassLoader getServerClassLoader() {
		try {
			// Any failure, including the class not being on the path, quietly selects this class's
			// own loader.
			Class lc = Class.forName( "com.obnonor.server.util.ObnonorClassLoader" );
			Method instance = lc.getDeclaredMethod( "getInstance", null );
			return (ClassLoader)instance.invoke(null, null);
		} catch ( Exception e ) {
		}
		
		// The Class is looked up by name rather than with a literal and cached lazily, without any
		// lock.
		Class clzz = (utilsClass == null) ? (utilsClass = classForName( "com.obnonor.util.Utils" )) : utilsClass;
		return clzz.getClassLoader();
	}

	/**
	 * This method is a like Class.forName and used to load a class by name.
	 * Depending on the running context (Client|Server) it will be using
	 * the Class.forName(name) method execpt that it will not throw a
	 * ClassNotFoundException.
	 *
	 * @param name - the fully qualified class name
	 * @return Class the class or null
	 */
	synchronized public static Class getClass( String name ) {
		try {
			if ( isRunningOnClient() ) {
				return Class.forName( name ); 
			} else {
				// On the server, classes are resolved through the server loader so that
				// webapp-visible classes are found.
				return Class.forName( name, true, getServerClassLoader() );
			}
		} catch ( ClassNotFoundException ze ) { }
 
		// Only ClassNotFoundException is turned into null; linkage errors still propagate.
		return null;
	}
	
	/**
	 * This method is used to determine the actual running context for
	 * deciding if it is running on the client on the system.  This test
	 * must be made in order to send client/server tags to objects that
	 * are aware of which side they will be used to determine the 
	 * application execution context.
	 *
	 * @return boolean indicating if the user is running on the client or server
	 *         the client is this is true the server should be considered false
	 */
	synchronized public static boolean isRunningOnClient() {
		
		// if it has been already ran, then return it
		if ( !s_ranTest ) {
	
			// if we find this class, then we will need to return true
			try {
				// The result is computed once and cached, so a class that becomes loadable later
				// never changes the answer.
				Class.forName( CLIENT_CLASS );
				s_isRunningOnClient = true;
			} catch ( Throwable e ) {
				s_isRunningOnClient = false;
			}
			
			s_ranTest = true;
		}
		
		return s_isRunningOnClient;
	}
	
	/**
	 * This method will attempt to call the Configuration class and get a string
	 * value for the key.  If it's running on the client or there is an
	 * exception, then it will return null.
	 * 
	 * @param key - the static partial key to the Configuration bean
	 * @return String the value of the configuration key
	 */
	public static String getServerConfigString( String key ) {
		
		try {
			
			if ( Utils.isRunningOnClient() ) {
				return null;
			}
			
			Class lc = Utils.getClass( SERVER_CONFIGURATION_CLASS );
			if ( lc == null ) {
				return null;
			}
	
			Method method = 
				lc.getDeclaredMethod(
					"getString",
					new Class[] {
					 getStringClass()
					} );
	
			// Because getString is static, the target argument is ignored. A failure prints its
			// trace and returns null.
			return  (String)method.invoke( lc, new Object[] { key } );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method will attempt to call the Configuration class and get a boolean
	 * value for the key.  If it's running on the client or there is an
	 * exception, then it will return the default value.
	 * 
	 * @param key - the static partial key to the configuration bean.
	 * @param defaultValue the value returned if the configuration can't be read
	 * @return boolean the value of the configuration key
	 */
	public static boolean getServerConfigBoolean(String key, boolean defaultValue) {
		
		try {
		
			if ( Utils.isRunningOnClient() ) {
				return defaultValue;
			}
			
			Class lc = Utils.getClass( SERVER_CONFIGURATION_CLASS );
			if ( lc == null ) {
				return defaultValue;
			}
	
			Method method = 
				lc.getDeclaredMethod(
					"getBoolean",
					new Class[] {
					 getStringClass(),
					 Boolean.TYPE
					} );
	
			// The default is boxed because reflection needs objects. A null result fails the cast
			// here, which lands in the catch and returns the default.
			return  ((Boolean)method.invoke( lc, new Object[] { 
				key, 
				( ( defaultValue ) ? Boolean.TRUE : Boolean.FALSE ) } ) ).booleanValue();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return defaultValue;
	}
	
	/**
	 * This method tells whether to use random short seed for creating unique ids.
	 * This method is NOT api and shouldn't be called by clients as it is only used
	 * by unit testing code.
	 * 
	 * If this is the server the value that is checked is server configured
	 * value, otherwise it is the value that was set from an outside tool.
	 * 
	 * @return true if the seed can be created by a short random number
	 */
	public static boolean isShortSeed() {

		// On the client the result depends only on setIsShortSeed; the server ignores that flag.
		if ( isRunningOnClient() )
		{
			return s_isClientShortSeed;
		}

		// if it is the server, get the value sent in from the property if it exists,
		// else return true because we always default to short seeds
		return getServerConfigBoolean( "/server/id-generation/is-short-seed", true );
	}
	
	/**
	 * This method is called by the unit testing tool to set the client's seed type.
	 * 
	 * Don't call this method.
	 * 
	 * @param isShort true if it is a short client seed, else false
	 * 
	 * @see #isShortSeed()
	 */
	public static void setIsShortSeed( boolean isShort ) {
		s_isClientShortSeed = isShort;
	}
	

static Class classForName(final String className)
{
	try
	{
		return Class.forName(className);
	}
	catch (ClassNotFoundException cnfe)
	{
		// A missing class is turned into an Error, so callers need not handle a checked exception.
		throw new NoClassDefFoundError(cnfe.getMessage());
	}
}

static Class stringClass;
static Class getStringClass()
{
	// The cache is unsynchronized; a race only repeats a harmless load.
	if (stringClass != null)
	{
		return stringClass;
	}

	return stringClass = classForName("java.lang.String");
}
	
}
