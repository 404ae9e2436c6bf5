package com.obnonor.server.webservices;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.webservices.WebServiceException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;

/**
 * Web Service adapter for the Axis WSDL2Java proxies. 
 */
public class AbstractServerPortProxy {
	
    private ClassLoader _webServiceClassLoader = null;
    private ClassLoader _nxProxyClassLoader = null;
    private Remote _actualPort = null;
    private PerformanceMeter _meter = null;
    private Class _qnameClass = null;
    
    /**
     * Constructor creates the proxy.
     * @param actualPort dynamically generated port
     * @param wsLoader classloader from generated port
     * @param nxLoader aggregating classloader
     * @param meter performance meter
     * @param qnameClass QName class
     */
	public AbstractServerPortProxy(Remote actualPort, ClassLoader wsLoader, ClassLoader nxLoader, PerformanceMeter meter,
			Class qnameClass) {
    	_qnameClass = qnameClass;
        _actualPort = actualPort;
        _webServiceClassLoader = wsLoader;
        _nxProxyClassLoader = nxLoader;
        _meter = meter;
    }
	
    /**
     * @return actual port
     */
    protected Remote getActualPort() {
        return _actualPort;
    }
    
    
    /**
     * @return performance meter
     */
    protected PerformanceMeter getPerformanceMeter() {
    	return _meter;
    }
    
    
    // ---------------------------------------------------------------------------
    // Conversion support - called from generated proxy code
    // ---------------------------------------------------------------------------
    
    /**
     * Convert an object between its Obnonor and Axis representations
     * @param arg an object
     * @return converted object
     * @throws WebServiceException
     */
    protected Object convertObject(Object arg) throws WebServiceException {
    	if (arg == null) {
    		return null;
    	}
    	// Classes from the java. packages resolve to the same bootstrap-loaded class in both
    	// classloaders, so they pass through unchanged; this also covers boxed primitives and
    	// String.
    	if (arg.getClass().getName().startsWith("java.")) {
    		return arg;
    	}
    	// Timing starts only after the null and java. shortcuts, so trivial values never reach the
    	// meter.
    	Token token = _meter.start("convertObject(" + arg.getClass().getName() + ")");
    	try {
    		// The Obnonor check runs first; a class that matched both tests would always be sent
    		// toward the Axis side.
    		if (isNxBean(arg.getClass())) {
    			arg = toAxisBean(arg);
    		} else if (isAxisBean(arg.getClass())) {
    			arg = toObnonorBean(arg);
    		} else if (arg.getClass().isArray()) {
    			// The new array must have the component type from the target classloader, or
    			// Array.set would reject the converted elements with an IllegalArgumentException.
    			Class convertedComponentType = convertType(arg.getClass().getComponentType());
    			int length = Array.getLength(arg);
    			 Object array = Array.newInstance(convertedComponentType, length);
    			 for (int i = 0; i < length; i++) {
    				 // Primitive component types never change between loaders, so these branches
    				 // copy the values directly. Every other type recurses, which also converts
    				 // nested arrays and bean elements one by one.
    				 if (convertedComponentType == short.class) {
    					 Array.setShort(array, i, Array.getShort(arg, i));
    				 }	else if (convertedComponentType == int.class) {
    					 Array.setInt(array, i, Array.getInt(arg, i));
    				 }	else if (convertedComponentType == long.class) {
    					 Array.setLong(array, i, Array.getLong(arg, i));
    				 }	else if (convertedComponentType == float.class) {
    					 Array.setFloat(array, i, Array.getFloat(arg, i));
    				 }	else if (convertedComponentType == double.class) {
    					 Array.setDouble(array, i, Array.getDouble(arg, i));
    				 }	else if (convertedComponentType == byte.class) {
    					 Array.setByte(array, i, Array.getByte(arg, i));
    				 }	else if (convertedComponentType == boolean.class) {
    					 Array.setBoolean(array, i, Array.getBoolean(arg, i));
    				 }	else if (convertedComponentType == char.class) {
    					 Array.setChar(array, i, Array.getChar(arg, i));
    				 } else {
	    				 Object obj = Array.get(arg, i);
	    				 Array.set(array, i, convertObject(obj));
    				 }
    			 }
    			 arg = array;
    		}
    	} catch (Exception t) {
    		// Any reflective or classloading failure is wrapped with the class name of the value
    		// being converted. At this point arg still holds the input, because it is reassigned
    		// only on success.
    		throw new WebServiceException("beanConversionFailure", arg.getClass().getName(), t);
    	} finally {
    		_meter.stop(token);
    	}
    	// Objects that are neither beans nor arrays are returned as they are.
    	return arg;
    }

