package com.obnonor.common.printing;

import com.obnonor.common.printing.fop.FopPreProcessor;
import com.obnonor.common.util.Configuration;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;

/**
 * Document manager class.
 * 
 */

public class DocumentManager {

	/**
	 * XPath to the renderer class name in obnonor.xml; when absent, the system property
	 * printing.xslfo.rendername is used instead.
	 */
	private static XPath XSLFO_RENDERER_CLASS_XPATH = XPathFactory.createXPath("/server/printing-configuration/fo-renderer/@class");

    private static XPath XSLFO_RENDERER_PREPROCESS = XPathFactory.createXPath("/server/printing-configuration/preprocess-nxml");

    private static final String SYSTEM_WIDE_XSLFO_RENDERER_CLASS_NAME = "printing.xslfo.rendername";

    private static final String SYSTEM_WIDE_XSLFO_PREPROCESS = "printing.xslfo.preprocess";

    private static final String RENDERERCLASSNAME_IS_NULL = "rendererClassNameIsNull";

    private static final String MSG_INFO_FAIL_SYSTEM_PROP_ID = "failToGetFromSystemProperty";

    private static final String MSG_DEBUG_RENDERER_CLASS_NAME_IS_ID = "renderClassNameIs";

    private static final String MSG_DEBUG_RENDERER_PREPROCESS_IS_ID = "preprocessIs";

    /**
     * Cache of rendered documents keyed by docId. It is synchronized because createDocument,
     * getDocument and removeDocument are static and may run on several threads at once. A second
     * document under the same docId replaces the first.
     */
    private static Map s_docIdToDocument = Collections.synchronizedMap(new HashMap());

    private static Log s_log = null;

    private static FoRenderer s_foRenderer = null;

    /**
     * Defaults to true so that preprocessing is on even before init() runs; init() overwrites it
     * from config, the system property or "true".
     */
    private static boolean s_preprocessNxml = true;
	/**
	 * Init the document manager with the obnonor.xml file(if it does not exist, then with system variable)
	 */
    public static void init() throws DocumentManagerInitializationException {
        // The log must be set first: getParamFromConfigThenSystemProperty calls s_log.isDebug()
        // and would fail if s_log were still null.
        s_log = LogFactory.getLog("PrintService");
        String foRendererClassName = getParamFromConfigThenSystemProperty(SYSTEM_WIDE_XSLFO_RENDERER_CLASS_NAME,
                MSG_INFO_FAIL_SYSTEM_PROP_ID, XSLFO_RENDERER_CLASS_XPATH, "obnonor.xml",
                MSG_DEBUG_RENDERER_CLASS_NAME_IS_ID, null);
        // The renderer class has no default value, so a name missing from both obnonor.xml and the
        // system property stops initialization here.
        if (foRendererClassName == null) {
        	throw new DocumentManagerInitializationException(DocumentManagerInitializationException.RENDERER_INSTANTIATION_FAILURE_MSG_ID,
                    new IllegalArgumentException(ResourceDictionary.getMessage(RENDERERCLASSNAME_IS_NULL,
                            documentManagerClass == null ? (documentManagerClass = classForName("com.obnonor.common.printing.DocumentManager")) : documentManagerClass)));
        }
        // On failure this throws before s_preprocessNxml is read, so that flag keeps its previous
        // value.
        instantiateFoRenderer(foRendererClassName);
        s_preprocessNxml = Configuration.parseBoolean(getParamFromConfigThenSystemProperty(SYSTEM_WIDE_XSLFO_PREPROCESS,
                MSG_INFO_FAIL_SYSTEM_PROP_ID, XSLFO_RENDERER_PREPROCESS, "obnonor.xml",
                MSG_DEBUG_RENDERER_PREPROCESS_IS_ID, "true"));
    }
	/**
	 * Destroy the document manager, clear the cache.
	 */
    public static void deinit() {
        // Only the document cache is cleared; the renderer and the preprocess flag stay as they
        // are until init() is called again.
        s_docIdToDocument.clear();
    }
	/**
	 * Create a PrintedDocument.
	 * 
	 * @param nxmlElement(the nxml element to render)
     *		  xslStream(input stream for the FOP to render a document from nxmlElement using the xsl)
     *        docId(a document id used to cache the PrintedDocument)
     *        format(the format of the PrintedDocument)
     *        outputStream(the output stream used for storing the generated document)
	 */
    public static PrintedDocument createDocument(Element nxmlElement, InputStream xslStream, String docId,
            DocumentFormat format, OutputStream outputStream) throws FoRenderingException {
        return createDocument(nxmlElement, xslStream, null, docId, format, outputStream);
    }
	/**
	 * Feed parameters below to the FOP renderer
	 * 
	 * @param nxmlElement(the nxml element to render)
     *        xslStream(input stream for the FOP to render a document from nxmlElement using the xsl)
     *        xslResolver(resolver for URIs referenced by the xsl, may be null)
     *        docId(a document id used to cache the PrintedDocument)
     *        format(the format of the PrintedDocument)
     *        outputStream(the output stream used for storing the generated document)
	 */
    public static PrintedDocument createDocument(Element nxmlElement, InputStream xslStream, URIResolver xslResolver,
            String docId, DocumentFormat format, OutputStream outputStream) throws FoRenderingException {
        try {
            // Preprocessing changes nxmlElement in place, so the caller's element holds the
            // converted attributes and children afterwards.
            if (s_preprocessNxml) {
                FopPreProcessor.preprocessNxmlElement(nxmlElement);
            }
            // s_foRenderer is null until init() succeeds; the resulting NullPointerException is
            // caught below and wrapped like any other rendering failure.
            PrintedDocument doc = s_foRenderer.renderFo(nxmlElement, xslStream, xslResolver, format, outputStream);
            // A null result is returned to the caller but is never cached, so a later getDocument
            // for this docId throws DocumentNotFoundException.
            if (doc != null) {
                s_docIdToDocument.put(docId, doc);
            }
            return doc;
        } catch (Exception e) {
            throw new FoRenderingException("foRenderingFailure", e);
        }
    }
	/**
	 * Get the cached document from docId
	 * 
	 * @param docId(a document id used to cache the PrintedDocument)
	 */
    public static PrintedDocument getDocument(String docId) throws DocumentNotFoundException {
        PrintedDocument doc = (PrintedDocument) s_docIdToDocument.get(docId);
        if (doc != null) {
            return doc;
        } else {
        	throw new DocumentNotFoundException("docMissing");
        }
    }
	/**
	 * Remove the cached document from docId
	 * 
	 * @param docId(a document id used to cache the PrintedDocument)
	 */
    public static PrintedDocument removeDocument(String docId) {
        return (PrintedDocument) s_docIdToDocument.remove(docId);
    }

