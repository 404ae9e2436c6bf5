package com.obnonor.xml.xupdate;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementImpl;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.ParserImpl;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//---------------------------------------------------------------------------------------



/**
 
 <p> The <code>CommandDirective</code> class represents an xun:update
 XML tag. The tag represents one of the update commands specified in
 the XML Update Language specification.  It could also be an implicit
 variable assignment as a result of an xupdate:variable command. </p>
 
 */
class CommandDirective extends UpdateDirective implements NamespaceConstants
{
    //---------------------------------------------------------
    // Private Constants
    //---------------------------------------------------------
    /**
    The attribute name/value in an XUpdate command that specifies whether or not the 
    execution of that command depends on actually finding nodes to update. 
    */
    private final static String RESULTS_MUST_EXIST_ATTRIBUTE = "mustExist";

    //---------------------------------------------
    // Debug logging enablement. 
    //---------------------------------------------
    private final static String DEBUG_ATTRIBUTE = "debug";
    private final static Log s_log = LogFactory.getLog("XUpdate");

    
    //---------------------------------------------------------
    // Private Members
    //---------------------------------------------------------

    private String _selectAttr = null;

    /**
    An XPath object that represents the xupdate:select portion of the 
    tag. Note that this object may be null. In those situations, the 
    xupdate:select field either contains a pound symbol (#) or a 
    dollar sign ($).
    */
    private XPath _xpathQuery = null;

    /**
    The list of nodes that are the result of the evaluation of 
    the XPath select. 
    */
    private Vector _xpathQueryResults = null;

    /**
    The list of nodes that form the command arguments. For example, in: 
    
    <xupdate:insert-after select="works">
        <title>My title</title>
    </xupdate:insert-after>
    
    The command arguments are: 
        <title>My title</title>
        
    Also note the <xupdate:update> is composed of several sub-updates. 
    and that each sub-update may in turn be composed of several command 
    arguments. As such, the command arguments may be nested XUpdate 
    commands that are evaluated when the arguments are applied. 
    */
    private Vector _commandArguments = null;

    /**
    Specifies whether this command must modify existing nodes or not. 
    */
    private boolean _selectMustHaveResults = false;

    /**
     Specifies whether this command and all of its subcommands should
     be traced for debugging.
     */
    private boolean _debug = false;

    /**
     Specifies whether the debug attibute was set for this command and
     all of its subcommands.
     */
    private boolean _debugSetExplicitly = false;

    /**
    The list of nodes that are created as a result of an xupdate:clone
    operation. 
    */
    private Vector _clones = null;




    //---------------------------------------------------------

    /**
     
    <p>Creates a CommandDirective from an existing XML Element. If an
    error occurs during parsing, a throw is made.  Depending whether
    this is eventually used as part of an <b>update</b> or
    <b>variable</b> directive, the use of this command directive 
    will vary slightly.</p>
     
    @param         directiveElement An Element class used to derive
                   the command parameters from.
     
    @exception     UpdateException Thrown if the input tag was invalid,
                   or the structural definition of the element is
                   invalid.
     
    */
    CommandDirective(Element directiveElement) throws UpdateException
    {
        super(directiveElement);

        //---------------------------------------------------------
        // Process the xupdate:select tag.
        //---------------------------------------------------------
        if ((getType() != VALUE_OF)
            && (getType() != CREATE_DOCUMENT))
        {
            // VALUE_OF reads its target from the name attribute and CREATE_DOCUMENT is returned from execute
            // before any select is evaluated, so only the other types need a select.
            this._selectAttr = directiveElement.getAttribute("select");
            if ((this._selectAttr == null) || (this._selectAttr.trim().length() == 0))
                throw new UpdateException("invalidUpdateCommand", directiveElement.toString());

            // Selects starting with "$" (variable) or "#" (id lookup) are resolved in
            // evaluateXPathQuery and never compiled. That is why _xpathQuery can be null.
            if (!this._selectAttr.startsWith("$") && !this._selectAttr.startsWith("#"))
                this._xpathQuery = XPathFactory.createXPath(this._selectAttr);
        }

        //---------------------------------------------------------
        // Process the mustExist attribute, if present. 
        //---------------------------------------------------------
        String mustExist = directiveElement.getAttribute(RESULTS_MUST_EXIST_ATTRIBUTE);
        // Boolean.valueOf is true only for "true" in any case, so any other non-blank text turns
        // mustExist off.
        if ((mustExist != null) && (mustExist.trim().length() != 0))
            this._selectMustHaveResults = Boolean.valueOf(mustExist).booleanValue();

        //---------------------------------------------------------
        // Process the debug attribute, if present. 
        //---------------------------------------------------------
        String debug = directiveElement.getAttribute(DEBUG_ATTRIBUTE);
        if ((debug != null) && (debug.trim().length() != 0))
        {
            // Recording that debug was given lets an explicit "false" silence tracing even when
            // the log is at debug level.
            this._debugSetExplicitly = true;
            this._debug = Boolean.valueOf(debug).booleanValue();
        }

        //---------------------------------------------------------
        // Process the rest of the command arguments.
        //---------------------------------------------------------

        this._commandArguments = new Vector();
        // Children are turned into arguments once, at construction. Nested xupdate elements become
        // directives here and are run later, each time the arguments are applied.
        processCommandArguments(directiveElement.getChildren());
    }


