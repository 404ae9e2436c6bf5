/*
 * Works out whether the code runs on an applet client, a desktop client or a server by probing
 * which classes can be loaded, and caches the answer. It reads server configuration values by
 * reflection on a configuration class loaded through the server class loader. On a client, or when
 * the class or method cannot be reached, the readers return null or the caller's default. It also
 * holds the flags UidProvider uses to create seeds: onServerConfigLoaded must be called before
 * configured id-generation values are read, and isShortSeed caches the configured choice once
 * read.
 */
package com.obnonor.util;

import java.lang.reflect.Method;

/**
 * Runtime environment and configuration utilities.
 */
public class Utils
{
    private static final String SHARED_CLIENT_CLASS = "com.obnonor.client.ClientSession"; //$NON-NLS-1$
    private static final String NON_DESKTOP_CLIENT_CLASS = "com.obnonor.client.launcher.DefaultJvmDetector"; //$NON-NLS-1$
    private static final String SERVER_CONFIGURATION_CLASS = "com.obnonor.common.util.Configuration"; //$NON-NLS-1$

    private static final int RUNNING_ON_APPLET_CLIENT = 1;
    private static final int RUNNING_ON_SERVER = 2;
    private static final int RUNNING_ON_DESKTOP_CLIENT = 3;
    private static final int RUNNING_ON_UNDERTERMINED = -1;

    private static int s_runningLocation = RUNNING_ON_UNDERTERMINED;
    private static boolean s_isShortSeed = true;    //default
    private static boolean s_isServerConfigLoaded       = false;
    private static boolean s_isShortSeedSet = false;

    /**
     * @return true if running on any kind of client; i.e. applet client or standalone client 
     */
    public static synchronized boolean isRunningOnClient()
    {
        // Both checks go through the cached runtime location, so only the first call probes
        // classes.
        return (isRunningOnAppletClient() || isRunningOnDesktopClient());
    }
    
    /**
     * @return true if running on standalone client
     */
    public static synchronized boolean isRunningOnDesktopClient()
    {
        return getRuntimeLocation() == RUNNING_ON_DESKTOP_CLIENT;
    }

    /**
     * @return true if running on applet client
     */
    public static synchronized boolean isRunningOnAppletClient()
    {
        return getRuntimeLocation() == RUNNING_ON_APPLET_CLIENT;
    }
    
    /**
     * Reflection means the server loader class need not be present on a client; any failure,
     * including its absence, falls back to the loader of Utils, whose Class object is cached in
     * utilsClass.
     */
    public static ClassLoader getServerClassLoader()
    {
        try
        {
            Class loaderClass = Class.forName("com.obnonor.server.util.ObnonorClassLoader"); //$NON-NLS-1$
            Method instance = loaderClass.getDeclaredMethod("getInstance", new Class[] {}); //$NON-NLS-1$

            return (ClassLoader) instance.invoke(null, (Object[]) null);
        }
        catch (Exception e)
        {
            // fall back to the loader of this class
        }

        if (utilsClass == null)
            utilsClass = loadClass("com.obnonor.util.Utils"); //$NON-NLS-1$
        
        return utilsClass.getClassLoader();
    }

