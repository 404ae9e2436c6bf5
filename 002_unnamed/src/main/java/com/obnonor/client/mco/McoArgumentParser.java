/*
 * Evaluates MCO argument text: quoted strings, booleans, numbers, element ids with optional
 * attributes, container-qualified beans, and nested calls such as "bean.method(arg, ...)".
 * parseArgument scans from an offset, hands quoted text to parseString, and at '(' recurses
 * through parseArguments before fireObjectEvent invokes the method by reflection. Each ParseResult
 * carries the last index consumed and a terminator: 3 for ',', 1 for ')', 2 for end of input. The
 * constructor registers the parser in the system container and picks the double-quote escape rules
 * from a session parameter.
 */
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

import unnamed.ParseResult;

/**
 * In order to facilitate the reflection implementation of the
 * Obnonor Client MCO implementation we must parse the parameter
 * string into tokens, if any. This class implements that functionality. 
 */
public class McoArgumentParser
{
	/**
	 * Escape rules for double-quoted strings, unless the compatibility parameter selects the
	 * deprecated set below.
	 */
	private static EscapeSyntaxParser s_stringArgumentParser =
		new EscapeSyntaxParser(new char[]{'\\', '"'}, new char[] {'\\', '"'});
	private static EscapeSyntaxParser s_deprecatedStringArgumentParser =
		new EscapeSyntaxParser(new char[]{'"'}, new char[] {'"'}, false);
	/**
	 * Single-quoted strings always use this set, whatever the compatibility parameter says.
	 */
	private static EscapeSyntaxParser s_stringApostropheArgumentParser =
		new EscapeSyntaxParser(new char[]{'\\', '\''}, new char[] {'\\', '\''});

	/**
	 * Session parameter name; only the exact value "true" switches double-quoted strings to the
	 * deprecated escape rules.
	 */
	private static final String STRING_ARGUMENT_BACKWARDS_COMPATIBILITY = "ensurePreFourDotTwoMcoStringArgumentCompatibility";

	private ClientSessionImpl _clientSession;
	private EscapeSyntaxParser _mcoStringParser = null;
    private Hashtable _functionShortcuts = new Hashtable();

    /**
	 * Constructor.
	 * @param clientSession    The client session reference
	 */
    public McoArgumentParser(ClientSessionImpl clientSession)
    {
        _clientSession = clientSession;
		// Calls with no container resolve in the system container, so this makes the parser itself
		// callable from argument text, e.g. "McoArgumentParser.addFunctionShortcut('x', 'a.b')".
		_clientSession.getSystemContainer().put("McoArgumentParser", this);

		String stringArgumentParameter = _clientSession.getParameter(STRING_ARGUMENT_BACKWARDS_COMPATIBILITY);

		if("true".equals(stringArgumentParameter))
		{
			// backwards compatible string argument escaping
			_mcoStringParser = s_deprecatedStringArgumentParser;
		}
		else
		{
			_mcoStringParser = s_stringArgumentParser;
		}
    }
    
    public void addFunctionShortcut(String shortcut, String mco)
    {
        _functionShortcuts.put(shortcut, mco);
    }

