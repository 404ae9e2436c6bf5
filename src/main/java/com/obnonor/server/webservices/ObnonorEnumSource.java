/*
 * Generates Java source for an enumeration-style class by reflecting over an already compiled
 * class and filling a configured class template. The constructor walks the public static final
 * fields of the compiled class. Fields whose names start with an underscore become raw constants,
 * with a Java type and literal taken from the field's runtime value. Fields typed as the class
 * itself become typed constants built from the matching underscore constant. The type of the first
 * raw constant becomes the value type passed to the template, and the finished text is held in
 * memory and exposed as bytes with a .java suffix.
 */
package com.obnonor.server.webservices;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.webservices.WebServiceException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;

import javax.xml.namespace.QName;

/**
 * Source generator for one compiled class; the generated text is built entirely in the constructor
 * and does not change afterwards.
 */
public class ObnonorEnumSource
    extends NamespacedFile
{
    /**
     * Template for the whole class; it receives package name, type name, value type, raw constant
     * declarations and typed constant declarations as arguments 0 through 4.
     */
    private static final MessageFormat CLASS_TEMPLATE = new MessageFormat( 
        Configuration.getString( "/server/web-service-broker/obnonor-enumerated-type" ) );
    
    /**
     * Template for a single field declaration; it receives type, field name and initializer
     * expression as arguments 0 through 2 and is used for both raw and typed constants.
     */
    private static final MessageFormat FIELD = new MessageFormat(
        Configuration.getString( "/server/web-service-broker/obnonor-enumerated-type-field" ) );
    
    private static final Log s_log = LogFactory.getLog( "WebServiceBroker" ); 
    
    private String _source = null;
    
    public ObnonorEnumSource( 
            CompiledClass cls )
        throws WebServiceException
    {
        super( cls.getPackageName(),
               cls.getTypeName() );
        
        // Raw constants and typed constants go into separate buffers so the template can place
        // them in different parts of the class.
        StringBuffer buff  = new StringBuffer(),
                     constants   = new StringBuffer(),
                     typedConstants   = new StringBuffer();
        
        String valueType = null;
        // Any failure while reflecting, including runtime errors, is wrapped so callers see only
        // WebServiceException and no half-built source is stored.
        try {
            valueType = this.discoverAndWriteFields( 
                constants, typedConstants, cls );
        }
        catch( Throwable t ) {
            throw new WebServiceException( 
                "Failed to generate Obnonor beans",
                t );
        }
        
        buff.append(
            CLASS_TEMPLATE.format( new String[] { 
                cls.getPackageName(),
                cls.getTypeName(),
                valueType,
                constants.toString(),
                typedConstants.toString() } )  );
        
        _source = buff.toString();
    }

    public byte[] getBytes()
    { 
        // Encodes with the platform default charset.
        return _source.getBytes();
    }

    public String getTypeSuffix()
    { 
        return ".java";
    }
    
    public SourceFile getSourceFile()
    {
        // Wraps the file location inherited from NamespacedFile so the generated class can be
        // handled like a source file on disk.
        return new SourceFile( getPackageName(), getFile() );
    }
    
    
    /**
     * Returns the Java type of the first underscore constant in the order getFields yields them,
     * or null when there is none; getFields returns only public fields, inherited ones included.
     */
    private String discoverAndWriteFields(
            StringBuffer constants,
            StringBuffer typedConstants,
            CompiledClass cls )
        throws SecurityException
    {
        Field[] fields = cls.getClassObject().getFields();
        
        String valueType = null;
        
        for( int i=0; i<fields.length; i++ ) {
            Field  field        = fields[i];
            int modifiers       = field.getModifiers();
            
            // Only public static final fields count as enumeration members; all other fields are
            // skipped without logging.
            if( 
                Modifier.isPublic( modifiers ) && 
                Modifier.isStatic( modifiers ) && 
                Modifier.isFinal( modifiers ) ) 
            {
                try {
                    // Underscore names mark raw values; once the value type is set, later
                    // constants of a different type do not change it.
                    if( field.getName().startsWith( "_" ) ) {
                        String[] array = getConstant( field, cls );
                        if( valueType == null ) {
                            valueType = array[0];
                        }
                        constants.append( array[1] );
                    }
                    else if( field.getType() == cls.getClassObject() ) {
                        typedConstants.append( getTypedConstant( field, cls ) );
                    }
                    else {
                        s_log.error( "UNKNOWN FIELD TYPE: " + field );
                    }
                }  
                catch( IllegalAccessException e ) {
                    s_log.exception( e );
                }
            }
        }
        
        return valueType;
    }
    
    /**
     * Reads one static field's value and returns two strings: the Java type name to declare and
     * the formatted declaration with a literal initializer. The literal depends on the type: an
     * int 5 gives "5", a long 5 gives "5L", a float 1.5 gives "1.5f" and a byte 7 gives "(byte)7".
     */
    private String[] getConstant( 
            Field field,
            CompiledClass cls )
        throws IllegalAccessException
    {
        String value       = null, 
               assignment  = null;
        
        // Class object for byte[], compared by identity with the field type below.
        final Class bytearray = new byte[0].getClass();
        
        if( field.getType() == bytearray ) {
            value  = "byte[]";
            byte[] bytes = (byte[])field.get( cls.getClassObject() );
            StringBuffer buff = new StringBuffer();
            // Renders the array as an array-creation expression; for example, bytes 1 and -2
            // become "new byte[] { 1, -2}".
            buff.append( "new byte[] { " );
            for( int i=0; i<bytes.length; i++ ) {
                buff.append( String.valueOf( bytes[i] ) );
                if( i+1 < bytes.length ) {
                    buff.append( ", " );
                }
            }
            buff.append( "}" );
            assignment = buff.toString();
        }
        else if( field.getType() == Boolean.TYPE ) {
            value  = "boolean";
            assignment = String.valueOf( field.getBoolean( cls.getClassObject() ) );
        }
        else if( field.getType() == Byte.TYPE ) {
            value  = "byte";
            assignment = "(byte)" + String.valueOf( field.getByte( cls.getClassObject() ) );
        }
        else if( field.getType() == ( calendarClass == null ? calendarClass = loadClass( "java.util.Calendar" ) : calendarClass ) ) {
            s_log.error( "java.util.Calendar Enumerations are not supported. " + field );
        }
        else if( field.getType() == ( bigDecimalClass == null ? bigDecimalClass = loadClass( "java.math.BigDecimal" ) : bigDecimalClass ) ) {
            // The BigDecimal is written as a string constructor argument holding the text of its
            // double value; for example, 2.5 gives new java.math.BigDecimal("2.5").
            double d = ((BigDecimal)field.get( cls.getClassObject() )).doubleValue();
            value  = field.getType().getName();
            assignment = "new " + field.getType().getName() + "(\"" + String.valueOf( d ) + "\")";
        }
        else if( field.getType() == Double.TYPE ) {
            value  = "double";
            assignment = String.valueOf( field.getDouble( cls.getClassObject() ) );
        }
        else if( field.getType() == Float.TYPE ) {
            value  = "float";
            assignment = String.valueOf( field.getFloat( cls.getClassObject() ) ) + "f";
        }
        else if( field.getType() == Integer.TYPE ) {
            value  = "int";
            assignment = String.valueOf( field.getInt( cls.getClassObject() ) );
        } 
        else if( field.getType() == ( bigIntegerClass == null ? bigIntegerClass = loadClass( "java.math.BigInteger" ) : bigIntegerClass ) ) {
            // The BigInteger is written through its long value as a string constructor argument;
            // for example, 42 gives new java.math.BigInteger("42").
            long l = ((BigInteger)field.get( cls.getClassObject() )).longValue();
            value  = field.getType().getName();
            assignment = "new " + field.getType().getName() + "(\"" + String.valueOf( l ) + "\")";
      }
        else if( field.getType() == Long.TYPE ) {
            value  = "long";
            assignment = String.valueOf( field.getLong( cls.getClassObject() ) ) + "L";
        }
        else if( field.getType() == ( qNameClass == null ? qNameClass = loadClass( "javax.xml.namespace.QName" ) : qNameClass ) ) {
            QName   qname   = (QName)field.get( cls.getClassObject() );
            // QName.toString produces the {namespace}localPart form, which QName.valueOf in the
            // generated code parses back into the same name.
            String  qnameString = qname.toString();
            
            value  = field.getType().getName();
            assignment = value + ".valueOf(\"" + qnameString + "\")";
        }
        else if( field.getType() == Short.TYPE ) {
            value  = "short";
            assignment = String.valueOf( field.getShort( cls.getClassObject() ) );
        }
        else if( field.getType() == ( stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass ) ) {
            String raw = (String)field.get( cls.getClassObject() );
            value  = "String";
            // Escaping keeps the value a valid Java string literal; for example, a"b is emitted as
            // "a\"b".
            String escapted = escapeString( raw );
            assignment = "\"" + escapted + "\"";
        }
        else {
            s_log.error( "Unkonwn type: " + field );
        }
        
        
        // The type name is also returned on its own so the caller can choose the value type for
        // the class template.
        return new String[] { value,
            FIELD.format( new String[] { 
                value,
                field.getName(),
                assignment } ) };
    }
    
    /**
     * Builds the declaration of a constant typed as the generated class itself; for example, field
     * RED of class Color is declared with type Color and initializer new Color( _RED ).
     */
    private String getTypedConstant(
            Field field, CompiledClass cls )
    {
        String assignment = "new " + cls.getTypeName() + "( _" + field.getName() + " )";
        
        return FIELD.format( new String[] { cls.getTypeName(), field.getName(), assignment } );
    }
    
    /**
     * Turns tab, newline, carriage return, form feed, double quote and backslash into Java escape
     * sequences; every other character, other control characters included, is copied unchanged.
     */
    private String escapeString( String raw )
    {
        StringBuffer buff = new StringBuffer();
        
        char[] chars = raw.toCharArray();
        
        for( int i=0; i<chars.length; i++ ) {
            char c = chars[i];
            
            if( c=='\t' ) {
                buff.append( "\\t" );
            }
            else if( c=='\n' ) {
                buff.append( "\\n" );
            }
            else if( c=='\r' ) {
                buff.append( "\\r" );
            }
            else if( c=='\f' ) {
                buff.append( "\\f" );
            }
            else if( c=='"' ) {
                buff.append( "\\\"" );
            }
            else if( c=='\\' ) {
                buff.append( "\\\\" );
            }
            else {
                buff.append( c );
            }
        }
        
        return buff.toString(); 
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the lazy type
     * lookups in getConstant need no checked exception handling.
     */
    private static Class loadClass( 
        String className )
    {
        try {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
    
    /**
     * Lazily loaded class objects for the reference types getConstant recognises; each starts null
     * and is set by the first comparison that needs it.
     */
    private static Class calendarClass     = null,
                         bigDecimalClass   = null,
                         bigIntegerClass   = null,
                         qNameClass        = null,
                         stringClass       = null;
}