    /**
     * Convert a class to the matching class of the other classloader
     * @param returnType
     * @return converted class
     * @throws ClassNotFoundException
     */
    protected Class convertType(Class returnType) throws ClassNotFoundException {
    	Class argument = null;
    	
    	// Bean classes are matched across loaders by fully qualified name, so both loaders must
    	// define a class with the same name. Class.forName throws ClassNotFoundException when no
    	// such class exists.
    	if (isAxisBean(returnType)) {  // Replace beans with classes loaded by the other classloader
            argument = Class.forName(returnType.getName(), true, _nxProxyClassLoader);
        } else if (isNxBean(returnType)){
            argument = Class.forName(returnType.getName(), true, _webServiceClassLoader);
        } else if (returnType.isArray()) {
            Class convertedComponentType = convertType(returnType.getComponentType());
            // A zero-length array of the converted component type supplies the matching array
            // class, for example Bean[] in one loader becoming Bean[] in the other.
            argument = Array.newInstance(convertedComponentType, 0).getClass();
        } else {
            argument = returnType;
        }
        
        return argument;

    }
    
    protected ClassLoader getAxisClassLoader() {
    	return _webServiceClassLoader;
    }
    
    protected ClassLoader getNxProxyClassLoader() {
    	return _nxProxyClassLoader;
    }
    
	// ---------------------------------------------------------------------------
	// Associated utility methods
	// ---------------------------------------------------------------------------
	
	protected short unwrapShort(Object s) {
		// These casts throw ClassCastException if the boxed value is not of the expected wrapper
		// type, and NullPointerException if it is null.
		return ((Short)s).shortValue();
	}
	
	protected int unwrapInt(Object s) {
		return ((Integer)s).intValue();
	}
	
	protected long unwrapLong(Object s) {
		return ((Long)s).longValue();
	}
	
	protected boolean unwrapBoolean(Object s) {
		return ((Boolean)s).booleanValue();
	}
		
	protected char unwrapChar(Object s) {
		return ((Character)s).charValue();
	}
	
	protected float unwrapFloat(Object s) {
		return ((Float)s).floatValue();
	}
	
	protected double unwrapDouble(Object s) {
		return ((Double)s).doubleValue();
	}
	
	protected byte unwrapByte(Object s) {
		return ((Byte)s).byteValue();
	}
		
	
	protected Byte getAxisObject(byte i) {
		return new Byte(i);
	}
	
	protected Character getAxisObject(char i) {
		return new Character(i);
	}
	
	protected Double getAxisObject(double i) {
		return new Double(i);
	}
	
	protected Float getAxisObject(float i) {
		return new Float(i);
	}
	
	protected Integer getAxisObject(int i) {
		return new Integer(i);
	}
	
	protected Long getAxisObject(long i) {
		return new Long(i);
	}
	
	protected Short getAxisObject(short i) {
		return new Short(i);
	}

	/**
	 * For a null argument this returns null explicitly rather than leaving the null handling to
	 * convertObject.
	 */
	protected Object getAxisObject(Object obj) throws WebServiceException {
		if (obj == null) {
			return null;
		}
		return convertObject(obj);
	}	
	
	protected Boolean getAxisObject(boolean i) {
		return (i ? Boolean.TRUE : Boolean.FALSE);
	}
    
    /**
     * Convert Obnonor bean to an axis bean.
     * @param thatNxBean
     * @return converted bean
     * @throws WebServiceException if conversion fails
     */
    private Object toAxisBean(Object thatNxBean)
    	throws WebServiceException {
    	Token token = _meter.start("toAxisBean(" + thatNxBean.getClass().getName() + ")");
    	try {
    		
    		// This null check is never reached with a null value, because the meter label above
    		// already dereferences the argument.
    		if (thatNxBean == null) {
    			return null;
    		} else if (! isNxBean(thatNxBean.getClass())) {
    			return thatNxBean;
    		}
    		
    		// First create and then copy
    		
    		Class axisBeanClass =  Class.forName(thatNxBean.getClass().getName(), true, _webServiceClassLoader);
    		
    		// Obnonor enumerations cannot be copied field by field; they are rebuilt through the
    		// fromValue method of the Axis class.
    		if (isObnonorEnumeratedType(thatNxBean.getClass())) {
    			return convertEnumerationType(thatNxBean, axisBeanClass);
    		}
    		
    		// The Axis bean needs an accessible no-argument constructor.
    		Object axisBean = axisBeanClass.newInstance();
    		return convertBean(thatNxBean, axisBean);
    	} catch (Exception t) {
    		throw new WebServiceException("beanConversionFailure", thatNxBean.getClass().getName(), t);
    	} finally {
    		_meter.stop(token);
    	}
    }

