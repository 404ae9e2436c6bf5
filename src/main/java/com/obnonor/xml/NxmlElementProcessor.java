/*
 * Inserts elements into the registry's nxml document when their parent is null or an unprefixed,
 * parentless nxml element with no namespace, and they are not nxml elements themselves. The
 * rootPresent flag is set by refreshRootState from that document and cleared by a protocol
 * element; it decides whether ordinary elements qualify, while dialog, messageDialog and window
 * elements qualify regardless. A qualifying element first has its children parsed. It then goes
 * straight under the nxml root if it is a rootPane, defs or include element, and otherwise under
 * the root's first rootPane, which is built from a template when none exists.
 */
package com.obnonor.xml;

import java.util.Vector;

public class NxmlElementProcessor extends ElementProcessor
    implements NamespaceConstants
{

    public synchronized void refreshRootState(DocumentRegistry dr)
    {
        rootPresent = hasRootPane(dr);
    }

    public boolean processElement(Element el, Element parent, int position, ml m, DocumentRegistry dr, ParserImpl parser, Vector unmanagedEntitiesRecord, 
            boolean failSilently)
        throws ParserException
    {
        // With failSilently set, the method reports true without examining the element or changing
        // state.
        if(failSilently)
            return true;
        if(isProtocolTag(el))
        {
            // Clears the flag, so until the next refreshRootState only dialog-type elements are
            // inserted.
            rootPresent = false;
            return true;
        }
        if(isNxmlElement(parent) && !isNxmlTag(el))
        {
            if(rootPresent || isDialogElement(el))
            {
                // Children are parsed first, so the element is inserted with its complete subtree.
                processChildren(el, parser, m, dr, unmanagedEntitiesRecord);
                try
                {
                    beforeInclude();
                    Document nxmlDoc = dr.findDocument("nxml");
                    insertIntoDocument(parser, nxmlDoc, el);
                }
                finally
                {
                    afterInclude();
                }
                // False is returned only on this path, after the element has been inserted; every
                // other path returns true.
                return false;
            }
            return true;
        } else
        {
            return true;
        }
    }

    protected void beforeInclude()
    {
    }

    protected void afterInclude()
    {
    }

    /**
     * True when the nxml document exists and its root is null or has no rootPane child. False when
     * the document is missing or a rootPane child is found; for example, root children [defs,
     * rootPane] give false.
     */
    private boolean hasRootPane(DocumentRegistry dr)
    {
        Document nxmlDoc = dr.findDocument("nxml");
        if(nxmlDoc == null)
            return false;
        Element rootEl = nxmlDoc.getRootElement();
        if(rootEl == null)
            return true;
        int i = 0;
        do
        {
            if(i >= rootEl.getChildren().size())
                break;
            Object o = rootEl.getChildren().elementAt(i);
            if((o instanceof Element) && isRootPane((Element)o))
                return false;
            i++;
        } while(true);
        return true;
    }

    private boolean isNxmlElement(Element el)
    {
        // A null element counts as a match. Otherwise the element needs no namespace, no prefix,
        // no parent and the local name nxml.
        if(el != null && (el.getNamespaceUri() != null || el.getPrefix() != null || el.getLocalName() != nxmlTag || el.getParent() != null))
            return false;
        return true;
    }

    private boolean isDialogElement(Element el)
    {
        if(el.getNamespaceUri() == null && el.getPrefix() == null)
        {
            // Local names are compared with ==, so only the interned instance of each tag string
            // matches; an equal but separately built string does not.
            for(int i = 0; i < dialogTags.length; i++)
                if(el.getLocalName() == dialogTags[i])
                    return true;

            return false;
        } else
        {
            return false;
        }
    }

    private boolean isRootPane(Element el)
    {
        return el.getLocalName() == rootPaneTag && el.getPrefix() == null && el.getNamespaceUri() == null;
    }

    private boolean isNxmlTag(Element el)
    {
        return el.getLocalName() == nxmlTag && el.getPrefix() == null && el.getNamespaceUri() == null;
    }

    private boolean isProtocolTag(Element el)
    {
        return el.getLocalName() == protocolTag && el.getPrefix() == null && el.getNamespaceUri() == null;
    }

    private boolean isDefsTag(Element el)
    {
        return el.getLocalName() == defsTag && el.getPrefix() == null && el.getNamespaceUri() == null;
    }

    private boolean isIncludeTag(Element el)
    {
        // Unlike the other tag tests, this one requires a specific namespace and ignores the
        // prefix. The namespace is also compared by reference against a literal.
        return el.getLocalName() == includeTag && el.getNamespaceUri() == "http://obnonor.com/xinclude";
    }

    private void insertIntoDocument(ParserImpl p, Document nxmlDoc, Element newElement)
    {
        // Without an nxml document or root element, the element is silently not inserted.
        if(nxmlDoc == null)
            return;
        Element nxmlRootElement = nxmlDoc.getRootElement();
        if(nxmlRootElement == null)
            return;
        Element targetRootElement = null;
        boolean rootElementAdded = isRootPane(newElement);
        int i = 0;
        do
        {
            if(targetRootElement != null || i >= nxmlRootElement.getChildren().size())
                break;
            Object o = nxmlRootElement.getChildren().elementAt(i);
            if(o instanceof Element)
            {
                Element el = (Element)o;
                if(isRootPane(el))
                    targetRootElement = el;
            }
            i++;
        } while(true);
        // A fresh pane is created only for elements that must go under one. It is a shallow clone
        // of the template with an id from the parser.
        if(targetRootElement == null && !rootElementAdded && !isDefsTag(newElement) && !isIncludeTag(newElement))
        {
            targetRootElement = templateElement.clone(false);
            targetRootElement.setAttribute("id", p.generateId());
            nxmlRootElement.appendChild(targetRootElement);
        }
        // Only the final append is made while holding the nxml document's DOM lock.
        synchronized(nxmlDoc.getDomSynchronizationObject())
        {
            if(rootElementAdded || isDefsTag(newElement) || isIncludeTag(newElement))
                nxmlRootElement.appendChild(newElement);
            else
                targetRootElement.appendChild(newElement);
        }
    }

    private static final String nxmlTag = "nxml".intern();
    private static final String includeTag = "include".intern();
    private static final String defsTag = "defs".intern();
    private static final String rootPaneTag = "rootPane".intern();
    private static final String protocolTag = "protocol".intern();
    /**
     * Built once in the static block; it stays null if parsing the seed document fails.
     */
    private static Element templateElement = null;
    private static final String dialogTags[];
    private boolean rootPresent;

    static 
    {
        try
        {
            templateElement = ParserFactory.getParser().parseXml("<foo/>").createElement(rootPaneTag);
        }
        catch(ParserException pe)
        {
            pe.printStackTrace();
        }
        dialogTags = (new String[] {
            "dialog".intern(), "messageDialog".intern(), "window".intern()
        });
    }

    public NxmlElementProcessor()
    {
        rootPresent = false;
    }
}
