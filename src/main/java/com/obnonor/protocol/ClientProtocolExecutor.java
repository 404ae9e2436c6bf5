/*
 * Dispatches each protocol command element from the host, by its local name, to a private handler
 * that acts on the client session, its net service or the DocumentHandler registry. The entry
 * point is executeCommand(Element, DocumentRegistry), which casts the registry to DocumentHandler
 * and fetches the client session, so no handler runs without a session. Names that match no
 * built-in command go to the protected three-argument executeCommand hook, which does nothing
 * here. Handlers that need attributes read them through validateAttribute, which throws
 * ClientProtocolException with the attribute name and the runtime class name when one is absent.
 */
package com.obnonor.protocol;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.displayservice.impl.DisplayServiceImpl;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.session.SessionConfig;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

/**
 * Parse protocol elements received from the host.
 * Subclasses can handle further commands by overriding
 * executeCommand(Element, DocumentRegistry, ClientSession).
 */
public class ClientProtocolExecutor extends ProtocolExecutor {

	/**
	 * Executes the parsed XML message sent from the server.
	 */
	public void executeCommand(Element message, DocumentRegistry registry) throws ObnonorException {
    // The registry must be a DocumentHandler: any other registry fails this cast with
    // ClassCastException before the session check is reached.
    DocumentHandler handler = (DocumentHandler)registry; 
		ClientSession session = handler.getClientSession();
		// A null session aborts every command, even the ones that are otherwise ignored, such as
		// ping and flush, with FAILED_TO_GET_VALID_SESSION.
		if (session != null) {
			// Local names are compared case-sensitively with equals, so "Ping" does not match
			// "ping" and falls through to the subclass hook.
			if (message.getLocalName().equals("close-push-connection")) {
				executeCommandClosePush(message, registry, session);
			} else if (message.getLocalName().equals("open-push-connection")) {
				executeCommandOpenPush(message, registry, session);
			} else if (message.getLocalName().equals("ping")) {
				executeCommandPing(message, registry, session);
			} else if (message.getLocalName().equals("ping-reply")) {
				executeCommandPingReply(message, registry, session);
			} else if (message.getLocalName().equals("register-document")) {
				executeCommandRegisterDataset(message, registry, session);		
			}  else if (message.getLocalName().equals("session-configuration")) {
				executeCommandSessionConfiguration(message, registry, session);						
			} else if (message.getLocalName().equals("session-failedover")) {
				executeCommandSessionFailedover(message, registry, session);				
			} else if (message.getLocalName().equals("session-rejected")) {
				executeCommandSessionRejected(message, registry, session);				
			}  else if (message.getLocalName().equals("session-timeout")) {
				executeCommandTimeout(message, registry, session);
			} else if (message.getLocalName().equals("unregister-document")) {
				executeCommandUnregisterDataset(message, registry, session);
			} else if (message.getLocalName().equals("flush")) {
				executeCommandFlush(message, registry, session);				
			} else {
				// Any other local name ends up here, so unrecognised commands have no effect
				// unless a subclass overrides the hook.
				executeCommand(message, registry, session);				
			}
		} else {
			throw new ClientProtocolException(ClientProtocolException.FAILED_TO_GET_VALID_SESSION);
		}
	}	    

  /**
   * Executes a command other than the default types; does nothing by default.
   */
  protected void executeCommand(Element message, DocumentRegistry handler, ClientSession session) throws ObnonorException {
  }	
  
	/**
	 * Process the unregister element sent by the server.
	 */
	private void executeCommandUnregisterDataset(Element message,
						DocumentRegistry handler, ClientSession session) throws ObnonorException {
		// The name attribute is required: when it is absent, validateAttribute throws
		// MISSING_ATTRIBUTE with "name" and this object's class name.
		String name = validateAttribute(message, "name", this.getClass().getName());
    DocumentHandler dh = (DocumentHandler) handler;
		dh.commandUnregisterDatasetForClient(name);
	}

	/**
	 * Handle the session timeout. 
	 */
	private void executeCommandTimeout(Element message,
			DocumentRegistry handler, ClientSession session) {
		((ClientSessionImpl)session).handleSessionTimeout();
	}

	/*
	* Handle the session reject. 
	*/
	private void executeCommandSessionRejected(Element message,
	  DocumentRegistry handler, ClientSession session) {
	  ((ClientSessionImpl)session).handleSessionRejected();
	}

	/*
	* Handle the session failover. 
	*/
	private void executeCommandSessionFailedover(Element message,
	  DocumentRegistry handler, ClientSession session) {
	  ((ClientSessionImpl)session).handleSessionFailedover();
	}

