package com.obnonor.macro;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;
import com.obnonor.xml.xupdate.UpdateException;

import java.util.Vector;

/**
 * Base class to save and call macro's
 * 
 * A &lt;macro name="..."/> element defines a macro: its child elements and text
 * are removed, wrapped in an &lt;nxml> element and saved under the given name.
 * The optional "useMessageFormat" attribute selects the FormatChoice.
 * 
 * A &lt;macroCall name="..."/> element calls a saved macro.  Each
 * &lt;parameter/> child supplies one argument, either as nested text or
 * through its "value" attribute.
 */
public abstract class MacroHandler extends NamespaceHandler {

	private static final String MACRO_CALL_TAG = "macroCall";
	private static final String MACRO_DEF_TAG = "macro";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String FORMAT_ATTRIBUTE = "useMessageFormat";
	private static final String PARAMETER_TAG = "parameter";
	private static final String VALUE_ATTRIBUTE = "value";
	private static final Log s_log = LogFactory.getLog("MacroHandler");

	/**
	 * Dispatch the message if it should be handled.
	 * @see com.obnonor.xml.NamespaceHandler#receiveDispatch(Element, DocumentRegistry)
	 */
	public void receiveDispatch(Element message, DocumentRegistry registry) 
	throws ObnonorException {
		//warning: if the elements change too much here, we could
		// use a Strategy pattern (or commands)
		if (MACRO_DEF_TAG.equals(message.getLocalName())) {
			this.defineMacro(message, registry);
		} else if (MACRO_CALL_TAG.equals(message.getLocalName())) {
			this.callMacro(message, registry);				  		  
		} else {
			throw new RuntimeException("The namespace: http://vendor.example/macro" + 
					 "only supports the tags: <" + MACRO_CALL_TAG + "/> and " + 
					 "<" + MACRO_DEF_TAG + "/>.  " + 
					 "The \"" + message.getLocalName() + "\"" +
					 " tag is not supported.");		  
		}
	}

	/**
	 * Return true if the tag is the macroCall or macro.
	 */
	public boolean isTagHandled(String tag) {
		return MACRO_CALL_TAG.equals(tag) || MACRO_DEF_TAG.equals(tag);
	}

	/**
	 * To save the macro, the method in this class extracts
	 * the xml and passes it on via the abstract method signature below.   
	 */
	protected abstract void defineMacro(String name, String xml, DocumentRegistry registry, FormatChoice format) 
	throws ObnonorException;

	/**
	 * Actually call the macro - this is abstract so that the registry can be used for any lookup.
	 */
	protected abstract void callMacro(String name, String[] arguments, DocumentRegistry registry, String id) 
	throws ObnonorException;

	/**
	 * Pull the name, format choice and xml out of the macro element and save the macro.
	 */
	private void defineMacro(Element macro, DocumentRegistry registry) 
	throws ObnonorException {
		// A missing name stops the definition before any children are removed from the element.
		String name = macro.getAttribute(NAME_ATTRIBUTE);
		if (name == null) {
			//name is required
			throw new UpdateException(
					"missingAttribute", new String[] {MACRO_DEF_TAG, NAME_ATTRIBUTE});
		}
		// Stays null when the attribute is absent, so implementations must accept a null choice
		// separate from NO_FORMATTING.
		FormatChoice format = null;
		String formatString = macro.getAttribute(FORMAT_ATTRIBUTE);
		if (formatString != null) {
			// Only the exact lowercase "true" selects formatting; "TRUE", "yes" or any other value
			// gives NO_FORMATTING.
			format = "true".equals(formatString)? 
					FormatChoice.USE_FORMATTING : FormatChoice.NO_FORMATTING;
		}
		// This removes the child elements from the macro element, so it runs only after the name
		// check has passed.
		String xml = getMacroXmlFromElement(macro);
		if (s_log.isDebug()) {
			s_log.debug("MACRO DEFINED: \n" + xml);
		}
		this.defineMacro(name, xml, registry, format);
	}

	/**
	 * Unravel the children of the macro, see the comments on the Class and/or
	 * the #defineMacro(...) method for details about this API.  
	 */
	private final String getMacroXmlFromElement(Element macro) 
	throws ObnonorException {
		// The wrapper keeps the result a single root element even when the macro holds several
		// siblings or only text.
		StringBuffer buff = new StringBuffer("<nxml>");
		//have to use a clone - the children might change with each iteration
		Vector children = (Vector) macro.getChildren().clone();
		for (int i = 0; i < children.size(); i++) {
			Object current = children.elementAt(i);
			if (current instanceof Element) {
				Element child = (Element) current;
				// Elements are detached as they are copied, leaving only text children on the
				// macro element.
				macro.removeChild(child);
				buff.append(child.toXmlWithSimpleAttributeEncodingWithoutAutoAssignedIds(true));
			} else if (current instanceof String) {
				// Text children are escaped as they are appended, so characters the parser decoded
				// stay text in the saved xml.
				buff.append(escapeText((String) current));
			} 
		}
		buff.append("</nxml>");
		return buff.toString();
	}

	/**
	 * Escape the characters that would otherwise be read as markup in xml text.
	 */
	private static String escapeText(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				out.append("&amp;");
			} else if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A Macro call has one "parameter" child element per parameter.  Each parameter
	 * can have a "value" attribute, or can specify its value as nested text.
	 */
	private void callMacro(Element macroCall, DocumentRegistry registry)
	throws ObnonorException {
		// As with a definition, a missing name fails before any arguments are read.
		String name = macroCall.getAttribute(NAME_ATTRIBUTE);
		if (name == null) {
			//name is required
			throw new UpdateException(
					"missingAttribute", new String[] {MACRO_CALL_TAG, NAME_ATTRIBUTE});
		}
		String[] args = getArguments(macroCall);
		// The id may be null when the call element has none.
		this.callMacro(name, args, registry, macroCall.getAttribute("id"));
	}

	/**
	 * Get the arguments from the children in the macro call.
	 */
	private String[] getArguments(Element macroCall) {
		//have to clone the children, the list might change while we iterate through it
		Vector children = (Vector) macroCall.getChildren().clone();
		if (s_log.isDebug()) {
			s_log.debug("Trying to discover " + children.size() + " macro arguments");
		}
		Vector args = new Vector(children.size());
		for (int i = 0; i < children.size(); i++) {
			Object obj = children.elementAt(i);
			if (obj instanceof Element) {
				Element current = (Element) obj;
				if (PARAMETER_TAG.equals(current.getLocalName())) {

					// Nested text wins over the "value" attribute when both are present.
					String value = current.getFirstTextChild();
					if (value == null) {
						value = current.getAttribute(VALUE_ATTRIBUTE);
					}

					// A parameter with neither text nor value is dropped, which shifts later
					// arguments down one position.
					if (value != null) {
						args.addElement(value);
					}
				} else {
					// Unknown children are logged and skipped rather than failing the call; text
					// children are ignored silently.
					s_log.error("Unknown tag as child of macroCall: " + 
							current.toXmlWithoutAutoAssignedIds(true));
				}				
			}
		}
		// Copied into an array in document order, so position i is the i-th usable parameter.
		String[] out = new String[args.size()];
		if (s_log.isDebug()) {
			s_log.debug("Found " + args.size() + " arguments to the macro.");
		}
		for (int i = 0; i < out.length; i++) {
			out[i] = (String) args.elementAt(i);
		}
		return out;
	}
}
