/*
 * Exception raised for plugin-description failures; each constructor only forwards a message id
 * with optional arguments, locale or cause to ObnonorException.
 */
package com.obnonor.client.tags;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * The string constants are message ids passed to the ObnonorException constructors, one for each
 * plugin-description failure that PluginRegistryImpl reports.
 */
public class PluginRegistryException extends ObnonorException
{
	/**
	 * Sent with the lifecycle class name when loading, instantiating or casting it to
	 * PluginLifecycle fails.
	 */
	public static final String LOADING_LIFECYCLE_CLASS		= "pluginLoadingLifecycleClass";
	public static final String LOADING_STYLESHEET			= "pluginLoadingStylesheet";
	/**
	 * Sent with the mapping element's XML when its tag name is missing or blank.
	 */
	public static final String MISSING_TAG_NAME				= "pluginMissingTagName";
	/**
	 * Sent with the mapping element's XML when a mapped tag has no or a blank class name.
	 */
	public static final String MISSING_CLASS_NAME			= "pluginMissingClassName";
	/**
	 * Sent with the tag name and namespace when a key is registered twice.
	 */
	public static final String ALREADY_DEFINED				= "pluginAlreadyDefined";
	/**
	 * Wraps the ParserException when the description text cannot be parsed.
	 */
	public static final String PARSE_ERROR					= "pluginParseError";

	public PluginRegistryException(String msgId, String[] arguments, Locale locale) {
		super(msgId, arguments, locale);
	}

	public PluginRegistryException(String msgId) {
		super(msgId);
	}

	public PluginRegistryException(String msgId, String argument) {
		super(msgId, argument);
	}

	public PluginRegistryException(String msgId, Throwable nestedException) {
		super(msgId, nestedException);
	}

	public PluginRegistryException(String msgId, String[] arguments) {
		super(msgId, arguments);
	}

	public PluginRegistryException(String msgId, String argument, Throwable nestedException) {
		super(msgId, argument, nestedException);
	}

	public PluginRegistryException(String msgId, String[] arguments, Throwable nestedException) {
		super(msgId, arguments, nestedException);
	}
}
