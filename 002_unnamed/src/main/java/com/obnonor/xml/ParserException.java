/*
 * Carries one of the package-private message keys below, optional string arguments, an optional
 * cause and an optional locale, all forwarded to ObnonorException. Inside com.obnonor.xml,
 * NamespaceHandler and NamespaceHandlerManager use it to wrap failures of namespace handlers, and
 * EmptyDocumentException extends it. Because the keys are package-private, code in other packages
 * cannot name them; it can only pass the same string values.
 */
package com.obnonor.xml;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

/**
 * ParserException is thrown by Parser to indicate the occurrance and nature of
 * various XML errors.
 * 
 */
public class ParserException extends ObnonorException
{    
    /**
     * NamespaceHandlerManager.handleUnknownTagInNamespace uses this key, with no arguments and the
     * original failure as cause, for handler errors that are not already ParserExceptions.
     */
    static final String FAILURE_TO_EXECUTE_INSTRUCTION = "failedToExecuteInstruction";    
    /**
     * Used with three arguments: first the handler class name, or the element's XML when no
     * handler is registered, then line and column. Dispatch paths that have no parser pass "-1"
     * for both.
     */
    static final String NAMESPACE_HANDLER_FAILURE = "namespaceHandlerFailure";
    /**
     * parseContent passes two arguments under this key, the parser's line number and then its
     * column number.
     */
    static final String IOEXCEPTION_PARSING = "ioexceptionParsing";    
    static final String UNEXPECTED_EOF = "unexpectedEOF";
    static final String WRONG_EVENT_TYPE = "wrongEventType";
    static final String DEFINED_ENTITY_AFTER_SETINPUT = "cantDefineEntitiesAfterSetInput";    
    static final String UNEXPECTED_TAG = "unexpectedTag";
    static final String UNSUPPORTED_FEATURE = "unsupportedFeature";
    static final String EMPTY_NAMESPACES_NOT_ALLOWED = "emptyNamespacesNotAllowed";
    static final String ILLEGAL_ATTRIBUTE_NAME = "illegalAttributeName";
    static final String UNDEFINED_PREFIX = "undefinedPrefix";
    static final String ILLEGAL_TAG_NAME = "illegalTagName";
    static final String NO_INPUT_SPECIFIED = "noInputSpecified";
    static final String PROCESSING_INSTR_CANNOT_START_WITH_XML = "processingInstructionMustNotStartWithXml";
    static final String XML_VERSION_EXPECTED = "xmlVersionExpected";
    static final String ILLEGAL_STANDALONE_VALUE = "illegalStandaloneValue";
    static final String ILLEGAL_XML_DECLARATION = "illegalXmlDeclaration";
    static final String ILLEGAL_OPENING_TAG = "illegalOpeningTag";
    static final String ILLEGAL_COMMENT_DELIMITER = "illegalCommentDelimiter";
    static final String ELEMENT_STACK_EMPTY = "elementStackEmpty";
    static final String UNEXPECTED_END_TAG = "unexpectedEndTag";
    static final String ATTRIBUTE_NAME_EXPECTED = "attributeNameWasExpected";
    static final String ATTRIBUTE_VALUE_MISSING = "attributeValueWasNotFound";
    static final String ATTRIBUTE_DELIMITER_MISSING = "attributeValueDelimiterMissing";
    static final String UNTERMINATED_ENTITY = "unterminatedEntityReference";
    static final String UNDEFINED_ENTITY = "undefinedEntity";
    static final String ILLEGAL_END_OF_PROCESSING_INSTRUCTION = "illegalEndOfProcessingInstruction";
    static final String UNEXPECTED_CHARACTER = "unexpectedCharacter";
    static final String INVALID_XML_NAME_CHARACTERS = "invalidXmlNameCharacters";
    static final String PARSER_MUST_BE_PARSERIMPL = "parserMustBeParserImpl";
    static final String CHANGE_REJECTED_DURING_PARSE = "changeRejectedDuringParse";
    static final String ONLY_ONE_ROOT_ELEMENT_PER_DOC = "onlyOneRootElementCanExist";

    public ParserException( String key )
    {
        super(key);
    }

    /**
     * The cause overloads keep the original failure attached, so wrapping it, as
     * NamespaceHandler.receiveDispatch does, does not lose its details.
     */
    public ParserException( String key, Throwable cause )
    {
        super( key, cause);
    }

    public ParserException( String key, String arg, Throwable cause )
    {
        super(key, arg, cause);
    }

    public ParserException( String key, String arg )
    {
        super(key, arg);
    }

    /**
     * With an argument array and no cause, as in NamespaceHandlerManager's check for a missing
     * handler, the exception has no attached failure to report.
     */
    public ParserException( String key, String[] args )
    {
        super(key, args);
    }

    public ParserException( String key, String[] args, Throwable cause)
    {
        super(key, args, cause);
    }

    /**
     * The locale overloads are passed straight to ObnonorException, which resolves the message key
     * in that locale.
     */
    public ParserException( String key, String[] args, Throwable cause, Locale locale)
    {
        super(key, args, cause, locale);
    }
    
    public ParserException( String key,  String[] args, Locale locale)
    {
        super(key, args, locale );
    }
}