    /**
     * Returns a copy of the keys, so callers can iterate it while other threads change the cache.
     */
    public static List getDocumentIds() {
        ArrayList keys = new ArrayList();
        // addAll goes through the synchronized map's key set without holding the map's lock, so a
        // change made at the same moment can interrupt the copy.
        keys.addAll(s_docIdToDocument.keySet());
        return keys;
    }
	/**
	 * Get the parameter with name systemPropertyName
	 * 
	 * @param systemPropertyName(name of the system varaible), systemPropertyMsgId(debug message id), configXPath(xpath to locate
	 * 		  the value in the config xml file), configFileName(name of the config xml file), paramIsMsgId(debug message id), defaultValue(default value
	 * 		  for the system variable systemPropertyName)
	 */
    private static String getParamFromConfigThenSystemProperty(String systemPropertyName, String systemPropertyMsgId,
            XPath configXPath, String configFileName, String paramIsMsgId, String defaultValue) {
        String paramValue = null;
        // Config file first; the system property is consulted only when obnonor.xml has no value.
        paramValue = Configuration.getStringFromConfig(configXPath, configFileName);
        if (paramValue == null) {
            // try system property
            try {
                paramValue = System.getProperty(systemPropertyName);
            } catch (SecurityException e) {
                if (s_log.isDebug()) {

                    s_log.debug(ResourceDictionary.getMessage(systemPropertyMsgId,
                            documentManagerClass == null ? (documentManagerClass = classForName("com.obnonor.common.printing.DocumentManager")) : documentManagerClass,
                            new String[] { systemPropertyName, e.getMessage() }));
                }
            }
        }
        if (s_log.isDebug()) {

            s_log.debug(ResourceDictionary.getMessage(paramIsMsgId,
                	documentManagerClass == null ? (documentManagerClass = classForName("com.obnonor.common.printing.DocumentManager")) : documentManagerClass, paramValue));
        }
        // The default is applied after the debug log, so the logged value is null when neither
        // source supplied one.
        if (paramValue == null) {
            // use default value
            paramValue = defaultValue;
        }
        return paramValue;

    }
   /**
	 * Instantiate the FO renderer from its class name.
	 * 
	 * @param className(name of the FoRenderer implementation class)
	 */
   private static void instantiateFoRenderer(String className) throws DocumentManagerInitializationException {
        Object renderer = null;
        try {
            // The class needs a public no-argument constructor and must implement FoRenderer.
            Class c = Class.forName(className);
            Constructor constr = c.getConstructor();
            renderer = constr.newInstance();
            s_foRenderer = (FoRenderer) renderer;
        } catch (Throwable e) {
            throw new DocumentManagerInitializationException(DocumentManagerInitializationException.RENDERER_INSTANTIATION_FAILURE_MSG_ID,
                    className, e);
        }
    }


	/**
	 * Cached Class of DocumentManager, filled on first use by the message lookups and passed to
	 * ResourceDictionary.getMessage.
	 */
	static Class documentManagerClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A class that cannot be found is rethrown as an Error, so callers need no
			// checked-exception handling.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

 
}
