/*
 * A URLClassLoader for the desktop client. Its search path can grow at run time, either with a
 * plain URL or with a nested jar that is unpacked first, and it creates beans by class name.
 * Plugin loaders registered under a jar name answer resource lookups this loader misses. A name
 * that starts with the plugin key and a slash has that key stripped, and the rest is handed to
 * that plugin's loader.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.mco.BeanLoader;
import com.obnonor.common.util.ArchiveUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

public class LocalClassLoader extends URLClassLoader implements BeanLoader {

    private static final String JAR_KEY_PREFIX = "plugin-";
    /**
     * Maps "plugin-" plus the jar name to the loader given to addPluginClassLoader; registering
     * the same jar again replaces the earlier loader.
     */
    private Hashtable _pluginKeysToClassLoaders = new Hashtable();

    /**
     * Private, so instances come only from the createLocalClassLoader factories. Each URL is
     * logged only when the class-loader log has debug on.
     */
    private LocalClassLoader(URL[] urls, ClassLoader parentLoader) {
        super(urls, parentLoader);

        if (Logs.getClassloaderLog().isDebug()) {
            Logs.getClassloaderLog().debug("Create LocalClassLoader:");
            for (int i = 0; i < urls.length; i++) {
                Logs.getClassloaderLog().debug("\t" + urls[i]);
            }
        }
    }

    /**
     * Builds both the map key and the resource-name prefix that getResource looks for, e.g.
     * "a.jar" gives "plugin-a.jar".
     */
    public static String getJarKey(String jarName) {
        return new StringBuffer().append(JAR_KEY_PREFIX).append(jarName).toString();
    }

    public void addPluginClassLoader(String jarName, LocalClassLoader classLoader) {
        Logs.getClassloaderLog().debug("Add plugin class loader for:" + jarName);
        _pluginKeysToClassLoaders.put(getJarKey(jarName), classLoader);
    }

    public void addUrl(URL url) {
        Logs.getClassloaderLog().debug("Add url to classloader:" + url);
        super.addURL(url);
    }

    /**
     * Unpacks the jar named by url into unpackDirectory through ArchiveUtils and adds the
     * resulting URL. If unpacking throws, the stack trace is printed and the original url is added
     * instead.
     */
    public void addNestedJarUrl(URL url, File unpackDirectory) {
        Logs.getClassloaderLog().debug("Add nested jar url:" + url);
        try {
            url = ArchiveUtils.makeArchiveSafeUrl(url, unpackDirectory, false);
            Logs.getClassloaderLog().debug("Unpacked url is :" + url);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        super.addURL(url);
    }

    public ClassLoader getClassLoader() {
        return this;
    }

    /**
     * Loads the class through this loader and calls its no-argument constructor; the reflective
     * exceptions pass to the caller.
     */
    public Object loadBean(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class clazz = getClassLoader().loadClass(className);
        return clazz.newInstance();
    }

    /**
     * The normal parent-first lookup runs first, and a plugin loader is tried only on a miss.
     * Example: "plugin-x.jar/img/a.png" gives the key "plugin-x.jar" and asks that loader for
     * "img/a.png". A name with no slash, a leading slash or an unregistered key returns the null
     * from the first lookup.
     */
    public URL getResource(String name) {
        URL resourceUrl = super.getResource(name);
        if (resourceUrl == null) {
            int firstSlash = name.indexOf("/");
            if (firstSlash > 0 && name.startsWith(JAR_KEY_PREFIX)) {
                String jarKey = name.substring(0, firstSlash);
                ClassLoader classLoader = (ClassLoader) _pluginKeysToClassLoaders.get(jarKey);
                if (classLoader != null) {
                    String resourceName = name.substring(firstSlash + 1);
                    Logs.getClassloaderLog().debug("\tDelegate to plugin class loader for: " + name);
                    resourceUrl = classLoader.getResource(resourceName);
                }
            }
        }
        return resourceUrl;
    }

    /**
     * Uses the same plugin fallback as getResource, but for streams.
     */
    public InputStream getResourceAsStream(String name) {
        InputStream stream = super.getResourceAsStream(name);
        if (stream == null) {
            int firstSlash = name.indexOf("/");
            if (firstSlash > 0 && name.startsWith(JAR_KEY_PREFIX)) {
                String jarKey = name.substring(0, firstSlash);
                ClassLoader classLoader = (ClassLoader) _pluginKeysToClassLoaders.get(jarKey);
                if (classLoader != null) {
                    String resourceName = name.substring(firstSlash + 1);
                    Logs.getClassloaderLog().debug("\tDelegate to plugin class loader for: " + name);
                    stream = classLoader.getResourceAsStream(resourceName);
                }
            }
        }
        return stream;
    }

    /**
     * Starts with no URLs; paths are added later with addUrl or addNestedJarUrl.
     */
    public static LocalClassLoader createLocalClassLoader(ClassLoader parentLoader) {
        return new LocalClassLoader(new URL[]{}, parentLoader);
    }

    public static LocalClassLoader createLocalClassLoader(URL[] directoriesAndJars, ClassLoader parentLoader) {
        return new LocalClassLoader(directoriesAndJars, parentLoader);
    }
}
