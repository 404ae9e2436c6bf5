/*
 * Base for listeners that turn element-tree change events into update strings for a message
 * collector. The generate methods pick a MessageFormat template by event type and fill it with the
 * element's id attribute, a child index and the serialized content. Subclasses decide how the
 * strings are stored and call notifyOnChange after each one. The before hooks do nothing, so this
 * listener never rejects a change.
 */
package com.obnonor.protocol.util;

import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.text.MessageFormat;

public abstract class DomChangeList implements AttributeChangeListener, StructureChangeListener, NamespaceConstants {

    /**
     * Each template has a mustExist variant and a LAX variant without it, and the generate methods
     * below use only the LAX ones. In MessageFormat a doubled single quote prints one quote, so
     * id(''{0}'') becomes id('a') for id a.
     */
    public static final MessageFormat STRUCTURE_INSERT_AT =
  new MessageFormat("<xu:insert-at select=\"#{0}\" mustExist=\"true\" index=\"{1}\" >{2}</xu:insert-at>\n");
    public static final MessageFormat STRUCTURE_INSERT_AT_LAX =
  new MessageFormat("<xu:insert-at select=\"#{0}\" index=\"{1}\" >{2}</xu:insert-at>\n");
    public static final MessageFormat STRUCTURE_TEXT_REMOVE =
  new MessageFormat("<xu:remove-element select=\"id(''{0}'')/node()[{1}]\" mustExist=\"true\" />");
    public static final MessageFormat STRUCTURE_TEXT_REMOVE_LAX =
  new MessageFormat("<xu:remove-element select=\"id(''{0}'')/node()[{1}]\"  />");
    public static final MessageFormat STRUCTURE_ELEMENT_REMOVE =
  new MessageFormat("<xu:remove-element select=\"#{0}\" mustExist=\"true\" />");
    public static final MessageFormat STRUCTURE_ELEMENT_REMOVE_LAX =
  new MessageFormat("<xu:remove-element select=\"#{0}\"  />");
    public static final MessageFormat ATTRIBUTE_SET =
  new MessageFormat("<xu:set-attribute select=\"#{0}\" mustExist=\"true\"><xu:attribute name=\"{1}\" value=\"{2}\" /></xu:set-attribute>\n");
    public static final MessageFormat ATTRIBUTE_SET_LAX =
  new MessageFormat("<xu:set-attribute select=\"#{0}\" ><xu:attribute name=\"{1}\" value=\"{2}\" /></xu:set-attribute>\n");
    public static final MessageFormat ATTRIBUTE_REMOVE =
  new MessageFormat("<xu:remove-attribute select=\"id(''{0}'')/@{1}\" mustExist=\"true\" />");
    public static final MessageFormat ATTRIBUTE_REMOVE_LAX =
  new MessageFormat("<xu:remove-attribute select=\"id(''{0}'')/@{1}\" />");
    public static final MessageFormat CDATA =
  new MessageFormat("<![CDATA[{0}]]>");

    public static final MessageFormat REPLACE_ROOT_NODE =
  new MessageFormat("<xu:append select=\"/\" mustExist=\"true\">{0}</xu:append>");
  public static final MessageFormat REPLACE_ROOT_NODE_LAX =
    new MessageFormat("<xu:append select=\"/\">{0}</xu:append>");
  /**
   * Attribute read from elements to address them in every template.
   */
  public static final String ID = "id";


  private MessageCollector _messageCollector;

    public DomChangeList(MessageCollector m) {
        _messageCollector = m;

    }

    private final MessageCollector getMessageCollector() {
      return _messageCollector;
    }

    /**
     * The queue is looked up from the collector on each call rather than cached.
     */
    protected final BoundedVector getBoundedQueue() {
      return getMessageCollector().getQueue(MessageCollector.DOM);
    }

    protected final void notifyOnChange() {
      getMessageCollector().domChanged();
    }

    protected final String generateChildAddedString(StructureChangeEvent event) {

  Element sourceElement = event.getSourceElement();
  // type 1: text child
  if(event.getType() == StructureChangeEvent.TEXT_NODE) {
      // Any ]]> inside the text would close the CDATA section early, so it is split: the text
      // a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
      return STRUCTURE_INSERT_AT_LAX.format(new String[]{
        sourceElement.getAttribute(ID),
        String.valueOf(event.getIndex()),
        CDATA.format(new String[]{((String)event.getChange()).replace("]]>", "]]]]><![CDATA[>")})
      });
  }
  // type 0: element child
  else if (event.getType() == StructureChangeEvent.ELEMENT_NODE) {
      return STRUCTURE_INSERT_AT_LAX.format(new String[]{
        sourceElement.getAttribute(ID),
        String.valueOf(event.getIndex()),
        ((Element)event.getChange()).toXml(false)
      });
  }
  else {
      // Events of any other type append the serialized change element under the document root
      // instead of inserting it at an index.
      return REPLACE_ROOT_NODE_LAX.format(new String[]{((Element)event.getChange()).toXml(false)});
  }
    }

    protected final String generateChildRemovedString(StructureChangeEvent event) {

  // type 1: text child
  if(event.getType() == StructureChangeEvent.TEXT_NODE) {
      Element sourceElement = event.getSourceElement();
      // The event index is zero-based while XPath positions start at 1, so index 0 selects
      // node()[1].
      return STRUCTURE_TEXT_REMOVE_LAX.format(new String[]{sourceElement.getAttribute(ID), String.valueOf(event.getIndex() + 1)});
  }
  else  {
      Element childElement = (Element)event.getChange();
      // Element removals address the removed child by its own id, not by the parent's id.
      return STRUCTURE_ELEMENT_REMOVE_LAX.format(new String[]{childElement.getAttribute(ID)});
  }
    }

    public abstract void onChildRemoved(StructureChangeEvent event);

    protected final String generateAttributeSetString(AttributeChangeEvent event) {
  Element sourceElement = event.getSourceElement();
      // Only the new value passes through XmlUtils.encode before it lands inside the double-quoted
      // value attribute; the id and the name are inserted as they are.
      return ATTRIBUTE_SET_LAX.format(new String[]{sourceElement.getAttribute(ID), event.getName(), XmlUtils.encode(event.getNewValue())});
    }

    public abstract void onAttributeSet(AttributeChangeEvent event);

    protected final String generateAttributeRemovedString(AttributeChangeEvent event) {
  Element sourceElement = event.getSourceElement();
      return ATTRIBUTE_REMOVE_LAX.format(new String[]{sourceElement.getAttribute(ID), event.getName()});
    }

    public abstract void onAttributeRemoved(AttributeChangeEvent event);


    /**
     * Empty, so no change is vetoed here.
     */
    public final void beforeChildAdded(StructureChangeEvent event) throws ChangeRejectedException {
      //DO NOTHING
    }

    public final void beforeChildRemoved(StructureChangeEvent event) throws ChangeRejectedException {
      //DO NOTHING
    }

    public final void beforeAttributeRemoved(AttributeChangeEvent event) throws ChangeRejectedException {
      //DO NOTHING
    }

    public final void beforeAttributeSet(AttributeChangeEvent event) throws ChangeRejectedException {
      //DO NOTHING
    }

    public abstract StringBuffer getUpdatesAsString();

    public abstract void onChildAdded(StructureChangeEvent event);



}
