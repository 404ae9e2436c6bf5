/*
 * Generates Java source for a server-side proxy class named after the compiled class with a
 * ServerProxy suffix. For each method declared on the class it fills a method template with the
 * signature, the parameter class lookups, a return conversion and the argument conversions. Void
 * methods use a separate template. The constructor joins the header and methods and adds a closing
 * brace, and the result is served as bytes with a .java suffix.
 */
package com.obnonor.server.webservices;

import com.obnonor.common.util.Configuration;
import com.obnonor.webservices.WebServiceException;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

public class ServerPortProxyBuilder
    extends NamespacedFile
{
    private static final MessageFormat HEADER = new MessageFormat(
        Configuration.getString( "/server/web-service-broker/obnonor-server-port-proxy-header" ) );
    
    private static final MessageFormat METHOD = new MessageFormat( 
        Configuration.getString( "/server/web-service-broker/obnonor-server-port-proxy-method" ) );
    
    private static final MessageFormat VOID_METHOD = new MessageFormat( 
        Configuration.getString( "/server/web-service-broker/obnonor-server-port-proxy-void-method" ) );
    
    
    private String _source = null;
    
    /**
     * Fully qualified names of the beans passed to the constructor.
     */
    private Set _beanNames = new HashSet();

    public ServerPortProxyBuilder(
            CompiledClass cls,
            CompiledClass[] nxBeans )
        throws WebServiceException
    {
        // The ServerProxy suffix keeps the generated type name distinct from the port type it is
        // built from.
        super( cls.getPackageName(),
               cls.getTypeName() + "ServerProxy" );
        
        for( int i=0; i<nxBeans.length; i++ ) {
            _beanNames.add( nxBeans[i].getFullyQualifiedName() );
        }
        
        StringBuffer buff = new StringBuffer();
        
        buff.append(
            HEADER.format( new String[] { cls.getPackageName(), getImports( nxBeans ), cls.getTypeName() } ) );
        
        try {
            discoverAndWriteMethods( buff, cls.getClassObject() );
            
            buff.append( "}" );
            
            _source = buff.toString();
        }
        catch( Throwable t ) {
            throw new WebServiceException( 
                "Failed to generate server port proxy.",
                t );
        }
    }

    public byte[] getBytes()
    { 
        return _source.getBytes();
    }

    public String getTypeSuffix()
    { 
        return ".java";
    }
    
    public SourceFile getSourceFile()
    {
        return new SourceFile( getPackageName(), getFile() );
    }
    
    
    private void discoverAndWriteMethods(
            StringBuffer buff,
            Class cls )
        throws SecurityException
    {
        Method[] methods  = cls.getDeclaredMethods();
        
        for( int i=0; i<methods.length; i++ ) {
            appendMethod( buff, methods[i] );
        }
    }
    
    /**
     * For a non-void method the six template arguments are return type, name, parameter
     * declarations, parameter class lookups, return expression and argument conversions. For
     * example, int add(int, String) yields "int", "add", "int arg0, java.lang.String arg1",
     * "int.class, Class.forName(\"java.lang.String\", true, getAxisClassLoader() )", "unwrapInt"
     * and "getAxisObject( arg0 ), getAxisObject( arg1 )".
     */
    private void appendMethod( 
            StringBuffer buff,
            Method m )
        throws SecurityException
    {
        MessageFormat format = METHOD;
        String[] args = new String[ 6 ];
        
        int i=0;
        
        boolean isVoid = "void".equals( getDeclarativeType( m.getReturnType() ) );
        
        // void methods use their own template without return type and return expression
        if( isVoid ) {
            // Four slots, so that name, parameter declarations, lookups and call arguments fall at
            // indices 0 to 3 of the void template.
            args = new String[ 4 ];
            i = 0;
            format = VOID_METHOD;
        }
        else {
            args[ i++ ] = getDeclarativeType( m.getReturnType() );
        }

        args[ i++ ] = m.getName();
        args[ i++ ] = getMethodArgumentList( m.getParameterTypes() );
        args[ i++ ] = getParameterListForLookingUpAxisMethod( m.getParameterTypes() );
        
        if( !isVoid ) {
            args[ i++ ] = getReturnExpression( m.getReturnType() );
        }
        
        args[ i++ ] = getParameterListForReflectedCall( m.getParameterTypes() );
        
        buff.append( format.format( args ) );
    }
    
    
    /**
     * Maps a primitive return type to an unwrap helper name, such as unwrapLong for long, and any
     * other type to a cast of convertObject, such as (java.lang.String)convertObject; the text
     * fills the return-expression slot of the method template.
     */
    private String getReturnExpression(
            Class type )
        throws SecurityException
    {
        StringBuffer buff = new StringBuffer();
        
        if( type == Short.TYPE ) {
            buff.append( "unwrapShort" );
        }
        else if( type == Integer.TYPE ) {
            buff.append( "unwrapInt" );
        }
        else if( type == Long.TYPE ) {
            buff.append( "unwrapLong" );
        }
        else if( type == Boolean.TYPE ) {
            buff.append( "unwrapBoolean" );
        }
        else if( type == Character.TYPE ) {
            buff.append( "unwrapChar" );
        }
        else if( type == Byte.TYPE ) {
            buff.append( "unwrapByte" );
        }
        else if( type == Float.TYPE ) {
            buff.append( "unwrapFloat" );
        }
        else if( type == Double.TYPE ) {
            buff.append( "unwrapDouble" );
        }
        else {
            buff.append( "(" )
                .append( getDeclarativeType( type ) )
                .append( ")convertObject" );
        }
        
        return buff.toString();
    }
    
    /**
     * Array types become the component name plus brackets; all other types use their binary name.
     */
    private String getDeclarativeType( 
            Class type )
        throws SecurityException
    {
        String typeString = type.getName();
        
        if( type.isArray() ) {
            typeString = type.getComponentType().getName() + "[]"; 
        }
        
        return typeString;
    }
    
    private String getMethodArgumentList( 
            Class[] cls )
        throws SecurityException
    {
        StringBuffer buff = new StringBuffer();
        
        for( int i=0; cls != null && i<cls.length; i++ ) {
            buff.append( getDeclarativeType( cls[i] ) ).append( " " ).append( "arg" + String.valueOf( i ) );
            if( i+1 < cls.length ) {
                buff.append( ", " );
            }
        }
        
        return buff.toString();
    }
    
    /**
     * Produces one class-object expression per parameter, in declaration order, for the generated
     * proxy's method lookup.
     */
    private String getParameterListForLookingUpAxisMethod( 
            Class[] cls )
        throws SecurityException
    {
        StringBuffer buff = new StringBuffer();
        
        for( int i=0; cls != null && i<cls.length; i++ ) {
            buff.append( getClassDeclarativeStatement( cls[i] ) );
            if( i+1 < cls.length ) {
                buff.append( ", " );
            }
        }
        
        return buff.toString();
    }
    
    /**
     * Primitive types use class literals such as int.class because Class.forName cannot resolve
     * primitive names. Every other type is loaded through getAxisClassLoader() with
     * initialization, including arrays, whose binary names such as [I Class.forName accepts.
     */
    private String getClassDeclarativeStatement(
        Class cls )
    {
        StringBuffer buff = new StringBuffer();
        
        if( isPrimitive( cls ) ) {
            buff.append( cls.getName() ).append( ".class" );
        }
        else {
            buff.append( "Class.forName(\"" )
                .append( cls.getName() )
                .append( "\", true, getAxisClassLoader() )" );
        }
        
        return buff.toString();
    }
    
    /**
     * Wraps each positional argument; for example, two parameters give "getAxisObject( arg0 ),
     * getAxisObject( arg1 )", whose names match those from getMethodArgumentList.
     */
    private String getParameterListForReflectedCall(
            Class[] cls )
        throws SecurityException
    {
        StringBuffer buff = new StringBuffer();
        
        for( int i=0; cls != null && i<cls.length; i++ ) {
            buff.append( "getAxisObject( arg" + i + " )" );
            
            if( i+1 < cls.length ) {
                buff.append( ", " );
            }
        }
        
        return buff.toString();
    }
    
    /**
     * Beans in the generated package are skipped because they need no import.
     */
    private String getImports( CompiledClass[] nxBeans )
    {
        StringBuffer buff = new StringBuffer();
        
        for( int i=0; i<nxBeans.length; i++ ) {
            if( !nxBeans[i].getPackageName().equals( getPackageName() ) ) {
                buff.append( "\t    import " ).append( nxBeans[i].getFullyQualifiedName() ).append( ";\n" );
            }
        }
        
        return buff.toString();
    }
    
    /**
     * Covers the eight primitive value types; void is left out because a Java parameter type
     * cannot be void.
     */
    private boolean isPrimitive( Class cls )
    {
        return 
            cls == Short.TYPE ||
            cls == Integer.TYPE ||
            cls == Long.TYPE ||
            cls == Boolean.TYPE ||
            cls == Float.TYPE ||
            cls == Double.TYPE ||
            cls == Byte.TYPE ||
            cls == Character.TYPE;
    }
}
