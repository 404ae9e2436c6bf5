package com.obnonor.client.tags;

import com.obnonor.client.XmlTokens;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

/**
 * Handles composite tags.  In contrast to a non-composite tag
 * a composite tag is made up of one of more other tags which
 * may or may not have already been painted.  This class
 * handles loading the CompositeTag's definition file and forwarding
 * that definition to the Parser.  It also takes the output of 
 * the CompositeTag's definition and forwards that information to
 * the CompositeTag. The output is the second level tag rendered
 * by the definition of the composite tag.  The composite's definition
 * file name is based on the name of the CompositeTag's class
 * with the string "Definition.xml" appended to it.
 * <br>
 */
public abstract class CompositeTagBridge extends StylesheetAwareTagImpl
{
  /**
   * One helper per tag instance; it holds per-instance state such as the parsed definition root
   * and URL context.
   */
  private CompositeComponentHelper _compositeHelper = new CompositeComponentHelper(this);
  
  /**
   * Initalizes the CompositeTagBridge.  This involves instructing the
   * helper to load the definition for the composite and to register this
   * object as an MCO. The definition document is then parsed and its
   * peer becomes the peer of this tag.
   */  
  public void init()
  {  
    _compositeHelper.initDelegate();
    
    try
    {
      // The definition tree is parsed as a child, and its peer becomes this tag's peer, so this
      // tag renders the definition's UI.
      AbstractTagImpl handler = getSession().getUiContentHandler().parseChild(getDefinitionElement());
    
      setPeer(handler.getPeer());
                  
      // Runs after setPeer, because attribute handling acts on the definition's peer.
      parseInitialAttributes(getElement());
      parseInitialChildren(getElement());
      super.init();
    }
    finally
    {
      _compositeHelper.initFinished();
    }
  }
  
  /**
   * Deletes references to this composite component.
   */
  public void unload()
  {
    _compositeHelper.unloadDelegate();
    super.unload();
  }

  /**
   * Called from MCO in definition.  Refires event on correct object.
   */  
  public void refireEvent()
  {
    _compositeHelper.refireEventDelegate();
  }

  /**
   * Returns the element that is named with the specified name from this
   * compositeComponent's definition document.
   * @param name of the element to find in the definition document.
   * @return Element with specified name, or null if no element exists
   *         with the name.
   */
  public Element getElementByName(String name)
  {
    return _compositeHelper.getElementByNameDelegate(name);
  }
  
  public void attributeSet(AttributeChangeEvent e)
  {
    // Reference comparison assumes the attribute names are interned tokens; the id is skipped
    // because initDelegate copies it onto the definition root.
    if (e.getName() != XmlTokens.ID)
    {
      _compositeHelper.attributeSetDelegate(e);
    }
  }

  public void onAttributeRemoved(AttributeChangeEvent e)
  {
    _compositeHelper.onAttributeRemovedDelegate(e);
  }

  /**
   * Returns the definition element.  If the definition has already
   * been loaded then return the cached version.
   */
  public Element getDefinitionElement()
  {
    return _compositeHelper.getDefinitionElementDelegate();
  }
  
  /**
   * A CompositeComponent's definition file name defaults to the name of the
   * CompositeComponent's class with "Definition.xml" appended to it.
   * Subclasses may override this method to use a different definition file.
   */
  protected String getDefinitionFileName()
  {
    return _compositeHelper.getDefinitionFileNameDelegate();
  }

  /**
   * Returns the tag's contents without any modifications
   * or parsing.
   */
  protected final String getRawDefinition()
  {
    return _compositeHelper.getRawDefinitionDelegate();
  }
  
  /**
   * Structure changes are forwarded to the handler of the definition root, so children are added
   * to the rendered definition UI.
   */
  public void onChildAdded(StructureChangeEvent e)
  {
    AbstractTagImpl handler = getSession().getUiContentHandler().getHandlerForElement(
        getDefinitionElement());
    
    handler.onChildAdded(e);    
  }
  
  public void onChildRemoved(StructureChangeEvent e)
  {
    AbstractTagImpl handler = getSession().getUiContentHandler().getHandlerForElement(
            getDefinitionElement());
    handler.onChildRemoved(e);    
  }
  
}
