/*
 * Keeps a table column component and its XML element in step in both directions. Attribute changes
 * on the element arrive through attributeSet and onAttributeRemoved and are applied to the
 * NColumn. Sort, width and selection changes reported by the column, and header resizes, are
 * written back to the element. createTableCrossSection must run first, since it builds the column,
 * its text-field editor and the default header that every other method reaches through getColumn.
 * A header button added as a child element replaces that default header and gets a resize
 * listener, which unload later detaches.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NEditor;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ColumnBridge extends TableCrossSectionBridge implements AttributeChangeListener, StructureChangeListener, XmlTokens, PropertyChangeListener {

	/**
	 * Bridge for the column's default text-field editor; unload passes the unload on to it so it
	 * is released with the column.
	 */
	private TextFieldBridge _editorBridge;

	/**
	 * Single resize listener shared by every header installed through onChildAdded, kept in a
	 * field so unload can remove it from the current header.
	 */
	private ComponentListener _headerListener;

	protected void createTableCrossSection() {
		 _headerListener = new HeaderListener();
     // An element named lockedColumn builds the column with the true flag; any other element name
     // uses the plain constructor.
     if (getElement().getLocalName().equals("lockedColumn")) {
     	setTableCrossSection(new NColumn(true, ((ClientSessionImpl)getSession()).getApplicationContext()));
     } else {
     	setTableCrossSection(new NColumn(((ClientSessionImpl)getSession()).getApplicationContext()));
     }
     
    // The default editor is configured through a TextFieldBridge with the tableEditor class, so it
    // gets the same attribute handling as other text fields.
    _editorBridge = new TextFieldBridge();
    NTextField label = new NTextField(((ClientSessionImpl)getSession()).getApplicationContext());
    _editorBridge.configureWithExistingComponent(getSession(), label, "textField", "tableEditor");
    ((NColumn)getTableCrossSection()).setEditor(label);
    ((NColumn)getTableCrossSection()).setHeader(new NButton(((ClientSessionImpl)getSession()).getApplicationContext()));
	}
	
	/**
	 * Releases the editor bridge and the header listener before delegating to the superclass
	 * unload.
	 */
	public void unload() {
		_editorBridge.unload();
		if (getColumn().getHeader() != null) {
			getColumn().getHeader().removeComponentListener(_headerListener);
		}
		super.unload();
	}
	
	public NColumn getColumn() {
		return (NColumn) getTableCrossSection();
	}

	/**
	 * Maps column property events to element write-backs: the sort order becomes the sort
	 * attribute plus a header class name, the width becomes its decimal string, and selection
	 * becomes TRUE or is removed when false.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String propertyName = e.getPropertyName();
		if (propertyName.equals(SORT)) {
			int newValue = ((Integer) e.getNewValue()).intValue();
			// sort order: 2 = ascending, 3 = descending, anything else = unsorted
			if (newValue == NColumn.SORT_ASCENDING) {
				writeBackAttribute(SORT, ASCENDING);
				setHeaderClassname(ASCENDING_CLASSNAME);
			} else if (newValue == NColumn.SORT_DESCENDING) {
				writeBackAttribute(SORT, DESCENDING);
				setHeaderClassname(DESCENDING_CLASSNAME);	
			} else {
				// Unsorted removes the attribute instead of writing a value, and clears both sort
				// class names from the header.
				writeBackRemoveAttribute(SORT);
				setHeaderClassname(null);	
			}
		} else if (propertyName.equals(WIDTH)) {
			writeBackAttribute(propertyName, String.valueOf(((Integer) e.getNewValue()).intValue()));
		} else if (propertyName.equals(SELECTED)) {
			if (((Boolean) e.getNewValue()).booleanValue()) { 
				writeBackAttribute(SELECTED, TRUE);
			} else {
				writeBackRemoveAttribute(SELECTED);
			}
		}
	}
	
	
	/**
	 * Looks up the bridge that owns the header button; if no bridge is registered for it, the
	 * class name is left as it is.
	 */
	private void setHeaderClassname(String newClassname) {
		NColumn column = getColumn();
    NButton header = column.getHeader();
    PanelBridge bridge = (PanelBridge) this.getUiContentHandler().getHandlerForPeer(header);
    if (bridge != null) {
	    String className = bridge.getElement().getAttribute(CLASSNAME);
	    // Both sort class names are stripped first, so switching from ascending to descending does
	    // not leave the old one behind.
	    className = PanelBridge.removeClassName(className, ASCENDING_CLASSNAME);
	    className = PanelBridge.removeClassName(className, DESCENDING_CLASSNAME);
	    if (newClassname != null) {
		    if (newClassname.equals(ASCENDING_CLASSNAME)) {
		    	className = PanelBridge.prependClassName(className, ASCENDING_CLASSNAME);
		    } else {
		    	className = PanelBridge.prependClassName(className, DESCENDING_CLASSNAME);
		    }
	    }
	    // The class attribute is written under the document's DOM lock, as the other DOM writes in
	    // these bridges are.
	    synchronized (getUiDocument().getDomSynchronizationObject()) {
	    	bridge.getElement().setAttribute(CLASSNAME, className);
	    }
    }
	}

	/**
	 * Applies an element attribute to the column, converting each value with AttributeConverter;
	 * attribute names not handled here go to the superclass.
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
		
		String attributeName = e.getName();
		String attributeValue = e.getNewValue();
  	NColumn column = getColumn();
		if (attributeName == WIDTH) {
			column.setWidth(AttributeConverter.toInteger(attributeValue));
		} else if (attributeName == EDITABLE) {
			column.setEditable(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == SORTABLE) {
			column.setSortable(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == VISIBLE) {
			column.setVisible(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == SORT) {
			// Values other than ascending and descending leave the current sort order unchanged,
			// unlike removing the attribute, which sets it to unsorted.
			if (attributeValue.equals(ASCENDING)) {
				column.setSortOrder(NColumn.SORT_ASCENDING);
			} else if (attributeValue.equals(DESCENDING)) {
				column.setSortOrder(NColumn.SORT_DESCENDING);
			}
		} else if (attributeName == SORT_PRIORITY) {
			column.setSortPriority(AttributeConverter.toInteger(attributeValue));
		} else if (attributeName == SORT_DEPTH) {
			column.setSortDepth(AttributeConverter.toInteger(attributeValue));
		} else if (attributeName == DATA_TYPE) {
			// Chooses the class the column sorts by, loading each class once into a static field
			// and reusing it. number, double and float all map to Double, and long and integer
			// both map to Long; an unknown data type leaves the sort class unchanged.
			if (attributeValue.equals(STRING)) {
				column.setSortClass(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
			} else if (attributeValue.equals(NUMBER)) {
				column.setSortClass(doubleClass == null ? doubleClass = classForName("java.lang.Double") : doubleClass);		
			} else if (attributeValue.equals("bigDecimal")) {
				column.setSortClass(bigDecimalClass == null ? bigDecimalClass = classForName("java.math.BigDecimal") : bigDecimalClass);
			} else if (attributeValue.equals("bigInteger")) {
				column.setSortClass(bigIntegerClass == null ? bigIntegerClass = classForName("java.math.BigInteger") : bigIntegerClass);
			} else if (attributeValue.equals("long")) {
				column.setSortClass(longClass == null ? longClass = classForName("java.lang.Long") : longClass);		
			} else if (attributeValue.equals("double")) {
				column.setSortClass(doubleClass == null ? doubleClass = classForName("java.lang.Double") : doubleClass);		
			} else if (attributeValue.equals("float")) {
				column.setSortClass(doubleClass == null ? doubleClass = classForName("java.lang.Double") : doubleClass);		
			} else if (attributeValue.equals("integer")) {
				column.setSortClass(longClass == null ? longClass = classForName("java.lang.Long") : longClass);		
			}
		} else if (attributeName == ALIGN_HORIZONTAL) {
			column.setAlignHorizontal(AttributeConverter.toIntFromEnum(attributeValue, LabelBridge.HORIZONTAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
		} else if (attributeName == ALIGN_VERTICAL) {
			column.setAlignVertical(AttributeConverter.toIntFromEnum(attributeValue, LabelBridge.VERTICAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
		} else if (attributeName == EDITOR) {
			// Resolves the attribute value to an element in the nxml document and converts it to
			// an NEditor peer; a null peer keeps the current editor.
			Element editorElement = AttributeConverter.toElement(attributeValue, 
        getSession().getDocumentRegistry().findDocument("nxml"));
			NEditor editor = (NEditor) getUiContentHandler().convertElementToPeer(editorElement, neditorClass == null ? neditorClass = classForName("com.obnonor.client.component.NEditor") : neditorClass);
			if (editor != null) {
				column.setEditor(editor); 
			}
		} else {
			super.attributeSet(e);
		}
	}
	
	 /**
	  * Resets each known attribute to a default when it is removed: width -1, not editable,
	  * sortable, visible, unsorted, priority -1, depth 0, String sorting, horizontal alignment -1
	  * and no editor. Vertical alignment has no case here and goes to the superclass.
	  */
	 public void onAttributeRemoved(AttributeChangeEvent e) {
		 String attributeName = e.getName();
		 NColumn column = getColumn();
	   if (attributeName == WIDTH) {
	    	column.setWidth(-1);
	    } else if (attributeName == EDITABLE) {
			column.setEditable(false);
	    } else if (attributeName == SORTABLE) {
			column.setSortable(true);
	    } else if (attributeName == VISIBLE) {
			column.setVisible(true);
	    } else if (attributeName == SORT) {
				column.setSortOrder(NColumn.SORT_UNSORTED);
	    } else if (attributeName == SORT_PRIORITY) {
				column.setSortPriority(-1);
	    } else if (attributeName == SORT_DEPTH) {
				column.setSortDepth(0);
	    } else if (attributeName == DATA_TYPE) {
				column.setSortClass(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
	    } else if (attributeName == ALIGN_HORIZONTAL) {
				column.setAlignHorizontal(-1);
	    } else if (attributeName == EDITOR) {
				column.setEditor(null); 
			} else {
	    	super.onAttributeRemoved(e);
	    }
  }


	/**
	 * Text children are ignored; an element child whose peer is an NButton becomes the header and
	 * starts reporting its resizes.
	 */
	public void onChildAdded(StructureChangeEvent e) {
		if (e.getType() == StructureChangeEvent.TEXT_NODE) {
			return;
		}
		Element childAdded = (Element) e.getChange();
		Object peerObject = getPeer(childAdded);
  	if (peerObject instanceof NButton) {
  		 getColumn().setHeader((NButton) peerObject);
  		 ((NButton) peerObject).addComponentListener(_headerListener);
     }
	}
	
	/**
	 * Only resizes are acted on: each one writes the header's new pixel width back as the width
	 * attribute, so a header resized to 120 pixels writes the string 120.
	 */
	private class HeaderListener implements ComponentListener {
		public void componentHidden(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
		}
		
		public void componentMoved(ComponentEvent e) {
		}
		
		public void componentResized(ComponentEvent e) {
			Component component = e.getComponent();
			writeBackAttribute(WIDTH, component.getSize().width + "");
		}
	}
	
	/**
	 * Lazily filled class cache, shared by all column bridges and set on first use in attributeSet
	 * or onAttributeRemoved.
	 */
	static Class stringClass;
	static Class doubleClass;
	static Class bigDecimalClass;
	static Class bigIntegerClass;
	static Class longClass;
	static Class neditorClass;

	/**
	 * Turns a missing class into an error rather than a checked exception, so the method can be
	 * called inside the conditional expressions above.
	 */
	static Class classForName(String c) {
		try {
			return Class.forName(c);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
