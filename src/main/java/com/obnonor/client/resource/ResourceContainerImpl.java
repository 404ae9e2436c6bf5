/*
 * Container of string resources that is filled lazily from a resource bundle. Every access first
 * calls loadResourceBundle, which reads all keys of the bundle for the current locale and stores
 * each value as a StringResourceImpl. Changing the locale only clears the loaded flag, so the
 * bundle is read again on the next access.
 */
package com.obnonor.client.resource;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.util.ResourceDictionary;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceContainerImpl extends Container implements ResourceContainer
{
    /********************
     * Private Members  *
     ********************/

    private String _bundlePath;
    private Locale _locale = Locale.getDefault();
    /**
     * False until the first access, and false again after setLocale; only loadResourceBundle and
     * setLocale change it.
     */
    private boolean _bundleLoaded = false;


    public ResourceContainerImpl(ClientSession session, String bundlePath)
    {
        super(session);
        _bundlePath = bundlePath;

    }

    public void setLocale(Locale locale)
    {
        _locale = locale;
        _bundleLoaded = false;
    }//setLocale

    public void setLocale(String locale) throws AttributeConversionException
    {
        // Conversion errors come from XalAttributeConverter and leave the current locale and
        // loaded state unchanged.
        setLocale(XalAttributeConverter.toLocale(locale));
    }//setLocale


    public StringResource getResource(String resourceId)
    {
        // Triggers the lazy load through get; a value of any other type stored under this id would
        // fail the cast.
        return (StringResource)get(resourceId);
    }//getResource


    /*******************
     * Internal Access *
     *******************/

    public synchronized Object get(String objectId)
    {
        loadResourceBundle();
        return super.get(objectId);
    }

    public synchronized boolean containsValue(Object aValue)
    {
        loadResourceBundle();
        return super.containsValue(aValue);
    }

    public synchronized String getName(Object aValue)
    {
        loadResourceBundle();
        return super.getName(aValue);
    }

    public synchronized String[] getNames()
    {
        loadResourceBundle();
        return super.getNames();
    }

    public synchronized Object[] getObjects()
    {
        loadResourceBundle();
        return super.getObjects();
    }

    public synchronized Object put(String key, Object val)
    {
        loadResourceBundle();
        return super.put(key, val);
    }

    public synchronized Object remove(String key)
    {
        loadResourceBundle();
        return super.remove(key);
    }

    public synchronized boolean removeValue(Object value)
    {
        loadResourceBundle();
        return super.removeValue(value);
    }

    public int size()
    {
        loadResourceBundle();
        return super.size();
    }

    private void loadResourceBundle()
    {
        if (_bundleLoaded)
            return;
        // The flag is set before loading because the put calls below re-enter loadResourceBundle;
        // it also means a failed load is not retried until setLocale is called.
        _bundleLoaded = true;

        ResourceBundle rb = ResourceDictionary.getResourceBundle(_bundlePath, _locale);

        Enumeration _keys = rb.getKeys();

        String key;
        String str;
        while(_keys.hasMoreElements())
        {
            key = (String)_keys.nextElement();
            str = rb.getString(key);
            // Each value is compiled as a MessageFormat pattern at once, so a malformed bundle
            // string throws here.
            put(key, new StringResourceImpl(str));
        }//while

    }//loadResourceBundle

}//class ResourceContainerImpl
