/*
 * Extends URLClassLoader so plugin jars can be reached through a prefixed resource path, and
 * creates beans by class name. Each plugin jar gets its own LocalClassLoader, registered on
 * another loader under the key "plugin-" plus the jar name. getResource and getResourceAsStream
 * first try the normal lookup. Only if that finds nothing do they pass names that begin with such
 * a key to the registered loader. Instances come only from the two static factories, because the
 * constructor is private.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.mco.BeanLoader;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

public class LocalClassLoader extends URLClassLoader implements BeanLoader{

	private static final String JAR_KEY_PREFIX = "plugin-";
	/**
	 * Maps keys built by getJarKey to plugin loaders. Adding the same jar name again replaces the
	 * earlier loader.
	 */
	private Hashtable _pluginKeysToClassLoaders = new Hashtable();

	private LocalClassLoader(URL[] urls, ClassLoader parentLoader){
		super(urls, parentLoader);
		if (Logs.getClassloaderLog().isDebug()){
			Logs.getClassloaderLog().debug("Create LocalClassLoader:");
			for (int i =0; i < urls.length; i++){
				Logs.getClassloaderLog().debug("\t" + urls[i]);
			}
		}
	}

	public static String getJarKey(String jarName){
		return JAR_KEY_PREFIX + jarName;
	}

	public void addPluginClassLoader(String jarName, LocalClassLoader c){
		Logs.getClassloaderLog().debug("Add plugin class loader for:" + jarName);
		_pluginKeysToClassLoaders.put(getJarKey(jarName), c);
	}

	public void addUrl(URL url){
		Logs.getClassloaderLog().debug("Add url to classloader:" + url);
		super.addURL(url);
	}

	public ClassLoader getClassLoader(){
		return this;
	}

	public  Object loadBean(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		Class clazz = getClassLoader().loadClass(className);
		// The class is resolved through this loader, parent first and then its own URLs, and is
		// built with its no-argument constructor.
		return clazz.newInstance();
	}
	
	public URL getResource(String s) {
		URL resourceUrl = super.getResource(s);
		if (resourceUrl == null) {
			int firstSlash = s.indexOf("/");
			// Example: "plugin-foo.jar/img/a.gif" yields the key "plugin-foo.jar" and the resource
			// "img/a.gif" for the plugin loader. A name with no slash, or one that starts with a
			// slash, is never delegated.
			if (firstSlash > 0 && s.startsWith(JAR_KEY_PREFIX)) {
				String jarKey = s.substring(0, firstSlash);
				ClassLoader classLoader = (ClassLoader) _pluginKeysToClassLoaders.get(jarKey);
				if (classLoader != null) {
					String resourceName = s.substring(firstSlash + 1);
					Logs.getClassloaderLog().debug("\tDelegate to plugin class loader for: " + s);
					resourceUrl = classLoader.getResource(resourceName);
				}
			}
		}
		return resourceUrl;
	}

	public InputStream getResourceAsStream(String s) {
		InputStream stream = super.getResourceAsStream(s);
		if (stream == null) {
			System.out.println("Get resource:" + s + " in LocalClassLoader");

			int firstSlash = s.indexOf("/");
			// Same delegation rule as getResource, applied to streams.
			if (firstSlash > 0 && s.startsWith(JAR_KEY_PREFIX)) {
				String jarKey = s.substring(0, firstSlash);
				System.out.println("Jar key = " + jarKey);

				ClassLoader classLoader = (ClassLoader) _pluginKeysToClassLoaders.get(jarKey);
				System.out.println("Classloader = " + classLoader);
				if (classLoader != null) {
					String resourceName = s.substring(firstSlash + 1);
					Logs.getClassloaderLog().debug("\tDelegate to plugin class loader for: " + s);
					stream = classLoader.getResourceAsStream(resourceName);
				}
			}
		}
		return stream;
	}
	
	public static LocalClassLoader createLocalClassLoader(ClassLoader parentLoader){
		return new LocalClassLoader(new URL[0], parentLoader);
	}
	
	public static LocalClassLoader createLocalClassLoader(URL[] directoriesAndJars, ClassLoader parentLoader){
		return new LocalClassLoader(directoriesAndJars, parentLoader);
	}

}
