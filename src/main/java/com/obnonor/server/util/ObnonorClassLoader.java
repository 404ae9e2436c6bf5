package com.obnonor.server.util;

import com.obnonor.common.util.PropertiesLoader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The <code>ObnonorClassLoader</code> can optionally modify its class loading
 * mechanism to avoid certain concurrency problems.  To control this behavior,
 * provide a <code>ObnonorClassLoader.useJava2Loading</code> entry
 * in the ObnonorClassLoader.properties file and set it to "true" or "false".  The
 * default value of this property is "true".  This default value instructs
 * the <code>ObnonorClassLoader</code> to behave like a normal class loader
 * and to use Java2 class loading.  A value of "false" instructs the
 * <code>ObnonorClassLoader</code> to use the servlet container's class loading
 * logic that is described in the Servlet 9.7 specification.  This value is
 * useful in cases where concurrency problems are caused by one or more
 * classes loading additional classes in their static initializations.
 *
 */
public class ObnonorClassLoader extends URLClassLoader
{
    /**
     * These name the two values of the mode flag: true means parent-first Java2 loading, false
     * means servlet 9.7 local-first loading.
     */
    public static final boolean JAVA_2_CLASSLOADING = true;
    public static final boolean SERVLET_9_7_CLASSLOADING = false;
    private static final boolean USE_JAVA_2_CLASSLOADING;

    private static final String RESERVED_PACKAGES_PROP = "ObnonorClassLoader.reservedPackages";
    private static final String RESERVED_CLASSES_PROP = "ObnonorClassLoader.reservedClasses";
    private static final String RESERVED_PACKAGES_WITH_SUB_PACKAGES_PROP = "ObnonorClassLoader.reservedPackagesWithSubPackages";
    private static final String FORCE_NINE_POINT_SEVEN_CLASSES_PROP = "ObnonorClassLoader.force9Point7";

