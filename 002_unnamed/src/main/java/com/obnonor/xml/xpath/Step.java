package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One location step of the form axis::name[pred]...; parsed once at construction and evaluated
 * against the node set produced by the previous step.
 */
public class Step{
	private String _unparsedStep = null;
	private String _axisName = null;
	private String _nameFilter = null;
	private Vector _predicates = null;
	private Predicate _function = null;
	private String _prefixFilter = null;
	
	public Step(String src){
		_unparsedStep = src;
		parse();
	}
	
	/**
	 * Returns the nodes reached from every node in nodeSet, with no node added twice, in the order
	 * the axes yield them.
	 */
	public Vector evaluate(Vector nodeSet){
		Hashtable context = new Hashtable();
		Vector resultSet = new XPathResult();
		Enumeration nodeSetEnum;
		
		//special case where evaluation yields a value not a node or collection of nodes
		if (_function != null){
			// A step that is itself a function call yields values rather than nodes, so the axis
			// walk below is skipped entirely.
			resultSet = handleRawFunction(nodeSet);
			
			//check for other predicates that have to be applied
			if (_predicates != null && _predicates.size()>0){
				resultSet = applyPredicates(resultSet, false);	
			}
			//return result
			return resultSet;
		}
				
		nodeSetEnum = nodeSet.elements();
		boolean inChildAxis = false;	//flag to denote we are in the child axis
		Object lastNode = null;			//last node processed (used to determine when we have hit a new doc or new parent in child axis)
		Predicate p = null;
		int pos = 0;					//current position in axis
		
		//if there are predicates, set the first one to use
		if (_predicates != null && _predicates.size() > 0) p = (Predicate)_predicates.elementAt(0);
		
		//look thru all nodes found by the previous step
		while (nodeSetEnum.hasMoreElements()){
			//get the axis we are using
			Axis axis = getAxis(nodeSetEnum.nextElement());
			pos = 0;
			lastNode = null;
			
			//look through all nodes in the axis we are using to see if any node applies
			while (axis.hasMoreElements()){
				Object node = axis.nextElement();
				Object currentParent = getParent(node);
				
				//check to see if node applies to name filter
				if (accept(node, axis)){
					// Axis type 3 is the child axis, matching the value getAxis gives to
					// "child::".
					inChildAxis = ((axis.getType() == 3) ? true : false);
					
					//track the position; in the child axis it restarts for each new parent
					if (inChildAxis == false || lastNode == null || (inChildAxis == true && lastNode == currentParent)){
						pos++;
					}else if (inChildAxis == true && lastNode != currentParent){
						pos = 1;
					}
					
					//store last node accepted
					lastNode = currentParent;
					
					//if no predicates, then add node to results
					//if we are using a function in a predicate, we have to process ALL nodes in order
					//   meaning, if we have an axis=child:: and func->last() then have to process ALL children
					//   of a single parent to derive the last child in the axis
					if (context.containsKey(node) == false && (p == null || p.requiresLast() == true || p.accept(node, pos, -1))){
						//track nodes we've added to keep from adding duplicates
						context.put(node, this);
						//add node to found node set
						resultSet.addElement(node);
					}
				}
			}
		}//end node set loop
		
		//apply the predicates *if* we had an axis
		//there is a special case where if we have an axis=child:: and
		//  2 or more predicates, we have to re-execute the second and
		//  latter predicates sense the first predicate may have changed
		//  the position and last values of the nodes we have found so far.
		if (p != null && (p.requiresLast() || _predicates.size() > 1)){
			// Only the child axis gets per-parent grouping; for other axes the predicates see one
			// flat node set.
			resultSet = applyPredicates(resultSet, "child::".equals(_axisName));
		}
		
		return resultSet;
	}
	