    //---------------------------------------------------------

    
    /**
     
    <p>Executes this command given the specified context node and the
    variable collection.</p>
     
    @param         contextNode An Element or a Document which
                   gives the context in which this command should be
                   executed.
     
    @param environment the local environment used for performing the query. 
    @exception     UpdateException Thrown when there is a problem
                   during the execution of this command.  The
                   exception message includes details regarding the
                   problem.
     
    */
    void execute(Object contextNode, Hashtable environment) throws UpdateException
    {
        //---------------------------------------------------------
        // If the command we are dealing with is actually an 
        // <xupdate:update> block, return.
        //---------------------------------------------------------
        if (getType() == CREATE_DOCUMENT)
            return;

        //---------------------------------------------------------
        // Evaluate the xupdate:select XPath query if it exists.
        //---------------------------------------------------------

        this._xpathQueryResults = evaluateXPathQuery(contextNode, environment);
        if (this._xpathQueryResults == null)
            this._xpathQueryResults = new Vector();

        //---------------------------------------------------------
        // Dump a trace of the evaluated XPath results if debug
        // tracing is enabled for this command, or for logging in
        // general. A specified debug attribute overrides the log
        // level.
        //---------------------------------------------------------
        if (this._debug || (s_log.isDebug() && !this._debugSetExplicitly))
        {
            // When tracing is on, the loop below iterates the results, which are never null here
            // because a null result set has been replaced by an empty one.
            StringBuffer buff = new StringBuffer();
            buff.append("XUpdate <").append(getDirectiveElement().getLocalName())
                .append(" select=\"").append(getDirectiveElement().getAttribute("select"))
                .append("\"> XPath results: \n");

            for (Enumeration e = this._xpathQueryResults.elements(); e.hasMoreElements(); )
            {
                Object next = e.nextElement();
                buff.append("    ").append(next).append("\n");
            }

            // The log level is raised for this one message and then put back. The class lock keeps
            // concurrent commands from restoring each other's level in the wrong order.
            synchronized (CommandDirective.class)
            {
                boolean wasDebug = s_log.isDebug();
                s_log.setDebug(true);
                s_log.debug(buff.toString());
                s_log.setDebug(wasDebug);
            }
        }

        //---------------------------------------------------------
        // Possibly throw an exception if the select attribute did
        // not evaluate to anything, but we are expecting there
        // to be existing nodes that should be modified.
        //---------------------------------------------------------
        if (((this._xpathQueryResults == null) || (this._xpathQueryResults.size() == 0)) &&
            this._selectMustHaveResults)
        {
            throw new UpdateException("zeroResults", this.getDirectiveElement().toString());
        }

        //---------------------------------------------------------
        // Now perform the selected mutation operation. 
        //---------------------------------------------------------

        switch (getType())
        {
            case VARIABLE:
                handleVariableDeclaration(contextNode, environment);
                break;

            // VALUE_OF produces arguments only through evaluateArgumentDirective. Reaching this case
            // leaves the query results set and changes nothing.
            case VALUE_OF:
                // This section handled elsewhere.
                break;

            case INSERT_AFTER:
                handleInsertAfter(contextNode, environment);
                break;

            case INSERT_BEFORE:
                handleInsertBefore(contextNode, environment);
                break;

            case APPEND:
                handleAppend(contextNode, environment);
                break;

            case SET_ATTRIBUTE:
                handleSetAttribute(contextNode, environment);
                break;

            case REPLACE:
                handleReplace(contextNode, environment);
                break;

            case REPLACE_CHILDREN:
                handleReplaceChildren(contextNode, environment);
                break;

            case REMOVE_ELEMENT:
                handleRemoveElement();
                break;

            case INSERT_AT:
                handleInsertAt(contextNode, environment);
                break;

            case REMOVE_ATTRIBUTE:
                handleRemoveAttribute();
                break;

            case CLONE:
                handleClone();
                break;

            default:
                throw new UpdateException("unknownUpdateCommand", this.toString());
        }
    }
    //---------------------------------------------------------