    public static synchronized Class getClass(String name)
    {
        try
        {
            // On a server the class is loaded and initialized through the server class loader; a
            // missing class yields null.
            if (isRunningOnClient())
                return Class.forName(name);
            else
                return Class.forName(name, true, getServerClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }
    
    public static String getServerConfigString(String key)
    {
        try
        {
            if (isRunningOnClient()) return null;
            
            Class clazz = getClass(SERVER_CONFIGURATION_CLASS);
            if (clazz == null) return null;
            
            // The String parameter type is loaded once and cached in stringClass;
            // getString(String) is invoked as a static method, and any reflection failure is
            // printed and ends in null.
            Method method = clazz.getDeclaredMethod("getString", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }); //$NON-NLS-1$ 
            return (String) method.invoke(clazz, new Object[] { key });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    
    public static boolean getServerConfigBoolean(String key, boolean defVal)
    {
        try
        {
            // Clients get the default without any lookup; on any exception, including a failed
            // unboxing, the default is returned.
            if (isRunningOnClient()) return defVal;
            
            Class clazz = getClass(SERVER_CONFIGURATION_CLASS);
            if (clazz == null) return defVal;
            
            Method method = clazz.getDeclaredMethod("getBoolean", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, boolean.class }); //$NON-NLS-1$ 

            return ((Boolean) method.invoke(clazz, new Object[] { key, defVal ? Boolean.TRUE : Boolean.FALSE })).booleanValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return defVal;
    }

    public static boolean getClientConfigBoolean(String key, boolean defVal)
    {
        try
        {
            // Only a server reads client settings, from the section named by the static CLIENT_XML
            // field of the configuration class; a client always gets defVal.
            if (isRunningOnClient()) return defVal;
            
            Class clazz = getClass(SERVER_CONFIGURATION_CLASS);
            if (clazz == null) return defVal;
            
            String clientXml = (String) clazz.getField("CLIENT_XML").get(clazz); //$NON-NLS-1$
            
            // Both String parameters use the same cached stringClass; the second ternary finds it
            // already set.
            Method method = clazz.getDeclaredMethod("getBoolean", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, stringClass == null ? (stringClass = loadClass("java.lang.String")) :stringClass, boolean.class }); //$NON-NLS-1$ 

            return ((Boolean) method.invoke(clazz, new Object[] { key, clientXml, defVal ? Boolean.TRUE : Boolean.FALSE })).booleanValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return defVal;
    }
    
    public static String getClientConfigString(String key)
    {
        try
        {
            // Like getClientConfigBoolean: client settings come from the server configuration.
            if (isRunningOnClient()) return null;
            
            Class clazz = getClass(SERVER_CONFIGURATION_CLASS);
            if (clazz == null) return null;
            
            String clientXml = (String) clazz.getField("CLIENT_XML").get(clazz); //$NON-NLS-1$
            Method method = clazz.getDeclaredMethod("getStringFromConfig", new Class[] { String.class, String.class }); //$NON-NLS-1$ 
            return (String) method.invoke(clazz, new Object[] { key, clientXml });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /** @return the name of the object's class without its package */
    public static String getClassName(Object obj)
    {
        String name = obj.getClass().getName();
        // With no dot lastIndexOf gives -1, so the whole name is returned; "a.b.Outer$Inner" gives
        // "Outer$Inner".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static boolean isShortSeed()
    {
        // On a client the stored value is returned as is: true by default, or whatever
        // setIsShortSeed stored.
        if (isRunningOnClient() || s_isShortSeedSet)
            return s_isShortSeed;

        // Until onServerConfigLoaded is called the server assumes short seeds but caches nothing,
        // so the configuration is read on the first call after loading.
        if (!s_isServerConfigLoaded)
            return true;

        s_isShortSeed = getServerConfigBoolean("/server/id-generation/is-short-seed", true); //$NON-NLS-1$
        s_isShortSeedSet = true;
        return s_isShortSeed;
    }
    
    public static void setIsShortSeed(boolean b) { s_isShortSeed = b;  }

    public static void onServerConfigLoaded()
    {
        s_isServerConfigLoaded = true;
    }
    
    public static boolean isServerConfigLoaded()
    {
        return s_isServerConfigLoaded;
    }    
    /**
     * @return constant defined value specifying the type of environment.
     */
    private static int getRuntimeLocation()
    {
        // Only reached from the synchronized isRunning methods, so the lazy write happens under
        // the Utils class lock. Applet means both client classes load, desktop means only the
        // shared client class loads, and server means the shared client class is missing;
        // Throwable is caught so linkage errors also count as absence.
        if (s_runningLocation == RUNNING_ON_UNDERTERMINED)
        {
            // if APPLET_CLIENT --> DESKTOP_CLIENT --> RUNNING_ON_SERVER
            try
            {
                Class.forName(SHARED_CLIENT_CLASS);
                try
                {
                    Class.forName(NON_DESKTOP_CLIENT_CLASS);
                    s_runningLocation = RUNNING_ON_APPLET_CLIENT;
                }
                catch (Throwable throwable)
                {
                    // not applet client so running on desktop
                    s_runningLocation = RUNNING_ON_DESKTOP_CLIENT;
                }
            }
            catch (Throwable throwable)
            {
                // if neither of above is true, then running on server
                s_runningLocation = RUNNING_ON_SERVER;
            }
        }
        
        return s_runningLocation;
    }
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so callers need
     * no catch clause.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Lazily filled caches for the Class objects of Utils and String.
     */
    static Class utilsClass;
    static Class stringClass;
}
