/*
 * Abstract base for per-element hooks run during parsing. Subclasses implement processElement, may
 * override the empty refreshRootState and afterParse hooks, and can call processChildren to parse
 * a branch element's children.
 */
package com.obnonor.xml;

import java.util.Vector;

public abstract class ElementProcessor
{

    public ElementProcessor()
    {
    }

    public abstract boolean processElement(Element element, Element parent, int position, ml document, DocumentRegistry documentregistry, ParserImpl parserimpl, Vector unmanagedEntitiesRecord, boolean failSilently)
        throws ParserException;

    public void refreshRootState(DocumentRegistry dr)
    {
    }

    public void afterParse(Document bean, DocumentRegistry dr)
    {
    }

    protected void processChildren(Element branchElement, ParserImpl parser, ml document, DocumentRegistry dr, Vector unmanagedEntitiesRecord)
        throws ParserException
    {
        // The cast to ElementImpl means any other Element implementation fails here with
        // ClassCastException.
        ParserImpl.parseChildren(parser, document, dr, unmanagedEntitiesRecord, false, (ElementImpl)branchElement, false);
    }
}
