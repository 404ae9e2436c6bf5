package com.obnonor.xml.xupdate;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.Utils;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.lang.reflect.Method;

/**
 * XUpdate provides a set of directives which when executed against a Document
 * registered in a DocumentRegistry, transforms the Document to the desired state.
 *
 * The following example illustrates the use of XUpdate to update the current NXML document.
 * For each LIBRARY element, an attribute called "authorized" is set to "true".  Then, for each BOOK
 * element a new element NOTE is inserted as the last child of BOOK, which has a text node "Sample note"
 *
 * <P>
 *
 * <blockquote><pre>
 *
 *   &lt;modifications xmlns="http://obnonor.com/xupdate"&gt;
 *      &lt;for-each path="//LIBRARY"&gt;
 *         &lt;set-attribute name="authorized"&gt;true&lt;/set-attribute&gt;
 *      &lt;/for-each&gt;
 *
 *      &lt;for-each path="//BOOK"&gt;
 *         &lt;append to="." child="NOTE"&gt;Sample note&lt;/append&gt;
 *      &lt;/for-each&gt;
 *   &lt;/modifications&gt;
 * </pre></blockquote>
 *
 * A simpler example demonstrates the use of variable, which allows you to store a reference to a document node in a variable, and use the variable
 * in subsequent directives.  In the example below, "insert-before" inserts a new element called FOOTNOTE as the previous sibling of the referenced node.
 *
 * <P>
 *
 * <blockquote><pre>
 *
 *   &lt;modifications xmlns="http://obnonor.com/xupdate"&gt;
 *      &lt;variable name="past"&gt;//TEXT&lt;/variable&gt;
 *      &lt;insert-before select="$past" child="FOOTNOTE"&gt;Sample footnote&lt;/insert-before&gt;
 *   &lt;/modifications&gt;
 *
 * </pre></blockquote>
 *
 */
public class XmlUpdate implements NamespaceConstants {

    public final static String  XMLUPDATE_TOP_ELEMENT = "modifications";

    private final static String DATASET_ATTRIBUTE  = "dataset";
    private final static String DOCUMENT_ATTRIBUTE = "document";

    private final static String DOCUMENT_NOT_AVAILABLE = "documentNotAvailable";
    private final static String USE_ROOT_ELEMENT_AS_CONTEXT_INSTEAD_OF_DOCUMENT_XPATH = "/client-app/use-root-element-as-context-instead-of-document";
	private final static String USE_ROOT_ELEMENT_AS_CONTEXT_INSTEAD_OF_DOCUMENT_APPLET_PARAM = "useRootElementAsContextInsteadOfDocument";

    // statics
    private static Log                 s_log             = LogFactory.getLog ("XUpdate");
    /**
     * Shared by all instances; the last listener set wins and null disables notification.
     */
    private static UiUpdateListener s_uiUpdateListener = null;
    private static boolean s_useRootElementAsContext = false;
    /**
     * Guards the lazily computed setting below; once true, the setting is never re-read.
     */
    private static boolean s_isUseRootElementAsContextVariableSet = false;

	/**
	 * Sets an UiUpdateListener in order to be notified before and after each ui update.
	 */
	public static void setUiUpdateListener(UiUpdateListener listener) {
		s_uiUpdateListener = listener;
	}

    // instance fields
    private DirectiveSet      _directiveSet     = null;
    private Element           _modificationsElement = null;


    /**
     * Creates an XML Update object represented by directivesDoc.
     * @param directivesDoc Document represents the XUpdate directives wrapped
     * in a modifications element.
     */
    public XmlUpdate (Document directivesDoc) throws UpdateException
    {
		this (directivesDoc.getRootElement());
    }

    /**
     * Creates an XML Update object represented by directives.
     * @param directives XML string represents the XUpdate directives wrapped
     * in a modifications element.
     */
    public XmlUpdate (String directives) throws UpdateException, ParserException
    {
		this (ParserFactory.getParser().parseXml (directives).getRootElement());
    }

    /**
     * Creates an XML update object represented by directives.
     * @param directives the modifications element
     * @throws UpdateException if the element is null or not in the XUpdate namespace
     */
    public XmlUpdate (Element directives) throws UpdateException {
		if (directives==null) throw new UpdateException(UpdateException.NULL_ELEMENT);
		_modificationsElement = directives;

		// Only this namespace URI is accepted; the element's local name is not checked.
		if ("http://obnonor.com/xupdate".equals(_modificationsElement.getNamespaceUri())) {
			_directiveSet = new DirectiveSet (_modificationsElement);
		} else throw new UpdateException (UpdateException.NOT_MODIFICATIONS_NAMESPACE, new String[]{ XMLUPDATE_TOP_ELEMENT, "http://obnonor.com/xupdate", _modificationsElement.getNamespaceUri()});
    }




