/*
 * Builds a ColorGradient once, in init, from the element's x1, x2, y1 and y2 percentage attributes
 * and its stop children, and getGradient hands that object out; the gradient is null until init
 * has run. Each attribute is converted in its own try block, so a bad value is reported while the
 * remaining ones are still applied. An absent attribute leaves the gradient's own setting in
 * place.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.util.Vector;

import unnamed.ColorGradient;
import unnamed.PropertyNames;

public class GradientBridge extends AbstractTagImpl implements PropertyNames {

    private ColorGradient gradient;

    public void init() {
        Element element = getElement();
        gradient = new ColorGradient();
        String value = element.getAttribute(x1);
        try {
            if (value != null) gradient.setXOffset(AttributeConverter.toPercentage(value));
        } catch (AttributeConversionException e) {
            reportInvalidXmlException(x1, value, element, e);
        }
        value = element.getAttribute(x2);
        try {
            if (value != null) gradient.setXScale(AttributeConverter.toPercentage(value));
        } catch (AttributeConversionException e) {
            reportInvalidXmlException(x2, value, element, e);
        }
        value = element.getAttribute(y1);
        try {
            if (value != null) gradient.setYOffset(AttributeConverter.toPercentage(value));
        } catch (AttributeConversionException e) {
            reportInvalidXmlException(y1, value, element, e);
        }
        value = element.getAttribute(y2);
        try {
            if (value != null) gradient.setYScale(AttributeConverter.toPercentage(value));
        } catch (AttributeConversionException e) {
            reportInvalidXmlException(y2, value, element, e);
        }
        // Children whose local name is not stop are skipped.
        Vector kids = element.getChildren();
        for (int n = 0; n < kids.size(); ++n) {
            Element kid = (Element)kids.elementAt(n);
            if (kid.getLocalName().equals(stop)) {
                String kidValue = kid.getAttribute(offset);
                double stopOffset;
                Color color;
                try {
                    // The offset and the color must both convert. If either fails, the error is
                    // reported and continue skips addStop, so no stop with a half-read value is
                    // added.
                    stopOffset = AttributeConverter.toPercentage(kidValue);
                    kidValue = kid.getAttribute(stopColor);
                    color = AttributeConverter.toColor(kidValue);
                } catch (AttributeConversionException e) {
                    reportInvalidXmlException(offset, kidValue, kid, e);
                    continue;
                }
                gradient.addStop(stopOffset, color);
            }
        }
    }

    public ColorGradient getGradient() {
        return gradient;
    }
}
