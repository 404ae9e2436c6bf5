package com.obnonor.client.tags.xal;

import com.obnonor.client.tags.StylesheetAwareTagImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

/**
* An MCO type that lives in it's own Mco space parsed from a seperate XAL file.
* CompositeTags are compound CORE components that contain their own XAL source.
*
*/
public abstract class CompositeTagBridge extends StylesheetAwareTagImpl {
    private CompositeComponentHelper _compositeHelper = new CompositeComponentHelper(this);

    public void init()
    {
        _compositeHelper.initDelegate();
        try
        {
            // Use the peer of the parsed definition element hierarchy.
            setPeer(getSession().getUiContentHandler().parseChild(getDefinitionElement()).getPeer());

            // First, set the necessary settings from the tag to pickup
            // any UI things.
            parseInitialAttributes(getElement());
            // Initial attributes and children are applied after the peer is set, so they reach the
            // definition's peer through the write-back methods.
            parseInitialChildren(getElement());
            super.init();
        }
        finally
        {
            // Pops the URL context pushed by initDelegate, even when init fails.
            _compositeHelper.initFinished();
        }
    }

    /**
    * Removes the definition document and this MCO from the session.
    */
    public void unload()
    {
        _compositeHelper.unloadDelegate();
        super.unload();
    }

    /**
    * Fires the current client event again with this tag's element as
    * its source.
    */
    public void refireEvent() {
        // The fireEvent result is dropped here, unlike in CompositeComponentBridge.
        _compositeHelper.refireEventDelegate();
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
    * Write back the attribute that was set to underlying composite component.
    *
    * @param e AttributeChangeEvent provided by Peer
    */
    public void attributeSet(AttributeChangeEvent e) {
         // Reference comparison: only the exact XmlTokens.ID instance is skipped, so the id is
         // never copied into the definition.
         if (e.getName()!=XmlTokens.ID)
        _compositeHelper.attributeSetDelegate( e );
    }

    /**
    * Remove attribute from underlying composite component
    *
    * @param e AttributeChangeEvent provided by Peer
    */
    public void onAttributeRemoved(AttributeChangeEvent e)
    {
        _compositeHelper.onAttributeRemovedDelegate( e );
    }

    /**
    * Returns the root element of the parsed definition, in which
    * "mco://this" and "mco:this" refer to this composite tag.
    */
    public Element getDefinitionElement() {
        return _compositeHelper.getDefinitionElementDelegate();
    }

    /**
     * return the default definition file name from the java classname.
     * Created so that this can be overriden if necessary by Composite components
     *
     * @return the Definition file name for this component.
     */
    protected String getDefinitionFileName()
    {
        return _compositeHelper.getDefinitionFileNameDelegate();
    }

    final protected String getRawDefinition()
    {
        return _compositeHelper.getRawDefinitionDelegate();
    }

    /**
    * Write back the add child event to underlying composite component.
    *
    * @param e StructureChangeEvent provided by Peer
    */
    public void onChildAdded(StructureChangeEvent e)
    {
        // The definition root's handler receives child additions, since it holds the peer in use.
        getSession().getUiContentHandler().getHandlerForElement(getDefinitionElement()).onChildAdded(e);
    }

    /**
    * Write back the remve child event to underlying composite component.
    *
    * @param e StructureChangeEvent provided by Peer
    */
    public void onChildRemoved(StructureChangeEvent e)
    {
        getSession().getUiContentHandler().getHandlerForElement(getDefinitionElement()).onChildRemoved(e);
    }

    public boolean isSubContainer()
    {
        return true;
    }
}