    /**
     *  Executes the directives against the document named by the modifications element.

        @param registry registry in which the target document is looked up
    */
    public void execute (DocumentRegistry registry) throws UpdateException {
	    if (registry==null) throw new UpdateException(UpdateException.NULL_REGISTRY);
		//
		// the target document is named by the "document" attribute, then "dataset", else defaults to "nxml".
		//
		String documentName = _modificationsElement.getAttribute (DOCUMENT_ATTRIBUTE);
		// "document" takes precedence over "dataset"; with neither present the name falls back to
		// "nxml".
		if (documentName == null) {
			documentName = _modificationsElement.getAttribute (DATASET_ATTRIBUTE);
		}

        Document document = null;
        if (documentName == null) {
            documentName = "nxml";
        }

        document = registry.findDocument(documentName);
        // Throws if there are no directives, since the first one is inspected.
        if (_directiveSet.isFirstDirectiveCreateDocument()) {
			// create-document is only executed on the client.
			if (!Utils.isRunningOnClient()) {
				// On the server a create-document run is skipped entirely, including every
				// following directive.
				return;
			}
			
            document = ParserFactory.getParser().createEmptyDocument();
            // create-document must be the first child; its single child element becomes the new
            // root.
            Element createDocElement = (Element)(_modificationsElement.getChildAt(0));
            if (createDocElement != null && createDocElement.getChildCount() == 1) {
				document.setRootElement((Element)(createDocElement.getChildAt(0)));
				// Registration replaces the looked-up document before execution, so the directives
				// run against the new document.
				registry.registerDocument(DocumentLocation.CLIENT, documentName, document);
            }
            else {
                // createDocElement can only be non-null here, because the first directive was
                // built from it.
                throw new UpdateException(UpdateException.MSG_CREATE_REQUIRES_SINGLE_ELEMENT, new String[]{documentName, String.valueOf(createDocElement.getChildCount())});
            }
        }
		else if (document == null) {
			if (s_log.isDebug()) {
				s_log.debug (ResourceDictionary.getMessage (DOCUMENT_NOT_AVAILABLE, XmlUpdate.class, new String[]{documentName, Utils.isRunningOnClient() ? "client" : "server"}));
			}
			// A missing target document is not an error; the update is silently skipped, logged at
			// debug only.
			return;
        }
        try {
			// The listener is called only for the "nxml" document; the finally block guarantees
			// afterUiUpdate pairs with beforeUiUpdate even when a directive throws.
			if (s_uiUpdateListener != null && "nxml".equals(documentName)) {
				s_uiUpdateListener.beforeUiUpdate();
			}
			execute(document,registry);
        }
        finally {
			if (s_uiUpdateListener != null && "nxml".equals(documentName)) {
				s_uiUpdateListener.afterUiUpdate();
			}
		}
	}



   /**
     * Executes the update directives on doc, or on its root element if so configured.
     * @param doc document against which the XPath script expressions are applied
    */
    private void execute (Document doc, DocumentRegistry registry) throws UpdateException {
	    if (doc==null) throw new UpdateException(UpdateException.NULL_CONTEXT);
		
	    // Directives run under the document's DOM lock, so concurrent updates on one document are
	    // serialised.
	    synchronized(doc.getDomSynchronizationObject()){
        	if(isUseRootElementAsContext(registry)){
				execute(doc.getRootElement());		
			} else {
				_directiveSet.execute (doc);		
			}
        }
    }

	private void execute (Element contextNode) throws UpdateException {
	    if (contextNode==null) throw new UpdateException(UpdateException.NULL_CONTEXT);
		_directiveSet.execute(contextNode);
	}
	
	/**
	 * Reflection is used so the registry type need not expose getClientSession; any failure,
	 * including a missing method, is logged and defaultValue returned.
	 */
	private boolean getBooleanValueFromAppletParam(String paramName, DocumentRegistry registry, boolean defaultValue){
		try {
			// look up the client session through the registry
			Method m = registry.getClass().getMethod("getClientSession");
			Object clientSession = m.invoke(registry);
			if(clientSession!=null){
				Method cmethod = clientSession.getClass().getMethod("getParameter", new Class[]{String.class});
				// Boolean.valueOf is true only for "true" ignoring case; a missing parameter
				// (null) yields false, not defaultValue.
				return Boolean.valueOf((String)cmethod.invoke(clientSession,new Object[]{paramName})).booleanValue();
			}
		} catch(Exception e) {
			s_log.exception(e);
		}
		return defaultValue;
	}	
	   
   /**
     * Returns true if XMLUpdate is configured to use the root element of the
     * XML document as context node for XPaths.
     * 
     * On the client this is read from the client session parameter
     * "useRootElementAsContextInsteadOfDocument", on the server from the client config.
     * The value is determined once and then cached.
     */
	private boolean isUseRootElementAsContext(DocumentRegistry registry) {
		// The check and set are unsynchronised, so two first calls may both compute the value;
		// both store the same result from the same source.
		if(!s_isUseRootElementAsContextVariableSet){
			//set the variable
			if(Utils.isRunningOnClient()){
				s_useRootElementAsContext = getBooleanValueFromAppletParam (USE_ROOT_ELEMENT_AS_CONTEXT_INSTEAD_OF_DOCUMENT_APPLET_PARAM, registry, false);
			} else {
				s_useRootElementAsContext = Utils.getClientConfigBoolean(USE_ROOT_ELEMENT_AS_CONTEXT_INSTEAD_OF_DOCUMENT_XPATH, false);
			}
			// Cached for the whole JVM, so the first registry seen decides the setting for all
			// later calls.
			s_isUseRootElementAsContextVariableSet = true;
		}
		return s_useRootElementAsContext;
	}

}