	/**
	 * Returns the node whose children include current; a root element reports its owner document
	 * so that root siblings still group together. Returns null for documents.
	 */
	private Object getParent(Object current){
		Object currentParent = null;
		if (current instanceof Text) 				currentParent = ((Text)current).getParent();
		else if (current instanceof Attribute) 		currentParent = ((Attribute)current).getParent();
		else if (current instanceof Element){
			currentParent = ((Element)current).getParent();
			if (currentParent == null)	currentParent = ((Element)current).getOwnerDocument();
		}
		return currentParent;
	
	}
	
	/**
	 * Evaluates the function once per input node, passing the 1-based position and the set size,
	 * and flattens Vector results into one list; null results are dropped.
	 */
	private Vector handleRawFunction(Vector nodeSet){
		Vector result = new XPathResult();
		
		//if we have no incoming candidate nodes AND we do NOT require context, then process function
		//otherwise let the evaluation below handle it
		if ((nodeSet == null || nodeSet.size()==0) && _function.requiresContext() == false){
			Object value = _function.evaluate(null, 0, 0);
			result.addElement(value);
		}else if (nodeSet != null){
			Enumeration nodeSetEnum = nodeSet.elements();
			int pos = 1;
			while (nodeSetEnum.hasMoreElements()){
				Object value = _function.evaluate(nodeSetEnum.nextElement(), pos, nodeSet.size());
				if (value != null){
					if (value instanceof Vector){
						Enumeration e = ((Vector)value).elements();
						while (e.hasMoreElements()) result.addElement(e.nextElement());
					}else{
						result.addElement(value);
					}
				}
				pos++;
			}
		}
		return result;
	}
		
	/**
	 * Runs every predicate in order over nodeSet, each filtering the output of the one before;
	 * stops early once nothing is left.
	 */
	private Vector applyPredicates(Vector nodeSet, boolean inChildAxis){
		Vector resultSet = nodeSet;
		
		for (int i=0; i < _predicates.size(); i++){
			Predicate p = (Predicate)_predicates.elementAt(i);
			//special case -- we skip applying the first predicate when no
			//  function is used (evaluate() has already applied it)
			//  BUT, we do need to apply it if it uses the last() function
			if (i == 0 && _function == null && p.requiresLast() == false) continue;
			
			//special case -- we have a predicate with the last() function
			//  applied to a child axis and possibly another preceding axis
			//  on the left of this step.  We have to make sure we are evaluting
			//  the last() in the context of a single parent, not all children found
			//  so far which is what happens if we only have the child::axis,
			//  e.g. /a/b/c[last()], BUT /a/c/d[/a/c/@id = 1]/b[last()] would work 
			//  properly
			if (i == 0 && inChildAxis && p.requiresLast() == true){
				resultSet = applyPredicateOneWithLastFuncToChildAxis(resultSet, p);
			}
			
			//apply each predicate to the result set to filter out unwanted nodes
			else resultSet = applyPredicate(p, resultSet, inChildAxis && i==0);
			
			//if no nodes found at any time, just break out
			if (resultSet.size()== 0) break;

			new XPathResult(resultSet.size());
		}
		
		return resultSet;
	}
	
	/**
	 * Splits the step text into predicates, axis, optional prefix and name filter. Assumes the
	 * text always contains "::".
	 */
	private void parse(){
		String unparsed = _unparsedStep;
		
		//find anything within [] tags (predicates) and extract them - if we have predicates
		int i = unparsed.indexOf('[');
		// A '[' at index 0 is not treated as a predicate start, since a step must begin with its
		// axis.
		if (i > 0){
			//returns a vector of predicates
			_predicates = getPredicates(unparsed.substring(i));
			
			//get rid of predicates from original string - ongoing processing only goes off of base data
			unparsed = unparsed.substring(0, i);
		}
		
		//find axis
		i = unparsed.indexOf("::");
		// Keeps the "::" in the axis name, e.g. "child::" for "child::a", which is the form
		// getAxis compares against.
		_axisName = unparsed.substring(0, i+2);
		
		//find name filter - child::(name or function) or attribute::(attrname to find)
		_nameFilter = unparsed.substring(i+2);
		
		//look for prefix:name format
		i = _nameFilter.indexOf(":");
		// The colon inside child::id(...) is part of the argument, so id() calls are not split
		// into prefix and name.
		if (i > -1 && (unparsed.startsWith("child::id(") == false || unparsed.endsWith(")") == false)){
			_prefixFilter = _nameFilter.substring(0, i);
			_nameFilter = _nameFilter.substring(i+1);
		}
		
		if (unparsed.startsWith("child::id(") == true && unparsed.endsWith(")") == true){
			//cheat here -- use the extended Predicate() class to handle the id() function
			//  just surround it in [id(someid)] so we can use the existing Predicate code
			_function = new Predicate("["+_nameFilter+"]");
		}
	}
	
