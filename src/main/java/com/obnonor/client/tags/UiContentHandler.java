/*
 * Handles the "nxml" UI document. The constructor registers it with this handler under that name.
 * Before-add and before-remove structure events on the root node are refused by throwing
 * ChangeRejectedException; all other structure changes go to PluginDocumentHandler.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.events.StructureChangeEvent;

/**
 * Document handler for the "nxml" UI document tree. Changes to the root
 * node are rejected.
 */
public class UiContentHandler extends PluginDocumentHandler
{
	public UiContentHandler(DocumentRegistry provider, McoContainer beanContainer, ClientSessionImpl clientSession)
	{
		super(clientSession);

		addDocument(provider.findDocument("nxml"), "nxml");

	}

	public void beforeChildAdded(StructureChangeEvent e)
	{
		if (e.getType() == StructureChangeEvent.ROOT_NODE)
		{
			// Throwing here vetoes the change before the child is added.
			throw new com.obnonor.xml.events.ChangeRejectedException("rootNodeChangeDisallowed", e);
		} else
		{
			super.beforeChildAdded(e);
		}
	}

	public void beforeChildRemoved(StructureChangeEvent e)
	{
		if (e.getType() == StructureChangeEvent.ROOT_NODE)
		{
			throw new com.obnonor.xml.events.ChangeRejectedException("rootNodeChangeDisallowed", e);
		} else
		{
			super.beforeChildRemoved(e);
		}
	}
}