	/**
	 * Handle the session configuration message.
	 */
	private void executeCommandSessionConfiguration(Element message,
							DocumentRegistry handler, ClientSession session)
			throws ClientProtocolException {
		//warn about an invalid license
		String nag = message.getAttribute("nag");
		// Only the exact value "true" shows the alert; "TRUE", any other value or a missing
		// attribute skip it.
		if (nag != null && nag.equals("true")) {
			DisplayService ds = session.getDisplayService();
			// The invalid-license flag can only be set on the DisplayServiceImpl implementation,
			// but the modal alert below is shown for any display service.
			if (ds instanceof DisplayServiceImpl) {
				((DisplayServiceImpl) ds).setHadInvalidLicense(true);
			}
			ds.modalAlert(
				  "You are operating with an invalid license",
				  "License Error",
					1,
					new String[] {"OK"},
					new Object[] { new Object() });
		}
		
		// The first child is taken as the configuration element for SessionConfig; when it is
		// null, an exception is thrown and the session keeps its earlier configuration.
		Element child = (Element)message.getChildAt(0);	
		if (child != null) {
			SessionConfig config = new SessionConfig(child);
			((ClientSessionImpl)session).setSessionConfig(config);
		} else {
			throw new ClientProtocolException("Invalid SessionConfiguration data: " + message.getChildAt(0));
		}
	}

	/**
	 * Handle a dataset registration request from the server
	 */
	private void executeCommandRegisterDataset(Element message,
		    DocumentRegistry handler, ClientSession session) throws ObnonorException {
		// Both name and location are checked before any parsing, so a missing attribute fails
		// before the xml content is touched.
		String name = validateAttribute(message, "name", this.getClass().getName());
		String location = validateAttribute(message, "location", this.getClass().getName());
		Document doc = null;
		// The first child is read as the dataset's xml text; when it is null or empty, doc stays
		// null and the dataset is registered with a null Document.
		String textContent = (String)message.getChildAt(0);
		if (textContent != null && textContent.length() > 0) {
			try {
				// A parse failure is rethrown as ClientProtocolException, with the ParserException
				// kept as the cause.
				doc = ParserFactory.getParser().parseXml(textContent);
			} catch (ParserException e) {
				throw new ClientProtocolException("Failed to parse xml as a Document type dataset", e);
			}
		}
    DocumentHandler dh = (DocumentHandler) handler; 
		// Location is compared ignoring case: "both" or "BOTH" registers the dataset through the
		// client-and-server command, "client" registers it only locally, and any other value
		// throws.
		if ("both".equalsIgnoreCase(location)) {
			dh.commandRegisterDatasetForClientAndServer(name, doc);
		} else if ("client".equalsIgnoreCase(location)) {
			dh.registerDatasetForClient(name, doc);
		} else {
			throw new ClientProtocolException("Invalid location value: " + location);
		}
	}

	/**
	 * Ping replies are ignored. 
	 */
	private void executeCommandPingReply(Element message,
		    DocumentRegistry handler, ClientSession session) {
	}

	/**
	 * Pings are ignored. 
	 */
	private void executeCommandPing(Element message, 
		    DocumentRegistry handler, ClientSession session) throws ObnonorException {
  }
  
	/**
	 * The flush command is ignored.
	 */
	private void executeCommandFlush(Element message,
			DocumentRegistry handler, ClientSession session) throws ObnonorException {
	}

	/**
	 * Open the push channel - add the correct status to the session.
	 */
	private void executeCommandOpenPush(Element message,
			DocumentRegistry handler, ClientSession session)
			throws ClientProtocolException {
		// Failures are mapped by type: a java.net.ProtocolException becomes
		// UNSUPPORTED_JVM_FOR_PUSH and any other NetServiceException becomes
		// FAILED_TO_EXECUTE_GENERAL, each with "openPushConnection" as the argument and the
		// original exception as the cause.
		try {
			session.getNetService().openPushConnection();
		} catch (java.net.ProtocolException e) {
			throw new ClientProtocolException(
				ClientProtocolException.UNSUPPORTED_JVM_FOR_PUSH,
				"openPushConnection", e);
		} catch (NetServiceException e) {
			throw new ClientProtocolException(
				ClientProtocolException.FAILED_TO_EXECUTE_GENERAL,
				"openPushConnection", e);
		}
	}

	/**
	 * Validate the attribute, throwing a ClientProtocolException if the
	 * attribute is invalid.
	 */
	protected String validateAttribute(Element message, String attrName,
							String className) throws ObnonorException {
		String value = message.getAttribute(attrName);
		// Only a null value counts as missing: an empty string passes the check and is returned
		// unchanged.
		if (value == null) {
			throw new ClientProtocolException(
				ClientProtocolException.MISSING_ATTRIBUTE,
				new String[]{attrName, className});
		}
		return value;
	}

	/**
	 * Close the push channel.
	 */
	private void executeCommandClosePush(Element message,
			DocumentRegistry handler, ClientSession session) {
		// Closing only calls setClosePushConnection, and only when the NetServiceImpl reports the
		// push connection as open; otherwise the command does nothing.
		if (((NetServiceImpl)session.getNetService()).isPushConnectionOpen()) {
			((NetServiceImpl)session.getNetService()).setClosePushConnection();
		}
	}
}
