package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is responsible for evaluating & holding the results of one
 * step operation within an XPath sequence.
 *
 * This object must be able to deal with any of the following axes (all are
 * NOT required though):
 *    ancestor, ancestor-or-self, attribute, child, descendant,
 *    descendant-or-self, following, following-sibling, parent,
 *    preceding, preceding-sibling, self
 */
public class Step {

    private static final char LITERAL = '\'';
    private static final char ESCAPE = '\\';

    /**
     * Matches any node kind in accept(), including documents, text and attributes whose name
     * happens to match.
     */
    private static final String NODE = "node()";
    private static final String TEXT = "text()";
    private static final String WILDCARD = "*";

    /**
     * Predicates are cut off before the axis and name are split, so this holds the full text
     * including any bracketed predicates.
     */
    private String _unparsedStep = null; // aka, axisName::axisFilter
    private String _axisName = null;
    private String _nameFilter = null;
    private Vector _predicates = null;
    /**
     * Set only for the child::id(...) form; when present, evaluate() bypasses axis walking
     * entirely.
     */
    private Predicate _function = null;
    private String _prefixFilter = null;


    /**
     * Constructor for Step
     *
     * @param fullStepString
     * @throws XPathException
     */
    public Step(String fullStepString) throws XPathException {
        _unparsedStep = fullStepString;

        // parse the string into its component parts.
        parse();
    }

    /**
     * This method evaluates against the context nodes & returns matching nodes
     * via the Vector.
     * @params contextNodes
     * @throws XPathException
     * @return
     *
     */
    public Vector evaluate(Vector contextNodes) throws XPathException {
        // Keyed by node identity, this drops nodes reached from more than one context node (e.g.
        // overlapping descendant axes), so each node appears once in the result.
        Hashtable visited = new Hashtable();
        Vector result = new XPathResult();

        // A function step returns whatever the function yields, possibly non-node values, so every
        // predicate is applied afterwards rather than during the walk.
        if (_function != null) {
            result = handleRawFunction(contextNodes);

            if (_predicates != null && _predicates.size() > 0) {
                result = applyPredicates(result, false);
            }

            return result;
        }

        Enumeration e = contextNodes.elements();
        int position = 0;
        Predicate firstPredicate = null;

        if (_predicates != null && _predicates.size() > 0) {
            firstPredicate = (Predicate) _predicates.elementAt(0);
        }

        Object lastParent = null;

        // possible preds for first predicate:
        //    position(), last() requires last?    //h1[1],  x[last()]
          //position not numeric comparison       //h1[position() < 3]
          //explicit index  x[3], h1[x/@z > 4]
          //any value of y that is not numeric    //h1[y]

        while (e.hasMoreElements()) {
            // Each context node gets a fresh axis, and position and lastParent start again for
            // each context node.
            Axis axis = getAxis(e.nextElement());
            position = 0;
            lastParent = null;

            while (axis.hasMoreElements()) {
                Object node = axis.nextElement();
                Object newParent = getParent(node);

                if (accept(node, axis)) {
                        // don't reset if we know that the first predicate requires
                        // the "last" axis.
                        boolean isChildAxis = axis.getType() == Axis.CHILD_AXIS;

                        // Example on the child axis: children p1/a, p1/a, p2/a give positions 1,
                        // 2, 1. On other axes the count keeps rising within one context node: 1, 2, 3.
                        // A node already found from an earlier context node still takes its
                        // position here.
                        if (isChildAxis == false || lastParent == null || (isChildAxis == true && lastParent == newParent)) {
                            position++;
                        } else {
                            if (isChildAxis == true && lastParent != newParent) {
                                position = 1;
                            }
                        }

                        // Updated only for accepted nodes, so a rejected node under a new parent
                        // does not hide the parent change from the next accepted one.
                        lastParent = newParent;

                        // A last() predicate cannot be judged until the whole set is known, so
                        // such nodes are all kept here and filtered in applyPredicates(). Size -1
                        // is passed because the total is not yet known.
                        if (!visited.containsKey(node) &&
                            (firstPredicate == null || firstPredicate.requiresLast() ||
                            firstPredicate.accept(node, position, -1))) {
                            visited.put(node, this);
                            result.addElement(node);
                        }
                }
                
            }
        }

        if (firstPredicate != null) {
            // Re-runs the list when the first predicate was deferred for last(), or when later
            // predicates exist; those always go through applyPredicates().
            if (firstPredicate.requiresLast() || _predicates.size() > 1) {
                result = applyPredicates(result, "child::".equals(_axisName));
            }
        }

        return result;
    }

