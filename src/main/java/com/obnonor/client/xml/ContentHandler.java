package com.obnonor.client.xml;

import com.obnonor.xml.Element;

/**
 * Receives XML element content.
 */
public
interface ContentHandler
{
	/**
	 * Called with one element; what is done with it is up to the implementation.
	 */
	void handleContent(Element value);
}
