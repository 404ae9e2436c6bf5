package com.obnonor.common.printing.fop;

import com.obnonor.common.printing.FoRenderer;
import com.obnonor.common.printing.FoRenderingException;
import com.obnonor.common.printing.PrintedDocument;
import com.obnonor.common.printing.PrintedDocumentImpl;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of FoRenderer using FOP's engine
 * 
 */
public class FopProcessor implements FoRenderer {
	
	private static final String MSG_ERROR_NULL_INPUT_PARAM = ResourceDictionary.getMessage( "nullParamter",FopProcessor.class );
    
    private static Log s_log = LogFactory.getLog( "PrintService" );
    
    private static String s_fopConfig = null;
    
	public FopProcessor() {}

    /**
     * Constructs an instance that makes FOP instances that are configured
     * by the given configuration file.
     */
    public FopProcessor(String configurationFile) {
        // The path is held in a static field, so constructing any FopProcessor with a file changes
        // the configuration used by every instance, including ones made with the no-argument
        // constructor.
        s_fopConfig = configurationFile;
    }
	
	
/**
 * @see com.obnonor.common.printing.FoRenderer#renderFo(com.obnonor.xml.Element, java.io.InputStream, javax.xml.transform.URIResolver, com.obnonor.printing.DocumentFormat, java.io.OutputStream)
 */
public PrintedDocument renderFo(Element nxmlElement, InputStream xslStream, URIResolver xslResolver, DocumentFormat format, OutputStream outputStream)
throws FoRenderingException {
    try {
        // All four arguments are required; only the URI resolver may be null.
        if (nxmlElement == null || xslStream == null || outputStream == null || format == null)
            throw new FoRenderingException( MSG_ERROR_NULL_INPUT_PARAM,new IllegalArgumentException( MSG_ERROR_NULL_INPUT_PARAM ));

        // Get the Fop we're going to use based on the format
        Fop fop = getFop(format, outputStream);
        
        // Get a string writer to debug fo's, if required
        StringWriter foWriter = null;
        // FO text is captured only when debug logging is on, so the returned document carries null
        // FO otherwise.
        if (s_log.isDebug())
            foWriter = new StringWriter();
                    
        // Generate the document
        transformAndGenerateDocument(nxmlElement, xslStream, xslResolver, fop, foWriter);
        
        // Return the document if it's a byte array stream, null otherwise
        if (outputStream instanceof ByteArrayOutputStream == false)        
            return null;
                
        // Only a ByteArrayOutputStream lets the rendered bytes be read back; for any other stream
        // the output has already been written and null is returned.
        return new PrintedDocumentImpl(((ByteArrayOutputStream)outputStream).toByteArray(), (foWriter != null) ? foWriter.toString() : null, format);
    }
    catch (FOPException foex) {
        // These failures are wrapped under the "foRenderingFailure" key, while a null argument is
        // reported with the resolved message text.
        throw new FoRenderingException("foRenderingFailure", foex);
    }
    catch (TransformerConfigurationException tex) {
        throw new FoRenderingException("foRenderingFailure", tex);
    }
    catch (TransformerException tex) {
        throw new FoRenderingException("foRenderingFailure", tex);
    }
}

/**
 * Makes a Fop for the given output format, configured from the
 * configuration file if one was given
 * 
 */
private static Fop getFop(DocumentFormat format, OutputStream outputStream) 
throws FoRenderingException, FOPException {
    FopFactory fopFactory = FopFactory.newInstance();

    DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
    Configuration cfg = null;
    try {
        // With no configuration file the user agent keeps FOP's defaults.
        if (s_fopConfig != null) {
            // The file is read and parsed on every call, so edits to it take effect on the next
            // rendering.
            cfg = cfgBuilder.buildFromFile(new File(s_fopConfig));
            fopFactory.setUserConfig(cfg);       
        }
    }
    catch (ConfigurationException ex) {
        throw new FoRenderingException(ex.getMessage(), ex);
    }
    catch (UnsupportedEncodingException ex) {
        throw new FoRenderingException(ex.getMessage(), ex);
    }
    catch (SAXException ex) {
        throw new FoRenderingException(ex.getMessage(), ex);
    }
    catch (IOException ex) {
        throw new FoRenderingException(ex.getMessage(), ex);
    }

    FOUserAgent userAgent = fopFactory.newFOUserAgent();

    // Make the FOP for the output format
    Fop fop = null;
    // Any format other than PDF, PostScript or text falls back to PDF output.
    if (format.equals(DocumentFormat.PDF))
        fop = fopFactory.newFop("application/pdf", userAgent, outputStream);
    else if (format.equals(DocumentFormat.POSTSCRIPT))
        fop = fopFactory.newFop("application/postscript", userAgent, outputStream);
    else if (format.equals(DocumentFormat.TEXT))
        fop = fopFactory.newFop("text/plain", userAgent, outputStream);
    else
        fop = fopFactory.newFop("application/pdf", userAgent, outputStream);
    return fop;
}



/**
 * Transforms the given NXML into FO using the XSL and generates
 * a Printed Document using FOP
 */
private void 
transformAndGenerateDocument(Element nxmlElement, InputStream xslStream, URIResolver xslResolver, Fop fop, StringWriter foWriter)
throws FOPException, TransformerConfigurationException, TransformerException    {    

    // Get the SAX handler for FOP, wrap it in a handler that captures FO if required, the set it as the result
    DefaultHandler handler = new DefaultHandlerWrapper(fop.getDefaultHandler(), foWriter, s_log);
    // FOP consumes the transform output as SAX events, so no intermediate FO document is built
    // unless the wrapper captures it.
    Result result = new SAXResult(handler);
    
    // Set the source of the transform
    Source src = new StreamSource(new StringReader(nxmlElement.toXmlWithoutAutoAssignedIds(false)));
    // The XSL stream is consumed by this call, so the caller cannot reuse it for another
    // rendering.
    Source xsltSrc = new StreamSource(xslStream);
    
    // Create the transformer
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    
    // Set the resolver if it's non null
    if (xslResolver != null)
        transformerFactory.setURIResolver(xslResolver);
    // The resolver must be set on the factory before the transformer is created, so imports and
    // includes in the stylesheet can use it.
    Transformer transformer = transformerFactory.newTransformer(xsltSrc);
    
    // Do the transform
    transformer.transform(src, result);
    
}

}
