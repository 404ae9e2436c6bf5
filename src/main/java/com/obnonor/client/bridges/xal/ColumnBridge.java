/*
 * Keeps a column element of the UI document and its NColumn peer in step in both directions.
 * createTableCrossSection builds the NColumn, a default text-field editor and a header button.
 * attributeSet and onAttributeRemoved turn attribute changes into NColumn setter calls.
 * propertyChange and HeaderListener write changes made on the control (sort, width, selection,
 * header resizing) back as attributes. Child elements whose peers are an NButton or an NColumn
 * become the header or nested columns. The sort-class fields are static, so all instances share
 * them.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NEditor;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.treetable.NCellRenderer;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A bridge class that coordinates between a DOM Element representing a Column
 *  and an actual NColumn object that will be rendered.
 */
public class ColumnBridge extends TableCrossSectionBridge implements
    AttributeChangeListener,
    StructureChangeListener,
    XalTokens,
    PropertyChangeListener
{

  /* The bridge for the column's default editor. */
   private TextFieldBridge _editorBridge;

  /* Listens for resizing of the header */
  private ComponentListener _headerListener;

  /**
   * Interned because attributeSet and onAttributeRemoved compare names with ==, which only matches
   * the same string instance; an equal but distinct string would fall through to the superclass.
   */
  private static String ROW_SPAN = "rowSpan".intern();

  private static String GRID_ROW_SPAN = "gridRowSpan".intern();

  /**
   * create a new instance of NColumn.
   */
  protected void createTableCrossSection() {
    /* Set up the header component listener. */
    _headerListener = new HeaderListener();

    // The local name "lockedColumn" picks the locked constructor; every other element name gives
    // an ordinary column.
    if (getElement().getLocalName().equals("lockedColumn"))
    {
	    setTableCrossSection(new NColumn(true, ((ClientSessionImpl) getSession()).getApplicationContext()));
    } else {
	    setTableCrossSection(new NColumn(((ClientSessionImpl) getSession()).getApplicationContext()));
    }

    /* Create and configure the default editor as a plain text field. */
    _editorBridge = new TextFieldBridge();
    // The default editor is configured through its own bridge as a "textField" with class
    // "tableEditor" in this element's namespace. An EDITOR attribute can later replace it, and
    // removing that attribute sets the editor to null rather than restoring this one.
    NTextField editor = new NTextField(((ClientSessionImpl) getSession()).getApplicationContext());
    _editorBridge.configureWithExistingComponent(getSession(),
      editor, "textField",
      "tableEditor", getElement().getNamespaceUri());
    getColumn().setEditor(editor);

    /* Create a default label for the header. */
    getColumn().setHeader(new NButton(((ClientSessionImpl) getSession()).getApplicationContext()));
  }

  /**
   * Release reference and event listeners.
   */
  public void unload() {

    // The editor bridge is unloaded first. The header listener is detached only if a header
    // exists, and the column is cleaned up before the superclass releases the rest.
    _editorBridge.unload();

    NColumn column = (NColumn) getTableCrossSection();
    if (column.getHeader() != null) {
      column.getHeader().removeComponentListener(_headerListener);
    }
    column.cleanupColumn();
    super.unload();
  }


  /**
   * Get the value of column.
   * @return Value of column.
   */
  public NColumn getColumn() {
    return (NColumn) getTableCrossSection();
  }

  /**
   * Called when properties on the NColumn
   * control change; writes the new values
   * back to the element's attributes.
   * @param e Information about the event.
   */
  public void propertyChange(PropertyChangeEvent e) {
    String attr = e.getPropertyName();
    // For a sort change, SORT_DESCENDING writes SORT=DESCENDING and marks the header with
    // DESCENDING_CLASSNAME. Any value other than the two named orders removes the attribute and
    // clears both sort class names.
    if (attr.equals(SORT)) {
      int sortValue = ((Integer) e.getNewValue()).intValue();
      // 2 = ascending, 3 = descending, anything else = unsorted
      if (sortValue == NColumn.SORT_ASCENDING) {
        writeBackAttribute(SORT,ASCENDING);
        setHeaderClassname(ASCENDING_CLASSNAME);
      } else if (sortValue == NColumn.SORT_DESCENDING) {
        writeBackAttribute(SORT,DESCENDING);
        setHeaderClassname(DESCENDING_CLASSNAME);
      } else {
        writeBackRemoveAttribute(SORT);
        setHeaderClassname(null);
      }
    } else if (attr.equals(WIDTH)) {
      // Width is written as a bare integer, so 120 becomes "120". HeaderListener instead appends
      // "px".
      writeBackAttribute(attr,
          String.valueOf(((Integer)e.getNewValue()).intValue()));
    } else if (attr.equals(SELECTED)) {
      // Deselection removes the attribute instead of writing a false value.
      if (((Boolean) e.getNewValue()).booleanValue())
        writeBackAttribute(SELECTED, TRUE);
      else
        writeBackRemoveAttribute(SELECTED);
    }
  }


  /*
   * set the classname on the header button of the specifed column to represent the new sort state
   */
  private void setHeaderClassname(String classname) {

    NButton header = getColumn().getHeader();
    // The header's bridge is looked up from its peer and cast to PanelBridge. If no bridge is
    // registered, the class name is left untouched.
    PanelBridge peerHandler = (PanelBridge)getUiContentHandler().getHandlerForPeer(header);

    if(peerHandler != null) {
      String className = peerHandler.getElement().getAttribute(CLASSNAME);
      // Both sort names are stripped before at most one is prepended, so the header never carries
      // both. For example, a header already holding ASCENDING_CLASSNAME that is set to
      // DESCENDING_CLASSNAME ends up with only DESCENDING_CLASSNAME in front of its other names.
      className = PanelBridge.removeClassName(className,ASCENDING_CLASSNAME);
      className = PanelBridge.removeClassName(className,DESCENDING_CLASSNAME);
      // if classname argument is null, we simply want to leave className without
      // ascending or descending class names.
      if(classname!=null) {
        if(classname.equals(ASCENDING_CLASSNAME)) {
          className = PanelBridge.prependClassName(className,ASCENDING_CLASSNAME);
        } else {
          //Assume DESCENDING if not ascending
          className = PanelBridge.prependClassName(className,DESCENDING_CLASSNAME);
        }
      }

      // The attribute is set while holding the document's DOM synchronization object.
      synchronized(getUiDocument().getDomSynchronizationObject()) {
        peerHandler.getElement().setAttribute(CLASSNAME,className);
      }
    }
  }

  /**
   * An attribute has been added or changed.
   * @param e Information about the event.
   */
  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    String name = e.getName();
    String value = e.getNewValue();
    NColumn column = getColumn();

    // Width parsing example: "1.5em" drops the last two characters, so toFloat("1.5") gives 1.5
    // with kind 1. "20%" goes through toPercentageMeasure with kind 3. Anything else, such as
    // "120px", goes through toMeasure as an absolute width.
    if (name == WIDTH) {
    /* "em", "ex" and "%" widths are relative (kinds 1, 2 and 3);
         anything else is taken as an absolute measure. */
      if (value.endsWith("em")) {
        column.setRelativeWidth(AttributeConverter.toFloat(value.substring(0, value.length() - 2)),
                1);
      } else if (value.endsWith("ex")) {
        column.setRelativeWidth(AttributeConverter.toFloat(value.substring(0, value.length() - 2)),
                2);
      } else if (value.endsWith("%")) {
        column.setRelativeWidth(XalAttributeConverter.toPercentageMeasure(value), 3);
      } else {
        column.setWidth(XalAttributeConverter.toMeasure(value));
      }
    } else if (name == EDITABLE) {
      column.setEditable(AttributeConverter.toBoolean(value));
    } else if (name == SORTABLE) {
      column.setSortable(AttributeConverter.toBoolean(value));
    } else if (name == VISIBLE) {
      column.setVisible(AttributeConverter.toBoolean(value));
    } else if (name == AUTOWRAP) {
      column.setAutoWrap(AttributeConverter.toTriState(value));
    } else if (name == AUTOWRAPTYPE) {
      // A null type gives -1, the same value used when the attribute is removed.
      if (value != null) {
        column.setAutoWrapType(AttributeConverter.toIntFromEnum(value, LabelBridge.AUTO_WRAP_TYPE_NAMES, LabelBridge.AUTO_WRAP_TYPE_VALUES));
      } else {
        column.setAutoWrapType(-1);
      }
    } else if (name == SORT) {
      // A SORT value other than ASCENDING or DESCENDING leaves the current sort order unchanged.
      if (value.equals(ASCENDING)) {
        column.setSortOrder(NColumn.SORT_ASCENDING);
      } else if (value.equals(DESCENDING)) {
        column.setSortOrder(NColumn.SORT_DESCENDING);
      }
    } else if (name == SORT_PRIORITY) {
      column.setSortPriority(AttributeConverter.toInteger(value));
    } else if (name == SORT_DEPTH) {
      column.setSortDepth(AttributeConverter.toInteger(value));
    } else if (name == DATA_TYPE) {
      if (value.equals(STRING)) {
        // Each sort class is loaded once into a static field on first use. number, double and
        // float all map to Double, and long and integer both map to Long. An unlisted data type
        // leaves the sort class unchanged.
        column.setSortClass((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass);
      } else if (value.equals(NUMBER)) {
        column.setSortClass((doubleClass == null) ? (doubleClass = classForName("java.lang.Double")) : doubleClass);
      } else if (value.equals("bigDecimal")) {
        column.setSortClass((bigDecimalClass == null) ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass);
      } else if (value.equals("bigInteger")) {
        column.setSortClass((bigIntegerClass == null) ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass);
      } else if (value.equals("long")) {
        column.setSortClass((longClass == null) ? (longClass = classForName("java.lang.Long")) : longClass);
      } else if (value.equals("double")) {
        column.setSortClass((doubleClass == null) ? (doubleClass = classForName("java.lang.Double")) : doubleClass);
      } else if (value.equals("float")) {
        column.setSortClass((doubleClass == null) ? (doubleClass = classForName("java.lang.Double")) : doubleClass);
      } else if (value.equals("integer")) {
        column.setSortClass((longClass == null) ? (longClass = classForName("java.lang.Long")) : longClass);
      }
    } else if (name == ALIGN_HORIZONTAL) {
      column.setAlignHorizontal(AttributeConverter.toIntFromEnum(value, LabelBridge.HORIZONTAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
    } else if (name == ALIGN_VERTICAL) {
      column.setAlignVertical(AttributeConverter.toIntFromEnum(value, LabelBridge.VERTICAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
    } else if (name == KEY_MATCH_COLUMN) {
      column.setKeyMatch(AttributeConverter.toBooleanFromTriState(value, false));
    } else if (name == EDITOR) {
      // The value is resolved to an element of the "ui" document and then to its handler. The
      // editor is replaced only when that handler is an AwtComponentBridge whose component is an
      // NEditor; otherwise the current editor stays.
      Element element = AttributeConverter.toElement(value,
          getSession().getDocumentRegistry().findDocument("ui"));
      AbstractTagImpl handler = getUiContentHandler().getHandlerForElement(element);
      if (handler instanceof AwtComponentBridge) {
        Container c = ((AwtComponentBridge)handler).getUiComponent();
        if (c instanceof NEditor) {
          column.setEditor((NEditor)c);
        }
      }
    } else if (name == RENDERER) {
      Element element = AttributeConverter.toElement(value,
          getSession().getDocumentRegistry().findDocument("ui"));
      AbstractTagImpl handler = getUiContentHandler().getHandlerForElement(element);
      if (handler instanceof AwtComponentBridge) {
        Container c = ((AwtComponentBridge)handler).getUiComponent();
        if (c instanceof NCellRenderer) {
          // The renderer is registered under the referenced element's ID attribute, and only when
          // its component is an NCellRenderer.
          column.setRenderer(element.getAttribute(ID), (NCellRenderer)c);
        }
      }
    } else if (name == GRID_ROW_SPAN) {
      // Both span attributes drive the same setter, so whichever was set last wins.
      column.setRowSpan(AttributeConverter.toInteger(value));
    } else if (name == ROW_SPAN) {
      column.setRowSpan(AttributeConverter.toInteger(value));
    } else {
      // Names not handled here, including SELECTED, go to the superclass.
      super.attributeSet(e);
    }
  }


  /**
   * An attribute setting is removed.
   * @param e Information about the event.
   */
  public void onAttributeRemoved(AttributeChangeEvent e) {
    // Removal restores defaults: width -1, not editable, sortable, visible, unsorted, sort
    // priority -1, depth 0 and String sorting. ALIGN_VERTICAL, RENDERER and the span attributes
    // have no branch here and reach the superclass.
    String name = e.getName();
    NColumn column = getColumn();
    if (name == WIDTH) {
      column.setWidth(-1);
    } else if (name == EDITABLE) {
      column.setEditable(false);
    } else if (name == SORTABLE) {
      column.setSortable(true);
    } else if (name == VISIBLE) {
      column.setVisible(true);
    } else if (name == AUTOWRAP) {
      column.setAutoWrap(-1);
    } else if (name == AUTOWRAPTYPE) {
      column.setAutoWrapType(-1);
    } else if (name == SORT) {
      column.setSortOrder(NColumn.SORT_UNSORTED);
    } else if (name == SORT_PRIORITY) {
      column.setSortPriority(-1);
    } else if (name == SORT_DEPTH) {
      column.setSortDepth(0);
    } else if (name == DATA_TYPE) {
      column.setSortClass((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass);
    } else if (name == ALIGN_HORIZONTAL) {
      column.setAlignHorizontal(-1);
    } else if (name == KEY_MATCH_COLUMN) {
      column.setKeyMatch(false);
    } else if (name == EDITOR) {
      column.setEditor(null);
    } else {
      super.onAttributeRemoved(e);
    }
  }


  /**
   * Called when a child element is added to this document element.
   * @param e The event containing information about the change.
   */
  public void onChildAdded(StructureChangeEvent e) {
    // Text nodes have no peer and are ignored. For element children, the peer's type decides the
    // role.
    if (e.getType() == StructureChangeEvent.TEXT_NODE) { return; }
    Object child = getPeer((Element)e.getChange());
    // The header listener is attached here, so later header resizes write the width back. unload
    // detaches it from whatever header the column holds then.
    if (child instanceof NButton) {
      getColumn().setHeader((NButton)child);
      ((NButton)child).addComponentListener(_headerListener);
    } else if (child instanceof NColumn) {
      getColumn().addChildColumn((NColumn) child);
    }
  }


  /**
   * Called when a child element is removed from this document element.
   * @param e The event containing information about the change.
   */
  public void onChildRemoved(StructureChangeEvent e) {
    if (e.getType() == StructureChangeEvent.TEXT_NODE) { return; }
    Object child = getPeer((Element)e.getChange());
    if (child != null)
    {
      NColumn column = getColumn();
      if (child instanceof NButton)
      {
        // Header removal goes through the column's tree table rather than through the column
        // itself.
        column.getTreeTable().removeHeader(column);
      }
      else if (child instanceof NColumn)
      {
        // A nested column peer is detached from this column, mirroring addChildColumn in
        // onChildAdded.
        column.removeChildColumn((NColumn) child);
      }
    }
  }


  /**
   * The checked ClassNotFoundException is rethrown as a NoClassDefFoundError, so callers need no
   * throws clause.
   */
  private static Class classForName(String className){
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * These lazily filled caches are shared by every ColumnBridge, and the ternaries in attributeSet
   * and onAttributeRemoved fill them on first use.
   */
  static Class doubleClass;
  static Class bigDecimalClass;
  static Class bigIntegerClass;
  static Class longClass;


  /**
   * A ComponentListener implementation that writes
   * the new width back to the element when the
   * column header component is resized.
   */
  private class HeaderListener implements ComponentListener {

    public void componentHidden(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * The header's current pixel width is written with a "px" suffix, so a header resized to 85
     * pixels writes "85px". Hide, show and move events are ignored.
     */
    public void componentResized(ComponentEvent e) {
      Component component = e.getComponent();
      writeBackAttribute(WIDTH, String.valueOf(component.getSize().width)
          + "px");
    }
  }

  /**
   * stringClass is the sort class used for STRING and restored when DATA_TYPE is removed.
   */
  static Class stringClass;
}
