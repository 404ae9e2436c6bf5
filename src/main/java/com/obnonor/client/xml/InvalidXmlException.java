/*
 * Signals XML content that does not match what the client expects. The error is identified by one
 * of the resource-key constants below, and string arguments, an optional root cause and a locale
 * are passed through to ObnonorException. The static toString gives a length-capped text form of
 * an element.
 */
package com.obnonor.client.xml;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.xml.Element;

import java.util.Locale;

public class InvalidXmlException extends ObnonorException
{
    /**
     * These values are resource keys, not message text; each constructor hands the chosen key to
     * the superclass for lookup.
     */
    public static final String BAD_TAG                          = "badTag";
    public static final String BAD_ATTRIBUTE                    = "badAttribute";
    public static final String BAD_ATTRIBUTE_WITH_ROOT_CAUSE    = "badAttributeWithRootCause";
    public static final String MISSING_ATTRIBUTE                = "invalidXmlMissingAttribute";
    public static final String EXPECTED_STRING                  = "expectedStringChild";
    public static final String EXPECTED_ELEMENT                 = "expectedElementChild";
    public static final String WRONG_CHILD_NUMBER               = "wrongChildNumber";
    public static final String EXPECTED_TAG_ONE_OF              = "expectedTagOneOf";
    public static final String EXPECTED_TEXT_CHILD              = "expectedTextChild";
    public static final String UNHANDLED_TAG_IN_NAMESPACE       = "unhandledTagInNamespace";

    public static String toString(Element e)
    {
        if(e == null)
            return "null";

        String text = e.toString();

        // Text of up to 500 characters is returned whole. Longer text keeps its first 499
        // characters plus the marker, so an 800-character element yields 499 characters followed
        // by "   ...more...".
        if(text.length() <= 500)
            return text;

        return text.substring(0, 500 - 1) + "   ...more...";
    }

    /**
     *
     * @param messageCode The resource key (like BAD_TAG)
     * @param messageArguments The arguments (place holders) for the message.
     * @param messageLocale The locale to use when retrieving the message from the resources.
     */
    public InvalidXmlException(String messageCode, String[] messageArguments, Locale messageLocale)
    {
        // Passes a null root cause together with the given locale.
        super(messageCode, messageArguments, null, messageLocale);
    }

    public InvalidXmlException(String messageCode)
    {
        // Supplies an empty argument array and casts null to Throwable, which selects the
        // superclass constructor that takes a root cause.
        super(messageCode, new String[]{}, (Throwable)null);
    }

    public InvalidXmlException(String messageCode, String messageArgument)
    {
        super(messageCode, new String[]{messageArgument});
    }

    public InvalidXmlException(String messageCode, Throwable rootCause)
    {
        super(messageCode, new String[]{}, rootCause);
    }

    public InvalidXmlException(String messageCode, String[] messageArguments)
    {
        super(messageCode, messageArguments, (Throwable)null);
    }

    public InvalidXmlException(String messageCode, String messageArgument, Throwable rootCause)
    {
        // Wraps the single argument in a one-element array and names the default locale
        // explicitly, as the String[] form below also does.
        super(messageCode, new String[]{messageArgument}, rootCause, Locale.getDefault());
    }

    public InvalidXmlException(String messageCode, String[] messageArguments, Throwable rootCause)
    {
        super(messageCode, messageArguments, rootCause, Locale.getDefault());
    }

    public InvalidXmlException(String messageCode,
                               String[] messageArguments,
                               Throwable rootCause,
                               Locale messageLocale)
    {
        super(messageCode, messageArguments, rootCause, messageLocale);
    }
}
