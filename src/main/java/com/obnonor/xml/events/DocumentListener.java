/*
 * Callbacks for a document being registered and unregistered, each receiving a DocumentEvent.
 */
package com.obnonor.xml.events;

public interface DocumentListener
{
	public void onDocumentRegistered(DocumentEvent event);
	public void onDocumentUnregistered(DocumentEvent event);
}
