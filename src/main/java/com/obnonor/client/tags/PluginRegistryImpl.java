/*
 * Registry filled from plugin description XML: addPluginDescription parses the text, reads
 * tag-mapping and unmapped-tag sections into three tables keyed by tag name, namespace and
 * document name, loads an optional stylesheet, and loads and notifies an optional lifecycle class.
 * PluginDocumentHandler reads the class name and plugin key back through getTagMapping and
 * getKeyMapping as elements are added. Unmapped tags store a marker object instead of a class
 * name, so a lookup finds an entry but no class to load. unload notifies the lifecycle objects
 * loaded so far, in load order.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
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

public class PluginRegistryImpl extends AbstractMco
	implements PluginRegistry
{
	/**
	 * Matches a tag-mappings element either as the document root or under a plugin root; the
	 * unmapped-tags path follows the same two forms.
	 */
	private static final XPath TAG_MAPPINGS_PATH = XPathFactory.createXPath("/tag-mappings|/plugin/tag-mappings");
	private static final XPath UNMAPPED_TAGS_PATH = XPathFactory.createXPath("/unmapped-tags|/plugin/unmapped-tags");
	private static final XPath STYLESHEET_PATH = XPathFactory.createXPath("/plugin/info/stylesheet-location/text()");
	private static final XPath PLUGIN_LIFECYCLE_CLASS_PATH = XPathFactory.createXPath("/plugin/@class");
	/**
	 * Compared by identity and never a String, so parseChild yields no handler for such tags while
	 * the tag still counts as defined.
	 */
	private static final Object NO_MAPPED_CLASS = new Object();
	/**
	 * Only objects whose pluginLoaded returned are added, so unload calls pluginUnloaded just on
	 * those.
	 */
	private Vector _pluginLifecycleObjects = new Vector();

	private ClientSessionImpl _clientSession;
	/**
	 * All three tables share the key built by createHashtableKey.
	 */
	private Hashtable _tagDefinitions = new Hashtable();
	private Hashtable _tagMappings = new Hashtable();
	private Hashtable _keyMappings = new Hashtable();

	public PluginRegistryImpl(ClientSessionImpl clientSession)
	{
		_clientSession = clientSession;

		// Register in the system container
		_clientSession.getSystemContainer().put(null, this);
	}

	public void addPluginDescription(String fileContents, String pluginKeyName)
	{
		Document pluginDocument = null;
		try
		{
			// A parse failure is reported and the whole description is skipped, so no tags,
			// stylesheet or lifecycle class from it are registered.
			pluginDocument = ParserFactory.getParser().parseXml(fileContents);
		}
		catch (ParserException pex)
		{
			_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
				new PluginRegistryException(PluginRegistryException.PARSE_ERROR, pex));
			return;
		}
		// Handle tag mappings
		Vector tagMappingSections = TAG_MAPPINGS_PATH.evaluate(pluginDocument);
		// Mapped sections run before unmapped ones; a tag listed in both is reported as already
		// defined and ends up holding the marker.
		parseTagMappingElements(tagMappingSections, pluginKeyName, true);

		// Handle unmapped tags
		tagMappingSections = UNMAPPED_TAGS_PATH.evaluate(pluginDocument);
		parseTagMappingElements(tagMappingSections, pluginKeyName, false);

		// Load custom stylesheet
		String stylesheetLocation = STYLESHEET_PATH.evaluateAsString(pluginDocument);
		if (stylesheetLocation != null && stylesheetLocation.trim().length() > 0)
		{
			try
			{
				_clientSession.getDisplayService().loadStyleSheet(
					"classpath://" + pluginKeyName + "/" + stylesheetLocation.trim());
			}
			catch (NetServiceException nsex)
			{
				_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
					new PluginRegistryException(PluginRegistryException.LOADING_STYLESHEET, stylesheetLocation, nsex));
			}
			catch (ParserException pex)
			{
				_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
					new PluginRegistryException(PluginRegistryException.LOADING_STYLESHEET, stylesheetLocation, pex));
			}
		}
		// Load the plugin lifecycle class
		String lifecycleClassName = PLUGIN_LIFECYCLE_CLASS_PATH.evaluateAsString(pluginDocument);
		if (lifecycleClassName != null && lifecycleClassName.trim().length() > 0)
		{
			try
			{
				// A class that is not a PluginLifecycle fails at the cast with ClassCastException,
				// before pluginLoaded is reached.
				Object lifecycleObject = _clientSession.getBeanLoader().loadBean(lifecycleClassName);
				((PluginLifecycle) lifecycleObject).pluginLoaded(_clientSession);
				_pluginLifecycleObjects.addElement(lifecycleObject);
			}
			catch (ClassNotFoundException ex)
			{
				_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
					new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClassName, ex));
			}
			catch (InstantiationException ex)
			{
				_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
					new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClassName, ex));
			}
			catch (IllegalAccessException ex)
			{
				_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
					new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClassName, ex));
			}
			catch (ClassCastException ex)
			{
				_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
					new PluginRegistryException(PluginRegistryException.LOADING_LIFECYCLE_CLASS, lifecycleClassName, ex));
			}
		}
	}
	
	public void unload()
	{
		// Fire cleanup calls to the plugin lifecycle objects in load order
		for (int i = 0; i < _pluginLifecycleObjects.size(); i++)
		{
			((PluginLifecycle) _pluginLifecycleObjects.elementAt(i)).pluginUnloaded(_clientSession);
		}
		super.unload();
	}

	public Element getPluginDefinition(String tagName, String nameSpace, String documentName)
	{
		// Returns the mapping element or the child element it came from, or null when no tag was
		// registered under this key.
		return (Element) _tagDefinitions.get(createHashtableKey(tagName, nameSpace, documentName));
    }

   	/**
   	 * Returns a class name String, the unmapped marker, or null.
   	 */
   	Object getTagMapping(String tagName, String nameSpace, String documentName)
   	{
		return _tagMappings.get(createHashtableKey(tagName, nameSpace, documentName));
	}

	String getKeyMapping(String tagName, String nameSpace, String documentName)
	{
		return (String) _keyMappings.get(createHashtableKey(tagName, nameSpace, documentName));
	}

	private void parseTagMappingElements(Vector tagMappingSections, String pluginKeyName, boolean isMappedTag)
	{
		// Walk over the root of each tag-mappings element
		for (int section = 0; section < tagMappingSections.size(); section++)
		{
			Element tagMappingRoot = (Element) tagMappingSections.elementAt(section);
			String documentName = tagMappingRoot.getAttribute("document");
			// Sections without a document attribute apply to the "nxml" document.
			if (documentName == null)
				documentName = "nxml";
			// A missing namespace stays null and becomes the text "null" in the key, e.g. tag
			// "button" gives "button:null:nxml".
			String nameSpace = tagMappingRoot.getAttribute("namespace");
			Vector children = tagMappingRoot.getChildren();

			// Walk over the children of this document
			for (int i = 0; i < children.size(); i++)
			{
				Element tagElement = (Element) children.elementAt(i);

				Object className = null;
				String tagName = null;
				// Two forms are accepted: a mapping element with name and class attributes, or an
				// element named after the tag whose text is the class name.
				if (tagElement.getLocalName().equals("mapping"))
				{
					// This is the first pattern of tag definition
					// <mapping class="X" name="Y"/>
					tagName = tagElement.getAttribute("name");
					if (isMappedTag)
						className = tagElement.getAttribute("class");
					else
						className = NO_MAPPED_CLASS;
				}
				else
				{
					// This is the second pattern of tag definition
					// <X>com.obnonor.WheelBridge</X>
					tagName = tagElement.getLocalName();
					if (isMappedTag)
						className = tagElement.getFirstTextChild();
					else
						className = NO_MAPPED_CLASS;
				}

				if (tagName == null || tagName.trim().length() == 0)
				{
					_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
						new PluginRegistryException(PluginRegistryException.MISSING_TAG_NAME,
							tagElement.toXmlWithoutAutoAssignedIds(true)));
					continue;
				}

				// If this is a mapped tag, verify the class name as well
				if (className == null || (className instanceof String && ((String) className).trim().length() == 0))
				{
					_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
						new PluginRegistryException(PluginRegistryException.MISSING_CLASS_NAME,
							tagElement.toXmlWithoutAutoAssignedIds(true)));
					continue;
				}

				// Load if set
				if (className != NO_MAPPED_CLASS)
				{
					String loadString = tagElement.getAttribute("loadPolicy");
					// Written this way round so a missing loadPolicy attribute is simply not
					// "onStartup".
					if ("onStartup".equals(loadString))
					{
						_clientSession.getClientPanel().setDetectorMessage(
							"Loading plug-in class:" + className);
						try
						{
							_clientSession.getBeanLoader().getClassLoader().loadClass((String) className);
						}
						catch (ClassNotFoundException ex)
						{
							_clientSession.handleException(ExceptionContext.TAG_HANDLING_EXCEPTION, ex);
						}
					}
				}

				// Add to the registry
				addTagMapping(tagName, className, nameSpace, pluginKeyName, documentName, tagElement);
			}
		}
	}

	private void addTagMapping(String tagName, Object className, String nameSpace, String keyName, String documentName, Element originalDefinition)
	{
		// The duplicate is reported but not rejected: the puts below overwrite the earlier class
		// and definition, so the last description loaded wins.
		if (getTagMapping(tagName, nameSpace, documentName) != null)
		{
			// Already there, so this is a duplicate definition
			_clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
				new PluginRegistryException(PluginRegistryException.ALREADY_DEFINED, new String[] { tagName, nameSpace }));
		}
		
		String hashKey = createHashtableKey(tagName,nameSpace,documentName);
		
		_tagMappings.put(hashKey, className);
		// With a null key name, any plugin key stored earlier for the same tag is left in place.
		if (keyName != null)
			_keyMappings.put(hashKey, keyName);
		_tagDefinitions.put(hashKey, originalDefinition);
	}

    private String createHashtableKey(String tagName, String nameSpace, String documentName)
    {
        return tagName + ":" + nameSpace + ":" + documentName;
    }
}