    private Object fireObjectEvent(String container, String objectName, String eventName, 
                                   Object[] params) throws McoException
    {
        Container c = _clientSession.getSystemContainer();
        // A named container must exist; with no name the lookup starts in the system container.
        if (container != null)
        {
            c = _clientSession.getContainer(container);
            if(c == null)
            {
                throw new McoException("containerNotFound", new String[] { container });
            }
        }
        
        Object o = c.get(objectName);

        // Only a lookup in the MCO container falls back to the system container; other named
        // containers fail at once with beanNotFound.
        if (o == null && c == _clientSession.getMcoContainer())
        {
            // Fall back to the system container if the object is not in the MCO container.
            c = _clientSession.getSystemContainer();
            o = c.get(objectName);
        }
        
        if(o == null)
        {
            throw new McoException("beanNotFound", new String[] { objectName });
        }

        // If we are calling a  macro, then params are wrapped so we also generate right
        // invocation on MCO handler's side.
        Class[] classes = createMcoClassArray(params);
        // For an object found in the macro container, the whole argument list is passed as one
        // Object[] parameter, so "m.execute(1, 'a')" matches execute(Object[]) and receives {1,
        // "a"}.
        if (c == _clientSession.getMacroContainer())
		{
            classes = new Class[] {objectArrayClass == null ?
									 (objectArrayClass = loadClass("[Ljava.lang.Object;")) :
                                     objectArrayClass};
            params = new Object[] { params };
        }

        Method method = null;
        
        try
        {
            method = o.getClass().getMethod(eventName, classes);
        }
        catch(NoSuchMethodException e)
        {
			// No exact signature match: takes the first public method with that name and arity
			// whose parameter types accept the arguments, else the first with that name and arity,
			// and any mismatch shows up at invoke.
			Method[] methods = o.getClass().getMethods();
			Method fallback = null;
            for(int i = 0; i < methods.length; ++i) {
				// Primitive classes from createMcoClassArray only match primitive parameters here.
				// An Integer argument gives int.class, which an int parameter accepts but Integer
				// or Object do not, so such a method becomes the fallback and Method.invoke does
				// the conversion.
				if( methods[i].getName().equals( eventName) && methods[i].getParameterTypes().length == classes.length ) {
			        // just a cheap heuristic, but worthwhile, test if we can assign an arg.
					Class[] paramTypes = methods[i].getParameterTypes();
					int j = 0;
					for( ; j < paramTypes.length; ++j ) {
				        if( ! paramTypes[j].isAssignableFrom(classes[j]) )
							break;
					}
					if( j == paramTypes.length ) {
						method = methods[i];
						break;
					}
					if( fallback == null )
						fallback = methods[i];
			    }
			}
			if(method == null)
				method = fallback;
			if(method == null) {
            	throw new McoException("invocationError", new String[] { eventName, objectName }, e);
			}
        }
        
        Object returnCode = null;
        try
        {
            // Only access and target exceptions are wrapped; an IllegalArgumentException from a
            // fallback whose types do not fit propagates unchanged.
            returnCode = method.invoke(o, params);
        }
        catch(IllegalAccessException e)
        {
            throw new McoException("invocationError", new String[] { eventName, objectName }, e);
        }
        catch(InvocationTargetException e)
        {
            throw new McoException("invocationError", new String[] { eventName, objectName }, e);
        }
        
        return returnCode;
    }

    private ParseResult parseArguments(String input, Element sender, int offset)
    throws McoException, EscapeSyntaxException 
	{
        Vector v = new Vector();
        // Starting one before the offset lets each pass begin just after the previous terminator,
        // and the first pass begin at the character after '('.
        int currentOffset = offset - 1;
        ParseResult parseResult;
        
        do 
        {
            parseResult = parseArgument(input, currentOffset + 1, sender);
			Object arg = parseResult.getValue();
            if(arg == null) 
            {
                // A null value before ')' is dropped rather than added, which is how "()" yields
                // zero arguments; a null value before ',' or at end of input is rejected.
                if(parseResult.getTerminator() == 1)
                {
                    currentOffset = parseResult.getEndIndex();
                    break;
                }
                throw new McoException("badParameterString", input);
            }
            v.addElement(arg);
            currentOffset = parseResult.getEndIndex();
        }
        while(parseResult.getTerminator() != 1);
        
        Object[] argArray = new Object[v.size()];
        
        for(int i = 0; i < argArray.length; ++i)
		{
            argArray[i] = v.elementAt(i);
		}
        
        // The end index is that of the closing ')', so the caller resumes scanning after it.
        return new ParseResult(argArray, currentOffset);
    }

    private ParseResult parseString(String input, int offset, char yieldChar)
    throws McoException, EscapeSyntaxException 
	{
		ParseResult parseResult = new ParseResult(null, offset);
        StringBuffer sb = new StringBuffer();
        char ch;
        // The offset points at the opening quote, so scanning starts on the next character and the
        // result's end index is the closing quote.
        offset++;
		EscapeSyntaxParser parser = (yieldChar == '"') ? 
				_mcoStringParser : s_stringApostropheArgumentParser;

        for(int i = offset; i < input.length(); ++i)
		{
			if((ch = input.charAt(i)) == yieldChar) 
			{
				parseResult.setValue( sb.toString() );  
                parseResult.setEndIndex( i );
				break;
			}
			// A result other than '\0' means an escape pair starts at i; its resolved character is
			// kept and the extra i++ skips the pair's second character.
			char resolvedChar = parser.getResolvedCharacter( input, i );
			if( resolvedChar == '\0' ){
				sb.append( ch );
			}
			else {
				sb.append( resolvedChar );
				i++;
			}
        }
        
		// No closing quote was found before the end of input.
		if( parseResult.getValue() == null ){
        	throw new McoException("badParameterString", input);
		}
        
        return parseResult;
    }
    
