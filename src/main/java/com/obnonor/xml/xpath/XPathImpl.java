package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the XPath interface.
 */
public class XPathImpl implements XPath
{

    public static final char PREDICATE_START = '[';
    public static final char PREDICATE_END = ']';
    /** The SLASH_STRING */
    private final static String SLASH_STRING = "/";
    /** The SLASH */
    private final static char SLASH = '/';
    /** The UNION */
    private final static char UNION = '|';
    /**
     * Used as a set: only the keys matter, and each holds an axis name with its trailing "::" so
     * it can be matched against a step prefix directly.
     */
    private final static Hashtable s_fullyQualifiedAxisKeySet;
    private final static Hashtable s_threadToExpression;

    static
    {
        s_fullyQualifiedAxisKeySet = new Hashtable();
        try {
            Object o = new Object();
            s_fullyQualifiedAxisKeySet.put("ancestor::",            o);
            s_fullyQualifiedAxisKeySet.put("ancestor-or-self::",    o);
            s_fullyQualifiedAxisKeySet.put("attribute::",           o);
            s_fullyQualifiedAxisKeySet.put("child::",               o);
            s_fullyQualifiedAxisKeySet.put("descendant::",          o);
            s_fullyQualifiedAxisKeySet.put("descendant-or-self::",  o);
            s_fullyQualifiedAxisKeySet.put("following::",           o);
            s_fullyQualifiedAxisKeySet.put("following-sibling::",   o);
            s_fullyQualifiedAxisKeySet.put("parent::",              o);
            s_fullyQualifiedAxisKeySet.put("preceding::",           o);
            s_fullyQualifiedAxisKeySet.put("preceding-sibling::",   o);
            s_fullyQualifiedAxisKeySet.put("self::",                o);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        s_threadToExpression = new Hashtable();
    }

    /**
     * The XPath expression string that this parses.
     */
    private String _expression = null;
    /**
     * Holds Step objects for a path, or XPathImpl objects for a union; isUnionExpression() decides
     * which cast evaluation applies.
     */
    private Vector _steps = new XPathResult();
    private boolean _isUnion = false;

    /** functions start with '[' and end with ']' */
    private Predicate _function = null;

    /**
     * Constructor that takes the string path as an arg.
     * @param expression The expression to parse.
     * @see #evaluate(Element)
     * @throws XPathException If the string contains an invalid expression.
     * @throws IllegalArgumentException If the specified path expression is
     * empty or null.
     */
    public XPathImpl(String expression) throws XPathException
    {
        if (expression == null) {
            throw new IllegalArgumentException("Can't parse a null expression.");
        }

        _expression = expression.trim();
        if (_expression.length() == 0) {
            throw new IllegalArgumentException("The expression was either whitespace or an empty string.");
        }

        // guards against endlessly re-parsing the same expression on this thread
        Thread thread = Thread.currentThread();
        // A nested XPathImpl built for a union part stores its expression here too, so a part
        // equal to the whole expression (a single token with nothing to split) is rejected instead
        // of recursing forever.
        String lastExpression = (String)s_threadToExpression.get(thread);

        if (lastExpression != null && lastExpression.equals(_expression)) {
            throw new XPathException("The expression ("+_expression+") is not well formed or contains invalid chars");
        }

        // Parsing a union creates nested XPathImpl objects on the same thread, which overwrite and
        // then remove this entry; the guard only compares against the most recent expression.
        s_threadToExpression.put(thread, _expression);

        try {
            parse();
        } finally {
            // Removed in finally so a failed parse does not leave this thread's entry behind and
            // make the next identical expression look recursive.
            s_threadToExpression.remove(thread);
        }
    }

    /**
     * Returns an individual Element that matches this XPath. Generally, users should use this
     * method when they expect a single value to be returned. If their is no value found, then null
     * is returned. If multiple values are found, then the first one is returned.
     * @param context The context element from which to evaluate the results.
     * @return The first found Element that matches this XPath, or null if no Element is found.
     * @throws XPathException If an error occurs during the evaluation, or the first
     * result is not an Element.
     */
    public Element evaluateAsElement(Object context) throws XPathException
    {
        Vector v = evaluate(context);

        if (v.size() > 0) {
            try {
                return (Element)v.elementAt(0);
            } catch (ClassCastException cce) {
                // Thrown when the first match is an attribute, text or function value rather than
                // an element.
                throw new XPathException("cantEvaluateAsElementWrongType", v.elementAt(0).getClass().getName());
            }
        }

        return null;
    }

    /**
     * Returns the string value of the results of this XPath.
     * @param context The context element from which to evaluate the results.
     * @return The string value of the results.
     * @throws XPathException If an error occurs during the evaluation.
     */
    public String evaluateAsString(Object context) throws XPathException
    {
        return Predicate.string(evaluate(context));
    }

    /**
     * Returns an individual boolean value that matches this XPath. Generally, users should use this
     * method when they expect a single value to be returned. If the only element is a Boolean
     * value, then it is returned as if it evaluated this XPath.
     * @param context The context element from which to evaluate the results.
     * @return The boolean value of the results.
     * @throws XPathException If an error occurs during the evaluation.
     */
    public boolean evaluateAsBoolean(Object context) throws XPathException
    {
        Vector v = evaluate(context);

        // A single Boolean result is returned as is; any other result goes through
        // Predicate.toBoolean.
        if (v.size() == 1) {
            if (v.elementAt(0) instanceof Boolean) {
                return ((Boolean)v.elementAt(0)).booleanValue();
            } else {
                return Predicate.toBoolean(v);
            }
        }

        return Predicate.toBoolean(v);
    }

    /**
     * Returns the numeric value of the results of this XPath as a double.
     * @param context The context element from which to evaluate the results.
     * @return The numeric value of the results.
     * @throws XPathException If an error occurs during the evaluation.
     */
    public double evaluateAsDouble(Object context) throws XPathException
    {
        return Predicate.number(evaluate(context)).doubleValue();
    }

    /**
     * Returns the numeric value of the results of this XPath as an int.
     * @param context The context element from which to evaluate the results.
     * @return The numeric value of the results, truncated to an int.
     * @throws XPathException If an error occurs during the evaluation.
     */
    public int evaluateAsInteger(Object context) throws XPathException
    {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (int)Predicate.number(evaluate(context)).doubleValue();
    }

    /**
     * Returns a vector of objects that match this XPath in the specified context nodes.
     * If nothing is found matching this XPath, then an empty vector is returned.
     * @param contextNodes The context node collection from which to evaluate the results.
     * @return A Vector of objects matching this XPath, empty if none were found.
     * @throws XPathException If an error occurs during the evaluation.
     */
    public Vector evaluate(Vector contextNodes) throws XPathException
    {
        // Raw functions are checked before the empty-context test so functions needing no context
        // still give a result with no nodes.
        if (isRawFunction()) {
            return handleRawFunction(contextNodes);
        }

        if (contextNodes == null || contextNodes.isEmpty()) {
            return new XPathResult(0);
        }

        if (isUnionExpression()) {
            return handleUnionExpression(contextNodes);
        }

        // *NOTE: we need the owning document so sibling nodes in a different
        // section of the tree may not be evaluated, i.e., '.' will produce the
        // correct results but '/' as a prefix will produce an invalid result,
        // which can only be peformed on a node.getOwnerDocument() call to a Document
        Document doc = getDocument(contextNodes.elementAt(0));

        // absolute expressions get the top-level document for evaluation
        if (isAbsolute()) {
            // An absolute path discards the given context nodes and starts from the owning
            // document of the first one.
            contextNodes = new XPathResult(5);
            contextNodes.addElement(doc);
        }

        Vector results = contextNodes;
        Enumeration steps = _steps.elements();
        while (steps.hasMoreElements()) {
            Step step = (Step)steps.nextElement();
            results = step.evaluate(results);
        }

        // When no steps ran (for example an expression of only "/"), the result would be the
        // context itself; the document is returned instead.
        if (results == contextNodes) {
            results = new XPathResult(1);
            results.addElement(doc);
        }

        return results;
    }

    /**
     * Returns a vector of objects that match this XPath expression, using the
     * specified context node. If nothing is found matching this XPath,
     * then an empty vector is returned.
     * @param context The context node from which to evaluate the results.
     * @return A Vector of objects matching this XPath, empty if none were found.
     * @throws XPathException If an error occurs during the evaluation.
     */
    public Vector evaluate(Element context) throws XPathException
    {
        return evaluate((Object)context);
    }

    /**
     * Returns a vector of objects that match this XPath expression at the document
     * root. If nothing is found matching this XPath at the document root,
     * an empty vector is returned.
     * @param context The context document from which to evaluate the results.
     * @return A Vector of objects matching this XPath, empty if none were found.
     * @throws XPathException If an error occurs during the evaluation.
     */
    public Vector evaluate(Document context) throws XPathException
    {
        return evaluate((Object)context);
    }

    /**
     * Evaluates this XPath without a context. Only possible for raw function
     * expressions that don't require a context.
     * @return The results of evaluating this expression.
     * @throws XPathException If the expression requires a context to be evaluated.
     */
    public Vector evaluate() throws XPathException
    {
        if (isRawFunction()
             && !_function.requiresContext()) {
            return evaluate((Object)null);
        } else {
            throw new XPathException("The specified XPath requires a context to be evaluated.");
        }
    }

    /**
     * Returns the String of this XPath expression as passed in to the
     * constructor, trimmed.
     * @return The string expression for this XPathImpl.
     */
    public String getExpression()
    {
        return _expression;
    }

    /**
     * Returns true if this is an expression that starts with a document reference.
     * @return true if the expression is an absolute, or global expression.
     */
    public boolean isAbsolute()
    {
        return _expression.startsWith(SLASH_STRING);
    }

    public Vector evaluate(Object context) throws XPathException
    {
        if (context instanceof Vector) {
            return evaluate((Vector)context);
        }

        Vector v = new XPathResult(1);
        // A null context gives an empty node list, which only a raw function can evaluate without
        // returning an empty result.
        if (context != null) {
            v.addElement(context);
        }
        return evaluate(v);
    }

    /**
    * Return the document for the specified Object. If the object has no owner
    * document, a document is created around its topmost ancestor.
    * @param obj An object of type Document, Element, Attribute or Text.
    * @throws IllegalArgumentException If the object is not of a recognized type.
    */
    private Document getDocument(Object obj)
    {
        if (obj instanceof Document) {
            return (Document)obj;
        }

        Element element = null;
        if (obj instanceof Attribute) {
            element = ((Attribute)obj).getParent();

        } else if (obj instanceof Text) {
            element = ((Text)obj).getParent();

        } else if (obj instanceof Element) {
            element = (Element)obj;

        } else {
            // A null context node fails here with a NullPointerException, since getClass() is
            // called on it.
            throw new IllegalArgumentException("The argument is not a recognized type: " + obj.getClass().getName());
        }

        Element next;
        Document doc = element.getOwnerDocument();

        // A detached subtree gets a new document wrapped around its topmost ancestor, so absolute
        // paths resolve within that subtree.
        if (doc == null) {
            next = null;
            while ((next = element.getParent()) != null) {
                element = next;
            }
            doc = new DocumentImpl(element);
            return doc;

        } else {
            return doc;
        }
    }

    /**
     * Used when a function such as string() is being used directly, which is terminated by '['.
     * Therefore, the expression after the last '[' up to the character before the final ']' is
     * split into the function and then evaluated.
     */
    private Vector handleRawFunction(Vector contextNodes) throws XPathException
    {
        Vector results = new XPathResult();
        if (contextNodes == null || contextNodes.size() == 0) {
            if (_function.requiresContext()) {
                return results;
            } else {
                results.addElement(_function.evaluate(null, 0, 0));
                return results;
            }
        }

        Enumeration nodes = contextNodes.elements();
        // Positions are 1-based, as XPath position() expects, and size is passed for last().
        int i = 1, size = contextNodes.size();
        while (nodes.hasMoreElements()) {
            Object funcResult = _function.evaluate(nodes.nextElement(), i, size);

            if (funcResult != null) {
                // Vector results are flattened into the overall list so each node's matches add
                // items rather than one nested list per node.
                if (funcResult instanceof Vector) {
                    // since we are evaluating the individual elements, we need
                    // to select out the vector contents so it isn't a average
                    Enumeration res = ((Vector)funcResult).elements();
                    while (res.hasMoreElements()) {
                        results.addElement(res.nextElement());
                    }
                } else {
                    results.addElement(funcResult);
                }
            }

            i++;
        }

        return results;
    }

    /**
     * Used mainly for handling union expressions, merging into one vector of values.
     * @param contextNodes The context nodes to evaluate each union part against.
     * @return The merged results, without duplicates.
     */
    private Vector handleUnionExpression(Vector contextNodes) throws XPathException
    {
        Hashtable visited = new Hashtable();
        Vector results = new XPathResult();

        Enumeration xpaths = _steps.elements();
        while (xpaths.hasMoreElements()) {
            XPathImpl path = (XPathImpl)xpaths.nextElement();
            Vector v = path.evaluate(contextNodes);

            // only add one of the references to the element or attribute for a union expression,
            // i.e., if both //hr and @* match, only the hr (first listed) is returned
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                Object next = e.nextElement();
                // Hashtable lookup keeps only the first occurrence, in part order, of each object.
                if (!visited.containsKey(next)) {
                    visited.put(next, this); // just registering
                    results.addElement(next);
                }
            }
        }

        return results;
    }

