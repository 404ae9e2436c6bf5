/*
 * Forwards a session's document registrations and unregistrations to the node that backs the
 * session up. createMessage turns each event into a DocumentEventMessage carrying the serialized
 * document, its location and an event id. The message is then sent as XML on the topic
 * "document.evt.<sessionId>" through a dispatcher shared by all instances. Nothing is sent while
 * the session has no backup node, and a failed send puts the document on the backup
 * synchronization manager's resend list instead. resendDocument replays one document outside the
 * listener callbacks, and the per-document event id key is shared with DomEventDispatcher.
 */
package com.obnonor.server.xml.events;

import com.obnonor.server.clustering.appnode.AppNodeImpl;
import com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager;
import com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager;
import com.obnonor.server.clustering.util.NamedEventIdProvider;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.Token;
import com.obnonor.server.xml.ServerDocumentRegistry;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.events.DocumentEvent;
import com.obnonor.xml.events.DocumentListener;

/**
 * Receives DocumentEvents (onDocumentRegistered(), onDocumentUnregistered())
 * whenever a document is registered or unregistered within the session and
 * forwards them to the session's backup node.
 */
public class DocumentEventDispatcher
	implements DocumentListener, DocumentConstants
{
	private ServerSession _session = null;
	private Topic _topic = null;
	private static BackupAssignmentManager s_backupAssignmentManager = null;
	private static BackupSynchronizationManager s_syncManager = null;
	/**
	 * Shared by every instance and set by the first constructor call; the static send path uses
	 * it.
	 */
	private static Dispatcher s_dispatcher = null;

	/**
	 * Create a unique name to identify a document event.
	 */
	public static String createDocumentEventName(String sessionId,
												 String documentName)
	{
		// The parts are joined with no separator, so session "s1" and document "orders" give
		// "s1document.evtorders". NamedEventIdProvider keeps the document's event ids under this
		// key.
		return sessionId + DOCUMENT_EVENT_PREFIX + documentName;
	}

	public static void resendDocument(String docName,
									  Document doc,
									  ServerSession session)
	{
		// This is the same topic the constructor builds for the session.
		Topic topic = new Topic(DOCUMENT_EVENT_PREFIX + "." + session.getSessionId());

		DocumentLocation location = null;
		ServerDocumentRegistry registry =
			(ServerDocumentRegistry)session.getDocumentRegistry();

		// A name registered in neither way leaves location null, which createMessage turns into an
		// empty location string.
		if(registry.isRegisteredForServerOnly(docName))
		{
			location = DocumentLocation.SERVER;
		}
		else if(registry.isRegisteredForClientAndServer(docName))
		{
			location = DocumentLocation.CLIENT_AND_SERVER_SHARED;
		}

		DocumentEvent event = new DocumentEvent(docName, doc, location);

		String eventType = DOCUMENT_REGISTERED;
		// A null document is sent as an unregistration.
		if(doc == null)
		{
			eventType = DOCUMENT_UNREGISTERED;
		}
		dispatchEvent(event, eventType, session, topic);
	}

	public static DocumentEventMessage createMessage(DocumentEvent event, String eventType, ServerSession session)
	{
		DocumentEventMessage eventMsg = null;

		String documentXml = null;
		long eventId = -1;
		Document document = event.getDocument();
		String docName = event.getDocumentName();
		String sessionId = session.getSessionId();
		String eventName = createDocumentEventName(sessionId, docName);

		if(document != null)
		{
			// We synchronize on the document so that the DOM does not change
			// while we are serializing it out.
			synchronized(document.getDomSynchronizationObject())
			{
				// The id is read inside the same lock as the serialization, so it matches the DOM
				// state captured in the XML.
				eventId = NamedEventIdProvider.getCurrentId(eventName);
				documentXml = document.toXml(false);
			}
		}
		else
		{
			// With no document, the id stays -1, the XML stays null and the document's id counter
			// is dropped.
			NamedEventIdProvider.remove(eventName);
		}

		DocumentLocation docLocation = event.getDocumentLocation();
		String location = "";

		if(docLocation != null)
		{
			location = docLocation.getLocation();
		}

		// An unregistration drops the counter even when a document was supplied.
		if(DOCUMENT_UNREGISTERED.equals(eventType))
		{
			NamedEventIdProvider.remove(eventName);
		}

		eventMsg = new DocumentEventMessage(docName, documentXml, location,
											sessionId, eventType, eventId);

		return eventMsg;
	}

	private synchronized static BackupAssignmentManager getBackupAssignmentManager()
	{
		// The service is looked up from ServiceManager on first use and cached; the method lock
		// keeps concurrent first calls to one lookup.
		if(s_backupAssignmentManager == null)
		{
			s_backupAssignmentManager =
				(BackupAssignmentManager)ServiceManager.getServiceByInterface(
					backupAssignmentManagerClass == null ? (backupAssignmentManagerClass = classForName("com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager")) : backupAssignmentManagerClass
                );
		}

		return s_backupAssignmentManager;
	}

	private synchronized static BackupSynchronizationManager getBackupSynchronizationManager()
	{
		if(s_syncManager == null)
		{
			s_syncManager =
				(BackupSynchronizationManager)ServiceManager.getServiceByInterface(
					backupSynchronizationManagerClass == null ? (backupSynchronizationManagerClass = classForName("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager")) : backupSynchronizationManagerClass
                );
		}

		return s_syncManager;
	}

	private static void dispatchEvent(DocumentEvent event, String eventType,
							   ServerSession session, Topic topic)
	{
		try
		{
			BackupAssignmentManager manager = getBackupAssignmentManager();
			String sessionId = session.getSessionId();
			AppNodeImpl backupNode = (AppNodeImpl)manager.getLocalSessionBackupNode(sessionId);

			// Make sure we have a backup node established before sending out
			// the register event.
			if(backupNode != null)
			{
				DocumentEventMessage msg = createMessage(event, eventType, session);

				sendMessageToBackup(msg, backupNode, topic);
			}
		}
		catch(Throwable e)
		{
			// Any failure is logged here and not rethrown, so the registration callbacks and
			// resendDocument return normally.
			s_log.exception(e);
		}
	}

	private static void sendMessageToBackup(DocumentEventMessage eventMsg,
											AppNodeImpl backupNode, Topic topic)
	{
		Token tok = s_perfMeter.start("DocumentEventDispatcher.sendMessageToBackup()");

		String sessionId = eventMsg.getSessionId();
		String documentName = eventMsg.getDocumentName();
		// This is set only after dispatch returns. If anything before that throws, the finally
		// block queues the document for a resend, and the exception still propagates to
		// dispatchEvent.
		boolean success = false;

		try
		{
			Message msg = new Message(backupNode.getApplication(),
									  topic, eventMsg.toXml());
			s_dispatcher.dispatch(msg);
			success = true;
		}
		catch(MessageDispatchException e)
		{
			s_log.exception(e);
		}
		finally
		{
			if(!success)
			{
				// Placed on a list to sync up with the backup when a cluster
				// change occurs.
				getBackupSynchronizationManager().addDocumentToResendList(
					sessionId, documentName);
			}

			s_perfMeter.stop(tok);
		}
	}

	public DocumentEventDispatcher(ServerSession session)
	{
		_session = session;

		// The first instance creates the shared dispatcher from the "DocumentEvents" factory;
		// later instances reuse it.
		if(s_dispatcher == null)
		{
			MessagingFactory factory =
				MessagingFactory.getFactory(DOCUMENT_EVENT_FACTORY_NAME);

			s_dispatcher = factory.getDispatcher();
		}

		_topic = new Topic(DOCUMENT_EVENT_PREFIX + "." + session.getSessionId());
	}

	/**
	 * Sends a registered event for the session's document, timed by the performance meter.
	 */
	public void onDocumentRegistered(DocumentEvent event)
	{
		Token tok = s_perfMeter.start("onDocumentRegistered()");
		try
		{
			dispatchEvent(event, DOCUMENT_REGISTERED, _session, _topic);
		}
		finally
		{
			s_perfMeter.stop(tok);
		}
	}

	public void onDocumentUnregistered(DocumentEvent event)
	{
		Token tok = s_perfMeter.start("onDocumentUnregistered()");
		try
		{
			dispatchEvent(event, DOCUMENT_UNREGISTERED, _session, _topic);
		}
		finally
		{
			s_perfMeter.stop(tok);
		}
	}

	// Lazily resolved service interface classes.
	static Class backupSynchronizationManagerClass, backupAssignmentManagerClass;
	/**
	 * Resolves a service interface by name for the lookups above, turning ClassNotFoundException
	 * into NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
