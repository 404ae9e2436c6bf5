package com.obnonor.platforminstaller;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * XmlWriters serialize XML Document objects back to disk.  Since the 
 * exact vendor-specific classes for writing the XML may or may not exist,
 * this feature is separated out into its own interface.
 */
public interface XmlWriter 
{
    /**
     * Overwrites target with the full serialized document.
     */
    public void writeToTarget( File target, Document toWrite ) 
        throws IOException;
}
