package com.obnonor.client.tags.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.ApplicationNamespaceHelper;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A helper class for Composite Components.
 */
public class CompositeComponentHelper {
    /**
     * Marks a definition that failed to load, so a failure is cached in the Hashtable, which
     * cannot store null, and is never fetched again.
     */
    private static final Object NULL_DEFINITION = new Object();
    /**
     * Shared by all instances and incremented without a lock, so the generated names are unique
     * only while calls do not overlap.
     */
    private static int s_staticCounter = 0;
    private Element _definitionRootElement = null;
    private AbstractTagImpl _compositeInstance;
    private String _definitionUrlContext;

    CompositeComponentHelper(AbstractTagImpl compositeInstance )
    {
        _compositeInstance = compositeInstance;
    }

    void initDelegate() {
        try
        {
            loadDefinitionFiles();

            // Default MCO name, class name plus counter, such as "a.B0"; replaced by the element's
            // name attribute when a context container manager exists.
            String name = _compositeInstance.getClass().getName() + s_staticCounter++;

            if( _compositeInstance.getSession().getContextContainerManager() != null )
            {
                String idvalue = _compositeInstance.getElement().getAttribute( "name" );
                if (idvalue != null)
                {
                    name = idvalue;
                }
            }

            _compositeInstance.getSession().getMcoContainer().addMco( name, _compositeInstance );

            Element definitionRootElement = getDefinitionElement();
            if (definitionRootElement == null)
            {
                return;
            }

            // The definition root takes over the id of the composite's element.
            definitionRootElement.setAttribute("id", _compositeInstance.getElement().getAttribute("id") );

            Document ownerDocument = definitionRootElement.getOwnerDocument();

            // The definition root was detached from its parsed document, so it is given a new
            // empty document before registration.
            if( ownerDocument == null )
            {
                ownerDocument = ParserFactory.getParser().createEmptyDocument();
                ownerDocument.setRootElement( definitionRootElement );
            }

            _compositeInstance.getUiContentHandler().addDocument(ownerDocument, "ui");
        } finally {
            // Pushed in finally so it happens even when init fails; initFinished pops it.
            if (_definitionUrlContext != null)
            {
                ((ClientSessionImpl)_compositeInstance.getSession()).addUrlContext(Thread.currentThread(), _definitionUrlContext);
            }
        }
    }

    /**
     * A callback function for when parsing of the definition element has completed.
     */
    void initFinished()
    {
        // remove the url context added for the definition
        if (_definitionUrlContext != null)
        {
           ((ClientSessionImpl)_compositeInstance.getSession()).removeUrlContext(Thread.currentThread());
        }
    }

    /**
    * Removes the definition document and the composite MCO from the session.
    */
    void unloadDelegate() {

        // The owner document must be read before the definition is deregistered below.
        _compositeInstance.getUiContentHandler().removeDocument( getDefinitionElement().getOwnerDocument() );

        _compositeInstance.getSession().getMcoContainer().removeMco( _compositeInstance );

        _compositeInstance.getUiContentHandler().deregister(getDefinitionElement());
    }

    /**
    * Fires the current client event again with the composite's element as
    * its source.
    */
    Object refireEventDelegate()
    {
        ClientEvent currentClientEvent = _compositeInstance.getSession().getEventHandler().getClientEvent();
        Enumeration e = currentClientEvent.getParameterNames();

        // The refired event uses the composite's element as its source.
        ClientEvent clientEvent= new ClientEvent(_compositeInstance.getElement());

        while ( e.hasMoreElements() )
        {
            String name = (String)e.nextElement();
            clientEvent.setParameter(name, currentClientEvent.getParameter(name));
        }

        // The "event" parameter copied from the original event selects the handler to fire.
        return _compositeInstance.fireEvent( clientEvent.getParameter("event"), clientEvent);
    }

    /**
     * Returns an element found by searching through the component for a child having an element by this
     * name.
     *
     * @param name The name of the element to locate.
     * @return the elements that has a 'name' attribute equal to the given argument
     */
    Element getElementByNameDelegate(String name) {
        Element definitionRootElement = getDefinitionElement();

        if( definitionRootElement == null )
        {
            return null;
        }

        // The name is pasted into the XPath unescaped; a quote in it breaks the expression.
        Vector v = XPathFactory.createXPath("//*[@name='" + name + "'] ").evaluate(definitionRootElement);

        if (v == null || v.size() == 0)
            return null;

        return (Element)v.elementAt(0);
    }