    /**
     * Convert an instance of an axis bean to an instance of a obnonor bean with the same set of fields.
     * @param axisBean axis bean
     * @return instance of a obnonor bean
     * @throws WebServiceException if conversion fails
     */
    private Object toObnonorBean(Object axisBean)
    	throws WebServiceException {
    	Token token = _meter.start("toObnonorBean(" + axisBean.getClass().getName() + ")");
    	try{
    		
    		if (axisBean == null) {
    			return null;
    		} else if (! isAxisBean(axisBean.getClass())) {
    			return axisBean;
    		}
    		
    		// First create and then copy
    		
    		Class nxBeanClass =  Class.forName(axisBean.getClass().getName(), true, _nxProxyClassLoader);
    		
    		// This uses the Axis enumeration test, which requires fromString to be declared.
    		if (isEnumeratedType(axisBean.getClass())) {
    			return convertEnumerationType(axisBean, nxBeanClass);
    		}
    		
    		Object nxBean = nxBeanClass.newInstance();
    		return convertBean(axisBean, nxBean);
    		
    	} catch (Exception t) {
    		throw new WebServiceException("beanConversionFailure", axisBean.getClass().getName(), t);
    	} finally {
    		_meter.stop(token);
    	}
    }

    /**
     * Convert an enumeraterd type of one classloader to an enumerated in the other classloader.
     * @see #toAxisBean(Object)
     */
    private Object convertEnumerationType(Object one, Class clsTwo) 
		throws NoSuchMethodException, SecurityException, IllegalAccessException,
			InvocationTargetException {
		
		Class clsOne = one.getClass();

		// Find value 
		Method getValueMethod = clsOne.getDeclaredMethod("getValue", null);
		Class type = getValueMethod.getReturnType();
		Method fromValueMethod = clsTwo.getDeclaredMethod("fromValue", type );
		
    	Object value = getValueMethod.invoke(one, null);
    	return fromValueMethod.invoke(clsTwo, value);
	}

    /**
	 * Return true if given class represents an axis bean.  
	 * @param cls a class
	 * @return true if given class represents an axis bean
     */
    private boolean isAxisBean(Class cls) {
    	// Axis bean is serializable
    	boolean isBean = (! cls.isInterface()) && (serializableClass == null? (serializableClass = classFor("java.io.Serializable")):serializableClass).isAssignableFrom(cls);
    	// Serializable must be the only directly declared interface. An inherited Serializable
    	// still passes the assignability test, but any extra interface rejects the class.
    	if (isBean) {
    		// Axis bean implements Serializable interface only
    		Class[] interfaces = cls.getInterfaces();
    		isBean = (interfaces.length == 1);
    	}
    	
    	if (isBean) {
    		// The three Axis type-descriptor methods must be declared on the class itself, and
    		// getSerializer and getDeserializer must match the QName class given to the
    		// constructor.
    		try {
    			// Axis bean contains the following methods
    			// must be declared (can not be inherited)
    			//
    			cls.getDeclaredMethod("getTypeDesc", null);
    			cls.getDeclaredMethod("getSerializer", stringClass == null? (stringClass = classFor("java.lang.String")):stringClass,
    					classClass == null? (classClass = classFor("java.lang.Class")):classClass, _qnameClass);
    			cls.getDeclaredMethod("getDeserializer", stringClass == null? (stringClass = classFor("java.lang.String")):stringClass, 
    					classClass == null? (classClass = classFor("java.lang.Class")):classClass, _qnameClass);
    		} catch (SecurityException e) {
    			isBean = false;
    		} catch (NoSuchMethodException e) {
    			isBean = false;
    		}
    		
    		// Axis enumeration classes lack these descriptor methods but still count as Axis
    		// beans.
    		if (!isBean) {
    			// Maybe it is an Axis enumeration type
    			isBean = isEnumeratedType(cls);
    		}

    	}
    	return isBean;
    }
    
	
	/**
	 * Return true if given class represents an Nexa bean.  
	 * @param cls a class
	 * @return true if given class represents an Nexa bean
	 */
	private boolean isNxBean(Class cls) {
		// ObnonorBean is loaded through the loader of this class. A bean counts as Obnonor only if
		// it is assignable to that exact Class object.
		return (obnonorBeanClass == null? (obnonorBeanClass= classFor("com.obnonor.util.ObnonorBean")):obnonorBeanClass).isAssignableFrom(cls);
	}

	// Cached for speed
	static Class serializableClass;
	/**
	 * These are lazily filled with unsynchronized assignment; concurrent first use at worst
	 * resolves the same class twice.
	 */
	static Class stringClass;
	static Class classClass;
	static Class obnonorBeanClass;
	