    /**
     * Parses the expression into discrete story steps and whatever axes are involved.
     * Must account for literal strings which can contain the slash char which should
     * not be used as a delimiter.
     */
    private void parse() throws XPathException
    {
        // split up the query paths into separate XPath objects
        parseXPathUnion();

        // parse the steps for navigating elements if its not a union
        if (!isUnionExpression()) {
            // functions are allowed here, b/c everything is evaluated as top-level predicates
            char c = _expression.charAt(0);
            // A leading '(', quoted literal, digit or function name makes the whole expression a
            // predicate, evaluated by wrapping it in brackets.
            if (c == '(' || c == '\'' || Character.isDigit(c) || Predicate.isFunction(_expression)) {
                    _function = new Predicate("["+_expression+"]");

            } else {
                // parse the steps for navigating elements
                buildSteps();
            }
        }
    }

    /**
     * Returns true if this XPath is a union expression, i.e., contains '|'.
     * @return True if this XPath is a union expression.
     */
    private boolean isUnionExpression()
    {
        return _isUnion;
    }

    /**
     * Returns <code>true</code> if this is a function call to string() etc,
     * to be evaluated in the context of its parent predicate expressions.
     * @return <code>true</code> if this involves a function not in a predicate.
     */
    private boolean isRawFunction()
    {
        return _function != null;
    }

