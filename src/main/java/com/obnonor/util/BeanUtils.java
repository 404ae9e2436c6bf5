/*
 * Reflection helpers for JavaBean-style objects: they find getters, setters and property-change
 * listener methods by naming convention, and convert a value to a target class through its string
 * form. getValue finds a getter with findGetter and invokes it. setValue asks a PropertyDescriptor
 * for the setter's parameter type, runs the new value through convert to that type, then finds the
 * same setter with findSetter and invokes it. The static Class fields are a cache shared by all
 * calls to convert: each starts null and is filled by loadClass the first time it is compared
 * against.
 */
package com.obnonor.util;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Miscellaneous bean utility functions.
 */
public class BeanUtils {
/**
 * Name of method to add listeners to an object
 */
private static final String ADD_LISTENER_METHOD_NAME="addPropertyChangeListener";
/**
 * Name of method to remove listeners from an object
 */
private static final String REMOVE_LISTENER_METHOD_NAME="removePropertyChangeListener";
/**
 * Specific prop change listener parameters
 */
private static final Class[] SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES=
	new Class[] {String.class, PropertyChangeListener.class};
/**
 * General prop change listener parameters
 */
private static final Class[] GENERAL_PROPERTY_CHANGE_LISTENER_TYPES=
	new Class[] {PropertyChangeListener.class};
/**
 * Prefix of getter method
 */
private static final String GET_METHOD_PREFIX = "get";
/**
 * Prefix for boolean type properties when there is no get
 */
private static final String IS_METHOD_PREFIX = "is";
/**
 * Prefix of setter method
 */
private static final String SET_METHOD_PREFIX = "set";
/**
 * Message id passed to ResourceDictionary when convert is given a null target class.
 */
private static final String NULL_CLASS_ARG_IN_CONVERT_MSGID="nullClassArgInConvert";
/**
 * Not final and not set in a static block; convert assigns each one inside a conditional
 * expression on first use and reuses it afterwards.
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
 * Only the first character is upper-cased and the rest is kept, so "fooBar" becomes "FooBar". An
 * empty string is returned as is, and a null argument throws NullPointerException at length().
 */
public static String capitalize(String toBeCapitalized) {
    if (toBeCapitalized.length() == 0) {
        return toBeCapitalized;
    }
    char[] chars = toBeCapitalized.toCharArray();
    chars[0] = Character.toUpperCase(chars[0]);
    return new String(chars);
}
public static Method findGetter(String name, Class clazz)
	throws NoSuchMethodException {
    return findGetter(name, clazz, null);
}
/**
 * The "is" form is tried first and wins whenever it exists, whatever its return type; only if it
 * is missing is "get" tried. For "active" that is isActive, then getActive. If both are missing,
 * the NoSuchMethodException from the second lookup propagates. A null parameter array means a
 * method with no arguments.
 */
public static Method findGetter(String name, Class clazz, Class [] parameter)
	throws NoSuchMethodException {
    String baseMethodName = capitalize(name);
	String methodName;
	
	try {
		methodName = new StringBuffer().append(IS_METHOD_PREFIX).
				append(baseMethodName).toString();
		return clazz.getMethod(methodName, parameter);
	} catch (NoSuchMethodException nsme) {
		methodName = new StringBuffer().append(GET_METHOD_PREFIX).
				append(baseMethodName).toString();
		return clazz.getMethod(methodName, parameter);
	}
}
/**
 * Looks up "set" plus the capitalized name with exactly the given parameter types, so a setter
 * taking a supertype or primitive of a different class is not found.
 */
public static Method findSetter(String name, Class clazz, Class [] parameter)
    throws NoSuchMethodException {
    return clazz.getMethod(getSetterName(name), parameter);
}
public static String getSetterName(String name) {
    return new StringBuffer().append(SET_METHOD_PREFIX).
            append(capitalize(name)).toString();
}
/**
 * Like the three finders below, this returns null instead of throwing when the bean has no such
 * public method. getMethod also sees inherited public methods.
 */
public static Method getRemoveGeneralPropertyChangeEvents(Class beanClazz) {
	Method method = null;
	try {
		method = beanClazz.getMethod(REMOVE_LISTENER_METHOD_NAME, 
			GENERAL_PROPERTY_CHANGE_LISTENER_TYPES);
	} catch (NoSuchMethodException nsme) {
		method = null;
	}
	return method;
}
/**
 * Matches only the two-argument form (String property name, listener), not the single-listener
 * form.
 */
public static Method getSpecificPropertyChangeEvents(Class beanClazz) {
	Method method = null;
	try {
		method = beanClazz.getMethod(ADD_LISTENER_METHOD_NAME, 
			SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES);
	} catch (NoSuchMethodException nsme) {
		method = null;
	}
	return method;
}
public static Method getGeneralPropertyChangeEvents(Class beanClazz) {
	Method method = null;
	try {
		method = beanClazz.getMethod(ADD_LISTENER_METHOD_NAME, 
			GENERAL_PROPERTY_CHANGE_LISTENER_TYPES);
	} catch (NoSuchMethodException nsme) {
		method = null;
	}
	return method;
}
public static Method getRemoveSpecificPropertyChangeEvents(Class beanClazz) {
	Method method = null;
	try {
		method = beanClazz.getMethod(REMOVE_LISTENER_METHOD_NAME, 
			SPECIFIC_PROPERTY_CHANGE_LISTENER_TYPES);
	} catch (NoSuchMethodException nsme) {
		method = null;
	}
	return method;
}
/**
 * A single value headed for an array type such as Integer[] becomes a one-element array of the
 * converted value.
 */
public static Object convert(Object originalValue, Class clazz) throws TypeConversionException{
	// The BeanUtils class object is loaded and cached so it can be passed as the argument of the
	// localized message.
	if (clazz == null) {
		throw new IllegalArgumentException(
			ResourceDictionary.getMessage(
				NULL_CLASS_ARG_IN_CONVERT_MSGID,
				beanUtilsClass == null ? beanUtilsClass = loadClass("com.obnonor.util.BeanUtils") : beanUtilsClass));
	} else if (originalValue == null) {
		throw new TypeConversionException("conversionFailure", new String[]{"null", clazz.getName()});
	} else if (clazz.isAssignableFrom(originalValue.getClass())) {
		return originalValue;
	} else if (clazz.isArray() && !originalValue.getClass().isArray()) {
		Object array = Array.newInstance(clazz.getComponentType(), 1);
		Array.set(array, 0, convert(originalValue, clazz.getComponentType()));
		return array;
	}
	// Every remaining conversion parses text, so a Long 7 becomes an Integer through "7", and any
	// object whose toString is not a parsable literal fails.
	String stringValue = null;
	if (originalValue instanceof String) {
		stringValue = (String) originalValue;
	} else {
		stringValue = originalValue.toString();
	}
	
	try {
		if (clazz == (stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass)) {
			return stringValue;
		} else if ((clazz == int.class) 
			|| (clazz == (integerArrayClass == null ? integerArrayClass = loadClass("[Ljava.lang.Integer;") : integerArrayClass))
			|| (clazz == (integerClass == null ? integerClass = loadClass("java.lang.Integer") : integerClass))) {
			 return convertInteger(stringValue);
		} else if ((clazz == boolean.class) 
			|| (clazz == (booleanArrayClass == null ? booleanArrayClass = loadClass("[Ljava.lang.Boolean;") : booleanArrayClass))
			|| (clazz == (booleanClass == null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass))) {
			 return convertBoolean(stringValue);
		} else if ((clazz == long.class) 
			|| (clazz == (longArrayClass == null ? longArrayClass = loadClass("[Ljava.lang.Long;") : longArrayClass))
			|| (clazz == (longClass == null ? longClass = loadClass("java.lang.Long") : longClass))) {
			 return convertLong(stringValue);
		} else if ((clazz == double.class) 
			|| (clazz == (doubleArrayClass == null ? doubleArrayClass = loadClass("[Ljava.lang.Double;") : doubleArrayClass))
			|| (clazz == (doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass))) {
			 return convertDouble(stringValue);
		} else if ((clazz == char.class) 
			|| (clazz == (characterArrayClass == null ? characterArrayClass = loadClass("[Ljava.lang.Character;") : characterArrayClass))
			|| (clazz == (characterClass == null ? characterClass = loadClass("java.lang.Character") : characterClass))) {
			 return convertCharacter(stringValue);
		} else if ((clazz == byte.class) 
			|| (clazz == (byteArrayClass == null ? byteArrayClass = loadClass("[Ljava.lang.Byte;") : byteArrayClass))
			|| (clazz == (byteClass == null ? byteClass = loadClass("java.lang.Byte") : byteClass))) {
			 return convertByte(stringValue);
		} else if ((clazz == float.class) 
			|| (clazz == (floatArrayClass == null ? floatArrayClass = loadClass("[Ljava.lang.Float;") : floatArrayClass))
			|| (clazz == (floatClass == null ? floatClass = loadClass("java.lang.Float") : floatClass))) {
			 return convertFloat(stringValue);
		} else if ((clazz == short.class) 
			|| (clazz == (shortArrayClass == null ? shortArrayClass = loadClass("[Ljava.lang.Short;") : shortArrayClass))
			|| (clazz == (shortClass == null ? shortClass = loadClass("java.lang.Short") : shortClass))) {
			 return convertShort(stringValue);
		} else if ((clazz == (bigDecimalClass == null ? bigDecimalClass = loadClass("java.math.BigDecimal") : bigDecimalClass)) 
			|| (clazz == (bigDecimalArrayClass == null ? bigDecimalArrayClass = loadClass("[Ljava.math.BigDecimal;") : bigDecimalArrayClass))) {
			 return convertBigDecimal(stringValue);
		} else if ((clazz == (bigIntegerClass == null ? bigIntegerClass = loadClass("java.math.BigInteger") : bigIntegerClass)) 
			|| (clazz == (bigIntegerArrayClass == null ? bigIntegerArrayClass = loadClass("[Ljava.math.BigInteger;") : bigIntegerArrayClass))) {
			 return convertBigInteger(stringValue);
		} else if ((clazz == (numberClass == null ? numberClass = loadClass("java.lang.Number") : numberClass)) 
			|| (clazz == (numberArrayClass == null ? numberArrayClass = loadClass("[Ljava.lang.Number;") : numberArrayClass))) {
			 return convertNumber(stringValue);
		} else {
			throw new TypeConversionException("conversionFailure", 
				new String[]{originalValue.getClass().getName(), clazz.getName()});
		}
	} catch (ParseException e) {
		throw new TypeConversionException("conversionFailure", 
			new String[]{originalValue.getClass().getName(), clazz.getName()}, e);
	} catch (RuntimeException e) {
		throw new TypeConversionException("conversionFailure", 
			new String[]{originalValue.getClass().getName(), clazz.getName()}, e);
	}
}
/**
 * Case-insensitive. Any other text goes to Boolean.valueOf, which yields FALSE for every string
 * except "true", so "yes" converts to FALSE instead of failing.
 */
private static Boolean convertBoolean(String attributeValue) {
	if("true".equalsIgnoreCase(attributeValue))
		return Boolean.TRUE;
	else if("false".equalsIgnoreCase(attributeValue))
		return Boolean.FALSE;
	else
		return Boolean.valueOf(attributeValue);
}
private static BigDecimal convertBigDecimal(String attributeValue) {
	return new BigDecimal(attributeValue);
}
private static BigInteger convertBigInteger(String attributeValue) {
	return new BigInteger(attributeValue);
}
/**
 * Parses with the default locale's NumberFormat, so the grouping and decimal symbols depend on the
 * JVM locale. parse(String) reads from the start and may stop before the end, so "12abc" yields
 * 12. The result is a Long or a Double.
 */
private static Number convertNumber(String attributeValue) throws ParseException {
	return NumberFormat.getInstance().parse(attributeValue);
}
private static Byte convertByte(String attributeValue) {
	return new Byte(attributeValue);
}
/**
 * An empty string becomes a space, and longer text keeps only its first character, so "xyz" gives
 * 'x'.
 */
private static Character convertCharacter(String attributeValue) {
	if(attributeValue == null)
		return null;
	if(attributeValue.length() == 0)
		return new Character(' ');
	else
		return new Character(attributeValue.charAt(0));
}
private static Double convertDouble(String attributeValue) {
	return new Double(attributeValue);
}
private static Float convertFloat(String attributeValue) {
	return new Float(attributeValue);
}
private static Integer convertInteger(String attributeValue) {
	return new Integer(attributeValue);
}
private static Long convertLong(String attributeValue) {
	return new Long(attributeValue);
}
private static Short convertShort(String attributeValue) {
	return new Short(attributeValue);
}
/**
 * get the value of a property by invoking its getter
 * @param bean object
 * @param property name
 * @return Object based on property value datatype
 */
public static Object getValue (Object bean, String property) {
	// Any failure, from a missing getter or a null bean to an exception thrown by the getter, is
	// rethrown as a RuntimeException carrying only the message. The original exception is not
	// attached as the cause.
	try {
		Method  getMethod = BeanUtils.findGetter(property, bean.getClass());
		return getMethod.invoke( bean, (Object[])null );
	} catch (Exception ie) {
		throw new RuntimeException(ie.getMessage());
	}
}
/**
 * set value to the property in object
 * @param bean
 * @param property
 * @param newValue
 */
public static void setValue(Object bean, String property, Object newValue) 
	throws IntrospectionException, InvocationTargetException, IllegalAccessException,
	NoSuchMethodException, TypeConversionException {
		PropertyDescriptor propDesc = null;
		// The descriptor is built from the setter alone; a null read-method name means no getter
		// is required. The property type comes from the setter's parameter, and
		// IntrospectionException is thrown if no such setter exists.
		propDesc = new PropertyDescriptor(property, bean.getClass(),  null, BeanUtils.getSetterName(property));
		Object convertedValue = convert(newValue, propDesc.getPropertyType());
			  
		Class paramTypes[] = new Class[1];
		paramTypes[0]= propDesc.getPropertyType();
		// The setter is found again by name and by the exact type the descriptor reported, so the
		// converted value fits that parameter. For a primitive parameter such as int, convert
		// returns the wrapper, and invoke unboxes it.
		Method setMethod = BeanUtils.findSetter(property, bean.getClass(), paramTypes);
		Object[] args = new Object[1];
		args[0] = convertedValue;
		setMethod.invoke( bean, args );
}
/**
 * Turns the checked ClassNotFoundException into an error so the lazy cache expressions in convert
 * can call this without a throws clause. The names passed are platform classes and BeanUtils
 * itself.
 */
static Class loadClass(String className) {
	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		// should never happen
		throw new NoClassDefFoundError(e.getMessage());
	}
}
}
