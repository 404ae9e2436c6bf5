package com.obnonor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class allows classes to obtain internationalized messages based on
 * the given key.  Off the client, the message is obtained from a
 * ResourceBundle based on the name of the given class with the string "Res"
 * tagged onto the end.  On the client, the common client resources are used.
 * If the message can't be found, the key itself is returned.  The user can
 * obtain the message with or without specifing a Locale to use.  If the
 * Locale isn't specifed, then the default Locale is used.
 * 
 * Optionally, zero, one, or more arguments can be passed into the static
 * getMessage() methods.  The arguments will be inserted into the place
 * holders found in the retrieved String message.
 *
 * The client test can be switched off by calling ignoreRunningOnClient()
 * or setIgnoreIsRunningOnClient( true ).
 *
 */

public class ResourceDictionary {

/**
 * The suffix to be appended to the end of the class' name.
 */
private static final String SUFFIX = "Res";

/**
 * This value indicates whether the isRunningOnClient() should
 * be ignored.
 */
private static boolean s_ignore = false;

/**
 * This method tells the ObnoNor dictionary that the client/server flag
 * should be explicitly ignored.  If you do call this method, you must
 * call setIgnoreIsRunningOnClient( false ) to re-enable the test when
 * you're done.
 * 
 */
public static void ignoreRunningOnClient() {
	// This stays in force for every later lookup until it is reset with
	// setIgnoreIsRunningOnClient(false).
	s_ignore = true;
}

/**
 * This method sets whether the isRunningOnClient() test should be
 * ignored.
 * 
 * @param ignore - a boolean indicating whether to ignore it
 * 
 */
public static void setIgnoreIsRunningOnClient(boolean ignore) {
	s_ignore = ignore;
}

/**
 * This method retrieves a message from a ResourceBundle based on the
 * given key and classname.
 *
 * @param key the key of the message
 * @param c the helper class
 * @return String the internationalized message
 * 
 */
public static String getMessage(String key, Class c) {
	return getMessage(key, c, new String[] {});
}

/**
 * This method retrieves a message from a ResourceBundle based on the
 * given key and classname.
 *
 * @param key the key of the message
 * @param c the helper class
 * @param arg the single string argument
 * @return String the internationalized message
 * 
 */
public static String getMessage(String key, Class c, String arg) {
	return getMessage(key, c, new String[] { arg });
}

/**
 * This method retrieves a message from a ResourceBundle based on the
 * given key, classname, and arguments.
 *
 * @param key the key of the message
 * @param t the Class object on which to base the properties name
 * @param args an array of string arguments for the message
 * @return String the internationalized message
 * 
 */
public static String getMessage(String key, Class t, String[] args) {
	return getMessage(key, t, args, Locale.getDefault());
}

/**
 * This method retrieves a message from a ResourceBundle based on the
 * given key and classname along with a given Locale.
 *
 * @param key the key of the message
 * @param c the helper class
 * @param locale the way a localized message is displayed
 * @return String the internationalized message
 * 
 */
public static String getMessage(String key, Class c, Locale locale) {
	return getMessage(key, c, new String[] {}, locale);
}

/**
 * This method retrieves a message from a ResourceBundle based on the
 * given key and classname along with a given Locale.
 *
 * @param key the key of the message
 * @param c the helper class
 * @param arg the String argument for the message
 * @param locale the way a localized message is displayed
 * @return String the internationalized message
 * 
 */
public static String getMessage(String key, Class c, String arg, Locale locale) {
	return getMessage(key, c, new String[] { arg }, locale);
}

/**
 * This method retrieves a message from a ResourceBundle based on the
 * given key and classname along with a given Locale.
 *
 * @param key the key of the message
 * @param c the helper class
 * @param args an array of String arguments for the message
 * @param locale the way a localized message is displayed
 * @return String the internationalized message
 * 
 */
public static String getMessage(String key, Class c, String[] args, Locale locale) {
	// MessageFormat is skipped when there are no arguments, so a pattern without arguments keeps
	// its quotes and braces exactly as stored.
	if (args.length > 0) {
		// For example, a pattern "Saved {0}" with the argument "a.xml" gives "Saved a.xml".
		return MessageFormat.format(getFormatString(c, key, locale), args);
	} else {
		return getFormatString(c, key, locale);
	}
}

/**
 * Default Constructor. A ResourceDictionary cannot be instantiated,
 * its constructor is private.
 */
private ResourceDictionary() {
}

/**
 * Obtains the localized message from the ResourceBundle based on
 * the given class name and key.
 *
 * @param c the helper class
 * @param key the key of the message
 * @param locale the way a localized message is displayed
 * @return String the internationalized message, or the key if not found
 * 
 */
private static String getFormatString(Class c, String key, Locale locale) {
	try {
		// Any failure, including a missing bundle or key, yields the key itself, so a lookup never
		// throws to its caller.
		return getResourceBundle(c, locale).getString(key);
	} catch (Throwable e) {
		return key;
	}
}

/**
 * This method uses reflection to return the ResourceBundle based on
 * the given Class and Locale.
 *
 * @param c the helper class
 * @param locale the way a localized message is displayed
 * @return ResourceBundle the resource bundle to be used
 *
 */
private static synchronized ResourceBundle getResourceBundle(Class c, Locale locale) {

	// if running on the client, then just return the common resources based
	// on the given Locale.
	if ((!s_ignore) && (Utils.isRunningOnClient())) {
		// On the client the given class is ignored and every key comes from the single common
		// bundle.
		return ResourceBundle.getBundle("com.obnonor.client.CommonResources", locale);
	}

	// The server loader, when present, lets bundles be found next to server-loaded classes.
	// Without it this class's own loader is used.
	ClassLoader loader = Utils.getServerClassLoader();

	try	{
		Method method = getResourceBundleClass().getDeclaredMethod(
			"getBundle",
			new Class[] {
				getStringClass(),
				getLocaleClass(),
				getClassLoaderClass()
			});
		// The bundle name is the class name with Res appended, so com.x.Foo looks up com.x.FooRes.
		return (ResourceBundle) method.invoke(null, new Object[] { c.getName() + SUFFIX, locale, loader });
	} catch (InvocationTargetException e) {
		// Runtime exceptions from getBundle, such as a missing resource, are rethrown unchanged so
		// that getFormatString falls back to the key.
		if (e.getTargetException() instanceof RuntimeException)
		{
			throw (RuntimeException) e.getTargetException();
		}

		// Checked failures fall back to the default class loader lookup.
		return ResourceBundle.getBundle(c.getName() + SUFFIX, locale);
	} catch (Exception e) {
		return ResourceBundle.getBundle(c.getName() + SUFFIX, locale);
	}
}

/**
 * A missing class is turned into an Error, so callers need not handle a checked exception.
 */
static Class classForName(final String className)
{
	try
	{
		return Class.forName(className);
	}
	catch (ClassNotFoundException cnfe)
	{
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

static Class localeClass;
static Class getLocaleClass()
{
	if (localeClass != null)
	{
		return localeClass;
	}
	return localeClass = classForName("java.util.Locale");
}

static Class resourceBundleClass;
static Class getResourceBundleClass()
{
	if (resourceBundleClass != null)
	{
		return resourceBundleClass;
	}
	return resourceBundleClass = classForName("java.util.ResourceBundle");
}

static Class classLoaderClass;
static Class getClassLoaderClass()
{
	if (classLoaderClass != null)
	{
		return classLoaderClass;
	}
	return classLoaderClass = classForName("java.lang.ClassLoader");
}

}
