package com.obnonor.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 *  Reflection helpers for bean properties: finding getters, setters and property change listener methods,
 *  and converting values to property types.
 */
public class BeanUtils {
    private static final String ADD_LISTENER_METHOD_NAME = "addPropertyChangeListener";
    private static final String REMOVE_LISTENER_METHOD_NAME = "removePropertyChangeListener";
    /**
     * Both listener-type arrays are built while the class initializes, so the cached Class fields
     * they fill are set before any method of this class runs.
     */
    private static final Class[] SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES = new Class[] {
            (BeanUtils.stringClass == null) ? BeanUtils.stringClass = loadClass("java.lang.String") : BeanUtils.stringClass, 
            (BeanUtils.propertyChangeListenerClass == null) ? BeanUtils.propertyChangeListenerClass = loadClass("java.beans.PropertyChangeListener") : BeanUtils.propertyChangeListenerClass };
    /**
     * Holds only PropertyChangeListener, matching the one-argument add and remove listener
     * methods.
     */
    private static final Class[] GENERAL_PROPERTY_CHANGE_LISTENER_TYPES = new Class[] {
            (BeanUtils.propertyChangeListenerClass == null) ? BeanUtils.propertyChangeListenerClass = loadClass("java.beans.PropertyChangeListener") : BeanUtils.propertyChangeListenerClass};
    private static final String GET_METHOD_PREFIX = "get";
    private static final String IS_METHOD_PREFIX = "is";
    private static final String SET_METHOD_PREFIX = "set";
    /**
     * A message key passed to ResourceDictionary, not the text shown to the user.
     */
    private static final String NULL_CLASS_ARG_IN_CONVERT_MSGID = "nullClassArgInConvert";

    /**
     * Class caches filled lazily through loadClass on first use; each is null until the branch
     * that needs it runs.
     */
    static Class stringClass;
    static Class propertyChangeListenerClass;
    static Class beanUtilsClass;
    static Class integerArrayClass;
    static Class integerClass;
    static Class booleanArrayClass;
    static Class booleanClass;
    static Class longArrayClass;
    static Class longClass;
    static Class doubleArrayClass;
    static Class doubleClass;
    static Class characterArrayClass;
    static Class characterClass;
    static Class byteArrayClass;
    static Class byteClass;
    static Class floatArrayClass;
    static Class floatClass;
    static Class shortArrayClass;
    static Class shortClass;
    static Class bigDecimalClass;
    static Class bigDecimalArrayClass;
    static Class bigIntegerClass;
    static Class bigIntegerArrayClass;
    static Class numberClass;
    static Class numberArrayClass;

