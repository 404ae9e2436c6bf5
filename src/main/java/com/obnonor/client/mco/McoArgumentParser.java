package com.obnonor.client.mco;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.util.EscapeSyntaxParser;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Converts Strings of the format <code>containername://beanname.methodname(argument list...)</code>
 * into Java objects (after instructing the bean to call the associated method).
 */
public class McoArgumentParser {

	/**
	 * Escape sequence parser for strings contained within MCO shortcut parameter lists.
	 */
	private static EscapeSyntaxParser s_stringArgumentParser = new EscapeSyntaxParser (new char[] {'\\', '\"'}, new char [] {'\\', '\"'});
	/**
	 * Only a double quote is escaped here, written as two in a row, and the trailing false
	 * argument is passed straight to the parser; it is picked only when the compatibility
	 * parameter is set.
	 */
	private static EscapeSyntaxParser s_deprecatedStringArgumentParser = new EscapeSyntaxParser (new char[] {'\"'}, new char[] {'"'}, false);

	/**
	 * Used for apostrophe-delimited strings whatever the compatibility parameter says; backslash
	 * and apostrophe are the escapable characters.
	 */
	private static EscapeSyntaxParser s_stringApostropheArgumentParser = new EscapeSyntaxParser (new char[] {'\\', '\''}, new char [] {'\\', '\''});


	/**
	 * If this application parameter is set to &quot;true&quot;, this client session uses the old syntax (Obnonor pre-4.2) for
	 * MCO string parameters.
	 */
	private static final String STRING_ARGUMENT_BACKWARDS_COMPATIBILITY = "ensurePreFourDotTwoMcoStringArgumentCompatibility";

	private ClientSessionImpl _clientSession;
	private EscapeSyntaxParser _mcoStringParser = null;
  private Hashtable _functionShortcuts = new Hashtable();

	/**
	 * Constructs an instance of McoArgumentParser
	 * @param session The clientSession to allow access to it's container registry and macro container
	 */
	public McoArgumentParser(ClientSessionImpl session) {
		_clientSession = session;
		// Registers this parser in the system container under a fixed name, so it can be looked up
		// like any other bean.
		_clientSession.getSystemContainer().put("McoArgumentParser", this);
		
		// Only the exact value "true" selects the old string syntax; a missing parameter or any
		// other value keeps the backslash escapes.
		if ("true".equals (session.getParameter (STRING_ARGUMENT_BACKWARDS_COMPATIBILITY))) {
			_mcoStringParser = s_deprecatedStringArgumentParser;
		} else {
			_mcoStringParser = s_stringArgumentParser;
		}
	}
	
	public void addFunctionShortcut (String shortcut, String fullText) {
	  _functionShortcuts.put (shortcut, fullText);
	}

  /**
   * Invokes methodName on the named bean. With no container name the system container is searched;
   * a bean missing from the MCO container is also looked up in the system container.
   */
  private Object fireObjectEvent (String containerName, String mcoName, String methodName, Object[] arguments) throws McoException {
    Container container = _clientSession.getSystemContainer();
    if (containerName != null) {
      container = _clientSession.getContainer (containerName);
      if (container == null) {
        throw new McoException (McoException.CONTAINER_NOT_FOUND, new String[] {containerName});
      } 
    }

    Object o = container.get (mcoName);
    // The fallback only happens when the container named is the MCO container; any other container
    // that lacks the bean fails at once.
    if (o == null && container == _clientSession.getMcoContainer()) {
      container = _clientSession.getSystemContainer();
      o = container.get (mcoName);
    }
    if (o == null) {
      throw new McoException (McoException.BEAN_NOT_FOUND, new String[] {mcoName});
    }

    Class[] classes = createMcoClassArray(arguments);
    // Methods on the macro container take all arguments packed into one Object[] parameter, so the
    // types and arguments are rewritten to that single array.
    if (container == _clientSession.getMacroContainer()) {
      classes = new Class[] {cachedObjectArrayClass != null ? cachedObjectArrayClass : (cachedObjectArrayClass = classForName("[Ljava.lang.Object;"))};
      arguments = new Object[] {arguments};
    }
    
    Method method = null;
    try {
      method = o.getClass().getMethod(methodName, classes);
    } catch (NoSuchMethodException e) { // Try again the hard way ...
      Method[] methods = o.getClass().getMethods();
      Method first = null;
      for (int i=0; i<methods.length; i++) {
      	if (methods[i].getName().equals (methodName) 
      			&& methods[i].getParameterTypes().length == classes.length) {
					Class[] paramTypes = methods[i].getParameterTypes();
					int j;
					for (j=0; j<paramTypes.length; j++) {
						if (!paramTypes[j].isAssignableFrom (classes[j])) {
							break;
						}
					}
      		// A method whose every parameter type fits is taken first; else the first method with a
      		// matching name and parameter count, and invoke boxes, unboxes or widens the values.
      		if (j == paramTypes.length) {
      			method = methods[i];
      			break;
      		}
      		if (first == null) {
      			first = methods[i];
      		}
      	} 
      } 
      if (method == null) {
        method = first;
      }
      if (method == null) {
        throw new McoException(McoException.INVOCATION_ERROR, new String[] {methodName, mcoName}, e);
      } 
    }

    try {
      return method.invoke(o, arguments);
    } catch (IllegalAccessException e) {
      throw new McoException(McoException.INVOCATION_ERROR, new String[] {methodName, mcoName}, e);
    } catch (InvocationTargetException e) {
      throw new McoException(McoException.INVOCATION_ERROR, new String[] {methodName, mcoName}, e);
    } 
  }

