/*
 * Registers an XML document that arrives as text inside a register-document command.
 * executeCommand reads the name and location attributes, requires the first child to be a String
 * holding the document XML, and parses it. It then picks the registration by location: "server"
 * registers in the given registry under DocumentLocation.SERVER, and "both" requires a
 * ServerDocumentRegistry and registers as CLIENT_AND_SERVER_SHARED. "client" or any other value
 * raises DocumentRegistrationException.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ProtocolExecutor;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

/**
 *
 * A <code>ProtocolExecutor</code> that is used to
 * register XML Documents.
 *
 * <pre><code>
 * &lt;register-document name="mydoc" location="server"&gt;
 *     &lt;![CDATA[
 *     &lt;document&gt;
 *         &lt;window name="mywindow"&gt;
 *              ...
 *         &lt;/window&gt;
 *     &lt;/document&gt;
 *     ]]&gt;
 * &lt;/register-document&gt;
 * </code></pre>
 *
 */
public class RegisterDocumentExecutor extends ProtocolExecutor {
    /**
     * Default constructor.
     */
    public RegisterDocumentExecutor() {
        super();
    }

    /**
     * Executes the operation for the given command on the given
     * document registry.
     * @param command    The command to execute.
     * @param registry   The document registry on which registration
     *                   is performed.
     * @throws DocumentRegistrationException
     */
    public void executeCommand(Element command, DocumentRegistry registry)
            throws ObnonorException {
        // Both attributes are required, and a missing one ends the call with malformedCommand
        // carrying the command text.
        String documentName = command.getAttribute("name");
        String location     = command.getAttribute("location");

        if ((documentName==null) || (location==null)) {
            throw new DocumentRegistrationException("malformedCommand", command.toString());
        }
        else if ((command.getChildAt(0)==null) || !(command.getChildAt(0) instanceof String)) {
            // The first child must exist and be a String, such as the CDATA text of the command;
            // an element child is rejected here.
            throw new DocumentRegistrationException("malformedCommand", command.toString());
        }

        String documentXml = (String) command.getChildAt(0);
        Document document = ParserFactory.getParser().parseXml(documentXml);

        // The comparison is case-sensitive, so "Client" does not match this branch and later falls
        // through to malformedCommand.
        if ("client".equals(location)) {
            throw new DocumentRegistrationException("cannotRegisterClientDocument",
                                                    documentName);
        }
        else {
            // The registry type is checked before the location is split, so a plain registry is
            // rejected even when the location is "server".
            if (!(registry instanceof ServerDocumentRegistry)) {
                throw new DocumentRegistrationException("wrongDocRegistryInstance",
                                                        registry.getClass().getName());
            }

            if ("both".equals(location)) {
                  ServerDocumentRegistry sregistry = (ServerDocumentRegistry) registry;
                  // The cast gives access to the overload that takes an extra boolean, passed here
                  // as true.
                  sregistry.registerDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED,
                                            documentName, document, true);
            }
            else if ("server".equals(location)) {
                registry.registerDocument(DocumentLocation.SERVER,
                                          documentName, document);
            }
            else {
                // Any location other than client, both or server ends up here.
                throw new DocumentRegistrationException("malformedCommand", command.toString());
            }
        }
    }
}
