/*
 * Exception raised for plugin registry failures. Each constructor passes a message key, with
 * optional arguments, a cause or a locale, to ObnonorException. The constants are the keys
 * PluginRegistryImpl uses. It pairs parse errors with the parser cause, stylesheet and lifecycle
 * problems with the location or class name, missing names with the offending XML, and duplicates
 * with the tag name and namespace.
 */
package com.obnonor.client.tags;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class PluginRegistryException extends ObnonorException {

	public PluginRegistryException(
		String key,
		String optional,
		Throwable cause) {
		super(key, optional, cause);
	}

	public PluginRegistryException(
		String key,
		String[] optionals,
		Throwable cause) {
		super(key, optionals, cause);
	}

	public PluginRegistryException(
		String key,
		String[] optionals,
		Locale locale) {
		super(key, optionals, locale);
	}

	public PluginRegistryException(String key, String optional) {
		super(key, optional);
	}

	public PluginRegistryException(String key, String[] optionals) {
		super(key, optionals);
	}

	public PluginRegistryException(String key, Throwable cause) {
		super(key, cause);
	}

	public PluginRegistryException(String key) {
		super(key);
	}

	/**
	 * Each key is given as the first constructor argument, and the matching text is looked up by
	 * ObnonorException.
	 */
	public static final String LOADING_LIFECYCLE_CLASS = "pluginLoadingLifecycleClass";
	public static final String LOADING_STYLESHEET = "pluginLoadingStylesheet";
	public static final String MISSING_TAG_NAME = "pluginMissingTagName";
	public static final String MISSING_CLASS_NAME = "pluginMissingClassName";
	public static final String ALREADY_DEFINED = "pluginAlreadyDefined";
	public static final String PARSE_ERROR = "pluginParseError";
}
