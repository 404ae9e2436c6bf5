/*
 * Exception type for parse and processing failures. It holds the message ids used in this package,
 * and its constructors forward unchanged to ObnonorException. The msgId forms take one of the ids
 * below plus either one param or an array of params, with an optional cause and locale; the msg
 * forms take free text instead.
 */
package com.obnonor.xml;

import com.obnonor.exceptions.ObnonorException;

import java.util.Locale;

public class ParserException extends ObnonorException {
    /**
     * The ids have no access modifier, so only classes in com.obnonor.xml can name them.
     */
    static final String FAILURE_TO_EXECUTE_INSTRUCTION = "failedToExecuteInstruction";
    /**
     * Handler failures pass three params: the handler class name or the element's XML, then line
     * and column, with "-1" for both when no parser position is available.
     */
    static final String NAMESPACE_HANDLER_FAILURE = "namespaceHandlerFailure";
    /**
     * Raised with the parser's line and column as the two params and the IOException as the cause.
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

    public ParserException( String msg ) {
        super( msg );
    }

    public ParserException( String msg, Throwable rootcause ) {
        super( msg, rootcause );
    }

    public ParserException( String msgId, String param, Throwable exception ) {
        super( msgId, param, exception );
    }

    public ParserException( String msgId, String param ) {
        super( msgId, param );
    }

    public ParserException( String msgId, String[] params ) {
        super( msgId, params );
    }

    public ParserException( String msgId, String[] params, Throwable exception ) {
        super( msgId, params, exception );
    }

    public ParserException( String msgId, String[] params, Throwable exception, Locale uselocale ) {
        super( msgId, params, exception, uselocale );
    }

    public ParserException( String msgId, String[] params, Locale uselocale ) {
        super( msgId, params, uselocale );
    }
}