    /**
     
    <p>Retrieve the local xupdate:select query results.</p>
     
    @return        returns the query results, or null if none
                   were evaluated. 
    @see           #evaluateXPathQuery
    */
    Vector getXPathQueryResults()
    {
        return this._xpathQueryResults;
    }
    //---------------------------------------------------------

    
    /**
    
    <p>Retrieve the local clones produced during an xupdate:clone operation. </p>
    
    @return        returns the cloned objects, returns null if no objects were cloned. 
    @see           #handleClone
    */
    Vector getClones()
    {
        return this._clones;
    }
    //---------------------------------------------------------

    


    /**
    
    <p>Handles the clone XUpdate command.</p>
    
    @exception     UpdateException  
    @see           #cloneElementWithClientServerIdMatching
    */
    private void handleClone() throws UpdateException
    {
        // A fresh vector on every run means getClones returns only this run's clones, so each
        // re-evaluation of a clone argument yields new nodes.
        this._clones = new Vector();

        Element directive = this.getDirectiveElement(); 
        // A missing deep attribute gives false, so by default only a shallow clone is made.
        boolean deep = Boolean.valueOf(directive.getAttribute("deep")).booleanValue(); // attribute deep
        for (Enumeration e = this._xpathQueryResults.elements(); e.hasMoreElements(); )
        {
            Object result = e.nextElement();
            if (!(result instanceof Element))
                throw new UpdateException("invalidXpathResultForX", new String[] {result.getClass().getName(), this.toString()});

            Element cloned = cloneElementWithClientServerIdMatching((Element) result, deep, false);
            this._clones.addElement(cloned);
        }
    }
    //---------------------------------------------------------
    
    


    /**
     
    <p>Handles the xupdate:variable variable declaration XUpdate
    command.</p>
     
    @param         contextNode the local evaluation context. 
    @param environment the variables in scope for the local element.  
    @exception     UpdateException    
    */
    private void handleVariableDeclaration(Object contextNode,
                                              Hashtable environment) throws UpdateException
    {
        Element directive = getDirectiveElement();
        String cloneAttr = directive.getAttribute("clone");
        // With clone="true" the variable holds deep copies, so later updates to the original nodes
        // do not show through the variable. Non-element results such as text or attributes are
        // stored as they are.
        if ( cloneAttr != null && cloneAttr.equalsIgnoreCase("true") )
        {
            Vector copy = new Vector();
            for (Enumeration e = this._xpathQueryResults.elements(); e.hasMoreElements(); )
            {
                Object result = e.nextElement();
                if ( result instanceof Element )
                {
                    Element cloned = cloneElementWithClientServerIdMatching((Element) result, true, false);
                    copy.addElement(cloned);
                }else{
                    copy.addElement(result);
                }
            }
            environment.put(getDirectiveElement().getAttribute("name"), copy);
        }else 
        {
            // Without clone the result vector itself is stored, so the variable shares nodes with
            // the document.
            environment.put(getDirectiveElement().getAttribute("name"), this._xpathQueryResults);
        }
    }
    //---------------------------------------------------------
    

    /**
     
    <p>Handles the xupdate:insert-after XUpdate command.</p>
     
    @exception     UpdateException A problem was detected with
                   inserting the command arguments into the query
                   results.
    */
    private void handleInsertAfter(Object contextNode, Hashtable environment)
        throws UpdateException
    {
        // for loop is needed to support mutliple clones.
        // i'm using a for loop instead of the enumerator otherwise
        // the counter don't make sense.
        for (int i = 0; i < this._xpathQueryResults.size(); i++)
        {
            Object result = this._xpathQueryResults.elementAt(i);
            Element parent = null;
            int index = -1;
            if (result instanceof Element)
            {
                parent = ((Element) result).getParent();
                if (parent == null)
                    throw new UpdateException("invalidInsertAfterBecauseOfParent", result.getClass().getName());

                // The insert goes just after the selected node. For example, a node at child
                // position 2 gives an insert index of 3.
                index = parent.getChildren().indexOf(result) + 1;
            }
            else if (result instanceof Text)
            {
                // Text is assumed always to have a parent, unlike the element case, which is
                // checked.
                parent = ((Text) result).getParent();
                index = parent.getChildren().indexOf(result) + 1;
            }
            else if (result instanceof Attribute)
                throw new UpdateException("childrenCantBeAdded", result.getClass().getName());
            else
                throw new UpdateException("invalidInsertAfterBecauseOfParent", result.getClass().getName());

            // Passing i lets insertCommandArgumentsAt use the literal argument elements for the
            // first target and deep copies for every later target.
            insertCommandArgumentsAt(index, parent, contextNode, environment, i);
        }
    }
    //---------------------------------------------------------


