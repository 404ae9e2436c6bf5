/*
 * Applies a block of update directives to a document held in a DocumentRegistry. The constructor
 * checks the element's namespace and parses its children into a DirectiveSet; execute then picks
 * the target document by key, optionally creates it from a create-document directive, and runs the
 * set while holding the document's synchronization object. A static listener can bracket updates
 * of the default document, and a setting read once decides whether directives see the document or
 * its root element.
 */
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
import com.obnonor.xml.ParserFactory;

import java.lang.reflect.Method;

public class XmlUpdate
    implements NamespaceConstants
{
    private static Log log = LogFactory.getLog("XUpdate");
    /**
     * Shared by every instance; when set, it is told before and after each update whose key is
     * "nxml".
     */
    private static UiUpdateListener uiUpdateListener = null;

    /**
     * Cached for the whole JVM: once the flag below is true the setting is never read again.
     */
    private static boolean useRootElementAsContext = false;
    private static boolean useRootElementAsContextVariableSet = false;

    public static void setUiUpdateListener(UiUpdateListener l)
    {
        uiUpdateListener = l;
    }

    private DirectiveSet directiveSet = null;
    private Element modificationsElement = null;

    public XmlUpdate(Element modificationsElement)
        throws UpdateException
    {
        if (modificationsElement == null)
            throw new UpdateException("nullElement");

        this.modificationsElement = modificationsElement;

        // Any other namespace, a null one included, is rejected with the expected element name,
        // expected URI and actual URI as arguments.
        if ("http://obnonor.com/xupdate".equals(this.modificationsElement.getNamespaceUri()))
        {
            directiveSet = new DirectiveSet(this.modificationsElement);
        }
        else
        {
            throw new UpdateException("notModificationsNamespace",
                new String[]
                {
                    "modifications",
                    "http://obnonor.com/xupdate",
                    this.modificationsElement.getNamespaceUri()
                });
        }
    }

    public void execute(DocumentRegistry registry)
        throws UpdateException
    {
        if (registry == null)
            throw new UpdateException("nullDocumentRegistry");

        // The key comes from the document attribute, then the dataset attribute, and finally
        // defaults to "nxml", so an element with neither targets the nxml document.
        String key = modificationsElement.getAttribute("document");

        if (key == null)
            key = modificationsElement.getAttribute("dataset");

        Object nxml = null;

        // default
        if (key == null)
            key = "nxml";

        // For create-document the looked-up document is replaced: on the client a new empty
        // document takes the single child of the first directive as its root, is registered under
        // the key at CLIENT, and the whole set, create-document included, then runs against it;
        // off the client nothing happens. A directive with two children throws with the key and
        // "2".
        Document context = registry.findDocument(key);

        // if the first child is a create document directive, create new document and
        // register with key
        if (directiveSet.isFirstDirectiveCreateDocument())
        {
            // create-document is only handled on the client
            if (!Utils.isRunningOnClient())
                return;

            // get new document from parser
            context = ParserFactory.getParser().createEmptyDocument();

            // get the child of the xupdate:modifications element
            Element directiveContainer = (Element)modificationsElement.getChildAt(0);

            // the directive must hold exactly one root element
            if (directiveContainer.getChildCount() == 1)
            {
                // replace the root child with the one from the xupdate block
                context.setRootElement((Element)directiveContainer.getChildAt(0));

                // register it
                registry.registerDocument(DocumentLocation.CLIENT, key, context);
            }
            else
                throw new UpdateException("createDocumentRequiresSingleElement",
                    new String[]
                    {
                        key,
                        String.valueOf(directiveContainer.getChildCount())
                    });
        }
        else
        {
            // the document is not available, so the update is skipped
            if (context == null)
            {
                // A missing target document is not an error: the update is skipped, with a debug
                // message naming the key and whether this runs on client or server.
                if (log.isDebug())
                    log.debug(ResourceDictionary.getMessage("documentNotAvailable",
                        XmlUpdate.class,
                        new String[]
                        {
                            key,
                            (Utils.isRunningOnClient() ? "client" : "server")
                        }));
               return;
            }
        }

        try
        {
            // The finally block below calls afterUiUpdate even when a directive throws, so a
            // listener that freezes the display is released again.
            if ((uiUpdateListener != null) &&
                ("nxml".equals(key)))
            {
                uiUpdateListener.beforeUiUpdate();
            }

            execute(context, registry);
        }
        finally
        {
            if ((uiUpdateListener != null) &&
                ("nxml".equals(key)))
            {
                uiUpdateListener.afterUiUpdate();
            }
        }
    }

    private void execute(Document context, DocumentRegistry registry)
        throws UpdateException
    {
        if (context == null)
            throw new UpdateException("nullContext");

        // Directives run while holding the document's synchronization object, so other code
        // locking the same object never sees a half-applied update.
        synchronized (context.getDomSynchronizationObject())
        {
            if (isUseRootElementAsContext(registry))
                execute(context.getRootElement());
            else
                directiveSet.execute(context);
        }
    }

    private void execute(Element context)
        throws UpdateException
    {
        if (context == null)
            throw new UpdateException("nullContext");

        directiveSet.execute(context);
    }

   /**
    * Filled lazily by loadClass and reused afterwards.
    */
   static Class stringClass;

    /**
     * Reaches the registry's client session and its getParameter method by reflection, so this
     * class needs no compile-time link to them. A null session or any reflection failure, which is
     * logged, yields defaultValue; a missing parameter yields false, since Boolean.valueOf(null)
     * is false.
     */
    private boolean getBooleanValueFromAppletParam(String paramName, DocumentRegistry registry, boolean defaultValue)
    {
            if (stringClass == null)
                stringClass = loadClass("java.lang.String");

            try
            {
                Method method;
                method = registry.getClass().getMethod("getClientSession");
                Object clientSession = method.invoke(registry);

                if (clientSession != null)
                {
                    method = clientSession.getClass().getMethod("getParameter", stringClass);

                    String rawvalue = (String)method.invoke(clientSession, paramName);
                    return Boolean.valueOf(rawvalue).booleanValue();
                }
            }
            catch (Exception e)
            {
                log.exception(e);
            }

        return defaultValue;
    }

    private boolean isUseRootElementAsContext(DocumentRegistry registry)
    {
        // read the setting only once
        if (!useRootElementAsContextVariableSet)
        {
            // On the client the value comes from a session parameter, elsewhere from the client
            // configuration; both default to false.
            if (Utils.isRunningOnClient())
            {
                useRootElementAsContext =
                    getBooleanValueFromAppletParam("useRootElementAsContextInsteadOfDocument", registry, false);
            }
            else
            {
                useRootElementAsContext = Utils.getClientConfigBoolean("/client-app/use-root-element-as-context-instead-of-document", false);
            }

            useRootElementAsContextVariableSet = true;
        }

        return useRootElementAsContext;
    }
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked-exception handling.
     */
    static Class loadClass(String class1)
    {
        try
        {
            return Class.forName(class1);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
