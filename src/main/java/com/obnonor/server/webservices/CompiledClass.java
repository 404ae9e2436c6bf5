/*
 * Holds a compiled class's bytes and its loaded Class object, and sorts that class by reflection
 * into web-service kinds: bean, locator, port, binding, service, server proxy, bean marker and
 * enumeration. Every test dereferences _class, so the four-argument constructor or setClassObject
 * must supply it first. The reference classes used by the tests are looked up lazily through
 * lookupClass and cached in static fields shared by every instance. isObnonorClientProxy returns
 * false for any class.
 */
package com.obnonor.server.webservices;

import com.obnonor.server.util.ObnonorClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class CompiledClass extends NamespacedFile {
    private byte[] _bytes = null;
    private Class _class = null;
    /**
     * These caches stay null until first needed; concurrent first callers may each do their own
     * lookup.
     */
    static Class serializableClass;
    static Class stringClass;
    static Class classClass;
    static Class qnameClass;
    static Class rpcServiceClass;
    static Class axisServiceClass;
    static Class remoteClass;
    static Class rpcStubClass;
    static Class axisStubClass;
    static Class serverPortProxyClass;
    static Class obnonorBeanClass;

    public CompiledClass(String pkg, String type, byte[] bytes) {
        super(pkg, type);
        _bytes = bytes;
    }

    public CompiledClass(String pkg, String type, byte[] bytes, Class cls) {
        super(pkg, type);
        _bytes = bytes;
        _class = cls;
    }

    public byte[] getBytes() {
        return _bytes;
    }

    public String getTypeSuffix() {
        return ".class";
    }

    public Class getClassObject() {
        return _class;
    }

    public void setClassObject(Class cls) {
        _class = cls;
    }

    public boolean isBean() {
        final Class[] interfaces;
        // A bean must be a concrete class that implements Serializable.
        boolean isBean = !_class.isInterface() &&
                (serializableClass == null ? (serializableClass = lookupClass("java.io.Serializable")) : serializableClass).isAssignableFrom(_class);
        if (isBean) {
            interfaces = _class.getInterfaces();
            // getInterfaces lists only directly declared interfaces. There must be exactly one, or
            // two when the class is also an AnyContentType.
            isBean = interfaces.length == 1 || (interfaces.length == 2 && this.isAnyType());
        }
        if (isBean) {
            // The class itself must also declare getTypeDesc(), getSerializer(String, Class,
            // QName) and getDeserializer(String, Class, QName); if any is missing, the result is
            // false.
            try {
                // A null parameter-type argument is treated as no parameters.
                _class.getDeclaredMethod("getTypeDesc", null);
                _class.getDeclaredMethod("getSerializer",
                        stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass,
                        classClass == null ? (classClass = lookupClass("java.lang.Class")) : classClass,
                        qnameClass == null ? (qnameClass = lookupClass("javax.xml.namespace.QName")) : qnameClass);
                _class.getDeclaredMethod("getDeserializer",
                        stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass,
                        classClass == null ? (classClass = lookupClass("java.lang.Class")) : classClass,
                        qnameClass == null ? (qnameClass = lookupClass("javax.xml.namespace.QName")) : qnameClass);
            } catch (SecurityException e) {
                isBean = false;
            } catch (NoSuchMethodException e) {
                isBean = false;
            }
        }

        return isBean;
    }

    public boolean isLocator() {
        // A locator is a concrete class assignable to both the JAX-RPC and the Axis client Service
        // types.
        return !_class.isInterface() &&
                (rpcServiceClass == null ? (rpcServiceClass = lookupClass("javax.xml.rpc.Service")) : rpcServiceClass).isAssignableFrom(_class) &&
                (axisServiceClass == null ? (axisServiceClass = lookupClass("org.apache.axis.client.Service")) : axisServiceClass).isAssignableFrom(_class);
    }

    public boolean isPort() {
        // A port is an interface extending Remote with exactly one direct superinterface.
        return _class.isInterface() &&
                (remoteClass == null ? (remoteClass = lookupClass("java.rmi.Remote")) : remoteClass).isAssignableFrom(_class) &&
                _class.getInterfaces().length == 1;
    }

    public boolean isBinding() {
        // A binding is a concrete class assignable to both the JAX-RPC and the Axis Stub types.
        return !_class.isInterface() &&
                (rpcStubClass == null ? (rpcStubClass = lookupClass("javax.xml.rpc.Stub")) : rpcStubClass).isAssignableFrom(_class) &&
                (axisStubClass == null ? (axisStubClass = lookupClass("org.apache.axis.client.Stub")) : axisStubClass).isAssignableFrom(_class);
    }

    public boolean isService() {
        return _class.isInterface() &&
                (rpcServiceClass == null ? (rpcServiceClass = lookupClass("javax.xml.rpc.Service")) : rpcServiceClass).isAssignableFrom(_class) &&
                _class.getInterfaces().length == 1;
    }

    public boolean isObnonorServerProxy() {
        // There is no interface check here, so AbstractServerPortProxy itself also matches.
        return (serverPortProxyClass == null ? (serverPortProxyClass = lookupClass("com.obnonor.server.webservices.AbstractServerPortProxy")) : serverPortProxyClass).isAssignableFrom(_class);
    }

    public boolean isObnonorClientProxy() {
        return false;
    }

    public boolean isObnonorBean() {
        return (obnonorBeanClass == null ? (obnonorBeanClass = lookupClass("com.obnonor.util.ObnonorBean")) : obnonorBeanClass).isAssignableFrom(_class);
    }

    public boolean isEnumeratedType() {
        // Beyond the basic shape, the class must declare fromString(String).
        boolean isEnumeratedType = this.isBasicEnumeratedType();
        if (isEnumeratedType) {
            try {
                _class.getDeclaredMethod("fromString",
                        stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass);
            } catch (SecurityException e) {
                isEnumeratedType = false;
            } catch (NoSuchMethodException e) {
                isEnumeratedType = false;
            }
        }

        return isEnumeratedType;
    }

    /**
     * True only when the basic enumeration shape holds, fromString is absent, and a public static
     * IS_OBNONOR_ENUM_TYPE field exists.
     */
    public boolean isObnonorEnumeratedType() {
        final Field[] fields;
        boolean isEnumeratedType = isBasicEnumeratedType();
        if (isEnumeratedType) {
            // The flag is reset here and restored only when the fromString lookup fails, which
            // reverses the test in isEnumeratedType.
            isEnumeratedType = false;

            try {
                _class.getDeclaredMethod("fromString",
                        stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass);
            } catch (SecurityException e) {
                isEnumeratedType = true;
            } catch (NoSuchMethodException e) {
                isEnumeratedType = true;
            }
        }

        if (isEnumeratedType) {
            isEnumeratedType = false;
            // getFields returns only public fields, inherited ones included, so the static
            // modifier is the real filter.
            fields = _class.getFields();
            for (int i = 0; i < fields.length; ++i) {
                if ("IS_OBNONOR_ENUM_TYPE".equals(fields[i].getName()) &&
                        Modifier.isPublic(fields[i].getModifiers()) &&
                        Modifier.isStatic(fields[i].getModifiers())) {
                    isEnumeratedType = true;
                }
            }
        }

        return isEnumeratedType;
    }

    private boolean isBasicEnumeratedType() {
        final Class[] interfaces;
        // The basic shape is a concrete Serializable class with exactly one direct interface and a
        // declared fromValue method that returns the class itself.
        boolean isEnumeratedType = !_class.isInterface() &&
                (serializableClass == null ? (serializableClass = lookupClass("java.io.Serializable")) : serializableClass).isAssignableFrom(_class);
        if (isEnumeratedType) {
            interfaces = _class.getInterfaces();
            isEnumeratedType = interfaces.length == 1;
        }

        if (isEnumeratedType) {
            isEnumeratedType = false;
            Method[] methods = _class.getDeclaredMethods();
            boolean done = false;

            // Only the first fromValue found is checked, and getDeclaredMethods has no fixed
            // order, so overloads make the result depend on which one comes first.
            for (int i = 0; i < methods.length && !done; ++i) {
                if ("fromValue".equals(methods[i].getName())) {
                    done = true;
                    isEnumeratedType = true;
                    // A static fromValue must take exactly one parameter, while a non-static one
                    // passes with any count. For example, a static fromValue(int) returning the
                    // class passes, but a static fromValue() fails.
                    if (_class != methods[i].getReturnType() ||
                            (methods[i].getParameterTypes().length != 1 &&
                                    Modifier.isStatic(methods[i].getModifiers()))) {
                        isEnumeratedType = false;
                    }
                }
            }
        }

        return isEnumeratedType;
    }

    private boolean isAnyType()
    {
        Class cls = null;
        try
        {
            // Loaded through the Obnonor class loader; if the class cannot be found the test is
            // false, but runtime exceptions still propagate.
            cls = Class.forName("org.apache.axis.encoding.AnyContentType", true, ObnonorClassLoader.getInstance());
        }
        catch(RuntimeException re) { throw re; }
        catch(Exception e) { return false; }

        // The test is whether _class implements or extends AnyContentType as loaded by the Obnonor
        // loader.
        return cls.isAssignableFrom(_class);
    }

    // Resolves a class by name for the lazily cached class fields above.
    static Class lookupClass(String className) {
        try {
            // The single-argument forName uses this class's own loader, not the Obnonor loader. A
            // missing class surfaces as NoClassDefFoundError, an Error that catch blocks for
            // Exception do not catch.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
