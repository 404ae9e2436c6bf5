package com.obnonor.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * <p>Provides a way to look up message translations from a variety of
 * resource files.  When looking up a key, the hierarchy is:</p>
 * <ol>
 * <li>the bundle name is derived from the fully qualified name of
 * the passed-in Class, plus the string SUFFIX.</li>
 * <li>if running on the server or ignoring that, the bundle is loaded
 * reflectively through ResourceBundle.getBundle with the server
 * ClassLoader.</li>
 * <li>If that attempt fails, falls back to the default ResourceBundle
 * implementation.</li>
 * <li>if running on the client, the key is looked up in the common
 * client ResourceBundle (called com.obnonor.client.CommonResources)
 * if that bundle contains it.</li>
 * <li>otherwise the message is looked up in the class's own
 * ResourceBundle, preferring a properties file over a bundle class.</li>
 * <li>if the key is not found anywhere, the key itself is returned.</li>
 * </ol>
 */
public class ResourceDictionary {

    /**
     * Appended to the requesting class's full name to form the bundle base name, so com.x.Foo
     * reads bundle com.x.FooRes.
     */
    private static final String SUFFIX = "Res";
    /**
     * Initial capacity for the candidate name list: base, language, language_country and
     * language_country_variant.
     */
    private static final int MAX_BUNDLES_SEARCHED = 4;
    /**
     * When true, lookups take the server path even on the client, and the common client bundle is
     * skipped.
     */
    private static boolean s_ignoreIsRunningOnClient = false;
    private static ResourceBundle s_clientResourceBundle = null;
    /**
     * Keys of the common client bundle, each mapped to itself, so membership can be tested without
     * a MissingResourceException.
     */
    private static Hashtable s_clientResourceBundleKeys
		= new Hashtable();
    /**
     * Client-side cache from bundle base name to loaded bundle. Entries are only added, never
     * removed.
     */
    private static Hashtable s_clientResourceNamesToBundles
		= new Hashtable();
    /**
     * Class objects resolved on first use through loadClass and then reused by later calls.
     */
    static Class resourceDictionaryClass;
    static Class stringClass;
    static Class localeClass;
    static Class classLoaderClass;
    static Class resourceBundleClass;

    /**
	 * Ignores Utils.isRunningOnClient() and looks in the
	 * resource bundle for resources.  This is primarily for unit tests.
	 */
    public static void ignoreRunningOnClient() {
		s_ignoreIsRunningOnClient = true;
	}

    /**
       * Reverses the effect of ignoreRunningOnClient().
       * @param doIgnore a boolean telling whether to ignore that the
       * currently running machine is the client or not.
       */
    public static void setIgnoreIsRunningOnClient(boolean doIgnore) {
        s_ignoreIsRunningOnClient = doIgnore;
    }

    /**
     * Passed in a message key, looks up the formatting string for that message
     * and format it if there are values that need replacing.
     * @param msgId key for message format string
     * @param requestingClass locate the corresponding ResourceBundle in the
     * context of this class.
     */
    public static String getMessage(String msgId, Class requestingClass) {
        // An empty array makes the four-argument form return the raw string without passing it
        // through MessageFormat.
        return getMessage(msgId, requestingClass, new String[] {});
    }

    /**
     * @param msgId the message key to look up
     * @param requestingClass the source Class object associated with the msgId
     * @param substitution1 the value to substitute into the formatted message
     * @return the formatted message
     */
    public static String getMessage(String msgId, Class requestingClass,
                                    String substitution1) {
        return getMessage(msgId, requestingClass, new String[] { substitution1 });
    }

    /**
     * @param msgId the message key to look up
     * @param requestingClass the source Class object associated with the msgId
     * @param substitutions the values to substitute into the formatted message
     * @return the formatted message
     */
    public static String getMessage(String msgId, Class requestingClass,
                                    String[] substitutions) {
        // Uses the JVM default locale at the moment of the call.
        return getMessage(msgId, requestingClass, substitutions, Locale.getDefault());
    }

    /**
     * Same as getMessage(msgId, requestingClass, new String[] {}, locale).
     */
    public static String getMessage(String msgId, Class requestingClass, Locale locale) {
    	return getMessage(msgId, requestingClass, new String[] {}, locale);
    }

