/*
 * An Ant task element whose path and processor attributes name a manifest path and the
 * EntryProcessor class that handles it. The processor is built reflectively only when first asked
 * for.
 */
package com.obnonor.platforminstaller;

import org.apache.tools.ant.Task;

public class ProcessedEntry extends Task
{
    private String         _path           = null;
    private String         _processorClass = null;
    private EntryProcessor _processor      = null;
    
        
    /*
     * Setters for the Task attributes.
     */
    
    public void setPath( String path )
    {
        _path = path;
    }
    
    public String getPath()
    {
        return _path;
    }
    
    public void setProcessor( String processor )
    {
        _processorClass = processor;
    }
    
    public String getProcessorName()
    {
        return _processorClass;
    }
    
    public EntryProcessor getEntryProcessor() 
    throws ClassNotFoundException,
           InstantiationException,
           IllegalAccessException
    {
        // The processor is created through its no-argument constructor on the first call and
        // cached, so later calls return the same instance along with any state its setters gave
        // it.
        if( _processor == null )
        {
            _processor = (EntryProcessor) 
                Class.forName( _processorClass ).newInstance();
        }
        return _processor;
    }
}