    /**
     
    Handles the xupdate:insert-before XUpdate command.
     
    @exception     UpdateException Processing this command is invalid.
    */
    private void handleInsertBefore(Object contextNode, Hashtable environment)
        throws UpdateException
    {
        // for loop is needed to support mutliple clones.
        // i'm using a for loop instead of the enumerator otherwise
        // the counter don't make sense.
        for (int i = 0; i < this._xpathQueryResults.size(); i++)
        {
            Object result = this._xpathQueryResults.elementAt(i);

            Element parent = null;
            if (result instanceof Element)
            {
                parent = ((Element) result).getParent();
                if (parent == null)
                    throw new UpdateException("invalidInsertBeforeBecauseOfParent", result.getClass().getName());
            }
            else if (result instanceof Text)
            {
                parent = ((Text) result).getParent();
            }
            else if (result instanceof Attribute)
                throw new UpdateException("childrenCantBeAdded", result.getClass().getName());
            else
                throw new UpdateException("childrenCantBeAdded", result.getClass().getName());

            // With no offset the arguments land where the selected node was, pushing it to after
            // the inserted run.
            int index = parent.getChildren().indexOf(result); // this is the same for all cases

            insertCommandArgumentsAt(index, parent, contextNode, environment, i);
        }
    }
    //---------------------------------------------------------



    /**
     
    <p>Handles the xupdate:append XUpdate command.</p>
     
    @exception     UpdateException A problem occurred appending the
                   command arguments.
    */
    private void handleAppend(Object contextNode, Hashtable environment) throws UpdateException
    {
        for (int i = 0; i < this._xpathQueryResults.size(); i++)
        {
            Object result = this._xpathQueryResults.elementAt(i);

            //---------------------------------------------------------
            // If the query result is a document, then we pass the 
            // request thru to the common setRootElement function.
            // In that routine, we call back to evaluate arguments by
            // doing an execute of the nested directive (which writes
            // a fixed set of objects to the directive). At that point, we
            // use the fixed set to populate the new root element. 
            //---------------------------------------------------------

            if (result instanceof Document)
            {
                Document doc = (Document)result;

                // A Document target is allowed only while it has no root, and it then takes
                // exactly one argument as its root.
                setRootElement(doc, contextNode, environment, false);
            }
            else if (result instanceof Element)
            {
                // The command arguments could either be a set of Elements or a set of Strings.
                Element resultElement = (Element) result;
                // Passing i makes the second and later targets receive copies, since the same
                // argument node cannot sit under two parents.
                appendCommandArguments(resultElement, contextNode, environment, i);
            }
            else if (result instanceof Text)
                throw new UpdateException("cantBlankToNodeType", new String [] {"append", "Text"});
            else if (result instanceof Attribute)
                throw new UpdateException("cantBlankToNodeType", new String [] {"append", "Attribute"});
            else
                throw new UpdateException("cantBlankToNodeType", new String [] {"append", result.getClass().getName()});
        }
    }
    //---------------------------------------------------------




    private void handleInsertAt(Object contextNode, Hashtable environment) throws UpdateException
    {
        try
        {
            //---------------------------------------------------------
            // Retrieve and convert the index string into an integer. 
            //---------------------------------------------------------

            String indexStr = this.getDirectiveElement().getAttribute("index");
            // A missing or non-numeric index makes the parse throw NumberFormatException, which is
            // wrapped below as invalidIndex.
            int index = (Integer.valueOf(indexStr)).intValue();

            for (int i = 0; i < this._xpathQueryResults.size(); i++)
            {
                Object result = this._xpathQueryResults.elementAt(i);

                //---------------------------------------------------------
                // Treat a document the same as a root element insert, but the 
                // proper index value must be zero (else we throw an exception). 
                //---------------------------------------------------------

                if (result instanceof Document)
                {
                    // A document holds a single root, so only index 0 is meaningful for a Document
                    // target.
                    if (index == 0)
                        setRootElement((Document)result, contextNode, environment, false);
                    else
                        throw new UpdateException("invalidIndex", String.valueOf(index));
                }
                else if (result instanceof Element) 
                {
                    Element resultElement = (Element) result;
                    insertCommandArgumentsAt(index, resultElement, contextNode, environment, i);
                }
                else if (result instanceof Text)
                    throw new UpdateException("cantBlankToNodeType", new String [] {"insertAt", "Text"});
                else if (result instanceof Attribute)
                    throw new UpdateException("cantBlankToNodeType", new String [] {"insertAt", "Attribute"});
                else
                    throw new UpdateException("cantBlankToNodeType", new String [] {"insertAt", result.getClass().getName()});
            }
        }
        catch (NumberFormatException e)
        {
            throw new UpdateException("invalidIndex", e);
        }
    }
    //---------------------------------------------------------



