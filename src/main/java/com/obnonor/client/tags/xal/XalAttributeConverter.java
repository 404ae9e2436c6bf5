package com.obnonor.client.tags.xal;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.GradientTagHandler;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class XalAttributeConverter implements AttributeValueConverter 
{
	/**
	 * A single shared instance, handed out by getAttributeValueConverter. The class has no
	 * instance state.
	 */
	private static AttributeValueConverter s_instance = new XalAttributeConverter();

	// Indexed in parallel with XalTokens.COLOR_NAMES.
	private static final Color[] s_colorValues = {    Color.black,	 Color.blue,       
													  Color.cyan,	 Color.darkGray, 
													  Color.gray,    Color.green,   
                                                      Color.lightGray,Color.magenta, 
                                                      Color.orange,  Color.pink,      
                                                      Color.red,Color.white,Color.yellow,
                                                      //cyan, magenta, green, maroon, navy, olive, purple, silver, teal.
                                                      new Color(0,255,255), new Color(255, 0, 255), 
                                                      new Color(0, 255, 0), new Color(128, 0, 0),
                                                      new Color(0, 0, 128), new Color(128, 128, 0),
                                                      new Color(128, 0, 128), new Color(192, 192, 192),
                                                      new Color(0, 128, 128),
                                                      //activeCaptionBorder, activeCaption, 
                                                      SystemColor.activeCaptionBorder, SystemColor.activeCaption,
                                                      SystemColor.control, SystemColor.activeCaptionText, 
                                                      SystemColor.inactiveCaptionBorder, SystemColor.inactiveCaptionText, 
                                                      SystemColor.controlHighlight, SystemColor.infoText, 
                                                      SystemColor.info, SystemColor.menu,
                                                      SystemColor.menuText, SystemColor.controlDkShadow,
                                                      SystemColor.desktop, SystemColor.scrollbar,
                                                      SystemColor.textHighlightText, SystemColor.textHighlight,
                                                      SystemColor.window, SystemColor.windowText,
                                                      SystemColor.controlShadow, SystemColor.inactiveCaption,
                                                      SystemColor.controlText, SystemColor.textInactiveText,
                                                      //control, controlHighlight, controlLtHighlight 
                                                      SystemColor.control, SystemColor.controlHighlight,
                                                      SystemColor.controlLtHighlight, 
                                                      //controlShadow, windowBorder, window
                                                      SystemColor.controlShadow, SystemColor.windowBorder,
                                                      SystemColor.window};

	// Indexed in parallel with XalTokens.CURSOR_NAMES.
	private static final int[] s_cursorConstants = {Cursor.HAND_CURSOR, 
												Cursor.CROSSHAIR_CURSOR, 
												Cursor.E_RESIZE_CURSOR, 
												Cursor.W_RESIZE_CURSOR, 
												Cursor.S_RESIZE_CURSOR, 
												Cursor.N_RESIZE_CURSOR, 
												Cursor.NE_RESIZE_CURSOR, 
												Cursor.NW_RESIZE_CURSOR, 
												Cursor.SE_RESIZE_CURSOR, 
												Cursor.SW_RESIZE_CURSOR, 
												Cursor.TEXT_CURSOR, 
                                                Cursor.MOVE_CURSOR, 
                                                Cursor.DEFAULT_CURSOR,
                                                Cursor.WAIT_CURSOR };

	private static Hashtable s_colorNameToColorMap = new Hashtable();

	/**
	 * Builds the name lookup from two parallel arrays. Every index of s_colorValues must have a
	 * name at the same index in XalTokens.COLOR_NAMES, or class initialisation fails. If a name
	 * appears twice, the later color wins.
	 */
	static
	{
		for (int i = 0; i < s_colorValues.length; i++)
		{
			s_colorNameToColorMap.put (XalTokens.COLOR_NAMES[i], s_colorValues[i]);
		}
	}

	/**
	 * This static method converts the string to a cursor.
	 */
	public static Cursor toCursor (String cursorValue) throws AttributeConversionException 
	{
		// A null value is also rejected here, before any comparison with the names.
		if (AttributeConverter.isEmptyOrNull(cursorValue))
		{
			throw new AttributeConversionException(
										cursorValue, 
										"cursor", 
										null);
		}

		// Stays -1 unless an exact, case-sensitive match is found.
		int index = -1;

		for (int i = 0; i < XalTokens.CURSOR_NAMES.length; i++)
		{
			if (cursorValue.equals(XalTokens.CURSOR_NAMES[i]))
			{
				index = i;
				break;
			}
		}

		if (index == -1)
		{
			throw new AttributeConversionException(
										cursorValue, 
										"cursor", 
										null);
		}

		// s_cursorConstants must stay in the same order as XalTokens.CURSOR_NAMES. If the names
		// array is longer, a match past the end of the constants throws
		// ArrayIndexOutOfBoundsException.
		return Cursor.getPredefinedCursor(s_cursorConstants[index]);
	}


	/**
	 * Returns -1 for an empty value, 1 for the true value and 0 for the false value.
	 */
	public static int toTriState(	String conversionValue, 
									String trueValue, 
									String falseValue) 
			throws AttributeConversionException
	{
		// Only a value that is neither empty, trueValue nor falseValue is an error. The comparison
		// is case-sensitive.
		if (AttributeConverter.isEmptyOrNull( conversionValue ))
		{
			return -1;
		}
		else if (conversionValue.equals(trueValue))
		{
			return 1;
		}
		else if (conversionValue.equals(falseValue))
		{
			return 0;
		}
		else
		{
			throw new AttributeConversionException(
										conversionValue, 
										"tristate", 
										null);
		}
	}

	/**
	 * @param percentageString A String in the format n% 
	 *          where n is a float with no trailing sign or exponent. 
	 * @return Float percentage value.
	 */
	public static float toPercentageMeasure( String percentageString )
		throws AttributeConversionException
	{
		// This call throws NullPointerException on a null value rather than a conversion
		// exception.
		if (!percentageString.endsWith("%"))
		{
			throw new AttributeConversionException(
										percentageString, 
										"percentage measure", 
										null);
		}

		float percentageMeasure = 
			AttributeConverter.toFloat( percentageString.substring(0, 
				percentageString.length()-1) ); // Remove % from end of value.

		// Returns a fraction, so "50%" gives 0.5.
		return percentageMeasure / 100;
	}

	/**
	* Converts an previously validated string to a measure. This method DOES NOT
	* check that the string is formatted properly to begin with.
	 * @return Measure value in pixels.
	*/
	public static int toMeasure (String measureValue) throws AttributeConversionException
	{
		// Pixel value
		if (measureValue.endsWith("px"))
		{
			// "px" is only stripped, and the integer conversion below parses the rest, so a
			// fractional px value goes through toInteger rather than toFloat.
			measureValue = measureValue.substring(0, measureValue.length()-2);
		}
		// Typographic point -> pixel mapping
		else if (measureValue.endsWith("pt"))
		{
			// Points are 1/72 inch. For example, at a 96 dpi screen "12pt" is 12 * 96 / 72 = 16
			// px.
			return (int) Math.round(AttributeConverter.toFloat(measureValue.substring(0, measureValue.length()-2)) * Toolkit.getDefaultToolkit().getScreenResolution()/72.0);
		}
		// Inches -> Pixel mapping
		else if (measureValue.endsWith("in"))
		{
			// Without a cast here the result is a Math.round(float) int. At 96 dpi, "2in" gives
			// 192 px.
			return Math.round(AttributeConverter.toFloat(measureValue.substring(0, measureValue.length()-2)) * Toolkit.getDefaultToolkit().getScreenResolution());
		}
		// Centimeters -> Pixel mapping
		else if (measureValue.endsWith("cm"))
		{
			// At 96 dpi, "2.54cm" gives 1 inch, which is 96 px.
			return (int) Math.round((AttributeConverter.toFloat(measureValue.substring(0, measureValue.length()-2) )  / 2.54) * Toolkit.getDefaultToolkit().getScreenResolution());
		}
		// Millimeters -> Pixel mapping
		else if (measureValue.endsWith("mm"))
		{
			return (int) Math.round((AttributeConverter.toFloat(measureValue.substring(0, measureValue.length()-2) )  / 25.4) * Toolkit.getDefaultToolkit().getScreenResolution());
		}
		// Pica -> Pixel mapping
		else if (measureValue.endsWith("pc"))
		{
			// A pica is 12 points. At 96 dpi, "1pc" gives 12 * 96 / 72 = 16 px.
			return (int) Math.round(AttributeConverter.toFloat(measureValue.substring(0, measureValue.length()-2)) * 12 * Toolkit.getDefaultToolkit().getScreenResolution()/72.0);
		}

		// Default to integer conversion
		return AttributeConverter.toInteger(measureValue);
	}

	/**
	* Converts a validated font size from a font-size string to an int. This method DOES NOT
	* check that the string is formatted properly to begin with.
	 * @return Measure value in pixels.
	*/
	public static int toFontMeasure (String fontMeasureValue) throws AttributeConversionException
	{
		return toMeasure(fontMeasureValue);
	}

	/**
	 * This method constructs a String array that represents the individual border values
	 * for a border property. This can be used to simplify operations on the border values.
	 *
	 * @param borderValue The border value which may include up to four values.
	 * @return A String array of border values.
	 *
	 * @throws com.obnonor.client.tags.AttributeConversionException If the string does not contain
	 * one to four values.
	 */
	public static String[] getBorderValues(String borderValue) throws AttributeConversionException
	{
		// Tokens are split on whitespace. An empty or all-blank string gives zero tokens and takes
		// the default branch.
		StringTokenizer st = new StringTokenizer(borderValue);
		int valueCount = st.countTokens();

		// Create our String array to hold border values.
		String[] borderValues = new String[4];

		switch (valueCount)
		{
			case 1:
			{
				// If we have a single border value, we apply that to all borders
				borderValues[Style.top] = borderValues[Style.bottom] = borderValues[Style.left] = borderValues[Style.right] = st.nextToken();
				break;
			}
			case 2:
			{
				// If we have two border values, then we apply the first (top and bottom) to the top and bottom.
				// The second is then applied to the left and right.
				borderValues[Style.top] = borderValues[Style.bottom] = st.nextToken();
				borderValues[Style.left] = borderValues[Style.right] = st.nextToken();
				break;
			}
			case 3:
			{
				// If we have three, then we place the first in the top, the second
				// on the right and left, and the third in the bottom.
				borderValues[Style.top] = st.nextToken();
				// With three values the middle one covers both sides. For example, "1 2 3" gives
				// top 1, left and right 2, and bottom 3.
				borderValues[Style.right] = borderValues[Style.left] = st.nextToken();
				borderValues[Style.bottom] = st.nextToken();
				break;
			}
			case 4:
			{
				// With four, it's a simple matter of placing each value in it's corresponding
				// position starting at the top and moving clockwise.
				borderValues[Style.top] = st.nextToken();
				borderValues[Style.right] = st.nextToken();
				borderValues[Style.bottom] = st.nextToken();
				borderValues[Style.left] = st.nextToken();
				break;
			}
			default:
			{
				// Also thrown for five or more values.
				throw new AttributeConversionException(borderValue, "boundary", null);
			}
		}
		return borderValues;
	}

	/**
	* This method takes a border measure string as a paramater and returns an
	* array of the corresponding border measures.
	*
	* @param measureString The border measure(s), either one,two,three or four, separated by spaces.
	* @return An array of int measure values indexed by the Style border positions.
	*/
	public static int[] toBoundingMeasures(String measureString) throws AttributeConversionException
	{
		// Decompose the measure String into its parts.
		String[] measureStrings = getBorderValues( measureString );
		int[] measures = new int[4];

		// Convert each value to a measure.
		for (int i = 0; i < 4; i++)
		{
			measures[i] = toMeasure( measureStrings[i] );
		}
		return measures;
	}

	/**
	* This method takes a value string as a paramater and returns an
	* array of corresponding border values.
	*
	* @param value The value to be checked, this can be one,two,three or four, separated by spaces.
	* @param allowedValues The allowable values for this border. Can be null if all values are allowed.
	* @return An array of String values indexed by the Style border positions.
	*
	* @throws AttributeConversionException If the value does not conform to the required values.
	*/
	public static String[] toBoundingValues(String value, String[] allowedValues) throws AttributeConversionException
	{
		if (AttributeConverter.isEmptyOrNull(value))
		{
			throw new AttributeConversionException(value, "1-4 border values", null);
		}

		// Decompose the measure String into its parts.
		String[] values = null;;

		// The original exception is discarded so that callers get one uniform message.
		try { values = getBorderValues( value ); }
		catch (AttributeConversionException ace) { throw new AttributeConversionException(value, "1-4 border values", null); }

		// Check each String to see if it's valid.
		if (allowedValues != null && allowedValues.length > 0)
		{
			// The check is case-sensitive and applies to all four slots, including those copied
			// from a single value.
			for (int i = 0; i < values.length; i++)
			{
				boolean valid = false;
				for (int j = 0; j < allowedValues.length; j++)
				{
					if (values[i].equals(allowedValues[j]))
					{
						valid = true;
						break;
					}
				}
				if (!valid)
					throw new AttributeConversionException(value, "1-4 border values", null);
			}
		}

		return values;
	}


	/**
	 * This method takes as color string (e.g rgb(r, g, b) || #rrggbb || blue) and returns 
	 * the appropriate Color.
	 * Hex values are decoded by AWT, rgb() values are parsed, and anything else is
	 * looked up as a color name.
	 * @param colorValue The color string to parse into a Color.
	 * @return The Color corresponding to the colorValue string.
	 * @throws com.obnonor.client.tags.AttributeConversionException if the colorValue could not be parsed
	 */
	public static Color toColor( String colorValue ) throws AttributeConversionException
	{
		try
		{
			return toColorInternal( colorValue );
		}
		catch (IllegalArgumentException e)
		{
			throw new AttributeConversionException (colorValue, "color", null);
		}
	}

	/**
	 * Same as toColor, but allows for the "transparent" keyword.
	 * @see #toColor(java.lang.String)
	 */
	private static Object toBackgroundColorInternal( String colorValue )
			throws IllegalArgumentException
	{
		// "transparent" is handled here rather than in toColorInternal, so plain toColor rejects
		// it.
		if (XalTokens.TRANSPARENT.equals( colorValue ))
		{
			return Style.TRANSPARENT_COLOR;
		}
		else
		{
			return toColorInternal( colorValue );
		}
	}

	/**
	 * Primary color conversion routine.
	 */
	private static Color toColorInternal( String colorValue )
			throws IllegalArgumentException
	{
		if (AttributeConverter.isEmptyOrNull( colorValue ))
			throw new IllegalArgumentException();

		Color c = null;

		try
		{
			if (colorValue.startsWith( "#" ) && colorValue.trim().length() == 7)
			{
				c = Color.decode(colorValue);
			}
			else if (colorValue.startsWith ( "rgb(" ))
			{
				// The delimiters include 'r', 'g', 'b', parentheses, comma and space, so "rgb(10,
				// 20, 30)" yields the tokens "10", "20" and "30". Any tokens after the third are
				// ignored.
				StringTokenizer st = new StringTokenizer(colorValue, "rgb(), ");
				Integer red	 = new Integer( st.nextToken() ),
						green = new Integer( st.nextToken() ),
						blue  = new Integer( st.nextToken() );

				// A component outside 0-255 makes the Color constructor throw
				// IllegalArgumentException, which the catch below turns into a conversion failure.
				c = new Color(red.intValue(), green.intValue(), blue.intValue());
			}
			else
			{
				c = (Color)s_colorNameToColorMap.get(colorValue);
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException();
		}

		// A name that is not in the map gives null here, so unknown names are rejected the same
		// way as malformed values.
		if (c == null)
			throw new IllegalArgumentException();

		return c;
	}

	/**
	 * Converts a user-specified background color to one of the possible
	 * legal values:
	 * <ul>
	 * <li>A color, or the transparent color</li>
	 * <li>The gradient of a gradient tag referenced as gradient(id)</li>
	 * </ul>
	 */
	public static Object toBackgroundColor( String colorValue,
	                                        ClientSession session )
			throws AttributeConversionException
	{

		try {
			if (!AttributeConverter.isEmptyOrNull( colorValue ))
			{
				if (!colorValue.startsWith( "gradient(" )) {
					return toBackgroundColorInternal( colorValue );
				}
				// else : gradient routine
				final String substr = colorValue.substring( "gradient(".length() );
				// The id is the text between "gradient(" and the first ')'. If there is no ')',
				// substring throws, and that failure ends up as the conversion exception below.
				final String tagId = substr.substring( 0, substr.indexOf( ')' ) );
				final Element tag = session.getDocumentRegistry().
						getUiDocument().getElementById( tagId );
				final AbstractTagImpl abstractTag = session.getUiContentHandler().
						getHandlerForElement( tag );
				// An unknown id or a tag that is not a gradient tag falls through to the throw. So
				// does a null or empty value, which never reaches this point.
				if (abstractTag instanceof GradientTagHandler) {
					return ((GradientTagHandler)abstractTag).getGradient();
				}
			}
		} catch (Exception e) {
			// becomes attribute conversion exception
		}
		// Reached on every path that did not return, and after any exception thrown in the try
		// block.
		throw new AttributeConversionException( colorValue, "backgroundColor",
		                                        null );
	}

	/**
	* This method instantiates a class instance from the value string as a
	* parameter. Note that this class must support a no-argument constructor.
	*
	* @param value The fully qualified name of the class to use.
	* @return An object made from the classValue string.
	* @throws com.obnonor.client.tags.AttributeConversionException if value cannot be made to a specific class instance.
	* @param type A class that is assignable from the class(es) that 
	* 			  <code>value</code> may reference.
	*/
	@SuppressWarnings({"unchecked"})
	public static Object toClassInstance (String value, Class type) throws AttributeConversionException
	{
		if ( value == null )
		{
			throw new AttributeConversionException( value, "instance of "+type.getName(), null );
		}
		
		try 
		{
			Class c = Class.forName(value);
			// Needs a public no-argument constructor. Exceptions that the constructor itself
			// throws are not wrapped here and propagate to the caller.
			Object o = c.newInstance();
			// The type check runs only after the instance has been created, so a wrong class is
			// still constructed once.
			if ( !type.isAssignableFrom(o.getClass()) )
			{
				throw new AttributeConversionException( 
						value, 
						"instance of "+type.getName(), 
						new ClassCastException() );
			}
			
			return o;
		}
		catch (ClassNotFoundException e)
		{
			// Couldn't find class.
			throw new AttributeConversionException(value, "instance of "+type.getName(), e); 
		}
		catch (InstantiationException e)
		{
			// The class was abstract or an interface.
			throw new AttributeConversionException(value, "instance of "+type.getName(), e); 
		}
		catch (IllegalAccessException e)
		{
			// The class did not have a non-private no argument constructor.
			throw new AttributeConversionException(value, "instance of "+type.getName(), e); 
		}
	}

	/**
	 * Converts a java.util.TimeZone.
	 */
	public static TimeZone toTimeZone( String value )
			throws AttributeConversionException
	{
		if (value == null)
			throw new AttributeConversionException( value, "TimeZone", null );

		final TimeZone tz = TimeZone.getTimeZone( value );
		if (tz == null || ("GMT".equals( tz.getID() ) && !value.startsWith( "GMT" ))) {
			throw new AttributeConversionException( value, "TimeZone", null );
		}
		return tz;
	}

	/**
	 * Converts a locale.
	 */
	public static Locale toLocale (String value) throws AttributeConversionException
	{
		if ( value == null )
			throw new AttributeConversionException( value, "locale", null );

		final int sep = value.indexOf( '_' );
		String country = "";
		try {
			// Splits only at the first '_'. For example, "en_US" gives language "en" and country
			// "US", while "en_US_x" gives country "US_x". A leading '_' (sep == 0) leaves the
			// whole string as the language.
			if (sep > 0) {
				country = value.substring( sep + 1 );
				value = value.substring( 0, sep );
			}
			return new Locale( value, country );
		}
		catch (Exception e) {
			throw new AttributeConversionException( value, "locale", e );
		}
	}

	/**
	 * This method constructs a Color array that represents individual border colors
	 * for a border property.
	 *
	 * @param colorsValue The value which may include up to four colors.
	 * @return A Color array indexed by the Style border positions.
	 *
	 * @throws com.obnonor.client.tags.AttributeConversionException If the value does not contain
	 * one to four valid colors.
	 */
	public static Color[] getBorderColors(String colorsValue) throws AttributeConversionException
	{
		if (colorsValue != null)
			colorsValue = colorsValue.trim();

		if (AttributeConverter.isEmptyOrNull(colorsValue))
		{
			throw new AttributeConversionException(colorsValue, "1-4 colors", null);
		}

		// Create our Color array to hold border colors.
		Color[] borderColors = new Color[4];

		String subString = colorsValue;
		String token = null;
		int startPosition = -1;
		int spacePosition = -1;
		int i = 0;

		// Tokens are scanned by hand rather than with StringTokenizer because an rgb(...) token
		// may contain spaces. For an rgb token, the token ends at the first ')'.
		do
		{
			// Find the end of the next token.
			if (subString.startsWith("rgb("))
			{
				startPosition = subString.indexOf( ')' );
				if (startPosition == -1)	// No end paren, throw exception
					throw new AttributeConversionException(colorsValue, "1-4 colors", null);

				token = subString.substring(0,startPosition+1);
				// Trimming here means repeated spaces between tokens do not produce empty tokens.
				subString = subString.substring( startPosition + 1 ).trim();
			}
			else
			{
				spacePosition = subString.indexOf( ' ' );

				// If no space is found, then the value is the token.
				if (spacePosition == -1)
				{
					token = subString;
					subString = "";
				}
				else
				{
					token = subString.substring(0,spacePosition);
					subString = subString.substring( spacePosition + 1 ).trim();
				}
			}

			i++;

			// Each token overwrites some of the slots set by the ones before it. One token sets
			// all four sides, the second sets left and right, the third sets bottom, and the
			// fourth sets left. For example, "red blue green" gives top red, left and right blue,
			// and bottom green. A fifth token is an error.
			switch (i)
			{
				case 1:
				{
					Color value = toColor(token);
					borderColors[Style.top] = borderColors[Style.left] = borderColors[Style.right] = borderColors[Style.bottom] = value;
					break;
				}
				case 2:
				{
					borderColors[Style.right] = borderColors[Style.left] = toColor(token);
					break;
				}
				case 3:
				{
					borderColors[Style.bottom] = toColor(token);
					break;
				}
				case 4:
				{
					borderColors[Style.left] = toColor(token);
					break;
				}
				default:
				{
					throw new AttributeConversionException(colorsValue, "1-4 colors", null);
				}
			}
		} while ( subString.length() > 0 );

		return borderColors;
	}

	public static final AttributeValueConverter getAttributeValueConverter()
	{
		return s_instance;
	}

	public Object getBackgroundColor(String value, ClientSession session) throws AttributeConversionException
	{
		return XalAttributeConverter.toBackgroundColor(value, session);
	}

	public int getMeasure(String value) throws AttributeConversionException
	{
		return XalAttributeConverter.toMeasure(value);
	}

	public int[] getBoundingMeasures(String value) throws AttributeConversionException
	{
		return XalAttributeConverter.toBoundingMeasures(value);
	}
	
	public Color getColor(String value) throws AttributeConversionException 
	{
		return XalAttributeConverter.toColor(value);
	}
	
	public Color[] getBoundingColors(String value) throws AttributeConversionException 
	{
		return XalAttributeConverter.getBorderColors(value);
	}

	public String[] getBoundingValues(String value, String[] allowedValues)
			throws AttributeConversionException
	{
		return XalAttributeConverter.toBoundingValues(value, allowedValues);
	}
}
