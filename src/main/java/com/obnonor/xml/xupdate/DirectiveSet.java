package com.obnonor.xml.xupdate;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DirectiveSet performs the following:
 * 1) builds a command directive for each child of the XUpdate root element
 * 2) executes the directives in order against a context
 *
 */
class DirectiveSet {
	/**
	 * Holds one directive per child element, in document order; execute relies on that order.
	 */
	private Vector _directives;

	/**
	 * @param updatesDoc The root element of this document better be the XUpdate namespace root (ie. "modifications")
	 */
	DirectiveSet(Document updatesDoc) throws UpdateException {
		Element root = updatesDoc.getRootElement();
		_directives = new Vector();
		createDirectives(root.getChildren());
	}

	DirectiveSet(Element xupdatesRootElement) throws UpdateException {
		_directives = new Vector();
		createDirectives(xupdatesRootElement.getChildren());
	}

	/**
	 * A fresh environment is made per call, so variables bound by one directive are visible to
	 * later directives in the same run only.
	 */
	void execute(Object context) throws UpdateException {
		Vector directives = getDirectives();
		Hashtable environment = new Hashtable();

		for (Enumeration e = directives.elements(); e.hasMoreElements();) {
			UpdateDirective directive = (UpdateDirective) e.nextElement();

			// Only CommandDirective instances are run; anything else aborts the whole run, leaving
			// earlier directives already applied.
			if (!(directive instanceof CommandDirective)) {
				throw new UpdateException(UpdateException.INVALID_DIRECTIVE_TYPE, directive.toString());
			}
			((CommandDirective) directive).execute(context, environment);
		}
	}

	/**
	 * Assumes at least one directive; an empty modifications element makes elementAt(0) throw
	 * ArrayIndexOutOfBoundsException.
	 */
	boolean isFirstDirectiveCreateDocument() {
		UpdateDirective directive = (UpdateDirective) _directives.elementAt(0);
		return directive.getType() == UpdateDirective.CREATE_DOCUMENT;
	}

	private Vector getDirectives() {
		return _directives;
	}

	private void createDirectives(Vector directiveElements) throws UpdateException {
		for (Enumeration e = directiveElements.elements(); e.hasMoreElements();) {
			Element directiveElement = (Element) e.nextElement();
			// An unknown directive name throws UpdateException here, so construction fails before
			// anything is executed.
			UpdateDirective directive = new CommandDirective(directiveElement);
			_directives.addElement(directive);

		}
	}
}
