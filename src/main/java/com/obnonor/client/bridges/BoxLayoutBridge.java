/*
 * Drives an NBoxLayout from XML attributes. Orientation, pack and align names are converted
 * through parallel name/value tables into the layout's int settings, and each child's flex
 * attribute becomes its layout constraint.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NBoxLayout;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

public class BoxLayoutBridge extends LayoutBridge implements XmlTokens
{
    
    /**
     * Each values array pairs by index with its names array from XmlTokens. ALIGN_VALUES adds
     * STRETCH as a fourth entry, so the align names need a fourth name in matching position.
     */
    private static final int[] ORIENTATION_VALUES = { 
        NBoxLayout.HORIZONTAL, 
        NBoxLayout.VERTICAL 
    }; 
    
    private static final int[] PACK_VALUES = {
        NBoxLayout.START, 
        NBoxLayout.CENTER, 
        NBoxLayout.END 
    };

    private static final int[] ALIGN_VALUES = { 
        NBoxLayout.START, 
        NBoxLayout.CENTER, 
        NBoxLayout.END, 
        NBoxLayout.STRETCH 
    };

    protected void createLayoutManager()
    {
        setLayoutManager(new NBoxLayout());    
    }
    
    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        NBoxLayout layout = (NBoxLayout) getLayoutManager();
        String attributeName = e.getName();
        String attributeValue  = e.getNewValue();

        // Reference comparison on the attribute name; attributes other than these three are
        // ignored.
        if (attributeName == ORIENTATION) 
        { 
            layout.setOrientation(AttributeConverter.toIntFromEnum(attributeValue, ORIENTATION_NAMES, ORIENTATION_VALUES));
        }
        else if (attributeName == PACK) 
        { 
            layout.setPack(AttributeConverter.toIntFromEnum(attributeValue, PACK_NAMES, PACK_VALUES));
        }
        else if (attributeName == ALIGN) 
        { 
            layout.setAlignment(AttributeConverter.toIntFromEnum(attributeValue, BOX_ALIGN_NAMES, ALIGN_VALUES));
        }
    }

    public Object getConstraintForChild(ContainerBridge containerBridge)
    {
        Element element = containerBridge.getElement();
        String  flex = element.getAttribute(FLEX);
        // No flex attribute gives a null constraint for the child.
        Integer flexInteger = null;
        if (flex != null)
        {
            try
            {
                // Parsed as a decimal integer, so "2" gives 2, while "1.5" throws, prints a stack
                // trace and leaves the constraint null.
                flexInteger = new Integer(flex);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return flexInteger;
    }

}
