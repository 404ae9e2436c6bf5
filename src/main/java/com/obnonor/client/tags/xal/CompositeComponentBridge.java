package com.obnonor.client.tags.xal;

import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

/**
* An MCO type that lives in it's own Mco space parsed from a seperate XAL file.
* CompositeComponents are compound CORE components that contain their own XAL source.
*/
public abstract class CompositeComponentBridge extends ContainerBridge {

    private CompositeComponentHelper _compositeHelper = new CompositeComponentHelper(this);

    public void init() {
        // The definition is loaded and its URL context is pushed before super.init(), so parsing
        // the definition resolves relative URLs against the definition's location.
        _compositeHelper.initDelegate();
        try
        {
            super.init();
        }
        finally
        {
            // Pops the URL context even when init fails, so the thread's context stack stays
            // balanced.
            _compositeHelper.initFinished();
        }
    }

    /**
    * Removes the definition document and this MCO from the session.
    */
    public void unload() {
        // The helper deregisters the definition document while this MCO is still loaded.
        _compositeHelper.unloadDelegate();
        super.unload();
    }

    protected void createUiComponent() {
        // The UI component is the one built from the parsed definition, not from this element.
        AwtComponentBridge bridge = (AwtComponentBridge) getSession().getUiContentHandler().parseChild( getDefinitionElement() );
        setUiComponent(bridge.getUiComponent());
    }

    /**
    * Fires the current client event again with this component's element as
    * its source.
    */
    public Object refireEvent() {
        return _compositeHelper.refireEventDelegate();
    }

    /**
     * Returns an element found by searching through the component for a child having an element by this
     * name.
     *
     * @param name The name of the element to locate.
     * @return the elements that has a 'name' attribute equal to the given argument
     */
    public Element getElementByName(String name) {
        return _compositeHelper.getElementByNameDelegate( name );
    }

    /**
    * Returns the root element of the parsed definition, in which
    * "mco://this" and "mco:this" refer to this composite component.
    */

    public Element getDefinitionElement() {
        return _compositeHelper.getDefinitionElementDelegate();
    }


    protected String getDefinitionFileName()
    {
        return _compositeHelper.getDefinitionFileNameDelegate();
    }

    /**
    * Write back the attribute that was set to underlying composite component.
    *
    * @param e AttributeChangeEvent provided by Peer
    */
    public void attributeSet(AttributeChangeEvent e) {
         // Reference comparison: only the exact XalTokens.ID instance is skipped, so the id is
         // never written back through to the definition.
         if (e.getName()!=XalTokens.ID)
        _compositeHelper.attributeSetDelegate( e );
}

    /**
    * Remove attribute from underlying composite component
    *
    * @param e AttributeChangeEvent provided by Peer
    */
    public void onAttributeRemoved(AttributeChangeEvent e) {
        _compositeHelper.onAttributeRemovedDelegate( e );
    }


    protected final String getRawDefinition() {
        return _compositeHelper.getRawDefinitionDelegate();
    }

    /**
    * Write back the add child event to underlying composite component.
    *
    * @param e StructureChangeEvent provided by Peer
    */
    public void onChildAdded(StructureChangeEvent e) {
        // Child structure changes are forwarded to the handler of the definition root, which owns
        // the real UI children.
        getSession().getUiContentHandler().getHandlerForElement( getDefinitionElement()).onChildAdded(e);
    }

    /**
    * Write back the remve child event to underlying composite component.
    *
    * @param e StructureChangeEvent provided by Peer
    */
    public void onChildRemoved(StructureChangeEvent e) {
        getSession().getUiContentHandler().getHandlerForElement( getDefinitionElement()).onChildRemoved( e );
    }

    public boolean isSubContainer()
    {
        return true;
    }
}
