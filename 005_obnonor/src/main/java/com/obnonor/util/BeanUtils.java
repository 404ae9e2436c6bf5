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
 * Bean property utilities.
 * 
 */
public class BeanUtils {

    //============================================================================
    // CONSTANTS
    //============================================================================

    private static final String ADD_LISTENER_METHOD_NAME = "addPropertyChangeListener";
    private static final String REMOVE_LISTENER_METHOD_NAME = "removePropertyChangeListener";

    /**
     * Parameter types for the two-argument listener methods, in the order (String propertyName,
     * PropertyChangeListener listener). Classes are looked up by name and cached in the static cls
     * fields below, which must already exist when this initializer runs.
     */
    private static final Class[] SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES =
        new Class[]{ BeanUtils.clsString == null? (BeanUtils.clsString = loadClass("java.lang.String")) : BeanUtils.clsString, BeanUtils.clsPropertyChangeListener == null? (BeanUtils.clsPropertyChangeListener = loadClass("java.beans.PropertyChangeListener")) : BeanUtils.clsPropertyChangeListener };

    /**
     * Parameter types for the one-argument listener methods, which take only a
     * PropertyChangeListener. This reuses the cached listener class if the previous initializer
     * already loaded it.
     */
    private static final Class[] GENERAL_PROPERTY_CHANGE_LISTENER_TYPES =
        new Class[]{ BeanUtils.clsPropertyChangeListener == null? (BeanUtils.clsPropertyChangeListener = loadClass("java.beans.PropertyChangeListener")) : BeanUtils.clsPropertyChangeListener };

    private static final String GET_METHOD_PREFIX = "get";
    private static final String IS_METHOD_PREFIX = "is";

    private static final String SET_METHOD_PREFIX = "set";

    private static final String NULL_CLASS_ARG_IN_CONVERT_MSGID =
    "nullClassArgInConvert";

    //============================================================================
    // PUBLIC METHODS
    //============================================================================

    /**
     * Capitalizes the specified string.
     */
    public static String capitalize(String name) {
        // An empty name is returned unchanged so that chars[0] below cannot go out of bounds. A
        // null name throws NullPointerException here.
        if (name.length() == 0) {
            return name;
        }

        char[] chars = name.toCharArray();

        // Only the first character is changed, so "fooBar" becomes "FooBar" and "URL" stays "URL".
        // No decapitalizing rule is applied.
        chars[0] = Character.toUpperCase(chars[0]);

        return new String(chars);
    }

    /**
     * Finds the getter method on the bean which matches the specified propertyName.  If
     * matches are found for both an is and get method, the is method will be returned.
     *
     * @param propertyName the name of the bean property whose get/is method is being sought.
     * @param beanClass the class of the bean to inspect for matching get/is methods.
     *
     * @return the first get/is method matching the specified property name on the
     * specified bean.
     *
     * @throws NoSuchMethodException if no get/is methods were found on the specified
     * bean class which match the specified property name.
     */
    public static Method findGetter(String propertyName, Class beanClass)
    throws NoSuchMethodException {
        // A null parameter array makes getMethod match the no-argument form, which is the usual
        // getter signature.
        return findGetter(propertyName, beanClass, null);
    }

    /**
     * Finds the getter method on the bean which matches the specified propertyName.  If
     * matches are found for both an is and get method, the is method will be returned.
     * This method allows the caller to specify the parameter types of the method.
     */
    public static Method findGetter(String propertyName, Class beanClass, Class[] parameters)
    throws NoSuchMethodException {
        String baseMethodName = capitalize(propertyName);
        // The is form is tried first and get only when it is missing, so a class declaring both
        // isX and getX always yields isX. The is lookup ignores the return type, so it may also
        // match an isX that does not return boolean.
        try {
            String methodName = IS_METHOD_PREFIX + baseMethodName;
            return beanClass.getMethod(methodName, parameters);
        }
        catch (NoSuchMethodException nsme) {
            String methodName = GET_METHOD_PREFIX + baseMethodName;
            // If the get form is missing too, this NoSuchMethodException reaches the caller and
            // the first failure is discarded.
            return beanClass.getMethod(methodName, parameters);
        }
    }

