/*
 * Holds where a resolved value came from; instances are made only through two factories that set
 * the resolution type to WHOLE_ATTRIBUTE or WHOLE_TEXT_NODE and fill the matching fields.
 */
package com.obnonor.client.resolver;

import com.obnonor.xml.Element;

public class ResolutionInfo {

   public static final int WHOLE_ATTRIBUTE = 1;
   public static final int WHOLE_TEXT_NODE = 2;

   private Element _sourceElement;
   private String _attributeName;
   private String _textNode;
   private int _resolutionType;
   private int _nodeIndex;


   /**
    * Leaves _textNode null and _nodeIndex 0, so readers should check getResolutionType before
    * relying on those getters.
    */
   public static ResolutionInfo createWholeAttributeReplacement(Element element, String attributeName) {
      ResolutionInfo ri = new ResolutionInfo();
      ri._resolutionType = WHOLE_ATTRIBUTE;
      ri._attributeName = attributeName;
      ri._sourceElement = element;

      return ri;
   }

   /**
    * Leaves _attributeName null; the text stored is the value as passed in, braces included when
    * called from ResolutionHandler.
    */
   public static ResolutionInfo createWholeTextNodeReplacement(Element element, String textNode, int nodeIndex) {
      ResolutionInfo ri = new ResolutionInfo();
      ri._resolutionType = WHOLE_TEXT_NODE;
      ri._textNode = textNode;
      ri._sourceElement = element;
      ri._nodeIndex = nodeIndex;

      return ri;
   }

   private ResolutionInfo() {
   }

   public Element getSourceElement() {
      return _sourceElement;
   }

   public String getAttributeName() {
      return _attributeName;
   }

   public String getTextNode() {
      return _textNode;
   }

   public int getResolutionType() {
      return _resolutionType;
   }

   public int getNodeIndex() {
      return _nodeIndex;
   }
}