	private Object convertBean(Object thatNxBean, Object axisBean) throws Exception {
		
		// Only getters declared directly on the source class are copied; inherited properties are
		// skipped. getTypeDesc is skipped because it describes the Axis type rather than holding
		// data.
		Method[] methods = thatNxBean.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method getMethod = methods[i];
			if (getMethod.getName().startsWith("get") || getMethod.getName().startsWith("is")) {
				// Get methods that does not have parameters 
				// (at this point we assume that Obnonor does not introspect "bad" classes 
				// (i.e., that has get methods that do not represent plain fields)
				//
				if (getMethod.getParameterTypes().length == 0) {
					// Found get method - move content from one field to another
					
					if (! "getTypeDesc".equals(getMethod.getName())) {
						moveField(thatNxBean, axisBean, getMethod);
					}
						
				}
			} 
		}
		return axisBean;
	}

	private void moveField(Object from, Object to, Method getter) throws Exception {
		
		Method setter = getSetMethod(to, getter);
		// The getter value is converted recursively before it is set, so nested beans and arrays
		// land in the target classloader's types.
		Object arg = convertObject(getter.invoke(from, null));
		setter.invoke(to, arg);
	}

	public boolean isEnumeratedType(Class cls) {
		boolean isEnumeratedType = isBasicEnumeratedType(cls);
		
 		// For this test to pass, fromString(String) must also be declared.
 		if (isEnumeratedType) {
			// Axis enumeration type declares fromString(String)
			try {
				cls.getDeclaredMethod("fromString", (stringClass == null? (stringClass = classFor("java.lang.String")):stringClass));
			} catch (SecurityException e) {
				isEnumeratedType = false;
			} catch (NoSuchMethodException e) {
				isEnumeratedType = false;
			}
		}
		return isEnumeratedType;
	}
	
	/**
	 * Return true if this is a Obnonor enumeration type
	 * @param cls a class
	 * @return true if this is a Obnonor enumeration type
	 */
	
	public boolean isObnonorEnumeratedType(Class cls) {
		boolean isEnumeratedType = isBasicEnumeratedType(cls);
		
		// The Obnonor variant passes only when fromString is absent and the class has a public
		// static field named IS_OBNONOR_ENUM_TYPE.
		if (isEnumeratedType) {
			// Obnonor enum type does not declare fromString(String)
			isEnumeratedType = false;
			try {
				cls.getDeclaredMethod("fromString", (stringClass == null? (stringClass = classFor("java.lang.String")):stringClass));
			} catch (SecurityException e) {
				isEnumeratedType = true;
			} catch (NoSuchMethodException e) {
				isEnumeratedType = true;
			}
		}

		// And this field
		if (isEnumeratedType) {
			isEnumeratedType = false;
			Field[] fields = cls.getFields();
			for (int i = 0; i < fields.length; i++) {
				if ("IS_OBNONOR_ENUM_TYPE".equals(fields[i].getName()) &&
					Modifier.isPublic(fields[i].getModifiers()) &&
					Modifier.isStatic(fields[i].getModifiers())) {
						isEnumeratedType = true;
				}
			}
		}
		
		return isEnumeratedType;
	}
	
	
	private Method getSetMethod(Object to, Method getter) throws Exception {
    	
    	// For isActive the prefix length is 2, giving setActive; for getName it is 3, giving
    	// setName. The setter must be declared on the target class and take the converted return
    	// type.
    	int index = (getter.getName().startsWith("is")? 2:3);
    	String setMethodName = "set" + getter.getName().substring(index);
    	
    	// Corresponding type
    	Class argType = convertType(getter.getReturnType());
    	
    	// Find set method
    	return to.getClass().getDeclaredMethod(setMethodName, argType);
    }

	
	private boolean isBasicEnumeratedType(Class cls) {
		// Should be serializable and not an interface
		
		// Axis bean is serializable
		boolean isEnumeratedType = (! cls.isInterface()) && (serializableClass == null? (serializableClass = classFor("java.io.Serializable")):serializableClass).isAssignableFrom(cls);
		if (isEnumeratedType) {
			// Axis bean implements Serializable interface only
			Class[] interfaces = cls.getInterfaces();
			isEnumeratedType = (interfaces.length == 1);
		}
		
		// Should have fromValue
		if (isEnumeratedType) {
			// Only the first declared fromValue method found is examined.
			isEnumeratedType = false;
			Method[] methods = cls.getDeclaredMethods();
			boolean done = false;
			for (int i = 0; i < methods.length && !done; i++) {
				if ("fromValue".equals(methods[i].getName())) {
					// Found necessary method
					done = true;
					isEnumeratedType = true;
					if (cls != methods[i].getReturnType() ||
						methods[i].getParameterTypes().length != 1 &&
						Modifier.isStatic(methods[i].getModifiers())) {
							isEnumeratedType = false;
						}
				}
			}
		}
		return isEnumeratedType;
	}

	/**
	 * Return the Class for the specified class name.
	 * @param className the class name
	 * @return the Class for the given name
	 */
	static Class classFor(String className) {
		try {
			// This resolves through the caller's defining loader. A missing class is rethrown as
			// an Error rather than a checked exception.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
