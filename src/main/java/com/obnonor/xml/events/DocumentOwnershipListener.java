/*
 * Callbacks for an object being added to and removed from a Document, which is passed to each.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Document;

public interface DocumentOwnershipListener
{
	public void onAddedToDocument(Document element);
	public void onRemovedFromDocument(Document element);
}
