/*
 * Renders XML elements into printable documents through an XSL-FO stylesheet and keeps each result
 * for a limited time so it can be fetched by id. A single instance from getInstance is used: init
 * sets up DocumentManager, checks that some stylesheet can be opened and reads the time-to-live,
 * and deinit shuts DocumentManager down. On each call, createDocument locates the stylesheet
 * through getXslReader, which tries a webapp path from "obnonor.xml", then a server-wide file
 * named by a property, then a default servlet resource. It renders through DocumentManager and
 * schedules a PrintedDocumentCleanupTask on the shared timer that removes the document after
 * s_documentTTL milliseconds. getDocument and getStatusDetails read whatever DocumentManager still
 * holds.
 */
package com.obnonor.server.printing;

import com.obnonor.common.printing.DocumentManager;
import com.obnonor.common.printing.DocumentManagerInitializationException;
import com.obnonor.common.printing.DocumentNotFoundException;
import com.obnonor.common.printing.FoRenderingException;
import com.obnonor.common.printing.PrintedDocument;
import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.PropertiesLoader;
import com.obnonor.common.util.SharedTimer;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.servlet.ContextHome;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
* Implementation of PrintService
*/
public class PrintServiceImpl extends ServiceImpl implements PrintService {
    private static final String SERVER_WIDE_XSL_FILE_PROPERTY_NAME = "printing.xslfo.stylesheet";
    private static final String SERVER_WIDE_DOCUMENT_TTL = "printing.xslfo.ttl";
    /**
     * Path into "obnonor.xml" for a webapp-specific stylesheet, which takes precedence over the
     * server-wide property.
     */
    private static XPath WEBAPP_XSL_FILE_XPATH = XPathFactory.createXPath("/server/printing-configuration/nxml-to-fo-stylesheet");
	private static final String DEFAULT_XSL_FILE_LOCATION = "/Obnonor/stylesheets/printing/main.xsl";
    /**
     * Path into "obnonor.xml" for the document time-to-live, read by initTTLFromConfigThenSystem.
     */
    private static XPath PRINTED_DOCUMENT_TTL = XPathFactory.createXPath("/server/printing-configuration/printed-document-time-to-live");
    private static final String INDENT = "    ";
    private static final String NEWLINE = "\n";    
    public static final String MSG_ERROR_DEFAULT_XSL_NOT_FOUND_ID = "defaultXslFileNotFound";
    private static final String MSG_ERROR_WEBAPP_XSL_NOT_LOADED_ID = "webappXslNotLoaded";
	private static final String MSG_ERROR_SYSTEM_XSL_NOT_LOADED_ID = "systemXslNotLoaded"; 
	    