  /**
   * Parses a comma-separated list that starts at index, just past an open paren, up to its closing
   * paren. Returns the arguments as Object[] with the terminating index on that paren; "()" gives
   * an empty array.
   */
  private ParseResult parseArguments(String argumentsString, Element sourceElement, int index) throws McoException, EscapeSyntaxException {
    Vector v = new Vector();

    // Starts one before index because each pass begins one past the previous terminator.
    int argumentStart = index -1;
    ParseResult result;
    do {
      result = parseArgument(argumentsString, argumentStart +1, sourceElement);
      if (result.getResultObject() == null) {
        if (result.getParseStatus() == ParseResult.CLOSING_PAREN) {
          // Empty parameter lists are OK
          break;
        } // End if
        // A null result with a comma or end of string means an empty slot, as in "(1,,2)", or
        // input that ended before the closing paren.
        throw new McoException(McoException.BAD_PARAMETER_STRING, argumentsString); // null result implies error
      } // End if
      v.addElement(result.getResultObject());
      argumentStart = result.getTerminatingIndex();
    } while (result.getParseStatus() != ParseResult.CLOSING_PAREN);

    Object[] argArray = new Object[v.size()];
    for (int i=0; i<argArray.length; i++) {
      argArray[i] = v.elementAt(i);
    } // End for

    return new ParseResult(argArray, result.getTerminatingIndex());
  }

  /**
   * startIndex points at the opening quote and terminatingCharacter is that quote. The result's
   * terminating index is the closing quote; no closing quote throws BAD_PARAMETER_STRING.
   */
  private ParseResult parseString(String args, int startIndex, char terminatingCharacter) throws EscapeSyntaxException, McoException {
    int nextChar;
    char resolvedCharacter;
		ParseResult result = new ParseResult (null, startIndex);

    StringBuffer arg = new StringBuffer();
    startIndex++; // Step past the leading " or '
    // Double-quoted strings follow the session's chosen syntax; apostrophe strings always use
    // backslash escapes.
    EscapeSyntaxParser escapeParser = (terminatingCharacter == '"') ? _mcoStringParser : s_stringApostropheArgumentParser;

    for (nextChar=startIndex; nextChar<args.length(); nextChar++) {
	  char c;
      c = args.charAt(nextChar);
      if (c == terminatingCharacter) { // Terminate parsing, we found the end of the string
				result.setResultObject (arg.toString());
				result.setTerminatingIndex (nextChar); 
				break;
		  }
		  resolvedCharacter = escapeParser.getResolvedCharacter (args, nextChar);
		  // A zero return means no escape at this position, so the raw character is kept.
		  if (resolvedCharacter == 0) { // Escape parser didn't do anything, keep the character
		    arg.append (c);
		  } else {
        arg.append (resolvedCharacter);
        nextChar ++; // nextChar += 2, combined with nextChar++ in the loop update, skips the escaped character
      } 
		}
    // No terminating character was found, the string is unterminated
		if (result.getResultObject() == null) {
			throw new McoException (McoException.BAD_PARAMETER_STRING, args);
		} 

		return result;
	}

