package com.obnonor.client.plugin;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.containers.ContextContainer;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.PluginLifecycle;
import com.obnonor.client.tags.PluginRegistryException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the parsed contents of one plug-in definition: tag mappings by namespace, then by
 * document, then by local name; the namespace and document names in first-seen order; the
 * stylesheet; and the lifecycle object. Every failure is reported through the client session
 * rather than thrown, so a bad definition leaves a partly filled object.
 */
public class PluginFile {

  /*
   * XPath one time initializations.
   */
  private static final XPath TAG_MAPPINGS_PATH =
      XPathFactory.createXPath("/tag-mappings|/plugin/tag-mappings");

  private static final XPath UNMAPPED_TAGS_PATH =
      XPathFactory.createXPath("/unmapped-tags|/plugin/unmapped-tags");

  private static final XPath STYLESHEET_PATH =
      XPathFactory.createXPath("/plugin/info/stylesheet-location/text()");
      
  private static final XPath PLUGIN_LIFECYCLE_CLASS_PATH =
      XPathFactory.createXPath("/plugin/@class");

  /*
   * Marker used as the class of unmapped tags.
   */
  private static final Object NO_MAPPED_CLASS = new Object();

  /**
   * A single null entry means "no namespace attribute". addTagMapping turns it into the default
   * namespace, so each tag is still registered exactly once.
   */
  private static final String[] NO_NAMESPACE = new String[] {null};

  private Hashtable _namespacesToDocumentNames = new Hashtable();

  private Vector _pluginNamespaces = new Vector();

  private Vector _pluginDocumentNames = new Vector();

  /*
   * The client session.
   */
  private ClientSessionImpl _clientSession;

  private String _stylesheetLocation = null;

  private PluginLifecycle _pluginLifecycle = null;

  /**
   * Class constructor.
   */
  public PluginFile(ClientSessionImpl aClientSession, String aPluginDefinition,
      String aPluginName) {
    /*
     * Record the client session.
     */
    _clientSession = aClientSession;

    /*
     * Parse the plug-in definition to an XML document.
     */
    Document pluginDoc = null;

    // If parsing fails, the method returns early and every collection stays empty, so the getters
    // return empty arrays and getPluginLifecycle returns null.
    try {
      pluginDoc =
          ParserFactory.getParser().parseXml(aPluginDefinition);
    } catch (ParserException e) {
      /*
       * Process the thrown PluginRegistryException.
       */
      _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
          new PluginRegistryException("pluginParseError", e));

      /*
       * Exit the method.
       */
      return;
    }

    /*
     * Parse the tag mappings from the document.
     */
    parseTagMappingElements(TAG_MAPPINGS_PATH.evaluate(pluginDoc), aPluginName, true);

    /*
     * Parse any unmapped tags.
     */
    parseTagMappingElements(UNMAPPED_TAGS_PATH.evaluate(pluginDoc), aPluginName, false);

    /*
     * Load and set the plug-in's stylesheet.
     */
    _stylesheetLocation = STYLESHEET_PATH.evaluateAsString(pluginDoc);