    /**
     * Same as getMessage(msgId, requestingClass, new String[] {substitution1}, locale).
     */
    public static String getMessage(String msgId, Class requestingClass,
    		String substitution1, Locale locale) {
    	return getMessage(msgId, requestingClass, new String[] { substitution1 }, locale);
    }

    /**
     * <p>Returns the message from the passed-in Class.</p>
     * <p>Clients should use getMessage(msgId, requestingClass, substitutions)
     * to get messages to display to the user.</p>
     * @param msgId the resource key to look for.
     * @param requestingClass the Class object through the class loader of
     * which we look up the message.
     * @param substitutions the values to format the message with
     * @param locale the Locale to use to look up the message
     */
    public static String getMessage(String msgId, Class requestingClass,
                                    String[] substitutions, Locale locale) {
        String localizedMsg = null;
        // Only strings with substitutions go through MessageFormat, so a string with no
        // substitutions keeps literal quotes and braces unchanged. A null substitutions array
        // throws NullPointerException here, outside the try in getFormatString.
        if (substitutions.length > 0) {
            // If the key is missing, the key itself becomes the pattern, so a key holding {0}
            // still has the values substituted into it.
            localizedMsg = MessageFormat.format(getFormatString(requestingClass,
                                                                msgId, locale),
                                                substitutions);
        }
        else {
            localizedMsg = getFormatString(requestingClass, msgId, locale);
        }
        return localizedMsg;
    }

    private ResourceDictionary() { // prevent instantiation
    }

    /**
     * Looks up the passed-in resource key in this order:<br>
     * <ul>
     * <li>if running within the client AND if not ignoring that, and the
     * key is contained in the common client bundle
     * (com.obnonor.client.CommonResources), the value is taken from
     * there.</li>
     * <li>otherwise the resource bundle named by the requesting
     * Class.getName() with SUFFIX appended is used to retrieve the
     * msgId value.</li>
     * <li>if anything fails, the msgId itself is returned.</li>
     * </ul>
     */
    private static String getFormatString(Class requestingClass, String msgId,
                                          Locale locale) {
        String localizedMsg = null;
        // Every failure below, including Errors, is swallowed and turns into returning msgId.
        // Callers therefore never see an exception from a missing bundle or key.
        try {
            ResourceBundle rb = null;
           if (Utils.isRunningOnClient() &&
               !s_ignoreIsRunningOnClient) {
                // Throws MissingResourceException when no common bundle exists. That goes to the
                // catch, so even keys in the class's own bundle then come back as msgId.
                rb = getClientCombinedResourceBundle(locale);
                // Testing the key cache first lets the per-class bundle answer keys the common
                // bundle lacks. Calling rb.getString alone would throw and end the search.
                if (s_clientResourceBundleKeys.get(msgId) != null)
                    localizedMsg = rb.getString(msgId);
                else {
                    rb = getResourceBundle(requestingClass, locale);
                    localizedMsg = rb.getString(msgId);
                }
           }
            else {
                rb = getResourceBundle(requestingClass, locale);
                localizedMsg = rb.getString(msgId);
            }
        }
        catch (Throwable e) {
            // return the key since not found in any ResourceBundle
            localizedMsg = msgId;
        }
        return localizedMsg;
    }

    /**
     * Loads the common client bundle once and caches its keys.
     */
    private synchronized static ResourceBundle getClientCombinedResourceBundle(
                                                           Locale locale) {
        // Built only on the first call, so the locale given on later calls has no effect while the
        // cached bundle remains.
        if (s_clientResourceBundle == null) {
            String msgKey = "com.obnonor.client.CommonResources";
            // For locale en_US this returns [CommonResources, CommonResources_en,
            // CommonResources_en_US].
            Vector bundleBaseNamesVec =	calculateBundleNames(msgKey, locale);
            // most specific name first
            for (int i=bundleBaseNamesVec.size()-1; i > -1; i--) {
                s_clientResourceBundle =
                    getBundleWithPropertyFileFirst(
                                       (resourceDictionaryClass==null ?
                                        resourceDictionaryClass =
                                        loadClass("com.obnonor.util.ResourceDictionary"):
                                        resourceDictionaryClass).getClassLoader(),
                                       (String) bundleBaseNamesVec.elementAt(i));
                // The first bundle that loads wins. Less specific bundles are not set as parents,
                // so a key missing from it is not looked up in them.
                if (s_clientResourceBundle != null)
					break;
            }
            if (s_clientResourceBundle == null) {
                // The second argument mimics ResourceBundle's class name format, e.g.
                // com.obnonor.client.CommonResources_en_US.
                throw new MissingResourceException(
                    "Can't find bundle for base name "
                    + msgKey + ", locale " + locale,
                    msgKey + "_" + locale,
                    "");
            }
            // load all the keys
            Enumeration keys = s_clientResourceBundle.getKeys();
            while (keys.hasMoreElements()) {
                Object nextKey = keys.nextElement();
                // Keys are stored as values too, since Hashtable rejects null and only presence is
                // checked.
                s_clientResourceBundleKeys.put(nextKey, nextKey);
            }
        }
        return s_clientResourceBundle;
    }

