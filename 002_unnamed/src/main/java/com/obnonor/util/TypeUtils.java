package com.obnonor.util;

import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPathResult;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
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

/**
 * TypeUtils converts objects, including Obnonor types (com.obnonor.xml.xpath.XPathResult, etc.), to other types. Also
 * includes the standard HTTP date formats.
 *
 */
public class TypeUtils {

  public static final Locale LOCALE_US = Locale.US;

  public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

  public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

  /**
   * The nine E letters request the full day name, for example "Sunday", as RFC 1036 dates use.
   */
  public static final String RFC1036_PATTERN = "EEEEEEEEE, dd-MMM-yy HH:mm:ss z";

  public static final String ASCTIME_PATTERN = "EEE MMM d HH:mm:ss yyyy";

  public static final SimpleDateFormat RFC1123_FORMAT;

  public static final SimpleDateFormat RFC1036_FORMAT;

  public static final SimpleDateFormat ASCTIME_FORMAT;

  static {
    // The fixed US locale keeps the English day and month names the HTTP date formats require,
    // whatever the default locale is.
    RFC1123_FORMAT = new SimpleDateFormat(RFC1123_PATTERN, TypeUtils.LOCALE_US);
    RFC1036_FORMAT = new SimpleDateFormat(RFC1036_PATTERN, TypeUtils.LOCALE_US);
    ASCTIME_FORMAT = new SimpleDateFormat(ASCTIME_PATTERN, TypeUtils.LOCALE_US);

    try {
      // HTTP dates are in GMT. Without this, formatting and parsing would use the JVM default time
      // zone.
      RFC1123_FORMAT.setTimeZone(GMT_ZONE);
      RFC1036_FORMAT.setTimeZone(GMT_ZONE);
      ASCTIME_FORMAT.setTimeZone(GMT_ZONE);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    // The log is assigned last in the static block. A failure while setting the time zones only
    // prints a trace and does not prevent the log from being set.
    log = LogFactory.getLog("FormatUtils");
  }

  private static final String COULD_NOT_CONVERT_TO_DATE = "couldNotConvertToDate";

  private static final String COULD_NOT_CONVERT_TO_NUMBER = "couldNotConvertToNumber";

  private static final String PARSE_AS_LONG_SUCCEEDED_MSGID = "parseAsLongSucceeded";

  private static final String PARSE_AS_LONG_FAILED_MSGID = "parseAsLongFailed";

  private static final String PARSE_SUCCEEDED_MSGID = "parseSucceeded";

  private static final String PARSE_FAILED_MSGID = "parseFailed";

  private static final String NULL_OBJECT_ARGUMENT_MSGID = "nullObjectArg";

  private static final String NULL_CLASS_ARGUMENT_MSGID = "nullClassArg";

  private static final String INTERFACE_NOT_SUPPORTED_MSGID = "interfaceNotSupported";

  private static Log log;

  // Lazily loaded class references.
  static Class formatUtilsClass;

  static Class collectionClass;

  static Class vectorClass;

  static Class dateClass;

  static Class numberClass;

  static Class stringClass;

  static Class booleanClass;

  static Class typeUtilsClass;

  /**
   * Converts the given object to an object of the given class.
   *
   * @param obj
   *            The object to convert.
   * @param toClass
   *            The target class.
   * @return An object representation of the object in the given target class.
   * @exception TypeConversionException
   *                If the object could not be converted.
   */
  public static Object convert(Object obj, Class toClass) throws TypeConversionException {
    // Class.isAssignableFrom and isPrimitive below need a non-null target, so a null class is
    // rejected as an argument error rather than as a conversion failure.
    if (toClass == null) {
      throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_CLASS_ARGUMENT_MSGID, 
          (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
                  : formatUtilsClass, "convertObject"));
    }

    // A null value cannot be converted to any type, not even to Object, and is reported as a
    // conversion failure.
    if (obj == null) {
      throw new TypeConversionException("conversionFailure", new String[] { "null", toClass.getName() });
    }

    // JVM 1.2 and up

    if (PlatformInfo.isJvm12Plus()
        && ((collectionClass == null) ? collectionClass = loadClass("java.util.Collection") : collectionClass)
            .isAssignableFrom(toClass)) {
      return convertToCollection(obj, toClass);
    }

    // If toClass is a vector, convert "obj" to a vector. "obj" may be an array of objects, a vector, or a collection
    // (JVM 1.2 and up), or a single object.

    else if (((vectorClass == null) ? vectorClass = loadClass("java.util.Vector") : vectorClass)
        .isAssignableFrom(toClass)) {
      return convertToVector(obj);
    }

    // If toClass is an array, convert "obj" to a an array and convert each element of obj to the array component class
    // of toClass.

    else if (toClass.isArray()) {
      // Container targets are tested before single-value targets so that a collection or array
      // value is never flattened to its first element when a container was asked for.
      return convertToArray(obj, toClass);
    }

    // Otherwise, convert a single element to the desired type.

    // If toClass is a date (java.util.Date), use the utility method convertToDate(Object,DateFormat).

    else if (((dateClass == null) ? dateClass = loadClass("java.util.Date") : dateClass)
        .isAssignableFrom(toClass)) {
      // Date targets use only the built-in fallbacks (a SimpleDateFormat is not given here):
      // milliseconds first, then the HTTP date formats.
      return convertToDate(obj, null);
    }

    // If toClass is a number (java.lang.Number), use the utility method convertToNumber(Object,Class,NumberFormat)

    else if (((numberClass == null) ? numberClass = loadClass("java.lang.Number") : numberClass)
        .isAssignableFrom(toClass)) {
      return convertToNumber(obj, toClass, null);
    }

    // If toClass is a string (java.lang.String) use the utility method convertObjToString(Object)

    else if (((stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass)
        .isAssignableFrom(toClass)) {
      return convertObjToString(obj);
    }

    // If toClass is a boolean (java.lang.Boolean) use the utility method convertObjToBoolean(Object)

    else if (((booleanClass == null) ? booleanClass = loadClass("java.lang.Boolean") : booleanClass)
        .isAssignableFrom(toClass)) {
      return convertObjToBoolean(obj);
    }

    // If toClass is a primitive type, then use BeanUtils.convert to do the conversion.

    else if (toClass.isPrimitive()) {
      return convertToPrimitiveWrapper(obj, toClass);
    }

    // Otherwise, try to assign obj directly to the desired type. If obj is not an instance of toClass, throw an
    // exception.

    else if (toClass.isInstance(obj)) {
      return obj;
    }
    else {
      throw new TypeConversionException("conversionFailure", new String[] { obj.getClass().getName(),
          toClass.getName() });
    }
  }

  /**
   * Convert the given object to a numeric type. If the object is already a number (java.lang.Number) then return the
   * object. If the object is a String, parse the string into the given type.
   *
   * @param numberFormat
   *            The NumberFormat used to parse, if specified
   * @throws TypeConversionException
   *             If the given object cannot be converted to a number of the given type.
   */
  public static Number convertToNumber(Object obj, Class toClass, NumberFormat numberFormat)
      throws TypeConversionException {

    if (obj == null) {
      throw new TypeConversionException("conversionFailure", new String[] { "null", toClass.getName() });
    }

    // If toClass is a number and obj can be converted to a number, do that.

    try {
      // Containers are reduced to their first element. An empty container comes back as itself,
      // which getNumber then rejects because it is neither a Number nor a String.
      Object singleObject = getSingleConvertedObject(obj);
      if (singleObject != null) {
        // A value that is already a Number is converted to toClass. For example, an Integer 5
        // asked for as Long becomes a Long.
        return getNumber(singleObject, toClass, numberFormat);
      }
      else {
        throw new TypeConversionException("conversionFailure", new String[] {
            obj.getClass().getName(),
            ((numberClass == null) ? numberClass = loadClass("java.lang.Number") : numberClass).getName() });

      }
    }
    catch (ParseException e) {
      // A parse failure keeps its cause. The date path below does not.
      throw new TypeConversionException("conversionFailure", new String[] {
          obj.getClass().getName(),
          ((numberClass == null) ? numberClass = loadClass("java.lang.Number") : numberClass).getName() }, e);
    }
  }

  /**
   * Convert the given object into a java.util.Date.
   *
   * @param dateFormat
   *            The SimpleDateFormat to use, if specified
   * @throws TypeConversionException
   *             If the given object cannot be converted to a date.
   */
  public static Date convertToDate(Object obj, DateFormat dateFormat) throws TypeConversionException {

    if (obj == null) {
      throw new TypeConversionException("conversionFailure", new String[] { "null",
          ((dateClass == null) ? dateClass = loadClass("java.util.Date") : dateClass).getName() });
    }

    try {
      Object singleObject = getSingleConvertedObject(obj);
      if (singleObject != null) {
        // getDate may return null when a string matches none of the tried formats, which is
        // reported as a conversion failure.
        Date date = getDate(singleObject, dateFormat);
        if (date == null) {
          throw new TypeConversionException("conversionFailure", new String[] {
              obj.getClass().getName(),
              ((dateClass == null) ? dateClass = loadClass("java.util.Date") : dateClass).getName() });
        }
        return date;
      }
      else {
        throw new TypeConversionException("conversionFailure", new String[] {
            obj.getClass().getName(),
            ((dateClass == null) ? dateClass = loadClass("java.util.Date") : dateClass).getName() });
      }
    }
    catch (ParseException e) {
      throw new TypeConversionException("conversionFailure", new String[] {
          obj.getClass().getName(),
          ((dateClass == null) ? dateClass = loadClass("java.util.Date") : dateClass).getName() });

    }

  }

  /**
   * Convert the given object into a java.lang.String.
   *
   * @throws TypeConversionException
   *             If the given object cannot be converted to a string.
   */
  public static String convertToString(Object obj) throws TypeConversionException {
    return (String) convert(obj, (stringClass == null) ? stringClass = loadClass("java.lang.String")
        : stringClass);
  }

  /**
   * Convert the given object into a java.lang.Boolean.
   *
   * @throws TypeConversionException
   *             If the given object cannot be converted to a boolean.
   */
  public static Boolean convertToBoolean(Object obj) throws TypeConversionException {
    return (Boolean) convert(obj, (booleanClass == null) ? booleanClass = loadClass("java.lang.Boolean")
        : booleanClass);
  }

  /**
   * convertToSingleObject() allows all objects to be converted to a single object.
   *
   * @param obj
   *            The object to convert
   * @return If the object being converted is an XPathResult, an Array, a Vector or a Collection and it contains at
   *         least one component, the first object will be returned. Otherwise, the object itself will be returned. If
   *         the Object passed has no components, it is returned.
   */
  public static Object convertToSingleObject(Object obj) {

    // Unlike convert, a null argument here is an argument error (IllegalArgumentException), not a
    // TypeConversionException.
    if (obj == null) {
      throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID,
          (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
              : formatUtilsClass, "convertToSingleObject"));
    }

    return getSingleConvertedObject(obj);
  }