    /**
     * Capitalizes the given String. For example, capitalize("a") would give "A".
     *
     * @param str The String to capitalize.
     * @return The capitalized String.
     */
    public static String capitalize(String str) {
        // An empty string comes back unchanged; without this check chars[0] would throw on the
        // empty array. A null string throws NullPointerException.
        if (str.length() == 0)
            return str;

        // Only the first character changes, so "fooBar" becomes "FooBar" and the rest keeps its
        // case.
        char chars[] = str.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

    /**
     * Finds the no-argument get or is method for the given property in the given class.
     * For example, find the get method for the stringProperty property in a class (where the Java method is called
     * getStringProperty)
     *
     * Note, if both a get and is method exist, the is method is returned.
     *
     * @param property The property to find (eg: stringProperty)
     * @param c The class to find the property in.
     * @return The get or is method to get the given property.
     * @throws NoSuchMethodException If no get or is method exists.
     */
    public static Method findGetter(String property, Class c) throws NoSuchMethodException {
        // A null parameter list asks getMethod for a method with no parameters.
        return findGetter(property, c, null);
    }

    /**
     * Finds the get or is method for the given property in the given class using the given parameter types.
     *
     * Note, if both a get and is method exist, the is method is returned.
     *
     * @param property The property to find (eg: stringProperty or listItemProperty)
     * @param c The class to find the property in.
     * @param parameterList The list of parameter types to find; for a property without parameters a null
     *                      parameterList should be used.
     * @return The get or is method to get the given property.
     * @throws NoSuchMethodException If no get or is method exists.
     */
    public static Method findGetter(String property, Class c, Class[] parameterList) throws NoSuchMethodException {
        String capitalizedProperty = capitalize(property);
        // The is form is tried first, so when both isX and getX exist, isX wins whatever its
        // return type.
        try {
            return c.getMethod(IS_METHOD_PREFIX + capitalizedProperty, parameterList);
        }
        catch (NoSuchMethodException e) {
            // A NoSuchMethodException from this second lookup reaches the caller, naming only the
            // get form.
            return c.getMethod(GET_METHOD_PREFIX + capitalizedProperty, parameterList);
        }
    }

    /**
     * Finds the method of the form setProperty in the given class, where Property is the given
     * property with its first letter capitalized. For example, a call to 
     * findSetter("foo", FooClass, types) will return the setFoo method.
     *
     * @param property The property being set (eg: stringProperty, listItemProperty)
     * @param c The class which contains the method being found
     * @param parameterList The list of parameter types that the method takes.
     * @return The setProperty method
     * @throws NoSuchMethodException If no setProperty method exists which takes the given parameter types
     */
    public static Method findSetter(String property, Class c, Class[] parameterList) throws NoSuchMethodException {
        // Only public methods, including inherited ones, are found, and the parameter types must
        // match exactly.
        return c.getMethod(getSetterName(property), parameterList);
    }

    /**
     * Gets the setter for a given property. For example, the setter method for a stringProperty property would be
     * setStringProperty
     *
     * @param property The property being set.
     * @return The name of the setter for that property.
     */
    public static String getSetterName(String property) {
        return SET_METHOD_PREFIX + capitalize(property);
    }

    /**
     * Gets the method used to remove listeners for
     * generic property changes (ie: removePropertyChangeListener(PropertyChangeListener)).
     *
     * @param c The class which contains the listener removal method.
     * @return The removal method, or null if it does not exist.
     */
    public static Method getRemoveGeneralPropertyChangeEvents(Class c) {
        try {
            return c.getMethod(REMOVE_LISTENER_METHOD_NAME, GENERAL_PROPERTY_CHANGE_LISTENER_TYPES);
        }
        catch (NoSuchMethodException e) {
            // A missing method is reported as null, not as an exception, so callers must check the
            // result.
            return null;
        }
    }

    /**
     * Gets the method used to add listeners for
     * specific property changes (ie: addPropertyChangeListener(String, PropertyChangeLisener)).
     *
     * @param c The class which contains the listener registration method.
     * @return The registration method, or null if it does not exist.
     */
    public static Method getSpecificPropertyChangeEvents(Class c) {
        try {
            return c.getMethod(ADD_LISTENER_METHOD_NAME, SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Gets the method used to add listeners for
     * generic property changes (ie: addPropertyChangeListener(PropertyChangeListener)).
     *
     * @param c The class which contains the listener registration method.
     * @return The registration method, or null if it does not exist.
     */
    public static Method getGeneralPropertyChangeEvents(Class c) {
        try {
            return c.getMethod(ADD_LISTENER_METHOD_NAME, GENERAL_PROPERTY_CHANGE_LISTENER_TYPES);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Gets the method used to remove listeners for
     * specific property changes (ie: removePropertyChangeListener(String, PropertyChangeLisener)).
     *
     * @param c The class which contains the listener removal method.
     * @return The removal method, or null if it does not exist.
     */
    public static Method getRemoveSpecificPropertyChangeEvents(Class c) {
        try {
            return c.getMethod(REMOVE_LISTENER_METHOD_NAME, SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Converts the given input into an instance of the given class. If the input is already in an instance
     * of the given class, it is simply returned.
     *
     * @param in The input to convert.
     * @param type The class to convert to.
     * @return The converted value.
     * @exception TypeConversionException If the conversion failed to occur
     */
    public static Object convert(Object in, Class type) throws TypeConversionException {
        String inputToConvert;

        if (type == null) {
            // A null target type is a caller error, so it is raised as IllegalArgumentException,
            // not TypeConversionException.
            throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_CLASS_ARG_IN_CONVERT_MSGID, ((beanUtilsClass == null) ? beanUtilsClass = loadClass("com.obnonor.util.BeanUtils") : beanUtilsClass)));
        }

        if (in == null) {
            // A null input never converts, even to a reference type that could hold null.
            throw new TypeConversionException("conversionFailure", new String[] {"null", type.getName()});
        }
        // Input already of the target type, or of a subtype, is returned as is with no copy.
        if (type.isAssignableFrom(in.getClass()))
            return in;

        // A single value headed for an array type becomes a one-element array of the converted
        // value.
        if (type.isArray() && !in.getClass().isArray()) {
            Object array = Array.newInstance(type.getComponentType(), 1);
            Array.set(array, 0, convert(in, type.getComponentType()));
            return array;
        }

        // Non-string input is converted through its toString text, so for example an Integer 5
        // headed for Long is parsed from "5".
        if (in instanceof String)
            inputToConvert = (String)in;
        else
            inputToConvert = in.toString();
        try {
            // Types are compared with ==, so a subclass or an interface other than those listed
            // falls through to the final failure.
            if (type == ((stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass) ) {
                return inputToConvert;
            }
            else if (type == int.class || type == ((integerArrayClass == null) ? integerArrayClass = loadClass("[Ljava.lang.Integer;") : integerArrayClass)
                    || type == ((integerClass == null) ? integerClass = loadClass("java.lang.Integer") : integerClass) )
                return convertInteger(inputToConvert);
            else if (type == boolean.class || type == ((booleanArrayClass == null) ? booleanArrayClass = loadClass("[Ljava.lang.Boolean;") : booleanArrayClass)
                    || type == ((booleanClass == null) ? booleanClass = loadClass("java.lang.Boolean") : booleanClass) )
                return convertBoolean(inputToConvert);
            else if (type == long.class || type == ((longArrayClass == null) ? longArrayClass = loadClass("[Ljava.lang.Long;") : longArrayClass)
                    || type == ((longClass == null) ? longClass = loadClass("java.lang.Long") : longClass) )
                return convertLong(inputToConvert);
            else if (type == double.class || type == ((doubleArrayClass == null) ? doubleArrayClass = loadClass("[Ljava.lang.Double;") : doubleArrayClass)
                    || type == ((doubleClass == null) ? doubleClass = loadClass("java.lang.Double") : doubleClass) )
                return convertDouble(inputToConvert);
            else if (type == char.class || type == ((characterArrayClass == null) ? characterArrayClass = loadClass("[Ljava.lang.Character;") : characterArrayClass)
                    || type == ((characterClass == null) ? characterClass = loadClass("java.lang.Character") : characterClass) )
                return convertCharacter(inputToConvert);
            else if (type == byte.class || type == ((byteArrayClass == null) ? byteArrayClass = loadClass("[Ljava.lang.Byte;") : byteArrayClass)
                    || type == ((byteClass == null) ? byteClass = loadClass("java.lang.Byte") : byteClass) )
                return convertByte(inputToConvert);
            else if (type == float.class || type == ((floatArrayClass == null) ? floatArrayClass = loadClass("[Ljava.lang.Float;") : floatArrayClass)
                    || type == ((floatClass == null) ? floatClass = loadClass("java.lang.Float") : floatClass) )
                return convertFloat(inputToConvert);
            else if (type == short.class || type == ((shortArrayClass == null) ? shortArrayClass = loadClass("[Ljava.lang.Short;") : shortArrayClass)
                    || type == ((shortClass == null) ? shortClass = loadClass("java.lang.Short") : shortClass) )
                return convertShort(inputToConvert);
            else if (type == ((bigDecimalClass == null) ? bigDecimalClass = loadClass("java.math.BigDecimal") : bigDecimalClass)
                    || type == ((bigDecimalArrayClass == null) ? bigDecimalArrayClass = loadClass("[Ljava.math.BigDecimal;") : bigDecimalArrayClass) )
                return convertBigDecimal(inputToConvert);
            else if (type == ((bigIntegerClass == null) ? bigIntegerClass = loadClass("java.math.BigInteger") : bigIntegerClass)
                    || type == ((bigIntegerArrayClass == null) ? bigIntegerArrayClass = loadClass("[Ljava.math.BigInteger;") : bigIntegerArrayClass) )
                return convertBigInteger(inputToConvert);
            else if (type == ((numberClass == null) ? numberClass = loadClass("java.lang.Number") : numberClass)
                    || type == ((numberArrayClass == null) ? numberArrayClass = loadClass("[Ljava.lang.Number;") : numberArrayClass) )
                return convertNumber(inputToConvert);
            else
                throw new TypeConversionException("conversionFailure", new String[] {in.getClass().getName(), type.getName()});
        }
        catch (ParseException e) {
            throw new TypeConversionException("conversionFailure", new String[] {in.getClass().getName(), type.getName()}, e);
        }
        catch (RuntimeException e) {
            throw new TypeConversionException("conversionFailure", new String[] {in.getClass().getName(), type.getName()}, e);
        }

    }

    /**
     * Converts a String to a Boolean
     *
     * @param in The input string
     * @return The Boolean.
     */
    private static Boolean convertBoolean(String in) {
        // Case does not matter, so "TRUE" and "False" are both accepted.
        if ("true".equalsIgnoreCase(in)) {
            return Boolean.TRUE;
        }
        else if ("false".equalsIgnoreCase(in)) {
            return Boolean.FALSE;
        }
        // Any other text, such as "yes" or "1", becomes false instead of failing.
        return Boolean.valueOf(in);
    }

    /**
     * Converts a String to a BigDecimal.
     *
     * @param in The input string
     * @return The BigDecimal.
     */
    private static BigDecimal convertBigDecimal(String in) {
        // Accepts plain or exponent notation such as "1.5E3"; text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(in);
    }

    /**
     * Converts a String to a BigInteger.
     *
     * @param in The input string
     * @return The BigInteger.
     */
    private static BigInteger convertBigInteger(String in) {
        return new BigInteger(in);
    }

    /**
     * Converts a String to a Number using the default locale's number format.
     *
     * @param in The input string
     * @return The Number.
     * @throws ParseException If no number can be parsed using the given input and a number format.
     */
    private static Number convertNumber(String in) throws ParseException {
        // Depends on the default locale, so "1,5" may read as 1.5 in one locale and differently in
        // another; a number prefix is enough, so "12abc" gives 12.
        return NumberFormat.getInstance().parse(in);
    }

    /**
     * Converts a String to a byte.
     *
     * @param in The input string
     * @return The Byte.
     */
    private static Byte convertByte(String in) {
        // Values outside -128 to 127 throw NumberFormatException, as do non-numeric strings.
        return new Byte(in);
    }

    /**
     * Converts a String to a Character
     *
     * @param in The input string.
     * @return The first character of the input string, or a space for an empty string.
     */
    private static Character convertCharacter(String in) {
        // Only the first character is kept, so "abc" becomes 'a'.
        if (in == null)
            return null;
        if (in.length() == 0)
            return new Character(' ');
        return new Character(in.charAt(0));
    }

    /**
     * Converts a String to a Double.
     *
     * @param in The input string.
     * @return The Double.
     */
    private static Double convertDouble(String in) {
        // Decimal text such as "3.5" or "1e10" is accepted; other text throws
        // NumberFormatException.
        return new Double(in);
    }

    /**
     * Converts a String to a Float.
     *
     * @param in The input string.
     * @return The Float.
     */
    private static Float convertFloat(String in) {
        return new Float(in);
    }

    /**
     * Converts a String to an Integer.
     *
     * @param in The input string.
     * @return The Integer.
     */

    private static Integer convertInteger(String in) {
        // Values out of int range, or text with a decimal point, throw NumberFormatException.
        return new Integer(in);
    }

    /**
     * Converts a String to a Long.
     *
     * @param in The input string.
     * @return The Long.
     */
    private static Long convertLong(String in) {
        return new Long(in);
    }

    /**
     * Converts a String to a Short.
     *
     * @param in The input string.
     * @return The Short.
     */
    private static Short convertShort(String in) {
        return new Short(in);
    }

    /**
     * Gets the current value of the specified property (through its is or get method) for the given Bean.
     *
     * @param bean the object who's property is wanted
     * @param property the property name
     * @return a primitive wrapper (Integer, Boolean, etc) or Object containing the property value
     */
    public static Object getValue(Object bean, String property) {
        try {
            // The getter is looked up with no parameters, so indexed getters are not used here.
            return findGetter(property, bean.getClass()).invoke(bean, null);
        }
        catch (Exception e) {
            // Rethrow the exception with a message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Sets the given property of a bean to the given value which can be either a String instance or an already
     * typed instance. If the given value is not already of the property type, it is converted to the proper value.
     *
     * @param bean the object who's property is wanted
     * @param property the property name
     * @param value the value to set, an object or String representation of a primitive type
     * @exception TypeConversionException If there is a problem converting the given value
     * @exception IntrospectionException If there is a problem introspecting on the bean.
     * @exception IllegalAccessException If the setter is inaccessible.
     * @exception NoSuchMethodException If no matching setter exists.
     * @exception InvocationTargetException If the underlying method throws an exception.
     */
    public static void setValue(Object bean, String property, Object value) throws TypeConversionException,
                                                                                  IntrospectionException,
                                                                                  IllegalAccessException,
                                                                                  NoSuchMethodException,
                                                                                  InvocationTargetException {
        // A null read method name means only the setter is checked, so write-only properties work.
        PropertyDescriptor currentDescriptor = new PropertyDescriptor(property, bean.getClass(), null, getSetterName(property));
        Class type = currentDescriptor.getPropertyType();
        // Conversion happens before the setter lookup, so a bad value fails first with
        // TypeConversionException.
        Object convertedValue = convert(value, type);

        // The setter is matched on the descriptor's exact type, so a primitive int property needs
        // setX(int).
        Method setterMethod = findSetter(property, bean.getClass(), new Class[] {type});
        setterMethod.invoke(bean, new Object[]{convertedValue});
    }

    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     *
     * @param classFQN The class to load.
     * @return The loaded class.
     */
    static Class loadClass(String classFQN) {
        try {
            return Class.forName(classFQN);
        }
        catch (ClassNotFoundException e) {
            // A missing class is treated as a link error, not a checked exception, since these
            // names are fixed core classes.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