    /**
     * Loads the bundle of the given base name for the locale (the page's resource containers).
     */
    public static ResourceBundle getResourceBundle(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale);
    }

    /**
     * Returns the ResourceBundle routing based on running on the appropriate
     * layer client or server.
     */
    private static synchronized ResourceBundle getResourceBundle(Class requestingClass,
                                                                 Locale locale) {
        // Same condition as in getFormatString. Keeping both in agreement decides which branch
        // both paths use.
        if (s_ignoreIsRunningOnClient ||
            !Utils.isRunningOnClient()) {
            return getResourceBundleFromServer(requestingClass, locale);
        }
        else {
            return getResourceBundleFromClient(requestingClass, locale);
        }
    }


    private static ResourceBundle getResourceBundleFromClient(
                                             Class requestingClass,
                                             Locale locale) {
        // The cache key is the base name only, so the bundle cached for the first locale requested
        // is returned for every later locale.
        String msgKey = requestingClass.getName() + SUFFIX;
		ResourceBundle bundle = (ResourceBundle)
			s_clientResourceNamesToBundles.get(msgKey);
		if (bundle != null) {
			return bundle;
		}
        Vector bundleBaseNamesVec =	calculateBundleNames(msgKey, locale);
        // Most specific name first, as in getClientCombinedResourceBundle.
        for (int i=bundleBaseNamesVec.size()-1; i > -1; i--) {
            bundle = getBundleWithPropertyFileFirst(
                                         (resourceDictionaryClass==null ?
                                         resourceDictionaryClass =
                                         loadClass("com.obnonor.util.ResourceDictionary"):
                                         resourceDictionaryClass).getClassLoader(),
                                         (String) bundleBaseNamesVec.elementAt(i));
            if (bundle != null) {
                // Only found bundles are cached. A miss is searched again on every call.
                s_clientResourceNamesToBundles.put(msgKey, bundle);
                break;
            }
        }
        if (bundle == null) {
            throw new MissingResourceException(
                "Can't find bundle for base name "
                + msgKey + ", locale " + locale,
                msgKey + "_" + locale,
                "");
        }
        return bundle;
    }

    private static ResourceBundle getResourceBundleFromServer(
                                          Class requestingClass, Locale locale) {
        // Reflection lets this compile and link where the three-argument getBundle is unavailable.
        // If anything on that path fails, the two-argument form is used instead.
        ClassLoader cl = Utils.getServerClassLoader();
        // calls ResourceBundle.getBundle(String, Locale, ClassLoader)
        // through reflection
        try {
            Class bundleClass =
                (resourceBundleClass == null ?
                 resourceBundleClass =
                 loadClass("java.util.ResourceBundle") :
                 resourceBundleClass);
            Method getBundleMethod =
                bundleClass.getDeclaredMethod("getBundle",
                                                      new Class[] {
                                                      stringClass == null ?
                                                      stringClass =
                                                      loadClass("java.lang.String") :
                                                      stringClass,
                                                      localeClass == null ?
                                                      localeClass =
                                                      loadClass("java.util.Locale") :
                                                      localeClass,
                                                      classLoaderClass == null ?
                                                      classLoaderClass =
                                                      loadClass("java.lang.ClassLoader") :
                                                      classLoaderClass});
            // ResourceBundle.getBundle is static, hence the null target.
            return
                (ResourceBundle)
                getBundleMethod.invoke(null, new Object[] {
                                  requestingClass.getName() + SUFFIX,
                                  locale, cl });
        }
        catch (InvocationTargetException e) {
            // if the InvocationTargetException contains an exception
            // for a resource bundle failure, throw that
            if (e.getTargetException() instanceof RuntimeException)
                throw (RuntimeException) e.getTargetException();
            else
                // go to the last fallback below
                return ResourceBundle.getBundle(requestingClass.getName()
                                                + SUFFIX, locale);
        }
        catch (Exception e) {
            // go to the last fallback below
            return ResourceBundle.getBundle(requestingClass.getName()
                                            + SUFFIX, locale);
        }
    }

    /**
     * Loads the named bundle from a properties file if one exists, otherwise
     * from a ResourceBundle class of that name; returns null if neither is
     * found.
     */
    private static ResourceBundle getBundleWithPropertyFileFirst(
                                                                 ClassLoader loader,
                                                                 String baseName) {
        // Both arguments are required. A class loaded by the bootstrap loader returns a null
        // loader and fails here.
        if (baseName == null || loader == null) {
            throw new NullPointerException();
        }
        InputStream bundleStream = null;
        // check for properties file.  if there is one, prefer it over the
        // java class
        bundleStream = loader.getResourceAsStream(
                                 baseName.replace('.', '/')
                                 + ".properties");
        if (bundleStream != null) {
            InputStream bufStream = new BufferedInputStream(bundleStream);
            try {
                // An IOException while parsing falls through to the class lookup below instead of
                // failing.
                return new PropertyResourceBundle(bufStream);
            }
            catch (IOException ignore) {
            }
            finally {
                // Closing the buffered wrapper also closes the underlying resource stream, on both
                // success and failure.
                try {
                    // close the buffered stream over the real stream
                    bufStream.close();
                }
                catch (IOException ignore) {
                }
            }
        }
        // no properties file resource found.  look for java class
        try {
            Class bundleClass = loader.loadClass(baseName);
            // A class of that name that is not a ResourceBundle is ignored and null is returned.
            if ((resourceBundleClass == null ?
                 resourceBundleClass = loadClass("java.util.ResourceBundle") :
                 resourceBundleClass).isAssignableFrom(bundleClass)) {
                return (ResourceBundle) bundleClass.newInstance();
            }
        }
        catch (java.lang.LinkageError error) {
            // fall through
        }
        catch (ClassNotFoundException error) {
            // fall through
        }
        catch (InstantiationException e) {
            // fall through
        }
        catch (IllegalAccessException e) {
            // fall through
        }
        // no bundle found; the caller decides how to handle that
        return null;
    }


    /**
     * Mirrors the candidate order of ResourceBundle: base, base_lang, base_lang_COUNTRY,
     * base_lang_COUNTRY_variant. Empty parts are skipped, but their underscores stay in later
     * names. For example, language "" with country "US" gives only base and base__US.
     */
    private static Vector calculateBundleNames(String baseName, Locale locale) {
        Vector bundleBaseNamesVec = new Vector(MAX_BUNDLES_SEARCHED);
        // Search for the base bundle...
        bundleBaseNamesVec.addElement(baseName);
        String language = locale.getLanguage();
        int languageLength = language.length();
        String country = locale.getCountry();
        int countryLength = country.length();
        String variant = locale.getVariant();
        int variantLength = variant.length();
        if (languageLength + countryLength + variantLength == 0) {
            // The locale is "", "", "".
            return bundleBaseNamesVec;
        }
        // One buffer grows step by step, so each name extends the previous one.
        final StringBuffer temp = new StringBuffer(baseName);
        temp.append('_');
        temp.append(language);
        if (languageLength > 0) {
            // Language-specific bundle...
            bundleBaseNamesVec.addElement(temp.toString());
        }
        if (countryLength + variantLength == 0) {
            // The locale is "xx", "", "".
            return bundleBaseNamesVec;
        }
        temp.append('_');
        temp.append(country);
        if (countryLength > 0) {
            // Language, country bundle...
            bundleBaseNamesVec.addElement(temp.toString());
        }
        if (variantLength == 0) {
            // The locale is "xx", "yy", "".
            return bundleBaseNamesVec;
        }
        temp.append('_');
        temp.append(variant);
        // Language, country, variant bundle...
        bundleBaseNamesVec.addElement(temp.toString());
        return bundleBaseNamesVec;
    }
    /**
     * Turns the checked ClassNotFoundException into an Error so it can be used inside the
     * field-caching ternary expressions.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
