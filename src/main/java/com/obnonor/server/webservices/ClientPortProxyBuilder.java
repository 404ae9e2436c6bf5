/*
 * Generates Java source text for a client-side proxy of a compiled port class, naming the new type
 * after the port with "ClientProxy" appended. The constructor fills a configured header template,
 * adds one method body for each method the port's Class object declares, and then closes the class
 * with a brace. Each method is rendered by reflection through one of two MessageFormat templates,
 * one for void methods and one for methods that return a value. The finished text is kept in
 * _source, which getBytes encodes and getSourceFile wraps for compilation.
 */
package com.obnonor.server.webservices;

import com.obnonor.common.util.Configuration;
import com.obnonor.webservices.WebServiceException;

import java.lang.reflect.Method;
import java.text.MessageFormat;

public class ClientPortProxyBuilder extends NamespacedFile
{
    final private static MessageFormat HEADER            = new MessageFormat(Configuration.getString("/server/web-service-broker/obnonor-client-port-proxy-header"));
    final private static MessageFormat METHOD            = new MessageFormat(Configuration.getString("/server/web-service-broker/obnonor-client-port-proxy-method"));
    final private static MessageFormat VOID_METHOD    = new MessageFormat(Configuration.getString("/server/web-service-broker/obnonor-client-port-proxy-void-method"));

    private String                    _source            = null;

    public ClientPortProxyBuilder(CompiledClass cls, CompiledClass[] nxBeans)
    throws WebServiceException
    {
        super(cls.getPackageName(), cls.getTypeName()+"ClientProxy");
        StringBuffer buff = new StringBuffer();
        // The header template receives {0} the package, {1} the import lines from getImports and
        // {2} the port's type name.
        buff.append(HEADER.format(new String [] {cls.getPackageName(), getImports(nxBeans), cls.getTypeName()}));
        try
        {
            // Any Throwable from reflection or formatting is rethrown as WebServiceException, so
            // no builder exists without complete source.
            discoverAndWriteMethods(buff, cls.getClassObject());
            buff.append("}");
            _source = buff.toString();
        }
        catch(Throwable t)
        {
            throw new WebServiceException("Failed to build client proxy.", t);
        }
    }

    /**
     * String.getBytes() with no argument encodes with the platform default charset.
     */
    public byte[] getBytes() { return _source.getBytes(); }

    public String getTypeSuffix() { return ".java"; }

    public SourceFile getSourceFile()
    {
        return new SourceFile(getPackageName(), getFile());
    }

    private void discoverAndWriteMethods(StringBuffer buff, Class cls)
    throws SecurityException
    {
        // getDeclaredMethods returns only methods declared directly on this class or interface, in
        // no fixed order, so inherited methods get no proxy method.
        Method methods[] = cls.getDeclaredMethods();
        for(int i=0; i<methods.length; i++) appendMethod(buff, methods[i]);
    }
    private void appendMethod(StringBuffer buff, Method m)
    throws SecurityException
    {
        // Non-void methods fill template slots {0} through {6}: return type, name, parameter list,
        // parameter count, serialization code, return expression and null fallback. Void methods
        // fill {0} through {3} with the same values, less the return type. For int add(int,int)
        // the slots are "int", "add", "int arg0, int arg1", "2", two writeObject lines,
        // "unwrapInt" and the throw statement.
        MessageFormat format    = METHOD;
        String args[]           = new String[7];
        int i                   = 0;
        String returnType    = getDeclarativeType(m.getReturnType());
        boolean isVoid          = "void".equals(returnType);

        if ( isVoid )
        {
            args      = new String[4];
            i         = 0;
            format    = VOID_METHOD;
        }
        else
        {
            args[i++] = returnType;
        }
        args[i++] = m.getName();
        args[i++] = getMethodArgumentList(m.getParameterTypes());
        args[i++] = String.valueOf(m.getParameterTypes().length);
        args[i++] = getSerializeParametersCode(m.getParameterTypes().length);

        if ( ! isVoid )
        {
            args[i++] = getReturnExpression(m.getReturnType());

            // A primitive result cannot be null, so the fallback throws instead of returning null.
            if( isPrimitive(m.getReturnType()) )
            {
                args[i++] = "throw new com.obnonor.webservices.WebServiceException(\"Null can't be  returned when return type is primitive\");";
            }
            else
            {
                args[i++] = "return null;";
            }
        }
        buff.append(format.format(args));
    }

    private String getSerializeParametersCode(int length)
    {
        StringBuffer buff = new StringBuffer();
        // Each parameter produces one writeObject line, numbered arg0 to argN-1 to match the names
        // from getMethodArgumentList.
        for(int i=0; i<length; i++)
        {
            buff.
                append("                    os.writeObject").
                append("( getWrapperIfNeeded( arg").
                append(String.valueOf(i)).
                append(" ) );\n");
        }
        return buff.toString();
    }

    private String getReturnExpression(Class type)
    throws SecurityException
    {
        StringBuffer buff = new StringBuffer();
        // Primitive types map to the name of an unwrap helper; any other type becomes a cast
        // prefix, such as "(java.lang.String)" for String.
        if(type == Short.TYPE)
            buff.append("unwrapShort");
        else if(type == Integer.TYPE)
            buff.append("unwrapInt");
        else if(type == Long.TYPE)
            buff.append("unwrapLong");
        else if(type == Boolean.TYPE)
            buff.append("unwrapBoolean");
        else if(type == Character.TYPE)
            buff.append("unwrapChar");
        else if(type == Byte.TYPE)
            buff.append("unwrapByte");
        else if(type == Float.TYPE)
            buff.append("unwrapFloat");
        else if(type == Double.TYPE)
            buff.append("unwrapDouble");
        else
        {
            buff.append("(").append(getDeclarativeType(type)).append(")");
        }
        return buff.toString();
    }

    private String getDeclarativeType(Class type)
    throws SecurityException
    {
        String typeString    = type.getName();
        // Arrays are written as the component name plus "[]", so String[] becomes
        // "java.lang.String[]".
        if(type.isArray()) typeString = type.getComponentType().getName() + "[]";

        return typeString;
    }

    private String getMethodArgumentList(Class [] cls)
    throws SecurityException
    {
        StringBuffer buff = new StringBuffer();
        // A null parameter array gives an empty list.
        for(int i=0; cls != null && i<cls.length; i++)
        {
            buff.append(getDeclarativeType(cls[i])).append(" ").append("arg").append(String.valueOf(i));
            if(i+1 < cls.length) buff.append(", ");
        }
        return buff.toString();
    }

    private String getImports(CompiledClass[] nxBeans)
    {
        StringBuffer buff = new StringBuffer();

        for(int i=0; i<nxBeans.length; i++)
        {
            // Beans in the proxy's own package need no import.
            if( ! nxBeans[i].getPackageName().equals(getPackageName()) )
                buff.append("\t    import ").append(nxBeans[i].getFullyQualifiedName()).append(";\n");
        }

        return buff.toString();
    }

    private boolean isPrimitive(Class cls)
    {
        return (
            cls == Short.TYPE     ||
            cls == Integer.TYPE   ||
            cls == Long.TYPE      ||
            cls == Boolean.TYPE   ||
            cls == Float.TYPE     ||
            cls == Double.TYPE    ||
            cls == Byte.TYPE      ||
            cls == Character.TYPE
        );
    }

}