    /**
    * Remove attribute from underlying composite component
    *
    * @param e AttributeChangeEvent provided by Peer
    */
    void onAttributeRemovedDelegate ( AttributeChangeEvent e )
    {
        String name = e.getName();

        // A change from the definition root goes up to the composite element; any other source is
        // copied down into the definition.
        if (e.getSourceElement() == getDefinitionElement())
        {
            _compositeInstance.writeBackRemoveAttribute(name);
        }
        else
        {
            getDefinitionElement().removeAttribute(name);
        }
    }

    /**
    * Write back the attribute that was set to underlying composite component.
    *
    * @param e AttributeChangeEvent provided by Peer
    */
    void attributeSetDelegate ( AttributeChangeEvent e )
    {
        String name  = e.getName();
        String value = e.getNewValue();

        if (e.getSourceElement() == getDefinitionElement())
        {
            _compositeInstance.writeBackAttribute(name, value);
        }

        // Event handler attributes are redirected to refire through this composite.
        else if (name.startsWith("on") && name.length() > 2 && Character.isUpperCase(name.charAt(2)))
        {
            // The handler is rewritten to call this composite's refireEvent, so the event is
            // re-raised with the composite as its source.
            getDefinitionElementDelegate().setAttribute(name, "mco://" + getCompositeName() + ".refireEvent()" );
        }
        else
        {
            getDefinitionElement().setAttribute(name, value);
        }
    }

    private String getCompositeName()
    {
        String compositeName = _compositeInstance.getName();

        if( _compositeInstance.getSession().getContextContainerManager() != null )
        {
            // With context containers, the name is qualified as container + "/" + name.
            String idvalue = _compositeInstance.getContextContainer() + "/" + compositeName;
            compositeName = idvalue;
        }

        return compositeName;
    }

    private Element getDefinitionElement()
    {
        // Dispatches to the bridge's possibly overridden methods, so subclasses can replace what
        // the helper supplies.
        if (_compositeInstance instanceof CompositeComponentBridge)
        {
            return ((CompositeComponentBridge) _compositeInstance).getDefinitionElement();
        }
        else if (_compositeInstance instanceof CompositeTagBridge)
            return ((CompositeTagBridge)_compositeInstance).getDefinitionElement();
        else
            return getDefinitionElementDelegate();
    }


