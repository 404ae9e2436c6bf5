/*
 * Base type for update directives: resolves an element's local name to an integer type through a
 * static table and keeps the element for later use. The table is built once, at class load, from
 * two parallel arrays.
 */
package com.obnonor.xml.xupdate;

import com.obnonor.util.LogFactory;
import com.obnonor.xml.Element;

import java.util.Hashtable;

abstract
class UpdateDirective
{
    // type of the create-document directive
    static final int CREATE_DOCUMENT_ACTION = 13;

    // maps a directive tag name to its type
    private static Hashtable directiveTypeToInt = new Hashtable();
    /**
     * Entry i here pairs with entry i of constantValues, so both arrays must keep the same length
     * and order; for example "create-document" at index 6 maps to CREATE_DOCUMENT_ACTION.
     */
    private static final String[] directiveNames =
    {
        "append",
        "insert-after",
        "replace-children",
        "variable",
        "attribute",
        "clone",
        "create-document",
        "insert-at",
        "insert-before",
        "remove-attribute",
        "remove-element",
        "replace",
        "set-attribute",
        "value-of"
    };

    // type of each entry in directiveNames
    private static final int[] constantValues =
    {
        5,
        3,
        8,
        0,
        1,
        12,
        CREATE_DOCUMENT_ACTION,
        11,
        4,
        10,
        9,
        7,
        6,
        2
    };

    static
    {
        // A failure while filling the map is logged, not rethrown, so the class still loads with
        // only the entries added before it.
        try
        {
            for (int i = 0; i < directiveNames.length; i++)
            {
                directiveTypeToInt.put(directiveNames[i],
                    new Integer(constantValues[i]));
            }
        }
        catch (Throwable ex)
        {
            com.obnonor.util.Log log = LogFactory.getLog("NxmlUpdate");
            log.exception(ex);
        }
    }

    static int getDirectiveTypeAsInt(String type) throws UpdateException
    {
        if (directiveTypeToInt.containsKey(type))
            return ((Integer)directiveTypeToInt.get(type)).intValue();

        throw new UpdateException("unknownUpdateCommand", type);
    }

    private Element directiveElement = null;
    private int type = -1;

    UpdateDirective(Element directive) throws UpdateException
    {
        directiveElement = directive;
        // Only the local name counts, so the namespace prefix does not matter; an unlisted name
        // such as "delete" throws "unknownUpdateCommand" with that name as argument.
        type = getDirectiveTypeAsInt(directive.getLocalName());
    }

    int getType()
    {
        return type;
    }

    Element getDirectiveElement()
    {
        return directiveElement;
    }

    public String toString()
    {
        return directiveElement.toString();
    }
}
