/*
 * Handles a command that removes a named document from the server-side document registry, raising
 * DocumentRegistrationException with a message key when the name attribute is missing or the
 * registry is not a ServerDocumentRegistry.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ProtocolExecutor;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

public class UnregisterDocumentExecutor extends ProtocolExecutor
{

	public void executeCommand(Element commandElement, DocumentRegistry docRegistry) throws ObnonorException
	{
		String documentName = commandElement.getAttribute("name");
		if (documentName == null)
		{
			throw new DocumentRegistrationException("malformedCommand", commandElement.toString());
		}

		// Only the server registry subclass offers unregisterDocument, so any other registry type
		// is rejected before the cast.
		if (!(docRegistry instanceof ServerDocumentRegistry))
		{
			throw new DocumentRegistrationException("wrongDocRegistryInstance", docRegistry.getClass().getName());
		}

		((ServerDocumentRegistry)docRegistry).unregisterDocument(documentName, true);
	}
}
