package com.obnonor.client.xml;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.xml.Element;

import java.util.Locale;

/**
 *
 * This exception is used to indicate problems with the structure or content or
 * an xml Element or Document.
 */
public class InvalidXmlException extends ObnonorException
{
public static final String BAD_TAG = "badTag";
public static final String BAD_ATTRIBUTE = "badAttribute";
public static final String BAD_ATTRIBUTE_WITH_ROOT_CAUSE = "badAttributeWithRootCause";
public static final String MISSING_ATTRIBUTE = "invalidXmlMissingAttribute";
public static final String EXPECTED_STRING = "expectedStringChild";
public static final String EXPECTED_ELEMENT = "expectedElementChild";
public static final String WRONG_CHILD_NUMBER= "wrongChildNumber";
public static final String EXPECTED_TAG_ONE_OF = "expectedTagOneOf";
public static final String EXPECTED_TEXT_CHILD="expectedTextChild";
public static final String UNHANDLED_TAG_IN_NAMESPACE = "unhandledTagInNamespace";



	/** generate a string version of this element that is truncated for display purposes
	 */
	public static String toString(Element en)
					{
   // A null element prints as "null" instead of failing.
   if (en == null)
		{
   return "null";
	}
   // Long elements are cut so messages stay readable; 499 characters are kept, e.g. a
   // 600-character element shows its first 499 then "   ...more...".
   String rawstring=en.toString();
   if(rawstring.length()>500)
		{
   return rawstring.substring(0, 499)+"   ...more...";
	}
	else
		{
		return rawstring;
		}
	}
	/** Creates an InvalidXmlException and sets the exception message, parameters and
	  * locale.
	  * @param message resource bundle key for the exception message
	  * @param parameters parameters for the message
	  * @param locale the locale for which to format the message
	  */
	public InvalidXmlException(String message, String[] parameters, Locale locale)
		{
		// The cause is null; only the message, parameters and locale are kept.
		super (message, parameters, null, locale);
		}

	/** Creates an InvalidXmlException and sets the exception message.
	  * @param message resource bundle key for the exception message
	  */
	public InvalidXmlException( String message)
		{
		// An empty parameter array is passed so the message never gets null parameters.
		super (message, new String[0], (Throwable)null);
		}
		
	/** Creates an InvalidXmlException and sets the exception message and parameter.
	  * @param message resource bundle key for the exception message
	  * @param messageParameter parameter for the message
	  */
	public InvalidXmlException( String message, String messageParameter)
		{
		super (message, new String[]{messageParameter});
		}
		
	/** Creates an InvalidXmlException and sets the exception message and cause.
	  * @param message resource bundle key for the exception message
	  * @param cause the exception that caused this one
	  */
	public InvalidXmlException( String message, Throwable cause)
		{
		super(message, new String[0], cause);
		}
		
	/** Creates an InvalidXmlException and sets the exception message and parameters.
	  * @param message resource bundle key for the exception message
	  * @param messageParameters parameters for the message
	  */
	public InvalidXmlException( String message, String[] messageParameters)
		{
		super (message, messageParameters, (Throwable)null);
		}
		
	/** Creates an InvalidXmlException and sets the exception message, parameter and cause.
	  * @param message resource bundle key for the exception message
	  * @param messageParameter parameter for the message
	  * @param cause the cause exception, if this is just a wrapper around another low-level exception
	  */
	public InvalidXmlException(String message, String messageParameter, Throwable cause)
		{
		// Constructors without a locale argument here fall back to the JVM default locale.
		super(message, new String[]{messageParameter}, cause, Locale.getDefault());
		}
	
	/** Creates an InvalidXmlException and sets the exception message, parameters and cause.
	  * @param message resource bundle key for the exception message
	  * @param messageParameters parameters for the message
	  * @param cause the cause exception, if this is just a wrapper around another low-level exception
	  */
	public InvalidXmlException(String message, String[] messageParameters, Throwable cause)
		{
		super(message, messageParameters, cause, Locale.getDefault());
		}
	
	/** Creates an InvalidXmlException and sets the exception message, parameters, cause and locale.
	  * @param message resource bundle key for the exception message
	  * @param messageParameters parameters for the message
	  * @param cause the cause exception, if this is just a wrapper around another low-level exception
	  * @param locale the locale for which to format the message
	  */
	public InvalidXmlException(String message, String[] messageParameters, Throwable cause, Locale locale) {
		super(message, messageParameters, cause, locale);
	}

	
	
}