    /**
     * Finds the setter method on the bean which matches the specified propertyName.
     *
     * @param propertyName the name of the bean property whose set method is being sought.
     * @param beanClass the class of the bean to inspect for matching set method.
     * @param parameters an array of the parameter classes for the setter being sought.
     *
     *
     * @return the the set method matching the specified property name on the
     * specified bean.
     *
     * @throws NoSuchMethodException if no set method was found on the specified
     * bean class which match the specified property name.
     */
    public static Method findSetter(String propertyName, Class beanClass, Class[] parameters)
    throws NoSuchMethodException {
        // Only public methods are found, including inherited ones, and parameters must match the
        // setter's declared types exactly. Passing int.class and Integer.class finds different
        // methods.
        return beanClass.getMethod(getSetterName(propertyName), parameters);
    }

    /**
     * Formats the specified propertyName into a set method for invocation on a bean.
     */
    public static String getSetterName(String propertyName) {
        return SET_METHOD_PREFIX + capitalize(propertyName);
    }

   /**
   * Returns the Method that is used to remove a general PropertyChangeListener from the bean.
   * @param beanClazz The bean class
   * @return Method The removePropertyChangeListener(PropertyChangeListener listener) method
   */
    public static Method getRemoveGeneralPropertyChangeEvents(Class beanClazz) {
        try {
            final Method method = beanClazz.getMethod(REMOVE_LISTENER_METHOD_NAME, GENERAL_PROPERTY_CHANGE_LISTENER_TYPES);
            return method;
        } catch (NoSuchMethodException nsme) {
            // A missing listener method is reported as null rather than thrown, so callers must
            // check for null. The three methods below follow the same rule.
            return null;
        }
    }

    /**
     * Returns the Method that is used to add a specific PropertyChangeListener to the bean.
     * @param beanClazz The bean class
     * @return Method The addPropertyChangeListener(String propertyName, PropertyChangeListener listener) method
     */
    public static Method getSpecificPropertyChangeEvents(Class beanClazz) {
        try {
            final Method method = beanClazz.getMethod(ADD_LISTENER_METHOD_NAME, SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES);
            return method;
        } catch (NoSuchMethodException nsme) {
            return null;
        }
    }

    /**
     * Returns the Method that is used to add a general PropertyChangeListener to the bean.
     * @param beanClazz The bean class
     * @return Method The addPropertyChangeListener(PropertyChangeListener listener) method
     */
    public static Method getGeneralPropertyChangeEvents(Class beanClazz) {
        try {
            final Method method = beanClazz.getMethod(ADD_LISTENER_METHOD_NAME, GENERAL_PROPERTY_CHANGE_LISTENER_TYPES);
            return method;
        } catch (NoSuchMethodException nsme) {
            return null;
        }
    }

   /**
    * Returns the Method that is used to remove a specific PropertyChangeListener from the bean.
    * @param beanClazz The bean class
    * @return Method The removePropertyChangeListener(String propertyName, PropertyChangeListener listener) method
   **/
    public static Method getRemoveSpecificPropertyChangeEvents(Class beanClazz) {
        try {
            final Method method = beanClazz.getMethod(REMOVE_LISTENER_METHOD_NAME, SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES);
            return method;
        } catch (NoSuchMethodException nsme) {
            return null;
        }
    }

