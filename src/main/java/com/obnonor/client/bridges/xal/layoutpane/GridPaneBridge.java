/*
 * Bridge for a pane laid out by NGridLayout. attributeSet maps column count, even spacing and gaps
 * onto the layout. getConstraintForChild builds a fresh NGridLayout.Constraint for each child from
 * span, grab, indent and alignment attributes.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.NGridLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

public class GridPaneBridge extends LayoutPaneBridge implements XalTokens {
	
	/**
	 * Positional codes for GRID_ALIGN_NAMES: the name at index i yields i.
	 */
	private static final int[] ALIGN_VALUES = { 0, 1, 2, 3 };

	
	public void attributeSet(AttributeChangeEvent aEvent) throws AttributeConversionException {
        NGridLayout nbGrid = (NGridLayout)this.getLayoutManager();

        String name = aEvent.getName();
        String value = aEvent.getNewValue();
        if (name == GRID_COLUMNS) {
            nbGrid.setColumns(AttributeConverter.toInteger(value));
        } else if (name == GRID_EVENLY_SPACE) {
            nbGrid.setEvenlySpace(AttributeConverter.toBoolean(value));
        } else if (name == VERTICAL_GAP) {
            nbGrid.setVGap(XalAttributeConverter.toMeasure(value));
        } else if (name == HORIZONTAL_GAP) {
            nbGrid.setHGap(XalAttributeConverter.toMeasure(value));
        } else {
            super.attributeSet(aEvent);
        }
    }
	
	
    protected void createLayoutManager() {
        this.setLayoutManager(new NGridLayout());
    }
	
	
	public Object getConstraintForChild(ContainerBridge child) {
		NGridLayout.Constraint constraint = new NGridLayout.Constraint();
		Element element = child.getElement();
		// name and value are updated before each lookup so the report names whichever attribute
		// failed.
		String name = null, value = null;
        // One try covers all seven attributes. The first conversion failure is reported and every
        // later attribute is skipped, leaving those fields at their Constraint defaults. The
        // partly filled constraint is still returned.
        try {
            name = COLUMN_SPAN;
            value = element.getAttribute(name);
            // An absent attribute leaves that field at its Constraint default.
            if (value != null) {
                constraint._colSpan = AttributeConverter.toInteger(value);
            }
            
            name = ROW_SPAN;
            value = element.getAttribute(name);
            if (value != null) {
                constraint._rowSpan = AttributeConverter.toInteger(value);
            }
            
            name = XalTokens.V_GRAB_SPACE;
            value = element.getAttribute(name);
            if (value != null) {
                constraint._grabVerticalSpace = AttributeConverter.toBoolean(value);
            }
            
            name = XalTokens.H_GRAB_SPACE;
            value = element.getAttribute(name);
            if (value != null) {
                constraint._grabHorizontalSpace = AttributeConverter.toBoolean(value);
            }
            
            name = XalTokens.H_INDENT;
            value = element.getAttribute(name);
            if (value != null) {
                constraint._horizontalIndent = XalAttributeConverter.toMeasure(value);
            }
            
            name = XalTokens.VALIGN;
            value = element.getAttribute(name);
            if (value != null) {
                // For example, the second name in GRID_ALIGN_NAMES gives _vAlign 1.
                constraint._vAlign = AttributeConverter.toIntFromEnum(value, GRID_ALIGN_NAMES, ALIGN_VALUES);
            }
            
            name = XalTokens.HALIGN;
            value = element.getAttribute(name);
            if (value != null) {
                constraint._hAlign = AttributeConverter.toIntFromEnum(value, GRID_ALIGN_NAMES, ALIGN_VALUES);
            }
        } catch (Exception e) {
            reportInvalidXmlException(name, value, element, e);
        }
        return constraint;
    }
}
