/*
 * Parses each child element of an update element into a CommandDirective, kept in document order,
 * and later runs them one after another against a single context. Each execute call gives all
 * directives one fresh variable table, so values they share last only for that run.
 */
package com.obnonor.xml.xupdate;

import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class DirectiveSet
{
    private Vector directives = new Vector();

    /**
     * Any UpdateException raised while building a child directive aborts construction.
     */
    DirectiveSet(Element node) throws UpdateException
    {
        createDirectives(node.getChildren());
    }

    void execute(Object context) throws UpdateException
    {
        Vector directives = getDirectives();

        Hashtable variables = new Hashtable();

        for (Enumeration e = directives.elements(); e.hasMoreElements();)
        {
            UpdateDirective directive = (UpdateDirective)e.nextElement();

            if (directive instanceof CommandDirective)
                ((CommandDirective)directive).execute(context, variables);
            else
                throw new UpdateException("invalidDirectiveType", directive.toString());
        }
    }

    boolean isFirstDirectiveCreateDocument()
    {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when the element had no children,
        // so an empty set gives an exception rather than false.
        return ((UpdateDirective)directives.elementAt(0)).getType() == UpdateDirective.CREATE_DOCUMENT_ACTION;
    }

    private Vector getDirectives()
    {
        return directives;
    }

    private void createDirectives(Vector nodes) throws UpdateException
    {
        for (Enumeration e = nodes.elements(); e.hasMoreElements();)
        {
            Element elem = (Element)e.nextElement();

            CommandDirective directive = new CommandDirective(elem);

            directives.addElement(directive);
        }
    }
}