    /**
     
    <p>Handles the xupdate:set-attribute XUpdate command.</p>
     
    @exception     UpdateException A problem occurred setting an
                   attribute.
    */
    private void handleSetAttribute(Object contextNode,
                                       Hashtable environment) throws UpdateException
    {
        // With no arguments there is nothing to set, so the command is rejected before any target
        // is visited.
        if (this._commandArguments.size() <= 0)
            throw new UpdateException("blankCommandExpectsMoreThanXArgs",
                                           this.getDirectiveElement().toString());

        for (Enumeration e = this._xpathQueryResults.elements(); e.hasMoreElements(); )
        {
            Object result = e.nextElement();

            if (!(result instanceof Element))
                throw new UpdateException("cantBlankToNodeType", new String [] {
                    "set an attribute",
                    result.getClass().getName()
                });

            Element resultElement = (Element)result;
            for (Enumeration argsEnum = this._commandArguments.elements(); argsEnum.hasMoreElements(); )
            {
                Object arg = argsEnum.nextElement();
                AttributeDirective directive = null;
                // Only xun:attribute children are accepted. Plain elements or text inside
                // set-attribute are rejected, but attributes set on earlier targets in this run
                // stay set.
                if (arg instanceof AttributeDirective)
                {
                    directive = (AttributeDirective) arg;
                    resultElement.setAttribute(directive.getAttributeName(), directive.getAttributeValue());
                }
                else
                {
                    throw new UpdateException("setAttributeNotAttributeDirective", new String [] {arg.toString(), this.getDirectiveElement().toString()});
                }
            }
        }
    }
    //---------------------------------------------------------




    /**
     
    <p>Handles the xupdate:replace XUpdate command.</p>
     
    @exception     UpdateException A problem occurred during the
                   replace operations.
    */
    private void handleReplace(Object contextNode, Hashtable environment) throws UpdateException
    {
        if (this._commandArguments.size() == 0)
            throw new UpdateException("blankCommandExpectsMoreThanXArgs", new String [] {"replace", "0"});

        for (int i = 0; i < this._xpathQueryResults.size(); i++)
        {
            Object elementObj = this._xpathQueryResults.elementAt(i);

            //---------------------------------------------------------
            // If the element is actually a Text element, then we have to 
            // remove the enclosing text from the parent element. 
            //---------------------------------------------------------

            if (elementObj instanceof Text)
            {
                Text text = (Text) elementObj;
                Element parent = text.getParent();

                // The position is looked up by the text's string value, so an equal string earlier
                // among the siblings is the one matched and removed.
                int index = parent.getChildren().indexOf(text.getText());
                parent.removeChild(text.getText());

                insertCommandArgumentsAt(index, parent, contextNode, environment, i);
            }
            else if (elementObj instanceof Element)
            {
                Element element = (Element) elementObj;
                Element parent = element.getParent();

                // A parentless element is treated as the document root, and forceReplace lets it
                // be swapped even though a root exists.
                if (parent != null)
                {
                    int index  = parent.getChildren().indexOf(element);
                    parent.removeChild(element);
                    insertCommandArgumentsAt(index, parent, contextNode, environment, i);
                }
                else
                    setRootElement(element.getOwnerDocument(), contextNode, environment, true);
            }
            else
                throw new UpdateException("invalidXpathResultForX",
                                               new String [] {elementObj.getClass().getName(), this.toString()});
        }
    }
    //---------------------------------------------------------





    /**
     
    <p>Handles the xupdate:replace-children XUpdate command.</p>
     
    @exception     UpdateException A problem occurred during the
                   replace operations.
    */
    private void handleReplaceChildren(Object contextNode, Hashtable environment) throws UpdateException
    {
        if (this._commandArguments.size() == 0)
            throw new UpdateException("blankCommandExpectsMoreThanXArgs", new String [] {"replace-children", "0"});

        for (int i = 0; i < this._xpathQueryResults.size(); i++)
        {
            Object obj = this._xpathQueryResults.elementAt(i);

            if (obj instanceof Document)
            {
                Document doc = (Document) obj;
                setRootElement(doc, contextNode, environment, true);
            }
            else if (obj instanceof Element)
            {
                Element parent = (Element) obj;
                // The count is taken first and child 0 is removed each time, because the child
                // list shrinks as it is emptied.
                int childCount = parent.getChildCount();
                for (int j = 0; j < childCount; j++)
                    parent.removeChildAt(0);

                insertCommandArgumentsAt(0, parent, contextNode, environment, i);
            }
            else
                throw new UpdateException("invalidXpathResultForX",
                                               new String [] {obj.getClass().getName(), this.toString()});
        }
    }
    //---------------------------------------------------------





