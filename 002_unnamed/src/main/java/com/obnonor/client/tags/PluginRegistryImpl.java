/*
 * Reads plugin description XML into three tables keyed by "tag:namespace:document" strings. The
 * tables hold the handler class name (or a marker for unmapped tags), the plugin key, and the
 * defining element. addPluginDescription parses the text and registers tag-mappings and then
 * unmapped-tags. It loads an optional stylesheet from the classpath under the plugin name, then
 * creates an optional lifecycle object and calls its pluginLoaded. unload calls pluginUnloaded on
 * those objects in load order before the superclass unload. Problems are reported to the session
 * with code 18; a parse failure ends processing of that description, while other errors skip only
 * the affected item.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Hashtable;
import java.util.Vector;

public class PluginRegistryImpl extends AbstractMco implements PluginRegistry {

	public void addPluginDescription(String document, String pluginName) {
		Document xmlDocument = null;
		try {
			// On a parse failure nothing from this description is registered.
			xmlDocument = ParserFactory.getParser().parseXml(document);
		} catch (ParserException ex) {
			_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.PARSE_ERROR, ex));
			return ;
		}
		// Class mappings are registered before unmapped tags, so an unmapped-tags entry with the
		// same key overwrites an earlier class mapping.
		parseTagMappingElements(TAG_MAPPINGS_PATH.evaluate(xmlDocument), pluginName, true);
		parseTagMappingElements(UNMAPPED_TAGS_PATH.evaluate(xmlDocument), pluginName, false);
		String stylesheetLocation = STYLESHEET_PATH.evaluateAsString(xmlDocument);
		if (stylesheetLocation != null && stylesheetLocation.trim().length() > 0) {
			try {
				_clientSession.getDisplayService().loadStyleSheet("classpath://" + pluginName + "/" + stylesheetLocation.trim());
			} catch (NetServiceException ex) {
				_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.LOADING_STYLESHEET, stylesheetLocation, ex));
			} catch (ParserException ex) {
				_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.LOADING_STYLESHEET, stylesheetLocation, ex));
			}
		}
		String lifecycleClass = PLUGIN_LIFECYCLE_CLASS_PATH.evaluateAsString(xmlDocument);
		if (lifecycleClass != null && lifecycleClass.trim().length() > 0) {
			try {
				// The object is kept only if the PluginLifecycle cast and pluginLoaded both
				// succeed. Runtime exceptions from pluginLoaded other than ClassCastException
				// propagate to the caller.
				Object pluginLifecycle = _clientSession.getClassLoader2().newInstance(lifecycleClass);
				((PluginLifecycle)(pluginLifecycle)).pluginLoaded(_clientSession);
				_pluginLifecycleObjects.addElement(pluginLifecycle);
			} catch (ClassNotFoundException cnfe) {
				_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClass, cnfe));
			} catch (InstantiationException ie) {
				_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClass, ie));
			} catch (IllegalAccessException ia) {
				_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClass, ia));
			} catch (ClassCastException cce) {
				_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClass, cce));
			}
		}
	}
	public void unload() {
		// Lifecycle objects are notified in the order they were loaded.
		for (int i = 0; i < _pluginLifecycleObjects.size(); i++) {
			((PluginLifecycle)(_pluginLifecycleObjects.elementAt(i))).pluginUnloaded(_clientSession);
		}
		super.unload();
	}
	public Element getPluginDefinition(String tagName, String namespaceUri, String urlContext) {
		return (Element)(_tagDefinitions.get(createHashtableKey(tagName, namespaceUri, urlContext)));
	}
	/**
	 * Returns a class name String, the NO_MAPPED_CLASS marker, or null when no mapping exists.
	 */
	Object getTagMapping(String tagName, String namespaceUri, String urlContext) {
		return _tagMappings.get(createHashtableKey(tagName, namespaceUri, urlContext));
	}
	String getKeyMapping(String tagName, String namespaceUri, String urlContext) {
		return (String)(_keyMappings.get(createHashtableKey(tagName, namespaceUri, urlContext)));
	}
	/**
	 * Each element in v carries an optional "document" attribute (default "nxml") and an optional
	 * "namespace", which may be null. Its children are either <mapping name=... class=...>
	 * elements or elements named after the tag whose first text child holds the class name. When
	 * parseClass is false, every tag gets the NO_MAPPED_CLASS marker instead of a class.
	 */
	private void parseTagMappingElements(Vector v, String pluginKey, boolean parseClass) {
		Element dummyElement, child;
		Vector children;
		String documentName, namespaceUri, tagName;
		Object mappingClass;
		for (int i = 0; i < v.size(); i++) {
			dummyElement = (Element)(v.elementAt(i));
			documentName = dummyElement.getAttribute("document");
			if (documentName == null) {
				documentName = "nxml";
			}
			namespaceUri = dummyElement.getAttribute("namespace");
			children = dummyElement.getChildren();
			for (int k = 0; k < children.size(); k++) {
				child = (Element)(children.elementAt(k));
				tagName = null; mappingClass = null;
				if (child.getLocalName().equals("mapping")) {
					tagName = child.getAttribute("name");
					if (parseClass) { 
						mappingClass = child.getAttribute("class");
					} else {
						mappingClass = NO_MAPPED_CLASS;
					}
				} else {
					tagName = child.getLocalName();
					if (parseClass) { 
						mappingClass = child.getFirstTextChild();
					} else {
						mappingClass = NO_MAPPED_CLASS;
					}
				}
				// An entry with no tag name or an empty class name is reported and skipped, and
				// the loop moves on to the next child.
				if (tagName == null || tagName.trim().length() == 0) {
					_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.MISSING_TAG_NAME, child.toXmlWithoutAutoAssignedIds(true)));
				} else if ((mappingClass == null) || ((mappingClass instanceof String) && ((String)(mappingClass)).trim().length() == 0)) {
					_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.MISSING_CLASS_NAME, child.toXmlWithoutAutoAssignedIds(true)));
				} else {
					// Only real class names with loadPolicy "onStartup" are loaded eagerly. A
					// ClassNotFoundException is reported with code 13, but the mapping is still
					// added.
					if ((mappingClass != NO_MAPPED_CLASS) && "onStartup".equals(child.getAttribute("loadPolicy"))) {
						_clientSession.getClientPanel().setDetectorMessage("Loading plug-in class:" + mappingClass);
						try {
							_clientSession.getClassLoader2().getClassLoader().loadClass((String)(mappingClass));
						} catch (ClassNotFoundException ex) {
							_clientSession.handleException(13, ex);
						}
					}
					addTagMapping(tagName, mappingClass, namespaceUri, pluginKey, documentName, child);
				}
			}
		}
	}
	private void addTagMapping(String tagName, Object mappingClass, String namespaceUri, String pluginKey, String documentName, Element tagMigrationElement) {
		// A duplicate is reported, but the put below still replaces it, so the later definition
		// wins.
		if (getTagMapping(tagName, namespaceUri, documentName) != null) {
			_clientSession.handleException(18, new PluginRegistryException(PluginRegistryException.ALREADY_DEFINED, new String[] {tagName, namespaceUri}));
		}
		String hashkey = createHashtableKey(tagName, namespaceUri, documentName);
		_tagMappings.put(hashkey, mappingClass);
		// With a null pluginKey, any earlier key stored under the same hashkey is left in place.
		if (pluginKey != null) {
			_keyMappings.put(hashkey, pluginKey);
		}
		_tagDefinitions.put(hashkey, tagMigrationElement);
	}
	/**
	 * A null namespace appends as "null", so tag "grid" with no namespace on the default document
	 * gives "grid:null:nxml".
	 */
	private String createHashtableKey(String tagName, String namespaceUri, String documentName) {
		StringBuffer b = new StringBuffer();
		b.append(tagName);
		b.append(":");
		b.append(namespaceUri);
		b.append(":");
		b.append(documentName);
		return b.toString();
	}
	public PluginRegistryImpl(ClientSessionImpl clientSession) {
		_clientSession = clientSession;
		// The registry adds itself to the session's system container as soon as it is built.
		_clientSession.getSystemContainer().put(null, this);
	}
	/**
	 * Tag and unmapped lists may sit at the root or under /plugin. The stylesheet location and
	 * lifecycle class are read only from a /plugin root.
	 */
	private static final XPath TAG_MAPPINGS_PATH = XPathFactory.createXPath("/tag-mappings|/plugin/tag-mappings");
	private static final XPath UNMAPPED_TAGS_PATH = XPathFactory.createXPath("/unmapped-tags|/plugin/unmapped-tags");
	private static final XPath STYLESHEET_PATH = XPathFactory.createXPath("/plugin/info/stylesheet-location/text()");
	private static final XPath PLUGIN_LIFECYCLE_CLASS_PATH = XPathFactory.createXPath("/plugin/@class");
	/**
	 * Sentinel compared by identity; it is never a String, so parseChild treats these tags as
	 * having no handler.
	 */
	private static final Object NO_MAPPED_CLASS = new Object();
	private Vector _pluginLifecycleObjects = new Vector();
	private ClientSessionImpl _clientSession;
	private Hashtable _tagDefinitions = new Hashtable();
	private Hashtable _tagMappings = new Hashtable();
	private Hashtable _keyMappings = new Hashtable();
	
}