  ///////////////////
  // private methods
  ///////////////////

  /**
   * Converts the given object to a String.
   *
   * @param obj
   *            The object to convert.
   * @return A String representation of the object.
   * @exception TypeConversionException
   *                If the object could not be converted.
   */
  private static String convertObjToString(Object obj) throws TypeConversionException {

    if (obj == null) {
      throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID,
          (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
              : formatUtilsClass, "convertToString"));
    }

    // If obj can be converted to a single object, do that.

    Object singleObject = getSingleConvertedObject(obj);
    // An empty array or collection comes back from getSingleConvertedObject as itself. Its
    // toString is then returned rather than an exception being thrown. The else branch is reached
    // only when the single element resolves to null.
    if (singleObject != null) {
      return singleObject.toString();
    }
    else {
      throw new TypeConversionException("conversionFailure", new String[] {
          obj.getClass().getName(),
          ((stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass).getName() });
    }
  }

  /**
   * Converts the given object to a boolean.
   *
   * @param obj
   *            The object to convert.
   * @return A boolean representation of the object.
   * @exception TypeConversionException
   *                If the object could not be converted.
   */
  private static Boolean convertObjToBoolean(Object obj) throws TypeConversionException {

    if (obj == null) {
      throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID,
          (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
              : formatUtilsClass, "convertToBoolean"));
    }