    /**
     * The properties must be loaded before USE_JAVA_2_CLASSLOADING is read. If loading fails, only
     * a stack trace is printed and the flag falls back to true.
     */
    static
    {
        try
        {
            PropertiesLoader.load("com/obnonor/server/util/ObnonorClassLoader.properties");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        // Read once per class load, so later property changes do not affect existing or new
        // instances.
        USE_JAVA_2_CLASSLOADING = PropertiesLoader.getBoolean("ObnonorClassLoader.useJava2Loading", JAVA_2_CLASSLOADING);
    }


    /**
     * For Java2 class loading compliance only a single static instance is
     * intended.  Classes loaded by one instance are not accessible by other
     * instances.
     */
    public static ObnonorClassLoader getInstance()
    {
        // Throws until createInstance has been called.
        if (s_instance == null)
        {
            // This error is probably an indication that the code needs to be
            // modified to call ObnonorClassLoader.createInstance() before it
            // is accessed.
            throw new IllegalStateException("First the createInstance() method that takes a parent ClassLoader must be called.");
        }

        return s_instance;
    }

    /**
     * May be called only once; a second call throws. The instance's mode comes from the
     * properties, not from the caller.
     */
    public static synchronized void createInstance(ClassLoader parent)
    {
        if (s_instance != null)
        {
            // This error is probably an indication that the code needs to be
            // modified to avoid multiple calls to this method.
            throw new IllegalStateException("The instance already exists.");
        }

        s_instance = new ObnonorClassLoader(USE_JAVA_2_CLASSLOADING, parent);
    }

    private static ObnonorClassLoader s_instance = null;
    private boolean _useJava2ClassLoading = true;
    /**
     * Caches classes this loader found through findClass, keyed by class name. It is only touched
     * from within the synchronized loadClass.
     */
    private Map _loadedClasses = new HashMap();
    private List _reservedClasses = new ArrayList();
    private List _reservedPackages = new ArrayList();
    private List _reservedPackagesWithSubPackages = new ArrayList();
    private List _classesForWhich9Point7IsRequired = new ArrayList();

    public ObnonorClassLoader()
    {
        this(USE_JAVA_2_CLASSLOADING);
    }

    /**
     * The reserved and forced lists are filled only in the constructors, in servlet mode. If the
     * mode is later switched with setUseJava2ClassLoading, the lists stay empty and no class
     * counts as reserved.
     */
    public ObnonorClassLoader(boolean useJava2ClassLoading)
    {
        // Starts with no URLs; repositories are added through addURL.
        super(new URL[0]);

        _useJava2ClassLoading = useJava2ClassLoading;

        if (! _useJava2ClassLoading)
        {
            loadInitialReservedClasses();
            loadInitialReservedPackages();
            loadInitialReservedPackagesWithSubPackages();
            loadInitialForceNinePointSevenClasses();
        }
    }

    public ObnonorClassLoader(boolean useJava2ClassLoading, ClassLoader parent)
    {
        super(new URL[0], parent);

        _useJava2ClassLoading = useJava2ClassLoading;

        if (! _useJava2ClassLoading)
        {
            loadInitialReservedClasses();
            loadInitialReservedPackages();
            loadInitialReservedPackagesWithSubPackages();
            loadInitialForceNinePointSevenClasses();
        }
    }

    public synchronized void addURL(URL url)
    {
        super.addURL(url);
    }

    /**
     * In servlet mode, a class on the force9Point7 list is loaded local-first even when it is
     * reserved. In Java2 mode, the parent is tried first and this loader's own lookup is the
     * fallback.
     */
    protected synchronized Class loadClass(String name,
                                           boolean resolve)
        throws ClassNotFoundException
    {
        // If the <code>ObnonorClassLoader</code> is following the Servlet 9.7
        // specification, and the class to be loaded is not in one of the 
        // "reserved" packages, or is one of the classes that has to be loaded
        // using the 9.7 spec behavior, then use the Servlet 9.7 class loading.
        if (! _useJava2ClassLoading && ((! isReserved(name)) || (is9Point7Forced(name))))
        {
            return loadClassServlet9Point7(name, resolve);
        }
        // Otherwise use the default class loading behavior.
        else
        {
            try
            {
                // Standard parent-first lookup.
                return super.loadClass(name, resolve);
            }
            catch (ClassNotFoundException ex)
            {
                // Fall back to this loader's own lookup.
                return loadClassInternal(name, resolve);
            }
        }
    }

    public Class loadClass(String name)
        throws ClassNotFoundException
    {
        return loadClass(name, false);
    }


    /**
     * In servlet mode, this loader's own URLs are searched first, then the parent. Without a
     * parent, only its own URLs are searched.
     */
    public synchronized URL getResource(String name)
    {
        // Only use the super class behavior if specified.
        if (_useJava2ClassLoading)
        {
            return super.getResource(name);
        }
        else
        {
            URL url = findResource(name);

            if (url == null && this.getParent() != null)
            {
                url = this.getParent().getResource(name);
            }

            return url;
        }
    }

    public boolean isUsingJava2ClassLoading()
    {
        return _useJava2ClassLoading;
    }

    /**
     * Package-private. It does not reload the reserved lists.
     */
    void setUseJava2ClassLoading(boolean useJava2)
    {
        _useJava2ClassLoading = useJava2;
    }

    private void loadInitialReservedPackages()
    {
        String reservedPackagesProp
            = PropertiesLoader.getProperty(RESERVED_PACKAGES_PROP);

        // An absent property leaves the list empty.
        if (reservedPackagesProp == null) return;

        StringTokenizer toker = new StringTokenizer(reservedPackagesProp);

        while (toker.hasMoreTokens())
        {
            String pkg = toker.nextToken();

            // The trailing dot makes "com.foo" match exactly the package "com.foo.", the form
            // isFromReservedPackage compares against.
            if (! pkg.endsWith("."))
                pkg = pkg + ".";

            _reservedPackages.add(pkg);
        }
    }


    private void loadInitialReservedPackagesWithSubPackages()
    {
        // This default applies when the property is absent. Because of the trailing dot, "java."
        // matches "java.util." but not "javax.", which is why javax is listed separately.
        String reservedPackagesProp
            = PropertiesLoader.getProperty(RESERVED_PACKAGES_WITH_SUB_PACKAGES_PROP,
                                           "java javax org.w3c.dom org.xml.sax org.apache"
                                          );

        StringTokenizer toker = new StringTokenizer(reservedPackagesProp);

        while (toker.hasMoreTokens())
        {
            String pkg = toker.nextToken();

            if (! pkg.endsWith("."))
                pkg = pkg + ".";

            _reservedPackagesWithSubPackages.add(pkg);
        }
    }


    private void loadInitialReservedClasses()
    {
        String reservedClassesProp
            = PropertiesLoader.getProperty(RESERVED_CLASSES_PROP);

        // An absent property leaves the list empty.
        if (reservedClassesProp == null) return;

        StringTokenizer toker = new StringTokenizer(reservedClassesProp);

        while (toker.hasMoreTokens())
        {
            String cls = toker.nextToken();

            _reservedClasses.add(cls);
        }
    }

    private void loadInitialForceNinePointSevenClasses()
    {
        String force9Point7Prop
            = PropertiesLoader.getProperty(FORCE_NINE_POINT_SEVEN_CLASSES_PROP);

        // An absent property leaves the list empty.
        if (force9Point7Prop == null) return;

        StringTokenizer toker = new StringTokenizer(force9Point7Prop);

        while (toker.hasMoreTokens())
        {
            String cls = toker.nextToken();

            _classesForWhich9Point7IsRequired.add(cls);
        }
    }

    /**
     * A null name is never reserved.
     */
    private boolean isReserved(String name)
    {
        if (name != null &&
            (isReservedClass(name) || isFromReservedPackage(name)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isReservedClass(String name)
    {
        Iterator i = _reservedClasses.iterator();

        while (i.hasNext())
        {
            if (name.equals(i.next()))
            {
                return true;
            }
        }

        return false;
    }

    private boolean is9Point7Forced(String name)
    {
        Iterator i = _classesForWhich9Point7IsRequired.iterator();

        while (i.hasNext())
        {
            if (name.equals(i.next()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: "org.apache.log.Logger" gives pkg "org.apache.log.". This fails the exact list
     * unless it is listed there, but matches the prefix "org.apache.". A name with no dot is never
     * reserved.
     */
    private boolean isFromReservedPackage(String name)
    {
        int index = name.lastIndexOf(".");

        if (index < 0)
            return false;

        String pkg = name.substring(0, index + 1);

        Iterator i = _reservedPackages.iterator();

        while (i.hasNext())
        {
            if (pkg.equals(i.next()))
            {
                return true;
            }
        }

        Iterator i1 = _reservedPackagesWithSubPackages.iterator();

        while (i1.hasNext())
        {
            if (pkg.startsWith((String)i1.next()))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Tries this loader's URLs first, then the parent. With no parent, a failed local lookup
     * returns null instead of throwing.
     */
    private Class loadClassServlet9Point7(String name, boolean resolve)
        throws ClassNotFoundException
    {
        Class c = null;

         try
         {
             // Servlet (9.7) loader looks up the local repository first.
             c = loadClassInternal(name, resolve);
         }
         catch (ClassNotFoundException cnfe)
         {
             // Servlet (9.7) loader delegates to parent classloader if
             // a class is not found in the local repository.
             if (this.getParent() != null)
             {
                 // The one-argument call does not resolve the class, so resolution is done here
                 // when requested.
                 c = this.getParent().loadClass(name);

                 if (resolve)
                     resolveClass(c);
             }
         }

         return c;
    }

    /**
     * The cache keeps findClass from defining the same class twice in this loader, which would
     * throw LinkageError.
     */
    private Class loadClassInternal(String name, boolean resolve)
        throws ClassNotFoundException
    {
        Class c = null;

        if (_loadedClasses.containsKey(name))
        {
            c = (Class) _loadedClasses.get(name);
        }

        if (c == null)
        {
            c = findClass(name);
            _loadedClasses.put(name, c);
        }

        if (resolve)
            resolveClass(c);

        return c;
    }

}
