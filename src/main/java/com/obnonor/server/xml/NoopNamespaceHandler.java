package com.obnonor.server.xml;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;

/**
 * This NamespaceHandler accepts every tag and does nothing with it, so
 * that documents can be parsed without any component being acted upon.
 */
public class NoopNamespaceHandler extends NamespaceHandler
{
	/**
	 * Always returns true.
	 * @see com.obnonor.xml.NamespaceHandler#isTagHandled(java.lang.String)
	 */
	public boolean isTagHandled(String tagName) {
		// Claiming every tag means no other handler sees it, so documents parse with no components
		// acted upon.
		return true;
	}
	
	/**
	 * Does nothing.
	 * @see com.obnonor.xml.NamespaceHandler#receiveDispatch(com.obnonor.xml.Element, com.obnonor.xml.DocumentRegistry)
	 */
	public void receiveDispatch(Element element, DocumentRegistry registry) 
		throws ObnonorException
	{
		// Do nothing, there is to be no action taken on the server.
	}
}
