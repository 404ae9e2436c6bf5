/*
 * Represents a Java source file already on disk, taking its type name from the file name and
 * reading its contents on first request. The text is cached after one successful read.
 */
package com.obnonor.server.webservices;

import com.obnonor.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SourceFile
    extends NamespacedFile
{
    private static Log s_log = null;
    
    /**
     * Fetches the shared log from the broker singleton on first construction; synchronization
     * makes concurrent constructors assign it only once.
     */
    private static synchronized void initLog() {
        if( s_log == null ) {
            s_log = WebServiceBrokerImpl.getInstance().getLog();
        }
    }
    
    /**
     * Cuts at the last dot, so Foo.java gives Foo, and a name with no dot is returned whole.
     */
    private static String getTypeName( File file ) {
        String name = file.getName();
        int    index = name.lastIndexOf( "." );
        
        if( index >= 0 ) {
            name = name.substring( 0, index );
        }
        
        return name;
    }
    
    private File _file = null;
    private String _source = null;
    
    public SourceFile( 
            String packageName,
            File file )
    {
        super( packageName, getTypeName( file ) );
        initLog();
        _file = file;
    }
    
    /**
     * The content lives on disk and is read through getSource, so no bytes are held here.
     */
    public byte[] getBytes()
    {
        return new byte[ 0 ];
    }
     
    public String getTypeSuffix()
    {
        return "";
    }
    
    /**
     * Reads with the platform default charset and ends every line with \n, whatever line endings
     * the file uses. On IOException the error is logged, null is returned and the next call tries
     * the read again.
     */
    public synchronized String getSource()
    {
        if( _source == null ) {
            StringBuffer buff = new StringBuffer();
            
            try( BufferedReader reader = new BufferedReader(
                    new InputStreamReader( new FileInputStream( _file ) ) ) ) {
                
                String line = null;
                while( (line = reader.readLine()) != null ) {
                    buff.append( line ).append( "\n" );
                }
                
                _source = buff.toString();
            }
            catch( IOException e ) {
                s_log.exception( e );
            }
        }
        
        return _source;
    }
    
    public String toString()
    {
        return "SourceFile[ class=" + getFullyQualifiedName() + ", file=" + _file.getAbsolutePath() + " ]";
    }
}