    /**
     * Converts the specified originalValue object to an instance of the supplied
     * class.
     *
     * @param originalValue the source instance to be converted.
     * @param clazz the class to which the originalValue should be converted.
     *
     * @return a new instance of the specified class whose contents represent
     * those of the original object in a representation of the new  type.
     *
     * @throws TypeConversionException if the conversion cannot occur from
     * the original object to  the new class type.
     * @throws IllegalArgumentException if the class parameter is specified as
     * null.
     */
    public static Object convert(Object originalValue, Class clazz) throws TypeConversionException {
        if (clazz == null) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(NULL_CLASS_ARG_IN_CONVERT_MSGID,(clsBeanUtils == null? (clsBeanUtils = loadClass("com.obnonor.util.BeanUtils")) : clsBeanUtils)) );
        }

        // A null value always fails, even for a wrapper type that could hold null, and even for a
        // primitive type.
        if (originalValue == null) {
            throw new TypeConversionException("conversionFailure", new String[]{"null", clazz.getName()});
        }

        // already an instance of the specified class
        if (clazz.isAssignableFrom(originalValue.getClass())) {
            return originalValue;
        }

        // A single value headed for an array type becomes a one-element array of the converted
        // value.
        if (clazz.isArray() && !originalValue.getClass().isArray()) {
            Object array = Array.newInstance(clazz.getComponentType(), 1);
            Array.set(array, 0, convert(originalValue, clazz.getComponentType()));
            return array;
        }

        // Every other conversion goes through the value's string form, so for example Integer 5
        // converted to Long is parsed from "5".
        String stringValue = null;

        if (originalValue instanceof String) {
            stringValue = (String)originalValue;
        }
        else {
            stringValue = originalValue.toString();
        }

        try {
            if (clazz == (clsString == null? (clsString = loadClass("java.lang.String")) : clsString)) {
                return stringValue;
            }
            else if (clazz == int.class || clazz == (clsIntegerArray == null? (clsIntegerArray = loadClass("[Ljava.lang.Integer;")) : clsIntegerArray) || clazz == (clsInteger == null? (clsInteger = loadClass("java.lang.Integer")) : clsInteger)) {
                return convertInteger(stringValue);
            }
            else if (clazz == boolean.class || clazz == (clsBooleanArray == null? (clsBooleanArray = loadClass("[Ljava.lang.Boolean;")) : clsBooleanArray) || clazz == (clsBoolean == null? (clsBoolean = loadClass("java.lang.Boolean")) : clsBoolean)) {
                return convertBoolean(stringValue);
            }
            else if (clazz == long.class || clazz == (clsLongArray == null? (clsLongArray = loadClass("[Ljava.lang.Long;")) : clsLongArray) || clazz == (clsLong == null? (clsLong = loadClass("java.lang.Long")) : clsLong)) {
                return convertLong(stringValue);
            }
            else if (clazz == double.class || clazz == (clsDoubleArray == null? (clsDoubleArray = loadClass("[Ljava.lang.Double;")) : clsDoubleArray) || clazz == (clsDouble == null? (clsDouble = loadClass("java.lang.Double")) : clsDouble)) {
                return convertDouble(stringValue);
            }
            else if (clazz == char.class || clazz == (clsCharacterArray == null? (clsCharacterArray = loadClass("[Ljava.lang.Character;")) : clsCharacterArray) || clazz == (clsCharacter == null? (clsCharacter = loadClass("java.lang.Character")) : clsCharacter)) {
                return convertCharacter(stringValue);
            }
            else if (clazz == byte.class || clazz == (clsByteArray == null? (clsByteArray = loadClass("[Ljava.lang.Byte;")) : clsByteArray) || clazz == (clsByte == null? (clsByte = loadClass("java.lang.Byte")) : clsByte)) {
                return convertByte(stringValue);
            }
            else if (clazz == float.class || clazz == (clsFloatArray == null? (clsFloatArray = loadClass("[Ljava.lang.Float;")) : clsFloatArray) || clazz == (clsFloat == null? (clsFloat = loadClass("java.lang.Float")) : clsFloat)) {
                return convertFloat(stringValue);
            }
            else if (clazz == short.class || clazz == (clsShortArray == null? (clsShortArray = loadClass("[Ljava.lang.Short;")) : clsShortArray) || clazz == (clsShort == null? (clsShort = loadClass("java.lang.Short")) : clsShort)) {
                return convertShort(stringValue);
            }
            else if (clazz == (clsBigDecimal == null? (clsBigDecimal = loadClass("java.math.BigDecimal")) : clsBigDecimal) || clazz == (clsBigDecimalArray == null? (clsBigDecimalArray = loadClass("[Ljava.math.BigDecimal;")) : clsBigDecimalArray)) {
                return convertBigDecimal(stringValue);
            }
            else if (clazz == (clsBigInteger == null? (clsBigInteger = loadClass("java.math.BigInteger")) : clsBigInteger) || clazz == (clsBigIntegerArray == null ? (clsBigIntegerArray = loadClass("[Ljava.math.BigInteger;")) : clsBigIntegerArray)) {
                return convertBigInteger(stringValue);
            }
            else if (clazz == (clsNumber == null? (clsNumber = loadClass("java.lang.Number")) : clsNumber) || clazz == (clsNumberArray == null? (clsNumberArray = loadClass("[Ljava.lang.Number;")) : clsNumberArray)) {
                return convertNumber(stringValue);
            }
            else {
                throw new TypeConversionException("conversionFailure", new String[]{originalValue.getClass().getName(), clazz.getName()});
            }
        }
        catch (ParseException e) {
            throw new TypeConversionException("conversionFailure", new String[]{originalValue.getClass().getName(), clazz.getName()},e);
        }
        catch (RuntimeException e) {
            throw new TypeConversionException("conversionFailure", new String[]{originalValue.getClass().getName(), clazz.getName()},e);
        }
    }

    //============================================================================
    // CONVERSION METHODS
    //============================================================================

    private static Boolean convertBoolean(String value) {
        // Case is ignored for "true" and "false". Any other text falls through to Boolean.valueOf,
        // which yields FALSE instead of failing, so "yes" converts to FALSE.
        if("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        else if("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }

        return Boolean.valueOf(value);
    }

    private static BigDecimal convertBigDecimal(String value) {
        return new BigDecimal(value);
    }

    private static BigInteger convertBigInteger(String value) {
        return new BigInteger(value);
    }

    private static Number convertNumber(String value) throws ParseException {
        // NumberFormat parses the longest valid prefix, so "12abc" gives 12. It throws
        // ParseException only when no digits lead the text.
        return NumberFormat.getInstance().parse(value);
    }

    private static Byte convertByte(String value) {
        return new Byte(value);
    }

    private static Character convertCharacter(String value) {
        // The value is never null when called from convert, which rejects null first. This check
        // covers any other caller.
        if(value == null) {
            return null;
        }
        else if(value.length() == 0) {
            // An empty string becomes a single space rather than failing.
            return new Character(' ');
        }

        // Only the first character is kept, so "abc" converts to 'a' without any error.
        return new Character(value.charAt(0));
    }

    private static Double convertDouble(String value) {
        return new Double(value);
    }

    private static Float convertFloat(String value) {
        return new Float(value);
    }

    private static Integer convertInteger(String value) {
        return new Integer(value);
    }

    private static Long convertLong(String value) {
        return new Long(value);
    }

    private static Short convertShort(String value) {
        return new Short(value);
    }

    //============================================================================
    // APPLICATION METHODS
    //============================================================================

    /**
     * Returns a property value from a bean.
     * @param bean The bean.
     * @param propertyName The property name.
     * @return Object The property value.
     */
    public static Object getValue(Object bean, String propertyName) {
        try {
            Method getMethod = findGetter(propertyName, bean.getClass());
            // A getter that needs arguments is not supported. The null argument array means the
            // call passes no arguments.
            return getMethod.invoke(bean, (Object[])null);
        }
        catch(Exception ie) {
            // Every failure, including a missing getter and an exception thrown by the getter, is
            // rethrown unchecked with only the message, so the original cause and stack trace are
            // lost.
            throw new RuntimeException(ie.getMessage());
        }
    }

    /**
    * Sets a property value on a bean.
    * @param bean The bean.
    * @param propertyName The property name.
    * @param newValue The new property value.
    * @throws IntrospectionException
    * @throws InvocationTargetException
    * @throws IllegalAccessException
    * @throws NoSuchMethodException
    * @throws TypeConversionException
    */
    public static void setValue(Object bean, String propertyName, Object newValue) throws IntrospectionException, InvocationTargetException, IllegalAccessException, NoSuchMethodException, TypeConversionException {
        // The descriptor is built with no read method and a set-prefixed write method, so it
        // succeeds for write-only properties. It throws IntrospectionException when no such setter
        // exists.
        PropertyDescriptor propDesc = new PropertyDescriptor(propertyName, bean.getClass(), null, getSetterName(propertyName));
        // The new value is converted to the setter's declared type before the lookup. A null
        // newValue therefore throws TypeConversionException, so a property can never be set to
        // null through this method.
        Object convertedValue = BeanUtils.convert(newValue, propDesc.getPropertyType());
        Class[] paramTypes = new Class[] {propDesc.getPropertyType()};
        // The setter is looked up again by exact parameter type so that the Method used here is
        // the public one found by getMethod.
        Method setMethod = findSetter(propertyName, bean.getClass(), paramTypes);
        Object[] args = new Object[] {convertedValue};
        setMethod.invoke(bean, args);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing core class is turned into an Error instead of a checked exception, so the
            // static initializers above can call this without handling it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These fields are filled lazily on first use and are never cleared. Races between threads are
     * harmless because each one resolves to the same Class.
     */
    static Class clsString;
    static Class clsPropertyChangeListener;
    static Class clsBeanUtils;
    static Class clsIntegerArray;
    static Class clsInteger;
    static Class clsBooleanArray;
    static Class clsBoolean;
    static Class clsLongArray;
    static Class clsLong;
    static Class clsDoubleArray;
    static Class clsDouble;
    static Class clsCharacterArray;
    static Class clsCharacter;
    static Class clsByteArray;
    static Class clsByte;
    static Class clsFloatArray;
    static Class clsFloat;
    static Class clsShortArray;
    static Class clsShort;
    static Class clsBigDecimal;
    static Class clsBigDecimalArray;
    static Class clsBigInteger;
    static Class clsBigIntegerArray;
    static Class clsNumber;
    static Class clsNumberArray;
}