    /**
     * Parse the XPath for the union operator '|' and if present, split it into separate
     * XPath expression components.
     */
    private void parseXPathUnion() throws XPathException
    {
        XPathTokenizer toker = new XPathTokenizer(_expression, UNION);
        // A single token means no top-level '|', so the expression stays a plain path; '|' inside
        // predicates or literals does not split.
        if (toker.countTokens() > 1) {
            while (toker.hasMoreTokens()) {
                // Each part is trimmed and parsed as a full XPathImpl, so parts may be absolute,
                // relative or functions.
                XPathImpl x = new XPathImpl(toker.nextToken().trim());
                _isUnion = true;
                _steps.addElement(x);
            }
        }
    }

    /**
     * Builds the steps for evaluating the XPath against a context.
     */
    private void buildSteps() throws XPathException
    {
        XPathTokenizer toker = new XPathTokenizer(_expression, SLASH, true);
        while (toker.hasMoreTokens()) {
            String stepString = getNextStep(toker);
            if (stepString != null) {
                Step step = new Step(stepString);
                _steps.addElement(step);
            }
        }
    }

    /**
     * Returns the next step, up to the next predicate expression.
     * @param toker The XPath tokenizer containing the tokens of the next step.
     * @return The next step.
     * @throws XPathException If an error occurs on parse.
     */
    private String getNextStep(XPathTokenizer toker) throws XPathException
    {
        String token = toker.nextToken();
        
        // for a decendant specifier, attach everything to the step as a child
        if (SLASH_STRING.equals(token) && toker.hasMoreTokens() && SLASH_STRING.equals(toker.peek())) {
            // are we calling a predicate on the descendant specifier as well?
            if (toker.canPeek(1) && toker.peek(1).startsWith(String.valueOf(PREDICATE_START))) {
                // dump the predicate, and add it to the next step
                toker.nextToken();
                return ("descendant-or-self::node()" + toker.nextToken());
            } else {
                return "descendant-or-self::node()";
            }
        }

        // we allow for the shortcuts as single char steps
        if (".".equals(token)) {
            return "self::node()";
        } else if ("..".equals(token)) {
            return "parent::node()";
        }

        if (SLASH_STRING.equals(token)) {
            if (toker.hasMoreTokens()) {
                token = toker.nextToken(); // using only single steps

            } else {
                // A trailing slash yields no step.
                return null;
            }
        }

        if (".".equals(token)) { // allow a single full stop after initial slash
            return "self::node()";
        } else if ("..".equals(token)) { // allow a double full stop after initial slash
            return "parent::node()";
        }

        // in case there is no bracketed predicate, or axes qualifiers
        String partPrecedingPredicate = token;
        int predicateStartIndex = token.indexOf(PREDICATE_START);
        if (predicateStartIndex >= 0) {
            partPrecedingPredicate = token.substring(0, predicateStartIndex);
        }

        int indexOfAxisDelimiter = getIndexOfAxisDelmiter(partPrecedingPredicate);
        // Index 0 means the token begins with "::" and no axis name, which falls through and
        // becomes a child step.
        if (indexOfAxisDelimiter > 0) {

            indexOfAxisDelimiter += "::".length();
            // The axis must be followed by a node test, so "child::" alone is rejected as well as
            // unknown axis names.
            if (indexOfAxisDelimiter < partPrecedingPredicate.length()
                && s_fullyQualifiedAxisKeySet.containsKey(
                    partPrecedingPredicate.substring(0, indexOfAxisDelimiter))) {

                // we have an axis and predicate expression, or just a predicate
                return token;
            } else {
                throw new XPathException("An unknown or unsupported axis was specified: "+
                    "[token='"+token+"', partPrecedingPredicate='"+partPrecedingPredicate+"']");
            }
        }
        // if no axis (::) delimiter, then if no predicate, everything is an implied child request
        else if (token.startsWith("@")) {
            return "attribute::" + token.substring(1);
        }
        else {
            // any single token thats not a predicate, '.' or '..' is a child step
            return "child::" + token;
        }
    }

    /**
     * Returns the index of the first '::' outside a literal, or -1 if there is none.
     */
    private int getIndexOfAxisDelmiter(String s) {
        char[] chars = s.toCharArray();
        boolean inLiteral = false;
        // Any character other than ':' works as the starting value so position 0 cannot complete a
        // "::" pair.
        char previous = 'z';
        for (int i=0; i < chars.length; i++) {
            if (!inLiteral && previous == ':' && chars[i] == ':') {
                return i-1;
            } else if (chars[i] == '\'') {
                inLiteral = !inLiteral;
            }

            previous = chars[i];
        }

        return -1;
    }

}