    /**
     
    <p>Handles the xupdate:remove XUpdate command.</p>
     
    @exception     UpdateException A problem occurred removing an
                   element.
    */
    private void handleRemoveElement() throws UpdateException
    {
        for (Enumeration e = this._xpathQueryResults.elements(); e.hasMoreElements(); )
        {
            Object element = e.nextElement();
            if (element instanceof Element)
            {
                Element parent = ((Element) element).getParent();
                if (parent != null)
                    parent.removeChild((Element) element);
                else
                {
                    // If this is the root element, clear the document's root.
                    Document doc = ((Element) element).getOwnerDocument();
                    // Removing the root leaves the document empty rather than failing.
                    doc.setRootElement(null);
                }
            }
            else if (element instanceof Text)
            {
                Text text = (Text) element;
                Element parent = text.getParent();
                // Text is removed by value, so the first sibling with equal text goes, which is
                // not necessarily the selected node.
                parent.removeChild(text.getText());
            }
            else
                throw new UpdateException("invalidXpathResultForX", new String [] {element.getClass().getName(), this.toString()});
        }
    }
    //---------------------------------------------------------



    /**
     
    <p>Handles the xupdate:remove-attribute XUpdate command.</p>
     
    @exception     UpdateException An error occurred in removing a
                   particular attribute.
     
    */
    private void handleRemoveAttribute() throws UpdateException
    {
        for (Enumeration e = this._xpathQueryResults.elements(); e.hasMoreElements(); )
        {
            Object result = e.nextElement();
            if (!(result instanceof Attribute))
                throw new UpdateException("invalidXpathResultForX",
                                               new String [] {result.getClass().getName(), this.toString()});

            Attribute attr = (Attribute) result;
            Element parent = attr.getParent();
            // Attributes already detached from an element are skipped silently.
            if (parent != null)
                parent.removeAttribute(attr.getName());
        }
    }
    //---------------------------------------------------------




    private Vector evaluateArgumentDirective(CommandDirective dir, Object contextNode, Hashtable environment) throws UpdateException
    {
        Vector resolvedArgs = new Vector();

        // A VALUE_OF argument must be executed first to fetch the named variable. A missing variable
        // gives an empty list rather than an error.
        if (dir.getType() == VALUE_OF)
        {
            // Since the dir may actually return multiple arguments,
            // we've got to execute the command and dump the set to
            // the new argument set.
            dir.execute(contextNode, environment);
            Vector valueVector = dir.getXPathQueryResults();
            if (valueVector != null)
            {
                for (Enumeration f = valueVector.elements(); f.hasMoreElements(); )
                {
                    Object value = f.nextElement();
                    resolvedArgs.addElement(value);
                }
                
                return resolvedArgs;
            }
        }
        else if (dir.getType() == CLONE)
        {
            // Clone arguments run again on each call and yield new nodes. The return value is the
            // clones vector itself, not a copy.
            dir.execute(contextNode, environment);
            return dir.getClones();
        }
        else
            resolvedArgs.addElement(dir.getDirectiveElement());

        return resolvedArgs;
    }
    //---------------------------------------------------------




    /**
     
    <p>Sets the command arguments to the value specified in
    <code>args</code>.</p>
     
    @param         args The command arguments to set the arguments
                   to.
     
    @exception     UpdateException when an invalid argument has been
                   provided.
     
    */
    private void processCommandArguments(Vector args) throws UpdateException
    {
        // If there are no arguments, then just return.
        if (args == null)
            return;

        for (Enumeration e = args.elements(); e.hasMoreElements(); )
        {
            Object arg = e.nextElement();

            // Strings are kept as text children. Elements outside the xupdate namespace are kept
            // as they are and inserted as literal content.
            if (arg instanceof String)
                this._commandArguments.addElement(arg);
            else if (arg instanceof Element)
            {
                // Elements found in the command arguments that are not
                // part of the XUpdate namespace are blindly copied over.
                // Elements found in the command arguments that are part of the
                // xupdate namespace are added as CommandDirectives to allow
                // for iterative execution.

                Element elementArg = (Element) arg;
                if ( "http://obnonor.com/xupdate".equals(elementArg.getNamespaceUri()) )
                {
                    int tag = UpdateDirective.getDirectiveTypeAsInt(elementArg.getLocalName());
                    // ATTRIBUTE is xun:attribute, which holds a name and value rather than a command,
                    // so it gets its own class.
                    if (tag == ATTRIBUTE)
                    {
                        AttributeDirective dir = new AttributeDirective(elementArg);
                        this._commandArguments.addElement(dir);
                    }
                    else
                    {
                        CommandDirective dir = new CommandDirective(elementArg);
                        this._commandArguments.addElement(dir);
                    }
                }
                else
                    this._commandArguments.addElement(elementArg);
            }
            else
                throw new UpdateException("invalidArgType", arg.toString());
        }
    }
    //---------------------------------------------------------




