package com.obnonor.client.resource;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.util.ResourceDictionary;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ResourceBundleContainer exposes the entries of a named resource bundle as a
 * container. The bundle is loaded lazily for the configured locale on first
 * access; each value is stored as a string resource.
 */
public class ResourceBundleContainer extends Container implements ResourceContainer {
	private String bundleName;
	private Locale locale;
	private boolean loaded;

	/**
	 * Construct a ResourceBundleContainer for the given bundle name.
	 */
	public ResourceBundleContainer(ClientSession session, String bundleName) {
		super(session);
		this.locale = Locale.getDefault();
		this.loaded = false;
		this.bundleName = bundleName;
	}

	/**
	 * Set the locale for this container. The bundle is loaded again for the
	 * new locale on the next access.
	 *
	 * @param locale Locale for this resource bundle.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
		// The entries already stored are not removed here; the next access loads the new locale's
		// entries on top of them.
		this.loaded = false;
	}

	/**
	 * Sets the locale for this resource bundle from its string form.
	 *
	 * @see #setLocale(Locale)
	 */
	public void setLocale(String value) throws AttributeConversionException {
		setLocale(XalAttributeConverter.toLocale(value));
	}

	/**
	 * The cast assumes the value stored under the key is a StringResource; a missing key gives
	 * null.
	 */
	public StringResource getResource(String key) {
		return (StringResource) get(key);
	}

	public synchronized Object get(String key) {
		ensureLoaded();
		return super.get(key);
	}

	public synchronized boolean containsValue(Object object) {
		ensureLoaded();
		return super.containsValue(object);
	}

	public synchronized String getName(Object object) {
		ensureLoaded();
		return super.getName(object);
	}

	public synchronized String[] getNames() {
		ensureLoaded();
		return super.getNames();
	}

	public synchronized Object[] getObjects() {
		ensureLoaded();
		return super.getObjects();
	}

	public synchronized Object put(String key, Object object) {
		ensureLoaded();
		return super.put(key, object);
	}

	public synchronized Object remove(String key) {
		ensureLoaded();
		return super.remove(key);
	}

	public synchronized boolean removeValue(Object object) {
		ensureLoaded();
		return super.removeValue(object);
	}

	public int size() {
		ensureLoaded();
		return super.size();
	}

	/**
	 * Loads the bundle entries for the current locale once.
	 */
	private void ensureLoaded() {
		if (loaded) return;
		// The flag is set before the loop because put calls ensureLoaded again; with the flag
		// still false, loading would recurse.
		loaded = true;
		ResourceBundle bundle = ResourceDictionary.getResourceBundle(bundleName, locale);
		Enumeration enumeration = bundle.getKeys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			// Every bundle value is read as a string, and each entry goes through put like any
			// other write.
			String value = bundle.getString(key);
			put(key, new StringResourceImpl(value));
		}
	}
}