    /**
     * Return the unparsed form of this step
     * @return
     */
    public String getUnparsedStepExpression() {
        return _unparsedStep;
    }

    /**
     * Return the parent for any type of node.
     * @param child
     * @return Return null if no parent
     */
    private Object getParent(Object child) {
        // Documents and unknown types return null.
        Object parent = null;

        // now determine the node type & presueed parent
        if (child instanceof Text) {
            parent = ((Text) child).getParent();
        } else if (child instanceof Attribute) {
            parent = ((Attribute) child).getParent();
        } else if (child instanceof Element) {
            parent = ((Element) child).getParent();
            // A root element has no parent element, so its document stands in. This lets root
            // siblings compare as having the same parent.
            if (parent == null) {
                parent = ((Element) child).getOwnerDocument();
            }
        }

        return parent;
    }


    /**
     * A raw function returns possibly any type of "atomic" value, not just
     * nodes.
     *
     * @param contextNodes
     * @return
     * @throws XPathException
     */
    private Vector handleRawFunction(Vector contextNodes) throws XPathException {
        Vector results = new XPathResult();

        // Only when there is no context and the function does not need one is it called once with
        // null, position 0 and size 0. With a null context and a function that needs one, the
        // result is empty.
        if ((contextNodes == null || contextNodes.size() == 0) && !_function.requiresContext()) {
            results.addElement(_function.evaluate(null, 0, 0));
            return results;
        } else if (contextNodes != null) {
            Enumeration nodes = contextNodes.elements();
            Object funcResult;
            // Positions are 1-based and the size is the whole context count, as XPath position()
            // and last() expect.
            int i = 1;

            while (nodes.hasMoreElements()) {
                funcResult = _function.evaluate(nodes.nextElement(), i, contextNodes.size());

                // a Vector result is flattened into the results.
                // we do this to deal with child axis operations.
                if (funcResult != null) {
                    if (funcResult instanceof Vector) {
                        Enumeration res = ((Vector) funcResult).elements();

                        while (res.hasMoreElements()) {
                            results.addElement(res.nextElement());
                        }
                    } else {
                        results.addElement(funcResult);
                    }
                }
                
                i++;
            }
        }

        return results;
    }

    private Vector applyPredicates(Vector nodes, boolean isChildAxis) throws XPathException {
        Vector result = null;

        // Each predicate filters the output of the one before it. An empty intermediate result
        // returns at once.
        for (int k = 0; k < _predicates.size(); k++) {
            Predicate predicate = (Predicate) _predicates.elementAt(k);

            // the first predicate was already applied during evaluation unless a
            // raw function is present or it requires last().
            if ((k == 0 && _function == null) && !predicate.requiresLast()) {
                continue;
            }

            // handle case like * /b[last()]
            if (k == 0 && isChildAxis && predicate.requiresLast()) {
                result = applyPredicateOneWithLastFuncToChildAxis(nodes, predicate);
            } else {
                // be sure to treat second predicate and following as explicit selection
                result = applyPredicate(predicate, nodes, isChildAxis && k == 0);
            }

            if (result.size() == 0) {
                return result;
            }

            nodes = result;
            result = new XPathResult(nodes.size());
        }

        return nodes;
    }