	/**
	 * Tests a node against the name filter. Documents and text only match node() or text();
	 * attributes match by name, or by * only on the attribute axis (type 2).
	 */
	private boolean accept(Object current, Axis axis){
		if (current instanceof Document){
			if (axis.getType() != 2 && "node()".equals(_nameFilter)) return true;
			return false;
		}

		if (current instanceof Text) {
			if ("text()".equals(_nameFilter) || "node()".equals(_nameFilter)) return true;
			return false;
		}

		if (current instanceof Attribute){
			Attribute attr = (Attribute)current;
			if (_nameFilter.equals(attr.getName()) || (axis.getType() == 2 && "*".equals(_nameFilter))) return true;
			return false;
		}

		if (current instanceof Element){
			Element elem = (Element)current;
			if (axis.getType() == 2) return false;
			if ("*".equals(_nameFilter) || "node()".equals(_nameFilter)) return true;
			if (_prefixFilter == null){
				return _nameFilter.equals(elem.getLocalName());
			}else{
				return ( _nameFilter.equals(elem.getLocalName()) && _prefixFilter.equals(elem.getPrefix()) );
			}
		}

		// Any node that is not a Document, Text, Attribute or Element is treated as an error
		// rather than silently skipped.
		throw new XPathException("Unknown node type encountered: "+current.getClass().getName());
	}

	/**
	*  Creates the axis named by this step, starting at the specified node.
	*/
	private Axis getAxis(Object start) {
		//return type of axis based on name lookup
		if      ("ancestor::".equals(_axisName))            return new Axis((short) 0, start);
		else if ("ancestor-or-self::".equals(_axisName))    return new Axis((short) 1, start);
		else if ("attribute::".equals(_axisName))           return new Axis((short) 2, start);
		else if ("child::".equals(_axisName))               return new Axis((short) 3, start);
		else if ("descendant::".equals(_axisName))          return new Axis((short) 4, start);
		else if ("descendant-or-self::".equals(_axisName))  return new Axis((short) 5, start);
		else if ("following::".equals(_axisName))          return new Axis((short) 6, start);
		else if ("following-sibling::".equals(_axisName))   return new Axis((short) 7, start);
		else if ("parent::".equals(_axisName))              return new Axis((short) 8, start);
		else if ("preceding::".equals(_axisName))           return new Axis((short) 9, start);
		else if ("preceding-sibling::".equals(_axisName))   return new Axis((short) 10, start);
		else if ("self::".equals(_axisName))               return new Axis((short) 11, start);
		else    throw new XPathException("Unknown axis encountered: " + _axisName);
	}
	
