/*
 * Converts values, including XML nodes from XPath results, into a requested Java type such as a
 * collection, array, date, number, string, boolean or primitive. convert picks a branch by testing
 * the desired class, and its scalar branches first reduce multi-valued input to one value through
 * getSingleConvertedObject, which also unwraps Attribute, Text and Element nodes. Array targets
 * call convert again for each element, so nested arrays are converted recursively. Date strings
 * are tried against a caller format, then as epoch milliseconds, then against three shared HTTP
 * formats that are locked for each parse. Class references are looked up lazily into static
 * caches.
 */
package com.obnonor.util;

import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPathResult;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class TypeUtils
{
	public static final Locale LOCALE_US = Locale.US;
    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
    public static final String RFC1123_PATTERN  = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * Four or more E letters make SimpleDateFormat read the full weekday name, and yy takes a
     * two-digit year.
     */
    public static final String RFC1036_PATTERN  = "EEEEEEEEE, dd-MMM-yy HH:mm:ss z";
    /**
     * This pattern has no zone field, so the GMT zone set below decides how a parsed asctime
     * string is read.
     */
    public static final String ASCTIME_PATTERN  = "EEE MMM d HH:mm:ss yyyy";

    /**
     * Built with LOCALE_US so English day and month names parse whatever the JVM's default locale
     * is. These instances are shared, so every parse goes through parseDateWithFormat, which locks
     * the instance.
     */
    public static final SimpleDateFormat RFC1123_FORMAT = new SimpleDateFormat(RFC1123_PATTERN, LOCALE_US);
    public static final SimpleDateFormat RFC1036_FORMAT = new SimpleDateFormat(RFC1036_PATTERN, LOCALE_US);
    public static final SimpleDateFormat ASCTIME_FORMAT = new SimpleDateFormat(ASCTIME_PATTERN, LOCALE_US);

    /**
     * Sets GMT on the shared formats once, at class load. Without it a zone-less asctime string
     * would be read in the JVM's default zone, and formatting with these instances would print
     * local time.
     */
    static
	{
		try
		{
            RFC1123_FORMAT.setTimeZone(GMT_ZONE);
            RFC1036_FORMAT.setTimeZone(GMT_ZONE);
            ASCTIME_FORMAT.setTimeZone(GMT_ZONE);
		}
		catch (Throwable t)
		{
            t.printStackTrace();
        }
    }

    /**
     * Keys passed to ResourceDictionary.getMessage to build exception and debug text.
     */
    private static final String COULD_NOT_CONVERT_TO_DATE = "couldNotConvertToDate";
    private static final String COULD_NOT_CONVERT_TO_NUMBER = "couldNotConvertToNumber";
    private static final String PARSE_AS_LONG_SUCCEEDED_MSGID = "parseAsLongSucceeded";
    private static final String PARSE_AS_LONG_FAILED_MSGID = "parseAsLongFailed";
    private static final String PARSE_SUCCEEDED_MSGID = "parseSucceeded";
    private static final String PARSE_FAILED_MSGID = "parseFailed";
    private static final String NULL_OBJECT_ARGUMENT_MSGID = "nullObjectArg";
    private static final String NULL_CLASS_ARGUMENT_MSGID = "nullClassArg";
    private static final String INTERFACE_NOT_SUPPORTED_MSGID = "interfaceNotSupported";

    private static Log log = LogFactory.getLog("FormatUtils");
	
	/**
	 * Tests the target class in a fixed order, and the first match wins. A null desiredType is
	 * treated as a programming error and throws IllegalArgumentException, while a null obj is a
	 * failed conversion and throws TypeConversionException. A target of Object matches none of the
	 * typed branches, so isInstance returns obj unchanged.
	 */
	public static Object convert(Object obj, Class desiredType) throws TypeConversionException
	{
		if (desiredType == null)
		{
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_CLASS_ARGUMENT_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), "convertObject"));
		}

		if (obj == null)
		{
			throw new TypeConversionException("conversionFailure", new String[] {"null", desiredType.getName()});
		}
		
		// Vector implements Collection, so when isJvm12Plus() holds, a Vector target is handled
		// here by convertToCollection. The Vector branch below is reached only when that check is
		// false.
		if (PlatformInfo.isJvm12Plus() && (collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass).isAssignableFrom(desiredType))
        {
			return convertToCollection(obj,desiredType);
		}
		else if ((vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass).isAssignableFrom(desiredType))
		{
			return convertToVector(obj);
		}
		else if (desiredType.isArray())
		{
			return convertToArray(obj, desiredType);
		}
		else if ((dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass).isAssignableFrom(desiredType))
		{
			// A null format means a string is tried only as epoch milliseconds and against the
			// three HTTP formats.
			return convertToDate(obj, null);
		}
		else if ((numberClass == null ? (numberClass = classForName("java.lang.Number")) : numberClass).isAssignableFrom(desiredType))
		{
			return convertToNumber(obj, desiredType, null);
		}
		else if ((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).isAssignableFrom(desiredType))
		{
			// Only String itself matches, because String is final.
			return convertObjToString(obj);
		}
		else if ((booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass).isAssignableFrom(desiredType))
		{
			return convertObjToBoolean(obj);
		}
		else if (desiredType.isPrimitive())
		{
			// Handles targets such as int.class. The result is a wrapper object, which Array.set
			// unboxes when convertArrayElementsToType fills a primitive array.
			return convertToPrimitiveWrapper(obj, desiredType);
		}
		else if (desiredType.isInstance(obj))
		{
			return obj;
		}
		
		throw new TypeConversionException("conversionFailure", new String[] {obj.getClass().getName(), desiredType.getName()});
	}

	/**
	 * Reduces obj to one value, then hands it to getNumber with the requested class. A
	 * ParseException is wrapped together with its cause. getNumber raises it for values that are
	 * neither Number nor String, and the last-resort default-locale parse raises it as well.
	 */
	public static Number convertToNumber(Object obj, Class desiredNumberClass, NumberFormat numberFormat) throws TypeConversionException
	{
		if (obj == null)
		{
			throw new TypeConversionException("conversionFailure", new String[] {"null", desiredNumberClass.getName()});
		}

		try
		{
			Object singleObj = getSingleConvertedObject(obj);
			// singleObj is null when the reduced value itself is null, for example a null first
			// element or an XML node whose extracted value is null.
			if (singleObj != null)
			{
				return getNumber(singleObj, desiredNumberClass, numberFormat);
			}
			
			throw new TypeConversionException("conversionFailure", new String[] {obj.getClass().getName(), (numberClass == null ? (numberClass = classForName("java.lang.Number")) : numberClass).getName()});
		}
		catch (ParseException e)
		{
			throw new TypeConversionException("conversionFailure", new String[] {obj.getClass().getName(), (numberClass == null ? (numberClass = classForName("java.lang.Number")) : numberClass).getName()}, e);
		}
	}

	/**
	 * When no format matches a string, parseDate returns null and getDate passes that null back.
	 * This method therefore returns null instead of throwing in that case.
	 */
	public static Date convertToDate(Object obj, DateFormat dateFormat) throws TypeConversionException
	{
		if (obj == null)
		{
			throw new TypeConversionException("conversionFailure", new String[] {"null", (dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass).getName()});
		}

		try
		{
			Object singleObj = getSingleConvertedObject(obj);
			if (singleObj != null)
			{
				return getDate(singleObj, dateFormat);
			}

			throw new TypeConversionException("conversionFailure", new String[] {obj.getClass().getName(), (dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass).getName()});
		} 
		catch (ParseException e)
		{
			throw new TypeConversionException("conversionFailure", new String[] {obj.getClass().getName(), (dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass).getName()});
		}
	}

	/**
	 * Goes through convert, so a null obj throws TypeConversionException, and a non-empty array or
	 * collection yields the toString of its first element.
	 */
	public static String convertToString(Object obj) throws TypeConversionException
	{
		return (String) convert(obj, (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass));
	}

	/**
	 * Goes through convert. The reduced single value is handed to BeanUtils.convert with Boolean
	 * as the target.
	 */
	public static Boolean convertToBoolean(Object obj) throws TypeConversionException
	{
		return (Boolean) convert(obj, (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass));
	}

	/**
	 * Public entry to getSingleConvertedObject. Unlike convert, a null obj here throws
	 * IllegalArgumentException.
	 */
	public static Object convertToSingleObject(Object obj) throws TypeConversionException
	{
		if (obj == null)
		{
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), "convertToSingleObject"));
		}
		return getSingleConvertedObject(obj);
	}

	private static String convertObjToString(Object obj) throws TypeConversionException
	{
		if (obj == null)
		{
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), "convertToString"));
		}

		Object singleObj = getSingleConvertedObject(obj);
		if (singleObj != null)
		{
			return singleObj.toString();
		}

		throw new TypeConversionException("conversionFailure", new String[] {obj.getClass().getName(), (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()});
	}

	private static Boolean convertObjToBoolean(Object obj) throws TypeConversionException
	{
		if (obj == null)
		{
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), "convertToBoolean"));
		}
	
		Object singleObj = getSingleConvertedObject(obj);
		if (singleObj != null)
		{
			return (Boolean) BeanUtils.convert(singleObj, (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass));
		}

		throw new TypeConversionException("conversionFailure", new String[]{obj.getClass().getName(),(booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass).getName()});
	}

	/**
	 * primitiveClass is a class such as int.class. The conversion itself is delegated to
	 * BeanUtils.convert on the reduced single value.
	 */
	private static Object convertToPrimitiveWrapper(Object obj, Class primitiveClass) throws TypeConversionException
	{
		if (obj == null)
		{
			throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), "convertToPrimitive"));
		}
	
		Object singleObj = getSingleConvertedObject(obj);
		if (singleObj != null)
		{
			return BeanUtils.convert(singleObj, primitiveClass);
		}

		throw new TypeConversionException("conversionFailure", new String[]{obj.getClass().getName(),primitiveClass.getName()});
	}

	/**
	 * Chooses how to read elements by the kind of input. Every branch converts each element to the
	 * component type through convert, so a single element that cannot be converted, a null one
	 * included, fails the whole array.
	 */
	private static Object convertToArray(Object object, Class desiredArrayType) throws TypeConversionException
	{
		Object array = null;
		Class desiredComponentType = desiredArrayType.getComponentType();
		if (object.getClass().isArray())
		{
			// An array already of the requested type is converted in place: the caller's array is
			// modified and returned, not copied.
			if (desiredArrayType.isInstance(object))
			{
				array = object;
				convertArrayElementsToType(array, desiredComponentType);
			}
			else
			{
				array = convertArrayToArray(object, desiredArrayType);
			}
		}
		else if (object instanceof Vector)
		{
			array = convertVectorToArray((Vector) object, desiredArrayType);
		}
		else if (PlatformInfo.isJvm12Plus() && object instanceof Collection)
		{
			array = convertCollectionToArray((Collection) object, desiredArrayType);
		}
		else
		{
			// A single value becomes a one-element array; for example, a String requested as
			// String[] yields a String array of length one.
			array = convertNonArrayObjectToArray(object, desiredArrayType);
		}

		return array;
	}

	/**
	 * Always builds a new Vector. Elements are only unwrapped from XML nodes and are not converted
	 * to any type, and a non-collection input becomes a one-element Vector.
	 */
	private static Vector convertToVector(Object object)
	{
	    Vector copy = new Vector();
		if (object instanceof Vector)
		{
			Vector v = (Vector) object;
			for (int i = 0; i < v.size(); i++)
			{
			    copy.addElement(convertKnownObnonorType(v.elementAt(i)));
			}
		}
		else if (object.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(object); i++)
			{
				Object obj = Array.get(object, i);
				copy.addElement(convertKnownObnonorType(obj));
			}
		}
		else if (PlatformInfo.isJvm12Plus() && object instanceof Collection)
		{
			Collection c = (Collection) object;
			Iterator iter = c.iterator();
			while (iter.hasNext())
			{
			    copy.addElement(convertKnownObnonorType(iter.next()));
			}
		}
		else
		{
		    copy.addElement(convertKnownObnonorType(object));
		}

		return copy;
	}

	/**
	 * Needs a concrete class with a public no-argument constructor. The interface check throws
	 * IllegalArgumentException inside the try, so callers receive it as the cause of a
	 * TypeConversionException. Constructor failures, such as those raised for an abstract class,
	 * are wrapped the same way.
	 */
	private static Object convertToCollection(Object object, Class collectionClass) throws TypeConversionException
	{
		try
		{
            if (collectionClass.isInterface())
            {
				throw new IllegalArgumentException(ResourceDictionary.getMessage(INTERFACE_NOT_SUPPORTED_MSGID, (typeUtilsClass == null ? (typeUtilsClass = classForName("com.obnonor.util.TypeUtils")) : typeUtilsClass), new String[]{collectionClass.getName()}));
			}
            Collection copy = (Collection) createCollection(collectionClass);
			if (object.getClass().isArray())
			{
				for (int i = 0; i < Array.getLength(object); i++)
				{
					Object obj = Array.get(object, i);
					copy.add(convertKnownObnonorType(obj));
				}
			}
			else if (object instanceof Collection)
			{
				Collection c = (Collection) object;
				Iterator iter = c.iterator();
				while (iter.hasNext())
				{
					copy.add(convertKnownObnonorType(iter.next()));
				}
			}
			else
			{
				// A scalar input becomes the only member of the new collection.
				copy.add(convertKnownObnonorType(object));
			}

			return copy;
		}
		catch (Exception e)
		{
			throw new TypeConversionException("conversionFailure", new String[]{object.getClass().getName(),collectionClass.getName()}, e);
		}
	}

	/**
	 * Unwraps XPath node types into plain values: an Attribute gives its value, a Text gives its
	 * text and an Element gives its first text child. Anything else, null included, passes through
	 * unchanged.
	 */
	private static Object convertKnownObnonorType(Object obj)
	{
		if( obj instanceof Attribute)
		{
			return ((Attribute)obj).getValue();
		}
		else if( obj instanceof Text)
		{
			return ((Text)obj).getText();
		}
		else if( obj instanceof Element)
		{
			return ((Element)obj).getFirstTextChild();
		}
		return obj;
	}

	/**
	 * Replaces each element with its unwrapped value and converts further only when that value is
	 * not already an instance of the component type. For an int[] target, Array.get yields an
	 * Integer, which int.class.isInstance rejects. The Integer therefore goes through convert with
	 * int.class, and Array.set unboxes the result.
	 */
	private static void convertArrayElementsToType(Object array, Class desiredComponentType) throws TypeConversionException
	{
		int length = Array.getLength(array);
		for (int i = 0; i < length; i++)
		{
			Object convertedObj = convertKnownObnonorType(Array.get(array, i));
			
			// A null element fails isInstance and is passed to convert, which throws
			// TypeConversionException for null. That exception is not wrapped here.
			if ( !desiredComponentType.isInstance(convertedObj))
			{
				convertedObj = convert(convertedObj, desiredComponentType);
			}
			Array.set(array, i, convertedObj);
		}
	}

	/**
	 * Only Number and String inputs are accepted. Anything else throws ParseException, which
	 * convertToNumber wraps.
	 */
	private static Number getNumber(Object obj, Class desiredClass, NumberFormat numberFormat) throws ParseException, TypeConversionException
	{
		if (obj instanceof Number)
		{
			// A Number of another Number subclass is converted; for example, an Integer requested
			// as Double becomes a Double.
			return (Number) BeanUtils.convert(obj, desiredClass);
		}
		else if (obj instanceof String)
		{
			return  parseNumber((String) obj, desiredClass, numberFormat);
		}

		throw new ParseException(ResourceDictionary.getMessage(COULD_NOT_CONVERT_TO_NUMBER, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), String.valueOf(obj)), 0);
	}

	/**
	 * Accepts a Date as is, a Long as milliseconds since the epoch and a String through parseDate.
	 * An Integer, for instance, is not treated as a timestamp and throws.
	 */
	private static Date getDate(Object obj, DateFormat dateFormat) throws ParseException
	{
		if (obj instanceof Date)
		{
			return (Date) obj;
		}
		else if (obj instanceof Long)
		{
			return new Date(((Long) obj).longValue());
		}
		else if (obj instanceof String)
		{
			return parseDate((String) obj, dateFormat);
		}

		throw new ParseException(ResourceDictionary.getMessage(COULD_NOT_CONVERT_TO_DATE, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), String.valueOf(obj)), 0);
	}

	/**
	 * Tries three parsers in turn: the caller's format, whose failure is only logged; then
	 * BeanUtils.convert to the requested class; and finally the default-locale NumberFormat, whose
	 * ParseException propagates. NumberFormat.parse reads from the start and may stop before
	 * trailing text, so with a format supplied, 12abc can parse as 12. The class of the last
	 * step's result follows NumberFormat, not desiredClass.
	 */
	private static Number parseNumber(String number, Class desiredClass, NumberFormat numberFormat) throws ParseException
	{
		if (numberFormat != null)
		{
			try
			{
				return numberFormat.parse(number);
			}
			catch (ParseException e)
			{
			    if (log.isDebug())
				    log.exception(e);
			}
		}

		try
		{
			return (Number) BeanUtils.convert(number, desiredClass);
		}
		catch (TypeConversionException e)
		{
		    if (log.isDebug())
			    log.exception(e);
			
			return NumberFormat.getInstance().parse(number);
		}
	}

	/**
	 * Order matters: the caller's format comes first, then epoch milliseconds, then the RFC 1123,
	 * RFC 1036 and asctime patterns. The first non-null result wins, and null means nothing
	 * matched. A DateFormat that is not a SimpleDateFormat is ignored. For example, the string
	 * 1000 with no format becomes new Date(1000).
	 */
	private static Date parseDate(String s, DateFormat dateFormat)
	{		
		if (s == null)
		    return null;
		
		Date d;
		if (dateFormat != null && dateFormat instanceof SimpleDateFormat)
		{
		    d = parseDateWithFormat(s, (SimpleDateFormat) dateFormat);
			if (d != null)
			    return d;
		}
	
		Long l = parseLong(s);
		if (l != null)
            return new Date(l.longValue());
		
		d = tryStandardHttpDateFormats(s);
		
		return d;
	}
	
	/**
	 * Returns null instead of throwing when the string is not a plain decimal long, so parseDate
	 * can move on to the next attempt.
	 */
	private static Long parseLong(String s)
	{
		Long l = null;
		try
		{
            l = Long.valueOf(s);
            if (log.isDebug())
                log.debug(ResourceDictionary.getMessage(PARSE_AS_LONG_SUCCEEDED_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), s));
		}
		catch (NumberFormatException e)
		{
            if (log.isDebug())
                log.debug(ResourceDictionary.getMessage(PARSE_AS_LONG_FAILED_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), s));
		}
		
		return l;
	}
	
	/**
	 * The first pattern that parses wins, so this order decides how a string that fits several
	 * patterns is read.
	 */
	private static Date tryStandardHttpDateFormats(String s)
	{
		//try the standard formats
		Date d = parseDateWithFormat(s, RFC1123_FORMAT);
		if (d != null)
		    return d;
		
		d = parseDateWithFormat(s, RFC1036_FORMAT);
		if (d != null)
		    return d;

		d = parseDateWithFormat(s, ASCTIME_FORMAT);
		if (d != null)
		    return d;
		
		return null;
	}

	/**
	 * Returns null on ParseException. The debug logs name the pattern that succeeded or failed.
	 */
	private static Date parseDateWithFormat(String s, SimpleDateFormat f)
	{
		Date d = null;

		try
		{
			// SimpleDateFormat is not thread-safe, so each parse holds the lock of the format
			// instance, as the shared static formats require.
			synchronized (f)
			{
				d = f.parse(s);
			}
			if (d != null && log.isDebug())
				log.debug(ResourceDictionary.getMessage(PARSE_SUCCEEDED_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), new String[]{s, f.toPattern()}));
		}
		catch (ParseException pe) 
		{
			if (log.isDebug())
				log.debug(ResourceDictionary.getMessage(PARSE_FAILED_MSGID, (formatUtilsClass == null ? (formatUtilsClass = classForName("com.obnonor.util.FormatUtils")) : formatUtilsClass), new String[]{s, f.toPattern()}));
		}
		
		return d;
	}

	// reduces arrays and collections to their first element; empty ones are returned unchanged
	private static Object getSingleConvertedObject(Object obj)
	{
		// The first array element goes through convertKnownObnonorType, so an Attribute in that
		// position yields its value.
		if (obj.getClass().isArray())
		{
			if (Array.getLength(obj) > 0)
			{
				Object firstElement = Array.get(obj, 0);
				return convertKnownObnonorType(firstElement);
			}
			else
			{
				return obj;
			}
		}
		// An XPath result gives its first node unwrapped. An empty result is returned itself.
		if (obj instanceof XPathResult)
		{
			XPathResult v = (XPathResult) obj;
			if (v.size() > 0)
			{
				return convertKnownObnonorType(v.elementAt(0));
			}
			else
			{
				return v;
			}
		}
		else if (obj instanceof Vector)
		{
			Vector v = (Vector) obj;
			if (v.size() > 0)
			{
				return v.elementAt(0);
			}
			else
			{
				return v;
			}
		}
		else if (PlatformInfo.isJvm12Plus() && obj instanceof Collection)
		{
			Collection c = (Collection) obj;
			Iterator iter = c.iterator();
			if (iter.hasNext())
			{
				return convertKnownObnonorType(iter.next());
			}
			else
			{
				return c;
			}
		}
		
		// A scalar input changes only if it is one of the XML node types.
		return convertKnownObnonorType(obj);
	}

	/**
	 * Builds a new array of the requested type and converts each element through convert. Any
	 * failure, a null element included, is rethrown wrapped with the input and target class names.
	 */
	private static Object convertArrayToArray(Object inputArray, Class desiredArrayType) throws TypeConversionException
	{
		try
		{
			int length = Array.getLength(inputArray);
			Object array = createArray(desiredArrayType, length);
			Class desiredComponentType = desiredArrayType.getComponentType();

			for (int i = 0; i < length; i++)
			{
				Array.set(array, i, convert(Array.get(inputArray, i), desiredComponentType));
			}

			return array;
		}
		catch(Exception e)
		{
			throw new TypeConversionException("conversionFailure",new String[]{inputArray.getClass().getName(),desiredArrayType.getName()}, e);
		}
	}

	/**
	 * Follows the same steps as convertArrayToArray, but reads the Vector by index.
	 */
	private static Object convertVectorToArray(Vector inputVector, Class desiredArrayType) throws TypeConversionException
	{
		try
		{
			int length = inputVector.size();
			Object array = createArray(desiredArrayType, length);
			Class desiredComponentType = desiredArrayType.getComponentType();

			for (int i = 0; i < length; i++)
			{
				Object obj = convert(inputVector.elementAt(i), desiredComponentType);
				Array.set(array, i, obj);
			}

			return array;
		}
		catch(Exception e)
		{
			throw new TypeConversionException("conversionFailure",new String[]{inputVector.getClass().getName(),desiredArrayType.getName()}, e);
		}
	}

	/**
	 * Sizes the array from size() and fills it in iteration order from the iterator.
	 */
	private static Object convertCollectionToArray(Collection inputCollection, Class desiredArrayType) throws TypeConversionException
	{
		try
		{
			int length = inputCollection.size();
			Object array = createArray(desiredArrayType, length);
			Class desiredComponentType = desiredArrayType.getComponentType();
			Iterator iter = inputCollection.iterator();
			int i = 0;
			while (iter.hasNext())
			{
				Array.set(array, i++, convert(iter.next(), desiredComponentType));
			}

			return array;
		}
		catch(Exception e)
		{
			throw new TypeConversionException("conversionFailure",new String[]{inputCollection.getClass().getName(),desiredArrayType.getName()}, e);
		}
	}

	private static Object convertNonArrayObjectToArray(Object object, Class desiredArrayType) throws TypeConversionException
	{
		try
		{
			Object array = createArray(desiredArrayType, 1);
			Class desiredComponentType = desiredArrayType.getComponentType();
			Array.set(array, 0, convert(object, desiredComponentType));
			return array;
		}
		catch (Exception e)
		{
			throw new TypeConversionException("conversionFailure",new String[]{object.getClass().getName(),desiredArrayType.getName()}, e);
		}
	}

	// creates an array based on a designated component class
	private static Object createArray(Class arrayType, int length)
	{
		return Array.newInstance(arrayType.getComponentType(), length);
	}
	
	/**
	 * getConstructor() finds only a public no-argument constructor. NoSuchMethodException and
	 * instantiation errors propagate for convertToCollection to wrap.
	 */
	private static Object createCollection(Class collectionClass) throws Exception
	{
		Constructor constr = collectionClass.getConstructor();
		return constr.newInstance();
	}
	
	// caches class references
	static Class formatUtilsClass;
	/**
	 * Each field is filled on first use by the ternary at its use sites. The writes are
	 * unsynchronized, so concurrent first uses may each call classForName.
	 */
	static Class collectionClass;
	static Class vectorClass;
	static Class dateClass;
	static Class numberClass;
	static Class stringClass;
	static Class booleanClass;
	static Class typeUtilsClass;

	// looks up a class by its fully qualified name
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Rethrown as an Error so the lazy cache expressions can call this method without
			// handling a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