    /**
    * Parses the raw definition once and returns its root element, with
    * "mco://this" and "mco:this" replaced by the composite's name. When the
    * root is a page root tag, its first child element other than "defs" is used.
    *
    * @return the definition root element, or null if there is no definition or it could not be parsed.
    */
    Element getDefinitionElementDelegate()
    {
        // Parsed only once per instance; a failed parse is retried on every call.
        if (_definitionRootElement != null)
            return _definitionRootElement;

        try
        {
            String _definition = getRawDefinition();
            if (_definition==null) return null;

            int index = 0;
            do {
                //mco://this translations for solitary mco.
                index = _definition.indexOf("mco://this",index);
                if (index!=-1)
                {
                    String  combined           = _definition.substring(0,index) +
                                                     "mco://" + getCompositeName() +
                                                     _definition.substring(index + "mco://this".length());
                    _definition       = combined;
                    index += ("mco://" + getCompositeName()).length();
                }
            }
            while (index!=-1);
            
            // index is -1 after the first loop, and indexOf treats a negative start as 0.
            do {
                //mco:this translations for mco refrenced within an mco.
                index = _definition.indexOf("mco:this",index);
                if (index!=-1)
                {
                    String  combined           = _definition.substring(0,index) +
                                                     "mco:" + getCompositeName() +
                                                     _definition.substring(index + "mco:this".length());
                    _definition       = combined;
                    index += ("mco:" + getCompositeName()).length();
                }
            }
            while (index!=-1);
                
            Document defDoc = ParserFactory.getParser().parseXml(_definition);

            _definitionRootElement = defDoc.getRootElement();                    
            // Detaches the root from its parsed document; initDelegate then gives it a document of
            // its own.
            defDoc.setRootElement(null);
            
            // In a page root, "defs" children are moved to the UI document by loadDefinitionFiles,
            // so the first other child element is the definition.
            if (ApplicationNamespaceHelper.isPageRootTag(_definitionRootElement))
            {
                // Skip defs; they aren't handled at this level.
                for (int i = 0; i < _definitionRootElement.getChildCount(); i++) {
                    Object n = _definitionRootElement.getChildAt(i);
                    if (n instanceof Element && !((Element)n).getLocalName().equals("defs"))
                    {
                        _definitionRootElement = (Element)n;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return _definitionRootElement;
    }

    /**
     * return the default definition file name from the java classname.
     * Created so that this can be overriden if necessary by Composite components
     *
     * @return the Definition file name for this component.
     */
    String getDefinitionFileNameDelegate()
    {
        String className = _compositeInstance.getClass().getName();
        int lastPeriod = className.lastIndexOf(".");
        if (lastPeriod>0)
            className = className.substring(lastPeriod+1);
        // Example: "a.b.MyComp" gives "MyCompDefinition.xml".
        className += "Definition.xml";
        return className;
    }

    private String getDefinitionFileName()
    {
        if (_compositeInstance instanceof CompositeComponentBridge)
        {
            return ((CompositeComponentBridge)_compositeInstance).getDefinitionFileName();
        }
        else if (_compositeInstance instanceof CompositeTagBridge)
        {
            return ((CompositeTagBridge) _compositeInstance).getDefinitionFileName();
        }
        else
        {
            return getDefinitionFileNameDelegate();
        }
    }

    String getRawDefinitionDelegate()
    {
        Object tmp = getHashtable().get(getDefinitionKeyName());
        if (tmp == NULL_DEFINITION)
        {
            return null;
        }
        return (String) tmp;
    }

    private String getRawDefinition()
    {
        if (_compositeInstance instanceof CompositeComponentBridge)
            return ((CompositeComponentBridge)_compositeInstance).getRawDefinition();
        else if (_compositeInstance instanceof CompositeTagBridge)
            return ((CompositeTagBridge)_compositeInstance).getRawDefinition();
        else
            return getRawDefinitionDelegate();
    }

    /**
    * Load the definition file into itself.
    *
    */
    private void loadDefinitionFiles() {
        String _definition = null;
        // Locks on the helper's class, while the Hashtable accessors lock on the composite's
        // class; both are held here.
        synchronized (getClass())
        {
            // Cached per composite class in the session, so the file is fetched once per class and
            // session.
            if (loadedDefinitionFiles())
            {
                _definitionUrlContext = (String)getHashtable().get(getDefinitionKeyName() + "UrlContext");
                return;
            }

            String fileName = getDefinitionFileName();

            if (fileName==null)
            {
                setDefinition(null);
                return;
            }

            fileName = _compositeInstance.createPluginJarUrl( fileName );

            try
            {
                HttpResponse response = _compositeInstance.getSession().getNetService().retrieve(fileName);
                // Kept in the session table too, so later instances of the class get the same
                // URL context.
                _definitionUrlContext = response.getUri();
                if (_definitionUrlContext != null)
                    getHashtable().put(getDefinitionKeyName() + "UrlContext", _definitionUrlContext);

                _definition = new String( response.getContent(), "UTF8" );  // Definition files are always UTF-8
                setDefinition( _definition );
            }
            catch (NetServiceException nse){
                nse.printStackTrace();
                setDefinition(null);
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
                setDefinition(null);
            }
        }


        // Runs only when this call fetched the definition, so the "defs" are appended to the UI
        // document once. Only a ParserException is caught.
        if (_definition == null) return;
        try
        {
            Element rootElement = ParserFactory.getParser().parseXml(_definition).getRootElement();
            if (ApplicationNamespaceHelper.isPageRootTag(rootElement))
            {
                Vector children = rootElement.getChildren();
                Element uiRoot = _compositeInstance.getSession().getDocumentRegistry().getUiDocument().getRootElement();

                for (int i = 0; i < children.size(); i++) {
                    Object n = children.elementAt(i);
                    if (n instanceof Element && ((Element)n).getLocalName().equals("defs"))
                    {
                        uiRoot.appendChild((Element)n);
                    }
                }
                return;
            }
        }
        catch (ParserException pe)
        {
            pe.printStackTrace();
        }
    }

    private String getDefinitionKeyName() {
        return _compositeInstance.getClass().getName() + "Definition";
    }

    private void setDefinition( String definition )
    {
        getHashtable().put(getDefinitionKeyName(), definition==null ? NULL_DEFINITION : definition);
    }

    private boolean loadedDefinitionFiles() {
        synchronized ( _compositeInstance.getClass() ) {
            return getHashtable().get ( getDefinitionKeyName() ) != null;
        }
    }

    private Hashtable getHashtable() {
        ClientSessionImpl clientSession = (ClientSessionImpl) _compositeInstance.getSession();

        synchronized (_compositeInstance.getClass()) {
            // Lazily creates the session-wide cache stored under this fixed system-container key.
            Hashtable ht = (Hashtable)clientSession.getSystemContainer().get("CompositeComponentHashtable");
            if (ht == null) {
                ht = new Hashtable();
                clientSession.getSystemContainer().put("CompositeComponentHashtable", ht);
            }
            return ht;
        }
    }
}
