/*
 * Exception type for the XUpdate code, built only by delegating to ObnonorException. The string
 * constants are short identifiers passed as the msg argument. The optional arguments describe the
 * failing case, such as a directive name or a child count.
 */
package com.obnonor.xml.xupdate;

import com.obnonor.exceptions.ObnonorException;

public class UpdateException extends ObnonorException {

	public final static String SET_ROOT_ELEMENT_EXPECTS_ONE_ARG = "setRootElementExpectsOneArg";
	public final static String ROOT_ELEMENT_MUST_BE_NULL = "rootMustBeNull";
	public final static String INVALID_CONTEXT_TYPE = "invalidContextType";
	public final static String INVALID_ARGUMENT_TYPE = "invalidArgType";
	public final static String NULL_ELEMENT = "nullElement";
	public final static String NO_REGISTRY_SUPPLIED = "noRegistrySupplied";
	public final static String INVALID_UPDATE_COMMAND = "invalidUpdateCommand";
	/**
	 * DirectiveSet.execute throws this, with the directive's element text as the argument, when a
	 * directive is not a CommandDirective.
	 */
	public final static String INVALID_DIRECTIVE_TYPE = "invalidDirectiveType";
	/**
	 * UpdateDirective throws this when an element's local name is none of the fourteen known
	 * directive names. The argument is that name.
	 */
	public final static String UNKNOWN_COMMAND = "unknownUpdateCommand";
	public final static String UNASSIGNED_VARIABLE = "unassignedVariable";
	public final static String INVALID_INSERT_AFTER_BECAUSE_OF_PARENT = "invalidInsertAfterBecauseOfParent";
	public final static String INVALID_INSERT_BEFORE_BECAUSE_OF_PARENT = "invalidInsertBeforeBecauseOfParent";
	public final static String CHILDREN_CANT_BE_ADDED = "childrenCantBeAdded";
	public final static String XPATH_RETURNED_ZERO_RESULTS = "zeroResults";
	public final static String CANT_BLANK_TO_NODE_TYPE = "cantBlankToNodeType";
	public final static String BLANK_COMMAND_EXPECTS_X_ARGS = "blankCommandExpectsMoreThanXArgs";
	public final static String ATTRIBUTE_ARGUMENT_NOT_ATTRIB_DIRECTIVE = "setAttributeNotAttributeDirective";
	public final static String INVALID_XPATH_RESULT_FOR_X = "invalidXpathResultForX";
	public final static String NULL_REGISTRY = "nullDocumentRegistry";
	public final static String NULL_CONTEXT = "nullContext";
	public final static String NON_ELEMENT_CONTEXT = "nonElementContext";
	/**
	 * XmlUpdate passes three arguments: "modifications", the expected namespace URI and the
	 * element's actual URI, which may be null.
	 */
	public final static String NOT_MODIFICATIONS_NAMESPACE = "notModificationsNamespace";
	public final static String INVALID_INDEX = "invalidIndex";
	public final static String MISSING_MACRO = "missingMacro";
	public final static String MISSING_ATTRIBUTE = "missingAttribute";
	/**
	 * The create-document element must have exactly one child. The arguments are the document name
	 * and the actual count, for example "2".
	 */
	public final static String MSG_CREATE_REQUIRES_SINGLE_ELEMENT = "createDocumentRequiresSingleElement";

	public UpdateException(String msg) {
		super(msg);
	}

	public UpdateException(String msg, String arg) {
		super(msg, arg);
	}

	public UpdateException(String msg, String arg, Throwable t) {
		super(msg, arg, t);
	}

	/**
	 * Used where a message needs several arguments, as in the namespace and create-document
	 * checks.
	 */
	public UpdateException(String msg, String[] args) {
		super(msg, args);
	}

	public UpdateException(String msg, Throwable t) {
		super(msg, t);
	}

}