    private void setRootElement(Document doc,
                                   Object contextNode,
                                   Hashtable environment,
                                   boolean forceReplace) throws UpdateException
    {
        Element oldRoot = doc.getRootElement();
        if ((oldRoot != null) && !forceReplace)
            throw new UpdateException("rootMustBeNull", this.toString());

        // A root needs exactly one argument. A directive argument that resolves to several
        // elements sets the root repeatedly, so the last one wins.
        if (this._commandArguments.size() != 1)
            throw new UpdateException("setRootElementExpectsOneArg", this.toString());

        Object arg = this._commandArguments.elementAt(0);

        //-----------------------------------------------------------
        // If the root element is actually a CommandDirective, then we
        // must execute it, and determine the resulting value of the command. 
        //-----------------------------------------------------------
        if (arg instanceof CommandDirective)
        {
            Vector resolvedArgs = evaluateArgumentDirective((CommandDirective) arg, contextNode, environment);
            if (resolvedArgs != null)
            {
                for (Enumeration e2 = resolvedArgs.elements(); e2.hasMoreElements(); )
                {
                    Object resolvedArg = e2.nextElement();

                    if (resolvedArg instanceof Element)
                        doc.setRootElement((Element)resolvedArg);
                    else
                        throw new UpdateException("invalidArgType", arg.getClass().getName());
                }
            }

        }
        else if (arg instanceof Element)
            doc.setRootElement((Element)arg);
        else
            throw new UpdateException("invalidArgType", arg.getClass().getName());
    }
    //---------------------------------------------------------



    private void appendCommandArguments(Element parent,
                                            Object contextNode,
                                            Hashtable environment,
                                            int xpathResultIndex) throws UpdateException
    {
        for (Enumeration e = this._commandArguments.elements(); e.hasMoreElements(); )
        {
            Object arg = e.nextElement();

            //---------------------------------------------------------
            // If the command argument is actually a CommandDirective, we 
            // must re-evaluate it, since it may actually produce a different
            // set of elements on multiple invocations (such as a xupdate:clone
            // or a VPATH expression). 
            //---------------------------------------------------------
            if (arg instanceof CommandDirective)
            {
                Vector resolvedArgs = evaluateArgumentDirective((CommandDirective) arg, contextNode, environment);
                if (resolvedArgs != null)
                {
                    for (Enumeration e2 = resolvedArgs.elements(); e2.hasMoreElements(); )
                    {
                        Object resolvedArg = e2.nextElement();

                        if (resolvedArg instanceof Element)
                            parent.appendChild((Element)resolvedArg);
                        else if (resolvedArg instanceof String)
                            parent.appendChild((String)resolvedArg);
                        else
                            parent.appendChild(resolvedArg.toString());
                    }
                }

            }
            else if (arg instanceof Element)
            {
                // Only the first target gets the original argument node. Later targets get deep
                // copies made through the directive document's parser so ids can be matched.
                if (xpathResultIndex > 0)
                {
                    Element copy = cloneElementWithClientServerIdMatching((Element) arg, true, false);
                    parent.appendChild(copy);
                }
                else
                    parent.appendChild((Element)arg);
            }
            else if (arg instanceof String)
                parent.appendChild((String)arg);
            else
                parent.appendChild(arg.toString());
        }
    }
    //---------------------------------------------------------


