/*
 * Generates Java source for a port declaration from a compiled class. The text is a configured
 * header with the package, imports for the given beans and the type name, followed by one entry
 * per method declared directly on the class, rendered through a method template. A closing brace
 * ends it. Everything is built in the constructor and served as bytes with a .java suffix.
 */
package com.obnonor.server.webservices;

import com.obnonor.common.util.Configuration;
import com.obnonor.webservices.WebServiceException;

import java.lang.reflect.Method;
import java.text.MessageFormat;

public class ObnonorPortVersionBuilder
    extends NamespacedFile
{
    private static final MessageFormat HEADER = new MessageFormat(
        Configuration.getString( "/server/web-service-broker/obnonor-port-interface-header" ) );
    
    /**
     * The method template receives return type, method name and parameter list as arguments 0
     * through 2.
     */
    private static final MessageFormat METHOD = new MessageFormat( 
        Configuration.getString( "/server/web-service-broker/obnonor-port-interface-method" ) );

    private String _source = null;

    public ObnonorPortVersionBuilder(
            CompiledClass cls,
            CompiledClass[] nxBeans )
        throws WebServiceException
    {
        super( cls.getPackageName(),
               cls.getTypeName() );
        
        StringBuffer buff = new StringBuffer();
        
        buff.append(
            HEADER.format( new String[] { cls.getPackageName(), getImports( nxBeans ), cls.getTypeName() } ) );
        
        // Any failure during reflection is wrapped in WebServiceException, and no partial source
        // is kept.
        try {
            discoverAndWriteMethods( buff, cls.getClassObject() );
            buff.append( "}" );
            _source = buff.toString();
        }
        catch( Throwable t ) {
            throw new WebServiceException( 
                "Failed to generate obnonor port",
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
        // getDeclaredMethods leaves out inherited methods and returns methods in no fixed order,
        // so the order of generated methods may vary.
        Method[] methods  = cls.getDeclaredMethods();
        
        for( int i=0; i<methods.length; i++ ) {
            appendMethod( buff, methods[i] );
        }
    }
    
    private void appendMethod( 
            StringBuffer buff,
            Method m )
        throws SecurityException
    {
        MessageFormat format = METHOD;
        String[] args = new String[ 3 ];
        
        int i=0;
        
        String returnType = getDeclarativeType( m.getReturnType() );

        args[ i++ ] = returnType;
        args[ i++ ] = m.getName();
        args[ i++ ] = getMethodArgumentList( m.getParameterTypes() );
        
        
        buff.append( format.format( args ) );
    }
    
    /**
     * Uses the binary class name, so int stays "int" and a one-dimensional array such as String[]
     * becomes "java.lang.String[]".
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
    
    /**
     * Names parameters by position; for example, int and String give "int arg0, java.lang.String
     * arg1", and a method with no parameters gives an empty string.
     */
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
     * Emits one import line for each bean outside the generated package; beans in the same package
     * need no import.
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
}