    // If obj can be converted to a single object, do that.

    Object singleObject = getSingleConvertedObject(obj);
    if (singleObject != null) {
      // Once the value is reduced to a single object, the actual boolean parsing is delegated to
      // BeanUtils.
      return (Boolean) BeanUtils.convert(singleObject, (booleanClass == null) ? booleanClass = 
          loadClass("java.lang.Boolean") : booleanClass);
    }
    else {
      throw new TypeConversionException("conversionFailure", new String[] {
          obj.getClass().getName(),
          ((booleanClass == null) ? booleanClass = loadClass("java.lang.Boolean") : booleanClass).getName() });
    }
  }

  /**
   * Converts the given object to a primitive wrapper class.
   */
  private static Object convertToPrimitiveWrapper(Object obj, Class toClass) throws TypeConversionException {

    if (obj == null) {
      throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_OBJECT_ARGUMENT_MSGID,
          (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
              : formatUtilsClass, "convertToPrimitive"));
    }

    // If obj can be converted to a single object, use BeanUtils to do so.

    Object singleObject = getSingleConvertedObject(obj);
    if (singleObject != null) {
      return BeanUtils.convert(singleObject, toClass);
    }
    else {
      throw new TypeConversionException("conversionFailure", new String[] { obj.getClass().getName(),
          toClass.getName() });
    }
  }

  /**
   * Converts the given object to an array of the given array class.
   *
   * @param toClass
   *            The array class to convert to.
   */
  private static Object convertToArray(Object obj, Class toClass) throws TypeConversionException {

    Object array = null;
    Class componentType = toClass.getComponentType();

    // If obj is not an array, a vector, or a collection (JVM 1.2 and up), take it to be a single item and create an
    // array with a single element. Otherwise, convert the objects in obj to the component type of toClass.

    if (obj.getClass().isArray()) {
      // When the value already has the target array type, it is reused and its elements are
      // converted in place. The caller's array is therefore modified and returned, not copied.
      if (toClass.isInstance(obj)) {
        array = obj;
        convertArrayElementsToType(array, componentType);
      }
      else {
        array = convertArrayToArray(obj, toClass);
      }
    }
    else if (obj instanceof Vector) {
      array = convertVectorToArray((Vector) obj, toClass);
    }
    else if (PlatformInfo.isJvm12Plus() && obj instanceof Collection) {
      array = convertCollectionToArray((Collection) obj, toClass);
    }
    else {
      // A lone value becomes a one-element array. For example, "7" asked for as int[] gives an int
      // array holding 7.
      array = convertNonArrayObjectToArray(obj, toClass);
    }

    return array;
  }

  /**
   * Converts the given object to a Vector.
   */
  private static Vector convertToVector(Object obj) {

    Vector vector = new Vector();

    if (obj instanceof Vector) {
      Vector v = (Vector) obj;
      for (int i = 0; i < v.size(); i++) {
        vector.addElement(convertKnownObnonorType(v.elementAt(i)));
      }
    }
    else if (obj.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(obj); i++) {
        vector.addElement(convertKnownObnonorType(Array.get(obj, i)));
      }
    }
    else if (PlatformInfo.isJvm12Plus() && obj instanceof Collection) {
      for (Iterator iter = ((Collection) obj).iterator(); iter.hasNext();) {
        vector.addElement(convertKnownObnonorType(iter.next()));
      }
    }
    else {
      vector.addElement(convertKnownObnonorType(obj));
    }
    return vector;
  }

  /**
   * Converts the given object to a collection of the given class.
   *
   * @param toClass
   *            The type that must be realizable as a collection.
   */
  private static Object convertToCollection(Object obj, Class toClass) throws TypeConversionException {

    try {
      // Interfaces cannot be instantiated, so the target must be a concrete class. This error is
      // raised inside the try block, so it reaches the caller wrapped in a
      // TypeConversionException.
      if (toClass.isInterface()) {
        throw new IllegalArgumentException(ResourceDictionary.getMessage(INTERFACE_NOT_SUPPORTED_MSGID, 
            typeUtilsClass == null ? typeUtilsClass = loadClass("com.obnonor.util.TypeUtils") : typeUtilsClass, 
            new String[] { toClass.getName() }));
      }

      // The target needs a public no-argument constructor. An abstract class or a missing
      // constructor fails through reflection and is wrapped below.
      Collection collection = (Collection) createCollection(toClass);

      // If obj is not an array or a collection, take it to be a
      // single item and add one element to a collection. Otherwise, add each of the objects in obj.

      if (obj.getClass().isArray()) {
        for (int i = 0; i < Array.getLength(obj); i++) {
          collection.add(convertKnownObnonorType(Array.get(obj, i)));
        }
      }
      else if (obj instanceof Collection) {
        for (Iterator iter = ((Collection) obj).iterator(); iter.hasNext();) {
          collection.add(convertKnownObnonorType(iter.next()));
        }
      }
      else {
        collection.add(convertKnownObnonorType(obj));
      }
      return collection;
    }
    catch (Exception e) {
      throw new TypeConversionException("conversionFailure", new String[] { obj.getClass().getName(),
          toClass.getName() }, e);
    }
  }

  /**
   * Convert Attribute, Text, or Element objects into their string values. All else is returned unchanged.
   */
  private static Object convertKnownObnonorType(Object obj) {
    if (obj instanceof Attribute) {
      obj = ((Attribute) obj).getValue();
    }
    else if (obj instanceof Text) {
      obj = ((Text) obj).getText();
    }
    else if (obj instanceof Element) {
      obj = ((Element) obj).getFirstTextChild();
    }
    return obj;
  }

  /**
   * Attempts to convert each element of the given array to the given element type. If the elements of the array already
   * match the element type, then no conversion takes place.
   */
  private static void convertArrayElementsToType(Object array, Class elementType) throws TypeConversionException {

    int n = Array.getLength(array);
    for (int i = 0; i < n; i++) {
      Object obj = convertKnownObnonorType(Array.get(array, i)); // convert Nexa Objects if the case
      // Elements that already match are kept as they are, so reconverting an array that was
      // converted before does no work. Array.set unwraps wrapper objects when the component type
      // is primitive.
      if (!elementType.isInstance(obj)) {
        obj = convert(obj, elementType);
      }
      Array.set(array, i, obj);
    }
  }

  /**
   * @throws ParseException
   *             If the given object is a string, but cannot be parsed as a number of the given type.
   */
  private static Number getNumber(Object obj, Class numberClass, NumberFormat numberFormat) throws ParseException, TypeConversionException {
    // For a String, the result may be a Long or a Double from a NumberFormat, not necessarily an
    // instance of numberClass. A Number is converted to numberClass.
    if (obj instanceof Number) {
      return (Number) BeanUtils.convert(obj, numberClass);
    }
    else if (obj instanceof String) {
      return parseNumber((String) obj, numberClass, numberFormat);
    }
    else {
      int offset = 0;
      String message = ResourceDictionary.getMessage(COULD_NOT_CONVERT_TO_NUMBER, 
          (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
              : formatUtilsClass, String.valueOf(obj));
      throw new ParseException(message, offset);
    }
  }

  /**
   * @throws ParseException
   *             if the given object is a string, but cannot be parsed as a date.
   */
  private static Date getDate(Object obj, DateFormat dateFormat) throws ParseException {
    if (obj instanceof Date) {
      return (Date) obj;
    }
    else if (obj instanceof Long) {
      return new Date(((Long) obj).longValue());
    }
    else if (obj instanceof String) {
      return parseDate((String) obj, dateFormat);
    }
    else {
      int offset = 0;
      String message = ResourceDictionary.getMessage(COULD_NOT_CONVERT_TO_DATE, 
          (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
              : formatUtilsClass, String.valueOf(obj));
      throw new ParseException(message, offset);
    }
  }

  /**
   * Attempts to parse the given string as a number of the given type using the given number format.
   *
   * @param numberFormat
   *            The NumberFormat to try first. If null or if it fails, BeanUtils.convert is used, and then the default
   *            NumberFormat.
   * @throws ParseException
   *             if the given string cannot be parsed.
   */
  private static Number parseNumber(String str, Class toClass, NumberFormat numberFormat) throws ParseException {
    if (numberFormat != null) {
      try {
        // NumberFormat.parse(String) reads from the start of the string and may stop early. For
        // example, "12abc" parses as 12, and no ParseException is thrown.
        return numberFormat.parse(str);
      }
      catch (ParseException e) {
        if (log.isDebug()) {
          log.exception(e);
        }
      }
    }

    try {
      // If BeanUtils cannot convert the string, the default-locale NumberFormat is the last
      // attempt. Its ParseException goes to the caller.
      return (Number) BeanUtils.convert(str, toClass);
    }
    catch (TypeConversionException e) {
      if (log.isDebug()) {
        log.exception(e);
      }
      // The default-locale NumberFormat applies the current locale's grouping and decimal symbols,
      // so "1,5" can read differently depending on the locale.
      return NumberFormat.getInstance().parse(str);
    }
  }

  /**
   * Parses a date. If a SimpleDateFormat has been specified, it is tried first. Otherwise, or if that fails, the value
   * is parsed as milliseconds, and then with the standard HTTP date formats, including RFC1123, RFC1036, and ASCTime
   * formats.
   *
   * @param value
   *            The date to parse
   * @param dateFormat
   *            The format used to parse or null to use only the milliseconds and standard HTTP date formats
   */
  private static Date parseDate(String value, DateFormat dateFormat) {

    if (value == null) {
      return null;
    }

    Date date = null;

    // try to parse as passed in format if we have the right one

    if (dateFormat != null && (dateFormat instanceof SimpleDateFormat)) {
      date = parseDateWithFormat(value, (SimpleDateFormat) dateFormat);
      if (date != null) {
        return date;
      }
    }

    // try to parse as milliseconds

    Long lngValue = parseLong(value);

    // A string of digits is always taken as epoch milliseconds before the HTTP formats are tried.
    // For example, "86400000" gives 1970-01-02 00:00 GMT.
    if (lngValue != null) {
      return new Date(lngValue.longValue());
    }

    // try to parse as standard HTTP date

    return tryStandardHttpDateFormats(value);
  }

  /**
   * Returns null, not an exception, when the string is not a valid long. A leading minus sign is
   * accepted.
   */
  private static Long parseLong(String value) {

    Long lngValue = null;

    try {
      lngValue = Long.valueOf(value);
      if (log.isDebug()) {
        log.debug(ResourceDictionary.getMessage(PARSE_AS_LONG_SUCCEEDED_MSGID, 
            (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
                : formatUtilsClass, value));
      }
    }
    catch (NumberFormatException ne) {
      if (log.isDebug()) {
        log.debug(ResourceDictionary.getMessage(PARSE_AS_LONG_FAILED_MSGID, 
            (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
                : formatUtilsClass, value));
      }
    }

    return lngValue;
  }

  /**
   * The formats are tried in a fixed order: RFC 1123, then RFC 1036, then asctime. The first one
   * that parses wins, and null is returned if none match.
   */
  private static Date tryStandardHttpDateFormats(String value) {

    Date date = null;

    date = parseDateWithFormat(value, RFC1123_FORMAT);

    if (date != null) {
      return date;
    }

    date = parseDateWithFormat(value, RFC1036_FORMAT);

    if (date != null) {
      return date;
    }

    date = parseDateWithFormat(value, ASCTIME_FORMAT);

    if (date != null) {
      return date;
    }

    return date;
  }

  /**
   * A parse failure is logged at debug level and turned into null, so callers test for null rather
   * than catching exceptions.
   */
  private static Date parseDateWithFormat(String value, SimpleDateFormat dateFormat) {

    Date date = null;

    try {
      synchronized (dateFormat) {
        date = dateFormat.parse(value);
      }
      if (date != null && log.isDebug()) {
        log.debug(ResourceDictionary.getMessage(PARSE_SUCCEEDED_MSGID, 
            (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
                : formatUtilsClass, new String[] { value, dateFormat.toPattern() }));
      }
    }
    catch (ParseException pe) {
      if (log.isDebug()) {
        log.debug(ResourceDictionary.getMessage(PARSE_FAILED_MSGID, 
            (formatUtilsClass == null) ? formatUtilsClass = loadClass("com.obnonor.util.FormatUtils")
                : formatUtilsClass, new String[] { value, dateFormat.toPattern() }));
      }
    }
    return date;
  }

  /**
   * Get a single object to convert to another type. If the object to convert is an array, then the first element of the
   * array is returned. Otherwise, the object is converted to a single object. For example, if it is an XPathResult, the
   * first element in the XPathResult is returned. If the passed in Object is a Vector or Collection, the first Object
   * in the Vector or Collection is returned.
   *
   * @return The single object, or the given object itself if it is an empty array, XPathResult, Vector or Collection.
   */
  private static Object getSingleConvertedObject(Object object) {

    // If the object is an array, return the first object.

    if (object.getClass().isArray()) {
      // The first element is unwrapped through convertKnownObnonorType. An empty array is returned
      // as itself, not as null.
      if (Array.getLength(object) > 0) {
        return convertKnownObnonorType(Array.get(object, 0));
      }
      else {
        return object;
      }
    }

    // If obj is a XPathResult, return the first object.

    else if (object instanceof XPathResult) {
      XPathResult xpathResult = (XPathResult) object;
      if (xpathResult.size() > 0) {
        return convertKnownObnonorType(xpathResult.elementAt(0));
      }
      else {
        return object;
      }
    }

    // If obj is a Vector, return the first object.

    else if (object instanceof Vector) {
      Vector v = (Vector) object;
      if (v.size() > 0) {
        // Unlike the array, XPathResult and Collection branches, the first element of a Vector is
        // returned without unwrapping Attribute, Text or Element values.
        return v.elementAt(0);
      }
      else {
        return object;
      }
    }

    // If obj is a Collection (JVM 1.2 and up), return the first object.

    else if (PlatformInfo.isJvm12Plus() && object instanceof Collection) {
      Collection c = (Collection) object;
      Iterator iter = c.iterator();
      if (iter.hasNext()) {
        return convertKnownObnonorType(iter.next());
      }
      else {
        return object;
      }
    }

    // Otherwise, return the object itself.

    else {
      return convertKnownObnonorType(object);
    }
  }

  /**
   * The element type comes from arrayClass, so the result is assignable to arrayClass. For
   * example, int[].class with size 3 gives new int[3].
   */
  private static Object createArray(Class arrayClass, int size) {
    return Array.newInstance(arrayClass.getComponentType(), size);
  }

  private static Object convertArrayToArray(Object obj, Class toClass) throws TypeConversionException {
    try {
      int n = Array.getLength(obj);
      Object array = createArray(toClass, n);
      Class componentType = toClass.getComponentType();
      for (int i = 0; i < n; i++) {
        Object lhs = array;
        int index = i;
        Object convertedObj = Array.get(obj, i);
        // Each element goes back through convert, so nested arrays and collections are converted
        // recursively. A null element fails the whole conversion.
        convertedObj = convert(convertedObj, componentType);
        Array.set(lhs, index, convertedObj);
      }
      return array;
    }
    catch (Exception e) {
      throw new TypeConversionException("conversionFailure", new String[] { obj.getClass().getName(), toClass.getName() }, e);
    }
  }

  private static Object convertVectorToArray(Vector vector, Class toClass) throws TypeConversionException {
    try {
      int n = vector.size();
      Object array = createArray(toClass, n);
      Class componentType = toClass.getComponentType();
      for (int i = 0; i < n; i++) {
        Object lhs = array;
        int index = i;
        Object convertedObj = vector.elementAt(i);
        convertedObj = convert(convertedObj, componentType);
        Array.set(lhs, index, convertedObj);
      }
      return array;
    }
    catch (Exception e) {
      throw new TypeConversionException("conversionFailure", new String[] { vector.getClass().getName(), toClass.getName() }, e);
    }
  }

  private static Object convertCollectionToArray(Collection collection, Class toClass) throws TypeConversionException {
    try {
      int i = 0;
      // The array is sized from size() before iterating. The index advances once per element in
      // iteration order.
      Object array = createArray(toClass, collection.size());
      Class componentType = toClass.getComponentType();
      for (Iterator iter = collection.iterator(); iter.hasNext(); i++) {
        Object lhs = array;
        int index = i;
        Object convertedObj = iter.next();
        convertedObj = convert(convertedObj, componentType);
        Array.set(lhs, index, convertedObj);
      }
      return array;
    }
    catch (Exception e) {
      throw new TypeConversionException("conversionFailure", new String[] { collection.getClass().getName(),
          toClass.getName() }, e);
    }
  }

  private static Object convertNonArrayObjectToArray(Object obj, Class toClass) throws TypeConversionException {
    try {
      Object array = createArray(toClass, 1);
      // Any failure from converting the single value is rewrapped with the array class as the
      // target type.
      Array.set(array, 0, convert(obj, toClass.getComponentType()));
      return array;
    }
    catch (Exception e) {
      throw new TypeConversionException("conversionFailure", new String[] { obj.getClass().getName(), toClass.getName() }, e);
    }
  }

  private static Object createCollection(Class toClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException,
  InvocationTargetException {

    // Only a public no-argument constructor is looked up. Classes without one fail with
    // NoSuchMethodException.
    Constructor c = toClass.getConstructor();
    Object collection = c.newInstance();
    return collection;
  }

  /**
   * Loads the class with the given name, rethrowing a missing class as NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    // The class fields above are filled in lazily through this method without locking. A race only
    // repeats the same lookup and stores the same Class.
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // A missing class is turned into an Error, so callers need no checked-exception handling for
      // these fixed class names.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