  /**
  * Parses out an individual argument item in an argument list.  Example of
  * valid arguments: <tt>a, "foo", 1, true, e.attr, macrotest://boxswipe.openTrance(155,"red")</tt>.
  *
  * @param args Function argument string, eg: <tt>a, "foo", 1, true, e.attr, 
  *             macrotest://boxswipe.openTrance(155,"red")</tt>
  * @param startIndex start offset of the first character in this string
  * @param sourceElement the Element owning the function argument list
  * @return The result of the parse
  */
  public ParseResult parseArgument(String args, int startIndex, Element sourceElement) throws EscapeSyntaxException, McoException {
    // Text is gathered until a comma, a closing paren or the end of input. A quote or a nested
    // call yields a finished value that may be followed only by whitespace.
    StringBuffer arg = new StringBuffer();
    ParseResult parseResult = null;

    for (int nextChar=startIndex; nextChar<args.length(); nextChar++) {
     	char c = args.charAt(nextChar);

      if (parseResult != null) {
		  	// The nested function or string constant has been parsed,
      	// only whitespace may appear before the next comma or
      	// close paren.
			  if (c == ',') {
			    parseResult.setTerminatingIndex(nextChar);
					parseResult.setParseStatus(ParseResult.COMMA_ENCOUNTERED);
			  	return parseResult;
			  } else if (c == ')') {
			    parseResult.setTerminatingIndex(nextChar);
					parseResult.setParseStatus(ParseResult.CLOSING_PAREN);
			  	return parseResult;
			  } else if (!Character.isWhitespace(c)) {
          throw new McoException(McoException.BAD_PARAMETER_STRING_EXTRA_CHARACTERS,
                                  new String[] {args, String.valueOf(nextChar)});
			  } 
			} else if (parseResult == null) {
				// Preceding the " or ' is only allowed when the input
				// stream contains only whitespace
				if ((c == '"' || c == '\'') && arg.toString().trim().length() == 0) {
					// Before we check for parens we have to parse the
        	// input down to a string constant so we don't mis-identify
        	// any parens which are embedded in the string constant
        	parseResult = parseString (args, nextChar, c);
        	// Jumps to the closing quote so that commas or parens inside the string are not
        	// treated as delimiters.
        	nextChar = parseResult.getTerminatingIndex();
				} else if (c == '(') {
					// At this level of parsing, any open paren is the beginning
					// of a nested function. We deem the argument to
					// be complete after the nested function closes
					ParseResult mcoCallResult = parseArguments (args, sourceElement, nextChar + 1);
					
					String mco = arg.toString().trim();
					String longcutText = (String) _functionShortcuts.get (mco);
					if (longcutText != null) {
					  mco = longcutText;
					}
					String containerName = null;
					int containerIndex = mco.indexOf("://");
					if (containerIndex != -1) {
						containerName = mco.substring(0, containerIndex);
						mco = mco.substring(containerIndex +3);
					} 

          // The last period splits bean from method, so a bean name may itself contain periods. A
          // leading or trailing period, or none at all, is rejected.
          int periodIndex = mco.lastIndexOf(".");
          if (periodIndex == -1 || periodIndex == 0 || periodIndex == mco.length() -1) {
            throw new McoException(McoException.MALFORMED_BEAN_METHOD_SPECIFIER, new String[] {args, mco});
          } // End if

          String mcoName = mco.substring(0, periodIndex);
          String methodName = mco.substring(periodIndex +1);

					// The nested call runs while parsing, so its side effects happen even if later
					// text in the argument list fails to parse.
					Object callResult = fireObjectEvent (containerName, mcoName, methodName, 
					  (Object[]) mcoCallResult.getResultObject());
					parseResult = new ParseResult (callResult, mcoCallResult.getTerminatingIndex());
					// Resumes after the nested call's closing paren; only whitespace may follow it
					// before a delimiter.
					nextChar = mcoCallResult.getTerminatingIndex();
			  } else if (c == ',') {
					return new ParseResult(stringToMcoArgument(arg.toString(), sourceElement), nextChar, ParseResult.COMMA_ENCOUNTERED);
				} else if (c == ')') {
          // A blank argument before ")" returns null, which parseArguments accepts only as an
          // empty list.
          if (arg.toString().trim().length() == 0) {
            return new ParseResult(null, nextChar, ParseResult.CLOSING_PAREN);
          } else {
					  return new ParseResult(stringToMcoArgument(arg.toString(), sourceElement), nextChar, ParseResult.CLOSING_PAREN);
          } // End if
				} else {
					arg.append (c);
				} // End if
			} // End if 
		} // End for

		// If parseResult is null, the input ended inside a plain
		// argument, which is converted as it stands.
		if (parseResult == null) {
		  // No delimiter was found, so the rest of the input is converted as one argument,
		  // including blank text, which then fails conversion.
		  return new ParseResult (stringToMcoArgument (arg.toString(), sourceElement), 
		    args.length() -1, ParseResult.END_OF_STRING);
		} // End if

    // If control reaches here, the input stream is exhausted before
    // a comma or close paren followed the parsed value.
    parseResult.setTerminatingIndex(args.length() -1);
    parseResult.setParseStatus(ParseResult.END_OF_STRING);
    return parseResult;
	}

