package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;

import java.awt.Color;

/**
 * This is an interface that holds functions that parse measure information
 * such as widthXX attributes. Due to the complexity of parsing these attributes
 * it was made so that individual implementations could make their specific
 * a UI toolkit in UI independent ways.
 */

public interface AttributeValueConverter
{
    /**
     * Returns a valid measure. If there is no possible scalar value for this measure (eg, "SomeText")
     * then 0 is returned.
     * 
     * @param measure The measure to return a scalar value for.
     * @return an integer value for that measure, or 0 if it could be interpreted as null value.
     * @throws AttributeConversionException
     */
    public int getMeasure(String measure) throws AttributeConversionException;

    /**
     * A utility method that returns an array that represents lower and upper
     * bounds for a given compound width. If there is
     * no hint of the maximum and minimum bounds then it shold return an
     * array where maximum and minimum are equal to some preferred scalar
     * value. The values will be in the following order:<br>
     * <br>
     * int[0] shall be the preferred value, int[1] shall be the minimum value, and
     * int[2] shall be the maximum value.
     *
     * @param measure Measure to return bounding values for.
     * @return An array of ints with the minimum then maximum layout sizes
     * that were parsed from a measure String. Note that the implementation
     * is free to interpret the values but all arrays will be all present with 
     * either a minimum and maximum or a value and a zero.
     * @throws AttributeConversionException
     */
    public int[] getBoundingMeasures(String measure) throws AttributeConversionException;

    /**
     * Returns the color object for a color string.
     * @param color The Color to parse
     * @return a Color object for the color argument or null if it could not be parsed.
     * @throws AttributeConversionException
     */
    public Color getColor(String color) throws AttributeConversionException;

    /**
     * Returns an array of color objects that represent the minimum and maximum appropriate colors.
     * If no minimum or maximum is specified then an implementation is free to provide either
     * a single color or two of the same color.<br>
     * <br>
     * The colors will be in the following order:<br>
     * <br>
     * Color[0] shall be the minimum and Color[1] shall be the maximum.<br>
     *
     *
     * @param color The color string to parse in the format [Minimum Color],[Maximum Color]
     * @return an array of colors.
     * @throws AttributeConversionException
     */
    public Color[] getBoundingColors(String color) throws AttributeConversionException;

    /**
     * Returns a background color specification based on the color input.
     * 
     * @param color A regular parse-able color
     * @param session The client session.
     * @return A Background or Color object to be set on the UI Peer.
     * @throws AttributeConversionException
     */
    public Object getBackgroundColor(String color, ClientSession session) throws AttributeConversionException;


    /**
     * Given a list of values that a basicCompoundAttribute parses this
     * function must return a corresponding array of boundings.
     * <br>
     * Each array will be for each element. So if, for example, the value was
     * "400,400", and the following valueset was passed in;
     *
     * {{"100","150","200"},{"200","400","400"}}
     *
     * The function call will return {"200", "400"}.
     *
     * @throws AttributeConversionException
     */

    public String[] getBoundingValues(String value, String[] valueSet) throws AttributeConversionException;

}
