package com.obnonor.client.resolver;

import com.obnonor.xml.Element;

/**
 * Encapsulates information used by the client forward definition
 * resolver to perform in-place replacement of structured text.
 * <p>
 * The idea is that the resolver will know how to interact with
 * the DOM and replace structured text at its original location
 * within the DOM. So, this class provides descriptive information
 * to the resolver when addressing a particular replacement task.
 *
 */
public class ResolutionInfo
{

   /**
    * Flag indicating that the entire attribute should
    * be replaced by the resolved string.
    */
   public static final int WHOLE_ATTRIBUTE = 1;

   /**
    * Flag indicating that the entire text node should
    * be replaced by the resolved string.
    */
   public static final int WHOLE_TEXT_NODE = 2;


   /**
    * Only the two factory methods fill these fields. Fields that do not belong to the chosen type
    * stay null or 0.
    */
   private Element _sourceElement;
   private String  _attributeName;    // Only available during WHOLE_ATTRIBUTE
   private String  _textNode;   // Only available during WHOLE_TEXT_NODE
   private int     _resolutionType;
   /**
    * For WHOLE_ATTRIBUTE this stays 0, which looks the same as the first child. Check the
    * resolution type before trusting it.
    */
   private int     _nodeIndex; // Only available during WHOLE_TEXT_NODE


   /**
    * Static creator retrieves a ResolutionInfo instance that may be used
    * by the exception handler to rectify the current resolution task.
    *
    * @param   source
    *             DOM node containing structured text.
    * @param   attributeName
    *             attribute containing the structured text.
    * @return  initialized ResolutionInfo object.
    */
   public static ResolutionInfo createWholeAttributeReplacement(Element source,String attributeName) {
      // _textNode stays null and _nodeIndex stays 0 for this type.
      ResolutionInfo ri = new ResolutionInfo();
      ri._resolutionType = WHOLE_ATTRIBUTE;
      ri._attributeName  = attributeName;
      ri._sourceElement  = source;

      return ri;
   }


   /**
    * Static creator retrieves a ResolutionInfo instance that
    * may be used by the exception handler to rectify the
    * current resolution task.
    *
    * @param   source
    *          DOM node containing structured text. Used, along
    *          with nodeIndex, to locate the text node.
    * @param   textNode
    *          A copy of the text node. Additionally used by the resolver to
    *          help locate the text node (in the event that JavaScript, for
    *          example has added structured text within an arbitrary text node)
    * @param   nodeIndex
    *          Used primarily to locate text node to be replaced by resolved
    *          structured text.
    * @return  initialized ResolutionInfo object.
    */
   public static ResolutionInfo createWholeTextNodeReplacement(Element source, String textNode, int nodeIndex)
   {
      ResolutionInfo ri = new ResolutionInfo();
      // _attributeName stays null for this type.
      ri._resolutionType = WHOLE_TEXT_NODE;
      // ResolutionHandler passes the whole node value here, braces included.
      ri._textNode       = textNode;
      ri._sourceElement  = source;
      ri._nodeIndex      = nodeIndex;

      return ri;
   }


   // Prevent unintentional instantiation.
   private ResolutionInfo() {
   }



   /**
    * Returns the source forward definition element that is
    * being used as an argument to the current resolution task.
    *
    * @return  the source forward element for the current resolution task.
    */
   public Element getSourceElement() {
      return _sourceElement;
   }

   /**
    * Returns the attribute name to be replaced if the resolution type
    * is WHOLE_ATTRIBUTE.
    *
    * @return  the attribute name to be replaced.
    */
   public String getAttributeName() {
      // This is null unless the type is WHOLE_ATTRIBUTE.
      return _attributeName;
   }

   /**
    * Returns the actual text node contents to locate
    * if the resolutionType is WHOLE_TEXT_NODE.
    *
    * @return  the actual text node contents to locate
    */
   public String getTextNode() {
      // This is null unless the type is WHOLE_TEXT_NODE.
      return _textNode;
   }

   /**
    * Returns the resolution type chosen by the resolver
    * for the current resolution task.
    *
    * @return  one of WHOLE_ATTRIBUTE or WHOLE_TEXT_NODE.
    */
   public int getResolutionType() {
      return _resolutionType;
   }

   /**
    * Returns the DOM node index of the text node to be replaced.
    * This is more like a child index, since it denotes which child
    * node (of type text) of the element in question that the
    * resolver should verify against the supplied text node contents.
    *
    * @return    the DOM node index of the text node to be replaced.
    */
   public int getNodeIndex() {
      // This is only meaningful when the type is WHOLE_TEXT_NODE; otherwise it is 0.
      return _nodeIndex;
   }
}