    /**
     * Parses a single argument, which may be a quoted string, a function
     * call, or a plain value, starting at the given offset.
     *
     * @param input   The argument string to parse
     * @param offset  The start index in the string
     * @param sender  The element that "this" refers to; may be null
     * @return        The parsed value together with its end index and terminator
     */
    public ParseResult parseArgument(String input, int offset, Element sender)
    throws McoException, EscapeSyntaxException 
	{
        char ch;
		ParseResult parseResult = null;
        StringBuffer sb = new StringBuffer();
        
        for(int i = offset; i < input.length(); ++i)
		{
			ch = input.charAt(i);
			// Once a quoted string or call has produced a value, only whitespace may come before
			// the ',' or ')' that ends the argument.
			if(parseResult != null) 
			{
				if(ch == ',') 
				{
					parseResult.setEndIndex(i);
                    parseResult.setTerminator(3);
					return parseResult;
				}
				else if(ch == ')')
				{
					// A closing parenthesis after a complete argument ends the
					// enclosing argument list.
					parseResult.setEndIndex(i);
                    parseResult.setTerminator(1);
					return parseResult;
				}
				else if(!Character.isWhitespace(ch))
				{
					throw new McoException( "badParameterStringCharactersAfterArgument",
											new String[]{ input, String.valueOf(i) });
				}
			}
            else if(parseResult == null && 
                (ch == '"' || ch == '\'') &&
                ((sb.toString()).trim().length() == 0)) 
			{
                parseResult = this.parseString(input, i, ch);
				// Resuming at the closing quote lets the next character go through the
				// completed-value checks above.
				i = parseResult.getEndIndex();
            }
            else 
            {
                if(ch == '(')
                {
					// The arguments are evaluated before the call name is resolved, so nested
					// calls run first, left to right.
					ParseResult result = parseArguments(input, sender, i + 1);

                    String s = sb.toString().trim();
                    s = (String) _functionShortcuts.get(s);
                    if (s == null)
                    {
                        s = sb.toString().trim();
                    }

				    String container = null;
				    int index1 = s.indexOf("://");
				    if (index1 != -1)
				    {
				        container = s.substring(0, index1);
				        s = s.substring(index1+3, s.length());
				    }

				    // The last dot splits bean from method, so "a.b.c" calls method "c" on bean
				    // "a.b"; a missing, leading or trailing dot is rejected.
				    int methodIndex = s.lastIndexOf(".");
				    
				    if(methodIndex == -1 || methodIndex == 0 || methodIndex == s.length()-1)
				    {
				    	throw new McoException("malformedBeanMethodSpecifier", new String[] { input, s });
				    }

				    String beanName = s.substring(0, methodIndex);
				    String methodName  = s.substring(methodIndex+1, s.length());
				
					Object retValue = fireObjectEvent(container, beanName, methodName, (Object[])result.getValue());
					parseResult = new ParseResult(retValue, result.getEndIndex());
					i = result.getEndIndex();
                }
                else if(ch == ',') 
                {
                    // Plain text before ',' is passed untrimmed; stringToMcoArgument trims it.
                    return new ParseResult(stringToMcoArgument(sb.toString(), sender), 
					                       i, 3);
                }
                else if(ch == ')')
                {
                    
                    // Blank text before ')' gives a null value, which parseArguments treats as the
                    // end of the list rather than as an argument.
                    if (sb.toString().trim().length() == 0)
                        return new ParseResult(null, i, 1);
                    else
                        return new ParseResult(stringToMcoArgument(sb.toString(), sender), 
                    				           i, 1);
                }
                else 
                {
                    sb.append(ch);
                }
            }
        }
        
		// Input ran out with no ',' or ')', so the end index is the last character and the
		// terminator marks end of input.
		if(parseResult == null)
		{
        	return new ParseResult(stringToMcoArgument(sb.toString(), sender), 
				                   input.length() - 1, 2);
		}

		parseResult.setEndIndex(input.length() - 1);
        parseResult.setTerminator(2);
		return parseResult;
    }