    if (_stylesheetLocation != null && _stylesheetLocation.trim().length() > 0) {
      try {
        /*
         * Load the stylesheet from the class path.
         */
        _clientSession.getDisplayService().loadStyleSheet(
            "classpath://" + aPluginName + "/" + _stylesheetLocation.trim());
      } catch (NetServiceException e) {
        /*
         * Handle the NetServiceException.
         */
        _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
            new PluginRegistryException("pluginLoadingStylesheet", _stylesheetLocation, e));
      } catch (ParserException e) {
          /*
           * Handle the ParserException.
           */
          _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
              new PluginRegistryException("pluginLoadingStylesheet", _stylesheetLocation, e));
      }
    }

    /*
     * Load the PluginLifecycle class for this plug-in, if necessary.
     */
    String lifecycleName = PLUGIN_LIFECYCLE_CLASS_PATH.evaluateAsString(pluginDoc);
    
    if (lifecycleName != null && lifecycleName.trim().length() > 0) {
      try {
        /*
         * Load the plug-in lifecycle class from the bean loader.
         */
        _pluginLifecycle = (PluginLifecycle) _clientSession.getBeanLoader().loadBean(lifecycleName);

        /*
         * Call the plug-in lifecycle's plugin loaded method.
         */
        _pluginLifecycle.pluginLoaded(_clientSession);
        
        // The plain pluginLoaded always runs first. A PluginLifecycle2 such as Plugin then also
        // gets this file, so the tag mappings must already be parsed before this point, because
        // Plugin reads the namespaces and document names from them.
        if (_pluginLifecycle instanceof PluginLifecycle2) {
          /*
           * Call the new method to allow the PluginLifecycle class to get a reference to this
           * plug-in file.
           */
          ((PluginLifecycle2) _pluginLifecycle).pluginLoaded(_clientSession, this);
        }
      } catch (ClassNotFoundException e) {
        /*
         * Handle the ClassNotFoundException.
         */
        _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
            new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleName, e));
      } catch (InstantiationException e) {
        /*
         * Handle the InstantiationException.
         */
        _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
            new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleName, e));
      } catch (IllegalAccessException e) {
        /*
         * Handle the IllegalAccessException.
         */
        _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
            new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleName, e));
      } catch (ClassCastException e) {
        /*
         * Handle the ClassCastException.
         */
        _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
            new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleName, e));
      }
    }
  }


  /**
   * Retrieves the plug-in lifecycle implementation.
   * 
   * @return the plug-in lifecycle implementation.
   */
  public final PluginLifecycle getPluginLifecycle() {
    return _pluginLifecycle;
  }


  /**
   * Retrieves all of the namespaces handled by the plug-in defined in the plug-in envelop.
   * @return the array of namespaces handled by this plug-in
   */
  public final String[] getPluginNamespaces() {
    // The result is a fresh array each time, so callers cannot change the internal Vector through
    // it.
    String[] namespaces = new String[_pluginNamespaces.size()];
    
    for (int i=0; i< _pluginNamespaces.size(); i++) {
      namespaces[i] = (String)_pluginNamespaces.elementAt(i);
    }
    
    return namespaces;
  }


  /**
   * Retrieves all of the document names for the plug-in.
   * @return the array of document namespaces handled by this plug-in
   */
  public final String[] getPluginDocumentNames() {
    String[] documentNames = new String[_pluginDocumentNames.size()];
    
    for (int i=0; i< _pluginDocumentNames.size(); i++) {
      documentNames[i] = (String)_pluginDocumentNames.elementAt(i);
    }
    
    return documentNames;
  }


  /**
   * Returns the stylesheet location.
   * 
   * @return the stylesheet location.
   */
  public final String getStylesheetLocation() {
    return _stylesheetLocation;
  }


  public final TagDefinition getTagDefinition(String aLocalName, 
      String aNamespace, String documentName) {

    String namespace = aNamespace;
    
    /*
     * If the namespace parameter is "null", set its value to the default Obnonor namespace.
     */
    if (namespace == null) {
      namespace = "http://obnonor.com/nxml";
    }
    
    /*
     * Lookup the Hashtable that contains the documents registered for this namespace.
     */
    Hashtable documentsForNamespace = (Hashtable) _namespacesToDocumentNames.get(namespace);

    /*
     * If there are no tag mappings registered for this namespace then return null.
     */
    if (documentsForNamespace == null) {
      return null;
    }
    
    /*
     * Lookup the tag definitions for the document.
     */
    Hashtable localNameToTagDefinition = (Hashtable) documentsForNamespace.get(documentName);
    
    if (localNameToTagDefinition == null) {
      return null;
    }

    /*
     * Return the TagDefinition.
     */
    return (TagDefinition) localNameToTagDefinition.get(aLocalName);
  }


  /**
   * Parse the plug-in elements (either mappedTags or unmappedTags) into TagDefinitions and add
   * them to our collections.
   * 
   * @param aMappingNodes vector of all tag mapping elements to be parsed.
   * @param aPluginName plug-in name of the tags being parsed.
   * @param mapClassNames flag that indicates if the class name should be saved with the tag
   *        mapping.
   */
  private void parseTagMappingElements(Vector aMappingNodes, String aPluginName,
      boolean mapClassNames) {

    /*
     * Define local variables.
     */
    String[] namespaceVals = NO_NAMESPACE;

    /*
     * Walk through the vector.
     */
    for (int i = 0; i < aMappingNodes.size(); i++) {
      /*
       * Get the next mappedTags... element.
       */
      Element tags = (Element) aMappingNodes.elementAt(i);
      namespaceVals = NO_NAMESPACE;

      /*
       * Check for a document attribute
       */
      String document = tags.getAttribute("document");
      // Tags with no document attribute belong to the "ui" document.
      if (document == null) {
        document = "ui";
      }

      /*
       * Check for namespace specification.
       */
      String namespacesStr = tags.getAttribute("namespace");

      // This overrides the default set for each mapping element: namespaceVals is reset per
      // element, so an element without a namespace attribute uses the default namespace. An
      // attribute that is present but blank gives {""}, which also maps
      // to the default namespace.
      if (namespacesStr != null) {
        StringTokenizer namespaces = new StringTokenizer(namespacesStr);
        int numNamespaces = namespaces.countTokens();

        if (numNamespaces > 0) {
          namespaceVals = new String[numNamespaces];

          for (int j = 0; j < numNamespaces; ++j) {
            namespaceVals[j] = namespaces.nextToken();
          }
        } else {
          /*
           * The authors of this plug-in explicitly requests the non-namespaced namespace, so we
           * will add the non-namespaced "namespace".
           */
          namespaceVals = new String[] {""};
        }
      }

      /*
       * Get a vector of all the child nodes.
       */
      Vector mappings = tags.getChildren();

      /*
       * Iterate through the mapping elements.
       */
      Element tagMapping;
      for (int j = 0; j < mappings.size(); ++j) {
        /*
         * Get the next child.
         */
        tagMapping = (Element) mappings.elementAt(j);
        String tagName;
        // Unmapped tags get NO_MAPPED_CLASS, a non-String marker, so the blank-class check and the
        // onStartup class loading both skip them.
        Object className = null;

        /*
         * A "mapping" child names its tag in the name attribute and its class in the class
         * attribute.
         */
        if (tagMapping.getLocalName().equals("mapping")) {
          tagName = tagMapping.getAttribute("name");

          if (mapClassNames) {
            className = tagMapping.getAttribute("class");
          } else {
            className = NO_MAPPED_CLASS;
          }
        }

        /*
         * Otherwise the child's local name is the tag name and its text is the class name.
         */
        else {
          tagName = tagMapping.getLocalName();

          if (mapClassNames) {
            // For this form, the first text child is taken as the class name, and whitespace
            // around it is kept.
            className = tagMapping.getFirstTextChild();
          } else {
            className = NO_MAPPED_CLASS;
          }
        }

        /*
         * Make sure the tag name is defined.
         */
        if (tagName == null || tagName.trim().length() == 0) {
          _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
              new PluginRegistryException("pluginMissingTagName", tagMapping
                  .toXmlWithoutAutoAssignedIds(true)));

          /*
           * Continue to the next element.
           */
          continue;
        }

        /*
         * Make sure the className is defined.
         */
        if (className == null || (
                className instanceof String && ((String) className).trim().length() == 0)) {
          _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
              new PluginRegistryException("pluginMissingClassName", tagMapping
                  .toXmlWithoutAutoAssignedIds(true)));

          /*
           * Continue to the next element.
           */
          continue;
        }
        
        /*
         * Check for a plug-in load policy.
         */
        if (className != NO_MAPPED_CLASS && 
            "onStartup".equals(tagMapping.getAttribute("loadPolicy"))) {
          _clientSession.getClientPanel().setDetectorMessage("Loading plug-in class:" + className);
          
          /*
           * Load the mapped class up front.
           */
          try {
            ClassLoader clsLoader = _clientSession.getBeanLoader().getClassLoader();
            // The class is only loaded, not instantiated. A failure is reported as
            // TAG_HANDLING_EXCEPTION and the tag is still registered.
            clsLoader.loadClass((String) className);
          } catch (ClassNotFoundException cnfe) {
            /*
             * Handle the ClassNotFoundException.
             */
            _clientSession.handleException(ExceptionContext.TAG_HANDLING_EXCEPTION, cnfe);
          }
        }

        /*
         * Walk through the list of namespaces and register this tag (and mapping) with them.
         */
        for (int k = 0; k < namespaceVals.length; ++k) {
          /*
           * Add a tag mapping.
           */
          addTagMapping(tagName, className, namespaceVals[k], aPluginName, document, tagMapping);
        }
      }
    }
  }


  /**
   * Registers a tag definition for the tag name under the given namespace and document.
   */
  private void addTagMapping(String aTagName, Object aClassName, String theNamespace,
      String aPluginName, String documentName, Element aMappingElement) {

    String namespace = theNamespace;
    
    /*
     * If the namespace is null or empty then map the tagName to the default namespace.
     */
    if (namespace == null || namespace.length() == 0) {
      namespace = "http://obnonor.com/nxml";
    }

    // Both Vectors keep the first-seen order without duplicates. They record the names even if the
    // same tag later turns out to be a duplicate.
    if (!_pluginDocumentNames.contains(documentName)) {
      _pluginDocumentNames.addElement(documentName);
    }

    if (!_pluginNamespaces.contains(namespace)) {
      _pluginNamespaces.addElement(namespace);
    }
    /*
     * Create the TagDefinition.
     */
    TagDefinition newTagDef = new TagDefinition(aMappingElement, aClassName, aPluginName);

    /*
     * Get the Hashtable that maps document names for this namespace.
     */
    Hashtable localNameToTagDef = (Hashtable) _namespacesToDocumentNames.get(namespace);

    /*
     * If this is the first time a tag is registered in this namespace create a Hashtable to
     * contain its tag mappings.
     */
    if (localNameToTagDef == null) {
      localNameToTagDef = new Hashtable();

      _namespacesToDocumentNames.put(namespace, localNameToTagDef);
    }
    /*
     * Lookup the tag definitions for the document.
     */
    Hashtable tagDefinitionsForDocument = (Hashtable) localNameToTagDef.get(documentName);
    
    if (tagDefinitionsForDocument == null) {
      tagDefinitionsForDocument = new Hashtable();

      localNameToTagDef.put(documentName, tagDefinitionsForDocument);
    }

    // A duplicate is reported, but the put below still replaces it, so the last definition wins.
    if (tagDefinitionsForDocument.get(aTagName) != null) {
      _clientSession.handleException(ExceptionContext.PLUGIN_MAPPING_ERROR,
          new PluginRegistryException("pluginAlreadyDefined", new String[] {aTagName, namespace}));
    }

    /*
     * Save the mapping.
     */
    tagDefinitionsForDocument.put(aTagName, newTagDef);
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.obnonor.client.plugin.PluginLifecycle2#initializeContainers(com.obnonor.client.ClientSession,
   *      com.obnonor.client.containers.ContextContainer)
   */
  public void initializeContainers(ClientSession aSession, ContextContainer aParentContainer) {
    /*
     * If the PluginLifecycle subclass implements PluginLifecycle2 then call its 
     * initializeContainers method.
     */
    if (_pluginLifecycle != null && _pluginLifecycle instanceof PluginLifecycle2) {
      ((PluginLifecycle2)_pluginLifecycle).initializeContainers(aSession, aParentContainer);
    } 
  }

  /**
   * 
   * TagDefinition represents a single Tag mapping. Each mapping is represented
   * by its original definition element, its Plugin name, and an Object. The Object may either be a
   * String, indicating the full name of the class that supports this tag, or a marker for an
   * unmapped tag.
   */
  public static class TagDefinition {

    /**
     * All fields are replaced by the constructor, so these initial values are never seen.
     */
    private Object _className = "";

    private Element _definitionElement = null;

    private String _keyName = "";

    public TagDefinition(Element aDefinitionElement, Object aClassName, String aKeyName) {
  
      _definitionElement = aDefinitionElement;
      _className = aClassName;
      _keyName = aKeyName;
      
    }


    public String getKeyName() {
      return _keyName;
    }


    public Element getDefinitionElement() {
      return _definitionElement;
    }

    /**
     * Returns the class name of the class that implements this mapped tag.
     * @return the class name of the class that implements this mapped tag.
     */
    public Object getClassName() {
      return _className;
    }
  }
}