	/**
	 * These messages are looked up once, during class initialization, using the lazily resolved
	 * class as the lookup key.
	 */
	public static final String MSG_ERROR_FAILED_CREATE_DOCUMENT = ResourceDictionary.getMessage("failedToCreateDocument", PrintServiceImpl.printServiceImplClass == null ? (PrintServiceImpl.printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : PrintServiceImpl.printServiceImplClass);
	public static final String MSG_ERROR_NULL_PARAMETER = ResourceDictionary.getMessage("nullInputParameter", PrintServiceImpl.printServiceImplClass == null ? (PrintServiceImpl.printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : PrintServiceImpl.printServiceImplClass);
    private final static String DESCRIPTION = ResourceDictionary.getMessage("serviceDescription", PrintServiceImpl.printServiceImplClass == null ? (PrintServiceImpl.printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : PrintServiceImpl.printServiceImplClass);
    private final static String MSG_DOCUMENT_ID_HEADER = ResourceDictionary.getMessage("documentIds", PrintServiceImpl.printServiceImplClass == null ? (PrintServiceImpl.printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : PrintServiceImpl.printServiceImplClass);
    private static final String MSG_DEBUG_DOCUMENT_REMOVED_ID = ResourceDictionary.getMessage("documentRemoved", PrintServiceImpl.printServiceImplClass == null ? (PrintServiceImpl.printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : PrintServiceImpl.printServiceImplClass);
        
    /**
     * The constructor does no work, so all setup waits until init runs.
     */
    private static final PrintServiceImpl s_instance = new PrintServiceImpl();
    /**
     * 30 * 1000 = 30000 milliseconds, the delay given to the timer when nothing else is
     * configured.
     */
    private static final long DEFAULT_DOCUMENT_TTL = 30 * 1000;
    /**
     * Replaced by init and read by every createDocument call when it schedules cleanup.
     */
    private static long s_documentTTL = DEFAULT_DOCUMENT_TTL;  //30 second default
	
	
	
	/**
	 * The constructor is private, so this shared instance is the only one.
	 */
	public static PrintServiceImpl getInstance() {
		return s_instance;
	}
	
	
	
	private PrintServiceImpl() {}
	
	
	
	/**
	* overrides base method
	*/
	protected void init() throws ServiceException {
		try {
			DocumentManager.init();
            
            //just to confirm we can read some style sheet, the stylesheet is read again when it is needed
            InputStream xslStream = getXslReader();
            // If all three sources fail, getXslReader throws FileNotFoundException, which is
            // reported here as a ServiceException and stops initialization.
            xslStream.close();
			
            // For example, with no config entry and no system property this yields the default of
            // 30000 ms.
            s_documentTTL = initTTLFromConfigThenSystem(DEFAULT_DOCUMENT_TTL);
		}
		catch(DocumentManagerInitializationException dmE) {
			throw new ServiceException("initializationFailure", "PrintService", dmE);
		}
		catch(IOException ioE) {
			throw new ServiceException("initializationFailure", "PrintService", ioE);
		}
	}
	
	
	
	/**
	* overrides base method
	*/
	protected void deinit() {
		DocumentManager.deinit();
	}
	
	
	
	/**
	* overrides base method
	*/
	public String getDescription() {
		return DESCRIPTION;
	}
	
	
	
    /**
	* overrides base method
	*/
	public String getStatusDetails() {
        StringBuffer buff = new StringBuffer();
        
        buff.append(MSG_DOCUMENT_ID_HEADER).append(NEWLINE);
        
        List keys = DocumentManager.getDocumentIds();
        // Ids are sorted so the listing comes out in order; each line holds the indented id, the
        // byte count reported by available() on the document's stream and the format string.
        Collections.sort(keys);
        
        Iterator i=keys.iterator();
        while(i.hasNext()){
            String key = (String)i.next();
            
            StringBuffer itemBuffer = new StringBuffer();
            //it is permissible to ignore a DocumentNotFoundException since it just means someone else removed it
            //while we were getting the status details
            try {
                PrintedDocument doc = DocumentManager.getDocument(key);
                itemBuffer.append(INDENT).append(key).append(INDENT).append(doc.getDocumentInputStream().available()).append(INDENT).append(doc.getFormat().getFormatString()).append(NEWLINE);
                
			    buff.append(itemBuffer.toString());
            }
            catch(DocumentNotFoundException dnfE) {
            }
		    catch(IOException ioE) {
            }
        }
        
        return buff.toString();
    }
	
	
	
	/**
	* @see PrintService#createDocument(Element, String, DocumentFormat)
	*/
	public PrintedDocument createDocument(Element nxmlElement, String docId, DocumentFormat docFormat) throws FoRenderingException {
		Token token = getPerformanceMeter().start("createDocument()");
		
		try {
			// All three arguments are required; a null one fails as a FoRenderingException
			// wrapping an IllegalArgumentException, and the outer finally still stops the meter.
			if(nxmlElement == null || docId == null || docFormat == null) {
				throw new FoRenderingException(MSG_ERROR_NULL_PARAMETER, new IllegalArgumentException(MSG_ERROR_NULL_PARAMETER));
			}
			
			InputStream xslStream = null;
			try {
				// The stylesheet source is looked up and opened again on every call; this method
				// owns the stream and closes it in finally.
				xslStream = getXslReader();
				// Stylesheet imports and includes are resolved as resources of the current servlet
				// context.
				URIResolver xslResolver = new ServletContextResolver(ContextHome.getServletContext());
				ByteArrayOutputStream dout = new ByteArrayOutputStream();
				PrintedDocument doc = DocumentManager.createDocument(nxmlElement, xslStream, xslResolver, docId, docFormat, dout);
                
                Document foDoc = doc.getFoDocument();
                // The rendered FO is written to the debug log when DocumentManager produced one.
                if(foDoc != null)
                    getLog().debug(foDoc.getRootElement().toXmlWithoutAutoAssignedIds(true));
				
				// Cleanup is scheduled only after creation succeeds; with the default TTL the
				// document can be fetched for 30000 ms, after which getDocument for this id fails.
				SharedTimer.TIMER.schedule(new PrintedDocumentCleanupTask(this, docId), s_documentTTL);
				return doc;
			}
			catch(IOException ioE) {
				// IO failures, including finding no stylesheet at all, are reported as
				// FoRenderingException.
				throw new FoRenderingException(MSG_ERROR_FAILED_CREATE_DOCUMENT, ioE);
			}
			finally {
				if(xslStream != null) {
					try {
						xslStream.close();
					}
					catch(IOException ioE) {
						// A failure to close is only logged, so it never replaces the returned
						// document or an exception already in flight.
						getLog().error(ioE.getMessage());
					}
				}
			}
		}
		finally {
			// Runs on every path, including the null-argument failure, so each start has a
			// matching stop.
			getPerformanceMeter().stop(token);
		}
	}
    
	
	
	/**
	* @see PrintService#getDocument(String)
	*/
    public PrintedDocument getDocument(String docId) throws DocumentNotFoundException {
		Token token = getPerformanceMeter().start("getDocument()");
		try {
			// Fails with DocumentNotFoundException for an unknown id or for one its cleanup task
			// has already removed.
			return DocumentManager.getDocument(docId);
		}
		finally {
			getPerformanceMeter().stop(token);
		}
    }
	
	
	
	/**
	 * Precedence: value from "obnonor.xml", then the system property, then the given default; a
	 * property string is parsed with the default as fallback.
	 */
	private long initTTLFromConfigThenSystem(long defaultValure) {
		long returnTTL = 0L; 
		// For example, if the config has no entry and the property holds text that parseInterval
		// cannot read, the given default is returned.
		Long ttl = Configuration.getLong(PRINTED_DOCUMENT_TTL, "obnonor.xml");
		if(ttl == null) {
			String ttlString = System.getProperty(SERVER_WIDE_DOCUMENT_TTL);
			if(ttlString != null) { 
				Long parsedTTL = Configuration.parseInterval(ttlString);
				returnTTL = (parsedTTL != null) ? parsedTTL.longValue() : defaultValure;
			} else {
				returnTTL = defaultValure;
			}
		} else {
			returnTTL = ttl.longValue();
		}
		return returnTTL;
	}
	
	
	
	/**
	* Get XSL reader.
	* order of precedence for XSL file lookup:
	* 1.webapp specified XSL from "obnonor.xml", if set and does not point to bad file
	* 2.server-wide XSL file from the printing.xslfo.stylesheet property
	* 3.a known default xsl url, DEFAULT_XSL_FILE_LOCATION
	*/
	private InputStream getXslReader() throws IOException {
		// Both settings are read up front, and either may be null when not configured.
		String webappXslFile = Configuration.getStringFromConfig(WEBAPP_XSL_FILE_XPATH, "obnonor.xml");
        String serverWideXslFile = PropertiesLoader.getProperty(SERVER_WIDE_XSL_FILE_PROPERTY_NAME);
		
 		// Called even when no webapp path is set; it then returns null, and the check below goes
 		// straight on to the server-wide file.
 		InputStream xslReader = getWebappXslReader(webappXslFile);
		if(webappXslFile != null) {
			if(xslReader != null) {
				return xslReader;
			}
			else {
				// A configured but unloadable webapp stylesheet is logged rather than treated as
				// fatal, and lookup falls through to the next source.
				getLog().error(ResourceDictionary.getMessage(MSG_ERROR_WEBAPP_XSL_NOT_LOADED_ID, printServiceImplClass == null ? (printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : printServiceImplClass, webappXslFile));
			}
		}
		
		xslReader = getServerWideXslReader(serverWideXslFile);
		if(xslReader != null) {
			return xslReader;
		}
		
		
		
		// Last resort; it throws FileNotFoundException instead of returning null.
		return getDefaultXslReader(DEFAULT_XSL_FILE_LOCATION);
		
		
    }
	
	
	
	/**
	* Get XSL reader for the webapp stylesheet specified via "obnonor.xml" file.
	*
	* @return the stream, or null if there is no servlet context, no file or no such resource
	*/
    private InputStream getWebappXslReader(String xslFile) {
		ServletContext context = ContextHome.getServletContext();
		
		if(context == null || xslFile == null) {
			return null;
		}
		
		// The path is resolved as a servlet context resource, relative to the web application root
		// rather than the file system.
		return context.getResourceAsStream(xslFile);
	}
	
	
	
	/**
	* Get XSL reader from the server-wide stylesheet file.
	*
	* @return the stream, or null if no path is given or the file cannot be found
	*/
	private InputStream getServerWideXslReader(String xslFilePath) {	
		try {
			if(xslFilePath == null) {
				return null;
			}
			
			// Here the path is an ordinary file-system path, unlike the webapp and default
			// lookups, which go through the servlet context.
			return new FileInputStream(new File(xslFilePath));
		}
		catch(FileNotFoundException fnfE) {
			// A missing file is logged together with the default location that will be tried next,
			// and the null return lets getXslReader fall through.
			getLog().exception(ResourceDictionary.getMessage(MSG_ERROR_SYSTEM_XSL_NOT_LOADED_ID, printServiceImplClass == null ? (printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : printServiceImplClass, new String[]{xslFilePath, DEFAULT_XSL_FILE_LOCATION}), fnfE);
		}
		
		return null;
	}
	
	
	
	/**
	* Get InputStream from stylesheet.
	*
	* @throws IOException   if cannot find specified xsl file for reading.
	*/
	private InputStream getDefaultXslReader(String xslFile) throws IOException {	
		ServletContext context = ContextHome.getServletContext();
		
		if(context != null) {
			// getResource returns null when nothing exists at that path, which leads to the
			// exception below.
			URL xslUrl = context.getResource(xslFile);		
			if(xslUrl != null) {
				InputStream is = xslUrl.openStream();
				if(is != null) {
					return is;
				}
			}		
		}
		
		// Reached when there is no servlet context or the default resource is absent.
		throw new FileNotFoundException(ResourceDictionary.getMessage(MSG_ERROR_DEFAULT_XSL_NOT_FOUND_ID, printServiceImplClass == null ? (printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : printServiceImplClass, xslFile));
	}
	
	
	
	/**
	 * One task is created per document; when the timer fires it removes that document by id.
	 */
	private static class PrintedDocumentCleanupTask extends TimerTask {
		String _docId;
		private final PrintServiceImpl _service;
		
		public PrintedDocumentCleanupTask(PrintServiceImpl service, String docId) {
			_service = service;
			_docId = docId;
		}
		
		public void run() {
			// removeDocument returns null when the document is already gone, and then nothing is
			// logged.
			PrintedDocument document = DocumentManager.removeDocument(_docId);
			if(document != null && _service.getLog().isDebug()) {
				_service.getLog().debug(ResourceDictionary.getMessage(MSG_DEBUG_DOCUMENT_REMOVED_ID, printServiceImplClass == null ? (printServiceImplClass = loadClass("com.obnonor.server.printing.PrintServiceImpl")) : printServiceImplClass, _docId));
			}
		}
	}
	
	
	
	/**
	 * Lets stylesheets pull in other stylesheets that are stored as servlet context resources.
	 */
	private static final class ServletContextResolver implements URIResolver {
		private transient ServletContext _context = null;
		
		public ServletContextResolver(ServletContext context) {
			_context = context;
		}
		
		
		
		/**
		* override base method; loads the referenced stylesheet from the servlet context
		*/
		public Source resolve(String href, String base) throws TransformerException {
			// The base URI is ignored and href is used directly as a context resource path;
			// returning null leaves resolution to the transformer's default behavior, as the
			// URIResolver contract allows.
			InputStream in = _context.getResourceAsStream(href);
			if(in == null) {
				return null;
			}
			return new StreamSource(in);
		}
	}
    
       
	/**
	 * Resolves a class by name for use as the message lookup key, turning a missing class into
	 * NoClassDefFoundError.
	 */
	static Class loadClass(String str) {
		try {
			return Class.forName(str);
		}
		catch (ClassNotFoundException ee) {
			throw new NoClassDefFoundError (ee.getMessage());
		}
	
	}
	
	/**
	 * Filled lazily by the first message lookup and reused afterwards.
	 */
	static Class printServiceImplClass;
    
}