    /**
     * Boxed numbers and booleans map to primitive classes, so getMethod finds methods declared
     * with int, double or boolean parameters. Element and Document instances map to those types
     * rather than their runtime classes, and Element is checked first.
     */
    private Class[] createMcoClassArray(Object[] args) {
        Class[] classes = new Class[args.length];
        for(int i = 0; i < classes.length; ++i) {
            if (args[i] instanceof Integer) {
                classes[i] = int.class;
            }
            else if (args[i] instanceof Double) {
                classes[i] = double.class;
            }
            else if (args[i] instanceof Boolean) {
                classes[i] = boolean.class;
            }
			else if (args[i] instanceof Element) {
				classes[i] = elementClass == null ? (elementClass = loadClass("com.obnonor.xml.Element")) : elementClass;
			}
			else if (args[i] instanceof Document) {
				classes[i] = documentClass == null ? (documentClass = loadClass("com.obnonor.xml.Document")) : documentClass;
			}
            else {
                classes[i] = args[i].getClass();
            }
        }
        return classes;
    }

    /**
     * Converts string representation to MCO argument.
     * 
     * @param arg      The String representation of an argument.
     * @param sender   The element that "this" refers to.
     * @return   The converted argument: a bean, Boolean, Integer, Double,
     *           element, or attribute value.
     */
    private Object stringToMcoArgument(String arg, Element sender) 
        throws McoException 
	{
        //
        // Bean or Attribute...
        //
        arg = arg.trim();

		if( arg.indexOf("://") != -1 )
		{
		    int idx = arg.indexOf("://");
		    String cs = arg.substring(0, idx);
		    arg = arg.substring(idx+3, arg.length());
			
		    Container cont = _clientSession.getContainer(cs);
		    if(cont == null)
			{
                throw new McoException("containerNotFound", new String[] { cs });
			}
			Object go = cont.get(arg);
			if (go == null) throw new McoException("beanNotFound", new String[] { arg} );
			return go;
		}
        if (arg.equals("true")) return new Boolean(true);
        if (arg.equals("false")) return new Boolean(false);

        // The order of these checks decides the type: "12" becomes Integer 12, "1.5" fails as
        // Integer and becomes Double 1.5, and only text that parses as neither goes on to the
        // element lookup.
        try {
            return new Integer(arg);
        }
        catch (Exception e) {  }
        
        try {
            return new Double(arg);
        }
        catch (Exception e) {  }
        
        //
        // not an Integer, Double, Boolean, or Bean.
        //
        Object rVal = arg;
        try 
        {
            //
            // Gets all the characters before the first '.'
            // and checks if an elementId of that name exists.
            //
            String elementId = arg;
            String attribute = null;
            // Text before the first dot is the element id and the rest is the attribute, as in
            // "field.value"; a leading dot keeps the whole text as the id.
            if (arg.indexOf(".") > 0) 
            {
                elementId = arg.substring(0, arg.indexOf("."));
                attribute = arg.substring(arg.indexOf(".")+1);
            }
            
                
            Element e = _clientSession.getDocumentRegistry().findDocument("nxml").getElementById(elementId);
            
			// "this" means the sender only when no element has the id "this".
			if( e == null && "this".equals( elementId ) )
				e = sender;
			
            if (e != null) 
            {
                if (attribute == null)
                    return e;
                
                rVal = e.getAttribute(attribute);
                
                // A found element with no such attribute yields an empty string, never null.
                if (rVal == null)
                    rVal = "";
                    
                return rVal;
            }
        }
        catch (Exception e) {  }
        
        throw new McoException("badParameter", new String[] { arg });
    }
	 
	 /**
	  * Loaded on first use by loadClass and reused afterwards.
	  */
	 static Class elementClass;
	 static Class documentClass;
	 static Class objectArrayClass;
	 
	 /**
	  * A missing class is rethrown as the unchecked NoClassDefFoundError, so callers need no
	  * checked handling.
	  */
	 static Class loadClass( String className )
	 {
	 	try
		{
			return Class.forName( className );
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	 }
	 
}