    /**
     * This parse method will break up a string rep of an xpath step into
     * its component parts: axis name, name test
     * @throws XPathException
     */
    private void parse() throws XPathException {
        String stepString = _unparsedStep;
        int predicateStartIndex = stepString.indexOf('[');

        // Uses > 0, not >= 0: a step starting with '[' keeps the bracket in the name filter and
        // gets no predicates.
        if (predicateStartIndex > 0) {
            String predicatesString = stepString.substring(predicateStartIndex);

            _predicates = getPredicates(predicatesString);
            stepString = stepString.substring(0, predicateStartIndex);
        }

        // If "::" is absent, the index is -1, so the axis name becomes "" and getAxis() will throw
        // later. Callers must pass the axis in full form, e.g. "child::a".
        int axisDelimiterIndex = stepString.indexOf("::");

        // get and set Axis name as it will be parsable
        _axisName = stepString.substring(0, axisDelimiterIndex + 2);

        // the name test following the axis
        _nameFilter = stepString.substring(axisDelimiterIndex + 2);

        // Example: "child::x:item" gives prefix "x" and name "item". Only the first colon splits
        // the string.
        int prefixDelimiterIndex = _nameFilter.indexOf(":");

        // child::id() is unique case, has 1 colon in there for function call
        if (prefixDelimiterIndex > -1) {
            // The id() argument may itself hold a colon, so that form is kept whole rather than
            // split into prefix and name.
            if (!(stepString.startsWith("child::id(") &&
                  stepString.endsWith(")"))) {
                _prefixFilter = _nameFilter.substring(0, prefixDelimiterIndex);
                _nameFilter = _nameFilter.substring(prefixDelimiterIndex + 1);
            }
        }

        if (stepString.startsWith("child::id(") && stepString.endsWith(")")) {
            // The name filter, e.g. id('a'), is wrapped in brackets so Predicate can parse it as a
            // bracketed expression.
            _function = new Predicate(new StringBuffer("[").append(_nameFilter).append("]").toString());
        }
    }


    private boolean accept(Object node, Axis axis) throws XPathException {
        Attribute attribute;
        Element element;

        if (node instanceof Document) {
            // Only attribute nodes can match on the attribute axis.
            if (axis.getType() == Axis.ATTRIBUTE_AXIS) {
                return false;
            } else if (NODE.equals(_nameFilter)) {
                return true;
            }

            return false;
        } else if (node instanceof Text) {
            if (TEXT.equals(_nameFilter) || NODE.equals(_nameFilter)) {
                return true;
            }

            return false;
        } else if (node instanceof Attribute) {
            attribute = (Attribute) node;

            // On axes other than attribute, an Attribute still matches by name alone. The wildcard
            // matches attributes only on the attribute axis.
            if (_nameFilter.equals(attribute.getName()) ||
                (axis.getType() == Axis.ATTRIBUTE_AXIS && WILDCARD.equals(_nameFilter))) {
                return true;
            }

            return false;
        } else if (node instanceof Element) {
            element = (Element) node;

            if (axis.getType() == Axis.ATTRIBUTE_AXIS) {
                return false;
            }

            if (WILDCARD.equals(_nameFilter)) {
                return true;
            }

            if (NODE.equals(_nameFilter)) {
                // goes for text nodes too
                return true;
            }

            // the base case
            if (_prefixFilter == null) {
                // With no prefix in the step, only the local name is compared, so elements match
                // whatever their prefix is.
                return _nameFilter.equals(element.getLocalName());
            }

            if (_nameFilter.equals(element.getLocalName()) && _prefixFilter.equals(element.getPrefix())) {
                return true;
            }

            return false;
        }

        throw new XPathException("Unknown node type encountered: " + node.getClass().getName());
    }


    /**
     * Factory method to return an axis object
     * @param context
     * @return
     * @throws XPathException
     */
    private Axis getAxis(Object context) throws XPathException {
        if ("ancestor::".equals(_axisName)) {
            return new Axis(Axis.ANCESTOR_AXIS, context);
        } else if ("ancestor-or-self::".equals(_axisName)) {
            return new Axis(Axis.ANCESTOR_OR_SELF_AXIS, context);
        } else if ("attribute::".equals(_axisName)) {
            return new Axis(Axis.ATTRIBUTE_AXIS, context);
        } else if ("child::".equals(_axisName)) {
            return new Axis(Axis.CHILD_AXIS, context);
        } else if ("descendant::".equals(_axisName)) {
            return new Axis(Axis.DESCENDANT_AXIS, context);
        } else if ("descendant-or-self::".equals(_axisName)) {
            return new Axis(Axis.DESCENDANT_OR_SELF_AXIS, context);
        } else if ("following::".equals(_axisName)) {
            return new Axis(Axis.FOLLOWING_AXIS, context);
        } else if ("following-sibling::".equals(_axisName)) {
            return new Axis(Axis.FOLLOWING_SIBLING_AXIS, context);
        } else if ("parent::".equals(_axisName)) {
            return new Axis(Axis.PARENT_AXIS, context);
        } else if ("preceding::".equals(_axisName)) {
            return new Axis(Axis.PRECEDING_AXIS, context);
        } else if ("preceding-sibling::".equals(_axisName)) {
            return new Axis(Axis.PRECEDING_SIBLING_AXIS, context);
        } else if ("self::".equals(_axisName)) {
            return new Axis(Axis.SELF_AXIS, context);
        }

        throw new XPathException("Unknown axis encountered: " + _axisName);
    }