    private void insertCommandArgumentsAt(int index,
                                            Element parent,
                                            Object contextNode,
                                            Hashtable environment,
                                            int xpathResultIndex) throws UpdateException
    {
        for (Enumeration e = this._commandArguments.elements(); e.hasMoreElements(); )
        {
            Object arg = e.nextElement();

            //---------------------------------------------------------
            // If the command argument is actually a CommandDirective, we 
            // must re-evaluate it, since it may actually produce a different
            // set of elements on multiple invocations (such as a xupdate:clone
            // or a VPATH expression). 
            //---------------------------------------------------------
            if (arg instanceof CommandDirective)
            {
                Vector resolvedArgs = evaluateArgumentDirective((CommandDirective) arg, contextNode, environment);
                if (resolvedArgs != null)
                {
                    for (Enumeration e2 = resolvedArgs.elements(); e2.hasMoreElements(); )
                    {
                        Object resolvedArg = e2.nextElement();

                        if (resolvedArg instanceof Element)
                        {
                            parent.insertChildAt(index, (Element)resolvedArg);
                            // The index moves forward after each insert to keep the arguments in
                            // their original order. For example, two arguments at index 3 land at
                            // 3 and 4.
                            index++;
                        }
                        else if (resolvedArg instanceof String)
                        {
                            parent.insertChildAt(index, (String)resolvedArg);
                            index++;
                        }
                        else
                        {
                            parent.insertChildAt(index, resolvedArg.toString());
                            index++;
                        }
                    }
                }

            }
            else if (arg instanceof Element)
            {
                if (xpathResultIndex > 0)
                {
                    Element copy = cloneElementWithClientServerIdMatching((Element) arg, true, false);
                    parent.insertChildAt(index, copy);
                }
                else
                {
                    // A failure inserting the original node is raised as an UpdateException.
                    try
                    {
                        parent.insertChildAt(index, (Element)arg);
                    }
                    catch (Exception ex)
                    {
                        throw new UpdateException("childrenCantBeAdded", ex);
                    }
                }
                index++;
            }
            else if (arg instanceof String)
            {
                parent.insertChildAt(index, (String)arg);
                index++;
            }
            else
            {
                parent.insertChildAt(index, arg.toString());
                index++;
            }
        }
    }
    //---------------------------------------------------------









    /**
     
    <p>Evaluates the xupdate:select XPath query on the supplied context node.
    It will also check for the use of local variables, which are represented by an
    expression beginning with the dollar sign. If present, the results of the
    variable are the result of the select. If the select begins with the pound-character,
    the rest of the string is treated as an xml:id, and evaluated accordingly.</p>
     
    @param         contextNode An Element or a Document which
                   forms the local XPath query context.
    @param environment the local variables in scope for the query. 
     
    @exception     UpdateException A problem occurred in the
                   evaluation of the XPath query.
     
    */
    private Vector evaluateXPathQuery(Object contextNode, Hashtable environment)
        throws UpdateException
    {
        Vector xpathQueryResults = null;
        // If the directive is a variable reference, look up its value
        // in the environment by name.
        if (this.getType() == VALUE_OF)
        {
            String varName = this.getDirectiveElement().getAttribute("name");
            // An unknown variable name gives null. Callers treat a null result like an empty one
            // for mustExist.
            xpathQueryResults = (Vector) environment.get(varName);
        }
        else
        {
            if (_selectAttr == null)
                throw new UpdateException("invalidUpdateCommand", toString());
            
            if (this._selectAttr.startsWith("$"))
            {
                String varName = this._selectAttr.substring(1);
                xpathQueryResults = (Vector) environment.get(varName);
            }
            else if (this._selectAttr.startsWith("#"))
            {
                // The id lookup yields at most one element. An unknown id gives an empty vector,
                // not null.
                xpathQueryResults = new Vector(1);
                Document doc = null;
                if (contextNode instanceof Document)
                    doc = (Document) contextNode;
                else if (contextNode instanceof Element)
                    doc = ((Element) contextNode).getOwnerDocument();
                else
                    throw new UpdateException("invalidContextType", new String [] {contextNode.getClass().getName(), this.toString()});

                Element el = doc.getElementById(this._selectAttr.substring(1));
                if (el != null)
                    xpathQueryResults.addElement(el);
            }
            //---------------------------------------------------------
            // Else, just attempt to evaluate the query as an XPath query.
            //---------------------------------------------------------
            else if (this._xpathQuery != null)
            {
                if (contextNode instanceof Document)
                    xpathQueryResults = this._xpathQuery.evaluate((Document)contextNode);
                else if (contextNode instanceof Element)
                    xpathQueryResults = this._xpathQuery.evaluate((Element)contextNode);
                else if (contextNode instanceof Vector)
                    xpathQueryResults = this._xpathQuery.evaluate((Vector)contextNode);
                else
                    throw new UpdateException("invalidContextType",
                                                   new String []{contextNode.getClass().getName(), this.toString()});
            }
        }
        return xpathQueryResults;
    }
    //---------------------------------------------------------




    private Element cloneElementWithClientServerIdMatching( Element source, 
                                                    boolean deep,
                                                    boolean withIds)
    {    
        // Cloning borrows the parser of the xupdate document, so that document must be a
        // DocumentImpl and the source an ElementImpl, or the casts fail.
        DocumentImpl xupdateDoc = (DocumentImpl) getDirectiveElement().getOwnerDocument();
        ParserImpl parser = 
            (ParserImpl) xupdateDoc.getParser();
        return ((ElementImpl)source).cloneWithIdMatching(parser, deep, withIds);
    }   
    //---------------------------------------------------------
    
}
	
//---------------------------------------------------------------------------------------