	/**
	* Get all predicates and chained predicates
	* [x][y][z] would be returned as a vector with the predicates [x][y][z] in order
	*/
	private Vector getPredicates(String unparsed){
		// Splits "[x][y][z]" into one Predicate per top-level bracket pair. Brackets inside
		// single-quoted strings and nested brackets stay part of the enclosing predicate.
		Vector result = new XPathResult(5);
		int bracketCounter = 0;
		boolean inString = false;
		StringBuffer sb = new StringBuffer();
		
		//loop thru all characters in string
		for (int i=0; i < unparsed.length(); i++){
			char ch = unparsed.charAt(i);
			sb.append(ch);

			if (ch == '\''){
				if (inString == true){
					//check for escaped quote ' -- if escaped skip it
					if (unparsed.charAt(i-1) != '\\'){
						inString = false;
					}
				}else{
					inString = true;
				}
			}else if (ch == '['){
				if (inString == false) bracketCounter++;
			}else if (ch == ']'){
				if (inString == false) bracketCounter--;
				
				if (bracketCounter == 0){
					result.addElement(new Predicate(sb.toString()));
					sb = new StringBuffer();
				}
			}
		}//end loop

		return result;
	}
	
	/**
	  * Applies the specified predicate to each element of the current working node-set
	*/
	private Vector applyPredicate(Predicate p, Vector nodeSet, boolean inChildAxis){
		int pos = 0;
		Vector result = new XPathResult(nodeSet.size());
		Enumeration nodesEnum = nodeSet.elements();
		Object lastNode = null;
		
		//loop thru current node set and apply predicate to each node in it
		while (nodesEnum.hasMoreElements()) {
			Object node = nodesEnum.nextElement();
			Object currentParent = getParent(node);

			//check for the finding the current parent/child relation (used for working with last())
			if (inChildAxis == false || lastNode == null || (inChildAxis == true && lastNode == currentParent)){
				pos++;
			}else if (inChildAxis == true && lastNode != currentParent){
				pos = 1;
			}

			//apply predicate -- if matched, then we add node to new result
			if (p.accept(node, pos, nodeSet.size())){
				result.addElement(node);
			}
			
			//track the last node we looked at for finding parent/child relations (e.g. /a/b[1]/c/d[2])
			lastNode = currentParent;
		}
		//return results
		return result; 
	}
	
	/**
	* If we have a predicate with the last() function applied to a child axis and possibly 
	*  another preceding axis on the left of this step.  We have to make sure we are evaluating
	*  the last() in the context of a single parent, not all children found
	*  so far which is what happens if we only have the child::axis,
	*  e.g. /a/b/c[last()], BUT /a/c/d[/a/c/@id = 1]/b[last()] would work 
	*  properly
	* @param nodeSet is the set of nodes currently found
	* @param p is the predicate we are applying (note it uses last())
	* @return the final set of found nodes after applying the predicate
	*/
	private Vector applyPredicateOneWithLastFuncToChildAxis(Vector nodeSet, Predicate p){
		Vector results = new XPathResult(nodeSet.size());
		
		Vector currentResultSet = new XPathResult();
		// Groups runs of adjacent nodes sharing a parent, so last() means the size of that run.
		// For example, parents A,A,B give sizes 2,2,1.
		for (int i=0; i < nodeSet.size(); i++){
			//get next node and its parent for this iteration
			Object node = nodeSet.elementAt(i);
			currentResultSet.addElement(node);
			Object currentParent = getParent(node);
			
			//find the following nodes that share this parent
			for (int j=i+1; j < nodeSet.size(); j++){
				// i moves along with j so that the outer loop resumes at the first node of the
				// next group; the decrement on a mismatch undoes the advance for that node.
				i++;
				Object node2 = nodeSet.elementAt(j);
				Object currentParent2 = getParent(node2);
				if (currentParent2 != currentParent){
					i--;
					break;
				}else{
					currentResultSet.addElement(node2);
				}
			}
			//test predicate for all nodes in current group
			int pos = 1;
			Enumeration e = currentResultSet.elements();
			while (e.hasMoreElements()){
				Object node2 = e.nextElement();
				if (p.accept(node2, pos, currentResultSet.size()) == true) results.addElement(node2);
				pos++;
			}
			
			//change set
			currentResultSet = new XPathResult();
		}
		
		return results;
	}
}