    /**
     * This method will return a predicate object for each logically separate element.
     * ie. balanced square braces, up to valid closing brace.  (ed.  needs to ignore bracket matching
     * contained in literal.
     *
     * @param expression
     * @return
     */
    private Vector getPredicates(String expression) {
        Vector predicates = new XPathResult(5);
        int predicateCount = 0;
        char c;
        boolean insideLiteral = false;

        StringBuffer buff = new StringBuffer();

        // Each predicate string keeps its own brackets, e.g. "[a][b[1]]" yields "[a]" and
        // "[b[1]]".
        for (int i = 0; i < expression.length(); i++) {
            c = expression.charAt(i);
            buff.append(c);

            if (c == LITERAL) {
                if (insideLiteral) {
                    // A quote right after a backslash does not end the literal.
                    if (expression.charAt(i - 1) != ESCAPE) {
                        insideLiteral = false;
                    }
                } else {
                    insideLiteral = true;
                }
            } else if (c == '[') {
                if (insideLiteral) {
                    continue;
                }

                predicateCount++;
            } else if (c == ']') {
                // A ']' inside a literal leaves the count alone; yet if the count is already 0,
                // the text so far is still emitted as a predicate.
                if (!insideLiteral) {
                    predicateCount--;
                }

                if (predicateCount == 0) {
                    // add to the pred vector
                    Predicate predicate = new Predicate(buff.toString());
                    predicates.addElement(predicate);

                    buff = new StringBuffer();
                }
            }
        }

        return predicates;
    }


    /**
     * This method knows how to handle an element preceding the first predicate
     * in an xpath step, and all following predicates.  (The first predicate
     * is unique due to the knowledge of elements aggregated by the element.)
     *
     * @param predicate
     * @param nodes
     * @return
     */
    private Vector applyPredicate(Predicate predicate, Vector nodes, boolean isChildAxis) {
        Vector result = new XPathResult(nodes.size());
        Enumeration e = nodes.elements();
        int position = 0;
        Object node;
        Object lastParent = null;
        Object newParent;

        for (; e.hasMoreElements();) {
            node = e.nextElement();
            newParent = getParent(node);

            // Same per-parent numbering as in evaluate(), but the size passed is the whole list,
            // not the sibling group.
            if (isChildAxis == false || lastParent == null || (isChildAxis == true && lastParent == newParent)) {
                position++;
            } else {
                if (isChildAxis == true && lastParent != newParent) {
                    position = 1;
                }
            }

            if (predicate.accept(node, position, nodes.size())) {
                result.addElement(node);
            }

            lastParent = newParent;
        }

        return result;
    }

    /**
    * This method handles the case like e.g. * /b[last()]
    *
    */

    private Vector applyPredicateOneWithLastFuncToChildAxis(Vector nodes, Predicate predicate) throws XPathException {
        Vector result = new XPathResult(nodes.size());
        Vector current = new XPathResult();

        // Nodes must arrive grouped by parent, as the child axis yields them. Each run of adjacent
        // same-parent nodes becomes a group with positions 1..n and size n, so last() picks the
        // last child under each parent.
        for (int i = 0; i < nodes.size(); i++) {
            Object node = nodes.elementAt(i);
            current.addElement(node);

            // like 'last()'
            Object lastParent = getParent(node);
            Object parent;

            for (int k = i + 1; k < nodes.size(); k++) {
                // i moves forward with k so the outer loop resumes after the group. The i-- on a
                // parent change balances the outer i++, and the next group starts at the node that
                // differed.
                i++;
                Object n = nodes.elementAt(k);
                parent = getParent(n);

                if (parent != lastParent) {
                    // don't increment second tme through the top for loop.
                    i--;
                    break;
                }

                // *will* add the sibings
                current.addElement(n);
            }

            // must restart at the position of the nodes in the current agg
            int j = 1;
            Enumeration e = current.elements();

            while (e.hasMoreElements()) {
                Object o = e.nextElement();

                if (predicate.accept(o, j, current.size())) {
                    result.addElement(o);
                }

                j++;
            }

            current = new XPathResult();
        }

        return result;
    }
}
