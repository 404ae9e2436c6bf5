/*
 * Binds a StackLayout to XML attributes. Orientation, pack and align are each mapped from a name
 * list to an int and passed to the layout, and each child's flex attribute becomes its constraint.
 * createLayoutManager must have run before attributeSet casts the manager.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.EditorLabels;
import unnamed.StackLayout;

public class BoxLayoutBridge extends LayoutBridge implements EditorLabels {

    /**
     * These int arrays are read in parallel with the name lists passed beside them in
     * attributeSet, so their order must follow those lists.
     */
    private static final int[] orientationValues =
    {
        1, 0
    };
    private static final int[] alignmentXValues =
    {
        0, 2, 1
    };
    private static final int[] alignmentYValues =
    {
        0, 2, 1, 4
    };

    protected void createLayoutManager() {
        this.setLayoutManager(new StackLayout());
    }

    public void attributeSet(AttributeChangeEvent aev) throws AttributeConversionException {
        StackLayout layout = (StackLayout) this.getLayoutManager();

        String name = aev.getName();
        String value = aev.getNewValue();

        // Reference comparison: the event's name must be the same String instance as the constant,
        // and any other name is ignored.
        if (name == orientation) {
            layout.setAxis(AttributeConverter.toIntFromEnum(value, orientations, orientationValues));
        } else if (name == pack) {
            layout.setDistribution(AttributeConverter.toIntFromEnum(value, alignValues, alignmentXValues));
        } else if (name == align) {
            layout.setAlignment(AttributeConverter.toIntFromEnum(value, alignValuesStretch, alignmentYValues));
        }
    }

    public Object getConstraintForChild(ContainerBridge cont) {
        Element contentXml = cont.getElement();
        String str = contentXml.getAttribute(flex);
        // The constraint is null when flex is absent or is not a decimal integer. For example, "2"
        // yields 2, while "abc" throws NumberFormatException, whose trace is printed before null
        // is returned.
        Integer result = null;
        if (str != null) {
            try {
                result = new Integer(str);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
