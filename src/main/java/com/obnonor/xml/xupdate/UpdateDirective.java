package com.obnonor.xml.xupdate;

import com.obnonor.util.LogFactory;
import com.obnonor.xml.Element;

import java.util.Hashtable;

abstract class UpdateDirective {
	// ids of the known xupdate directives
	static final int VARIABLE = 0;
	static final int ATTRIBUTE = 1;
	static final int VALUE_OF = 2;
	static final int INSERT_AFTER = 3;
	static final int INSERT_BEFORE = 4;
	static final int APPEND = 5;
	static final int SET_ATTRIBUTE = 6;
	static final int REPLACE = 7;
	static final int REPLACE_CHILDREN = 8;
	static final int REMOVE_ELEMENT = 9;
	static final int REMOVE_ATTRIBUTE = 10;
	static final int INSERT_AT = 11;
	static final int CLONE = 12;
	static final int CREATE_DOCUMENT = 13;

	// static so this will only be created once.
	private static Hashtable _directiveType2Int = new Hashtable();

	/**
	 * Names are matched by index against DIRECTIVE_CONSTANTS; both arrays must keep the same
	 * length and order, e.g. index 1 pairs "insert-after" with INSERT_AFTER.
	 */
	private final static String DIRECTIVE_NAMES[] = {
		"append", "insert-after", "replace-children", "variable", "attribute",
		"clone", "create-document", "insert-at", "insert-before", "remove-attribute",
		"remove-element", "replace", "set-attribute", "value-of"
        };

	private final static int DIRECTIVE_CONSTANTS[] = {
		APPEND, INSERT_AFTER, REPLACE_CHILDREN, VARIABLE, ATTRIBUTE,
            CLONE, CREATE_DOCUMENT, INSERT_AT, INSERT_BEFORE, REMOVE_ATTRIBUTE,
            REMOVE_ELEMENT, REPLACE, SET_ATTRIBUTE, VALUE_OF
        };

	/**
           maps an xupdate directive name to its int id.

           @param directive directive name to map to an int.
           @return int directive
           @throws UpdateException if the directive name is unknown
	 */
	static int getDirectiveTypeAsInt(String directive) throws UpdateException {
		// Lookup is by exact local name, so case or a namespace prefix makes the name unknown.
		if (_directiveType2Int.containsKey(directive)) {
			return ((Integer) _directiveType2Int.get(directive)).intValue();
		}
		else {
			throw new UpdateException(UpdateException.UNKNOWN_COMMAND, directive);
		}
	}

	// instance
	private Element _directiveElement = null;
	/**
	 * Stays -1 only if construction fails; a built directive always has a known id.
	 */
	private int _type = -1;

	// make sure the directive-type-to-int table is always created
	static {
		// A failure here is logged rather than rethrown, leaving the table possibly partial so
		// later lookups report UNKNOWN_COMMAND.
		try {
			for (int i = 0; i < DIRECTIVE_NAMES.length; i++)
				_directiveType2Int.put(DIRECTIVE_NAMES[i], new Integer(DIRECTIVE_CONSTANTS[i]));
		}
		catch (Throwable t) {
			LogFactory.getLog("NxmlUpdate").exception(t);
		}
	}

	UpdateDirective(Element directiveElement) throws UpdateException {
		_directiveElement = directiveElement;
		// The namespace prefix is ignored; only the local name selects the directive type.
		_type = getDirectiveTypeAsInt(directiveElement.getLocalName());
	}

	int getType() { return _type; }
	Element getDirectiveElement() { return _directiveElement; }
	public String toString() { return _directiveElement.toString(); }
}
