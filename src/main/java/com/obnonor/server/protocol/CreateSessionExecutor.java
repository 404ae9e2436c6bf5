/*
 * Defines a protocol executor whose command handler deliberately does nothing, so executing the
 * command has no effect.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ProtocolExecutor;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

/**
 * Not a functioning class.
 */
public class CreateSessionExecutor extends ProtocolExecutor
{

	public void executeCommand(Element element, DocumentRegistry registry) throws ObnonorException
	{
		// nothing to do
	}

}