  /**
   * Wrapper values map to primitive types so that getMethod finds methods taking int, double or
   * boolean. Element and Document values map to their interfaces rather than the implementing
   * class. A null argument would throw NullPointerException here.
   */
  private Class[] createMcoClassArray(Object[] arguments) {
    Class[] argTypes = new Class[arguments.length];
    for (int i=0; i<argTypes.length; i++) {
      if (arguments[i] instanceof Integer) {
        argTypes[i] = Integer.TYPE;
      } else if (arguments[i] instanceof Double) {
        argTypes[i] = Double.TYPE;
      } else if (arguments[i] instanceof Boolean) {
        argTypes[i] = Boolean.TYPE;
      } else if (arguments[i] instanceof Element) {
        argTypes[i] = elementClass != null ? elementClass : (elementClass = classForName("com.obnonor.xml.Element"));
      } else if (arguments[i] instanceof Document) {
        argTypes[i] = documentClass != null ? documentClass : (documentClass = classForName("com.obnonor.xml.Document"));
      } else {
        argTypes[i] = arguments[i].getClass();
      } // End if
    } // End for
    return argTypes;
  }

  private Object stringToMcoArgument(String arg, Element thisElement) throws McoException {
    // The order of the checks below sets precedence: a bean reference, then boolean, then int,
    // then double, then an element id. So "1" is always an Integer, never an element id.
    arg = arg.trim();
    if (arg.indexOf("://") != -1) {
      // argument is another MCO
      int index = arg.indexOf("://");
      String containerName = arg.substring(0, index);
      // Everything after "://" is the bean name; no method is called and the bean itself is the
      // argument.
      String mcoName = arg.substring(index +3);

      Container container = _clientSession.getContainer(containerName);
      if (container == null) {
        throw new McoException(McoException.CONTAINER_NOT_FOUND, new String[] {containerName});
      } 
      Object bean = container.get(mcoName);
      if (bean == null) {
        throw new McoException(McoException.BEAN_NOT_FOUND, new String[] {mcoName});
      } 
      return bean;
    } 

    if (arg.equals("true")) {
      return new Boolean(true);
    } 

    if (arg.equals("false")) {
      return new Boolean(false);
    } 

    try {
      // This will throw an exception if it's not an int
      return new Integer(arg);
    } catch (Exception ex) {}

    try {
      return new Double(arg);
    } catch (Exception ex) {
    } 

		// Try for an element reference like "String" or "String.attribute"
    try {
    	String elementName = arg;
    	String elementAttribute = null;
    	// The split is at the first period and only when it is not the first character, so "a.b.c"
    	// reads attribute "b.c" of element "a".
    	if (arg.indexOf(".") > 0) {
    		elementName = arg.substring(0, arg.indexOf("."));
    		elementAttribute = arg.substring(arg.indexOf(".") + 1);
    	}
			Element element = _clientSession.getDocumentRegistry().findDocument("nxml").getElementById(elementName);
			// An element whose id is "this" takes precedence; only when none exists does "this"
			// mean the source element.
			if (element == null && elementName.equals("this")) {
				element = thisElement;
			}
			if (element != null) {
				if (elementAttribute == null) {
					return element;
				}	else {
	    		String attributeValue = element.getAttribute(elementAttribute);
	    		// A missing attribute becomes an empty string so that it can still be passed as an
	    		// argument.
	    		if (attributeValue == null) {
	    			attributeValue = "";
	    		}
		    	return attributeValue;
				}		    	  
			} // End if
    } catch (Exception ex) { }

    // Argument can't be evaluated to anything, reject it
    throw new McoException(McoException.BAD_PARAMETER, new String[] {arg});
  }

  /**
   * A missing class is rethrown as an Error, so callers need no checked exception.
   */
  static Class classForName (String className) {
    try {
      return Class.forName (className);
    } catch (ClassNotFoundException ex) {
      throw (new NoClassDefFoundError (ex.getMessage()));
    } // End try/catch
  }

	/**
	 * These Class objects are loaded lazily by the first call that needs them and then reused.
	 */
	static Class cachedObjectArrayClass;
	static Class elementClass;
	static Class documentClass;
}
