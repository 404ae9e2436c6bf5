/*
 * Opens the target file first, copies the DOM tree into it with a default identity Transformer,
 * and closes the stream in the finally block whether or not the transform fails.
 */
package com.obnonor.platforminstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The default {@link XmlWriter}, loaded by name by {@link WebXmlInjector}. Writes the document
 * with the JAXP identity transform and keeps its DOCTYPE.
 */
public class XercesXmlWriter implements XmlWriter
{
    public void writeToTarget( File target, Document toWrite )
        throws IOException
    {
        // Opening the stream creates or truncates the file before any transform work starts, so a
        // failed transform can leave the target partly written or empty.
        OutputStream out = new FileOutputStream( target );
        try
        {
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            DocumentType doctype = toWrite.getDoctype();
            // A DOCTYPE is written only when the source declares a system id; the public id is
            // added to it only when one is present as well.
            if( doctype != null && doctype.getSystemId() != null )
            {
                if( doctype.getPublicId() != null )
                    transformer.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId() );
                transformer.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId() );
            }
            transformer.transform( new DOMSource( toWrite ), new StreamResult( out ) );
        }
        catch( TransformerException e )
        {
            // Transform errors reach callers as an IOException that carries only the message text;
            // the TransformerException is not attached as its cause.
            throw new IOException( e.getMessage() );
        }
        finally
        {
            out.close();
        }
    }
}
