/*
 * Turns DOM changes in one session document into xupdate directives and sends each one to the
 * session's backup node. Each overridden change callback formats a directive from the changed
 * element's "id" attribute and passes it to onChange. onChange takes the next event id for the
 * document and calls dispatchDomEvent only while the session is backed up. dispatchDomEvent wraps
 * the directive with the document name and sends it on a topic carrying the session, document and
 * event id. A failed send puts the document on the resend list.
 */
package com.obnonor.server.xml.events;

import com.obnonor.protocol.util.DomChangeList;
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
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.sync.SynchronizationListener;

import java.text.MessageFormat;

/**
 * Sends the DOM changes of a session document to the session's backup node.
 */
public class DomEventDispatcher
	extends SynchronizationListener
    implements DocumentConstants
{
	/**
	 * Gives topics such as "dom.evt.s1.orders.12" for session "s1", document "orders" and event
	 * 12. The id is formatted as a string because a Long argument would be written with grouping,
	 * such as "1,234".
	 */
	private final MessageFormat TOPIC_FORMAT =
		new MessageFormat(DOM_EVENT_PREFIX + ".{0}.{1}.{2}");

	private String _sessionId = null;
	private String _documentName = null;
	private Dispatcher _dispatcher = null;
	/**
	 * This is the same key DocumentEventDispatcher uses for this document, so a registration
	 * message carries the current value of the counter this class advances.
	 */
	private String _eventName = null;


	private static BackupSynchronizationManager s_backupSyncManager = null;
	private static BackupAssignmentManager s_backupAssignmentManager = null;

	/**
	 * Service lookups are done once and cached; the synchronized methods keep concurrent first
	 * calls to a single lookup.
	 */
	private synchronized static BackupSynchronizationManager getBackupSynchronizationManager()
	{
		if(s_backupSyncManager == null)
		{
			s_backupSyncManager =
				(BackupSynchronizationManager)ServiceManager.getServiceByInterface(
					backupSynchronizationManagerClass == null ? (backupSynchronizationManagerClass = classForName("com.obnonor.server.clustering.backup.sync.BackupSynchronizationManager")) : backupSynchronizationManagerClass
				);
		}

		return s_backupSyncManager;
	}

	private synchronized static BackupAssignmentManager getBackupAssignmentManager()
	{
		if(s_backupAssignmentManager == null)
		{
			s_backupAssignmentManager =
				(BackupAssignmentManager)ServiceManager.getServiceByInterface(
					backupAssignmentManagerClass == null ? (backupAssignmentManagerClass = classForName("com.obnonor.server.clustering.backup.assignment.BackupAssignmentManager")) : backupAssignmentManagerClass
                );
		}

		return s_backupAssignmentManager;
	}

	public DomEventDispatcher(ServerSession session, String documentName)
	{
	  _documentName = documentName;
	  _sessionId = session.getSessionId();

	  MessagingFactory factory =
		  MessagingFactory.getFactory(DOCUMENT_EVENT_FACTORY_NAME);
	  _dispatcher = factory.getDispatcher();
	  _eventName = DocumentEventDispatcher.createDocumentEventName(getSessionId(),
																   getDocumentName());

	  setEnforceMustExist(true);
	}

	public DomEventDispatcher(ServerSession session)
	{
		// With no document name, the key ends in "null", because string concatenation writes null
		// that way.
		this(session, null);
	}

	public String getDocumentName()
	{
		return _documentName;
	}

	public String getSessionId()
	{
		return _sessionId;
	}

	/**
	 * Assigns the next event id to a DOM change and sends the xupdate
	 * directive to the backup node, if the session is backed up.
	 */
	public void onChange(String xupdateDirective)
	{
		Token tok = s_perfMeter.start("onChange()");

		try
		{
			// The id is taken before the backup check, so the counter advances for every change
			// whether or not anything is sent.
			long eventId = NamedEventIdProvider.getNextId(_eventName);

			// If we are not backed up then we need to not send any information
			// to the backup node...since there is not one.
			if(getBackupAssignmentManager().isLocalSessionBackedUp(
				getSessionId()))
			{
				dispatchDomEvent(xupdateDirective, eventId);
			}
			else
			{
				// Starting and at once stopping a meter entry counts changes that had no backup to
				// go to.
				s_perfMeter.stop(s_perfMeter.start("onChange(nobackup)"));
			}
		}
		finally
		{
			s_perfMeter.stop(tok);
		}
	}

	public void onChildAdded(StructureChangeEvent event)
	{
		if(!isSynchronizationEnabled()) return;

		Element parent = event.getSourceElement();

		// a text node, an element, or otherwise the root node was set
		if(event.getType() == StructureChangeEvent.TEXT_NODE)
		{
			// Text is sent inside the CDATA format with each "]]>" split across two sections, so
			// "a]]>b" becomes "a]]]]><![CDATA[>b" before wrapping.
			onChange(getStructureInsertAtFormat().format(
				new String[] { parent.getAttribute("id"),
					String.valueOf(event.getIndex()),
					DomChangeList.CDATA.format(
						new String[] { ((String)event.getChange()).replace("]]>", "]]]]><![CDATA[>") })
				})
			);
		}
		else if(event.getType() == StructureChangeEvent.ELEMENT_NODE)
		{
			onChange(getStructureInsertAtFormat().format(
				new String[] { parent.getAttribute("id"),
					String.valueOf(event.getIndex()),
					((Element)event.getChange()).toXml(false) })
			);
		}
		else
		{
			// Any other type is handled as setting the root node, and the new root's markup is
			// sent.
			onChange(getSetRootNodeFormat().format(
				new String[] { ((Element)event.getChange()).toXml(false) })
			);
		}
	}

	public void onChildRemoved(StructureChangeEvent event)
	{
		if(!isSynchronizationEnabled()) return;

		if(event.getType() == StructureChangeEvent.TEXT_NODE)
		{
			// The event index is sent plus one, so a text node removed at index 0 is sent as
			// position 1.
			Element parent = event.getSourceElement();

			// Text removal is sent as a structure change that removes a text node.
			onChange(getStructureRemoveTextFormat().format(
				new String[] { parent.getAttribute("id"),
					String.valueOf(event.getIndex() + 1) })
			);
		}
		else // must be an element
		{
			// An element is addressed by its own id rather than by its parent's id and an index.
			Element change = (Element)event.getChange();
			onChange(getStructureRemoveElementFormat().format(
				new String[] { change.getAttribute("id") })
			);
		}
	}

	public void onAttributeSet(AttributeChangeEvent event)
	{
		if(!isSynchronizationEnabled()) return;

		final Element parent = event.getSourceElement();

		// Only the new value is XML-encoded; the attribute name goes in as is.
		onChange(getAttributeSetFormat().format(
			new String[] { parent.getAttribute("id"),
				event.getName(),
				XmlUtils.encode(event.getNewValue())
			})
		);
	}

	public void onAttributeRemoved(AttributeChangeEvent event)
	{
		if(!isSynchronizationEnabled()) return;

		final Element parent = event.getSourceElement();

		onChange(getAttributeRemoveFormat().format(
			new String[] { parent.getAttribute("id"),
				event.getName()
			}));
	}

	private void dispatchDomEvent(String xupdateDirective, long eventId)
	{
		Token tok = s_perfMeter.start("dispatchDomEvent()");

		try
		{
			// The inherited MODIFICATIONS_DEF format wraps the directive together with the
			// document name.
			String xupdate = MODIFICATIONS_DEF.format(
				new String[] {_documentName, xupdateDirective }
			);
			AppNodeImpl backupNode = (AppNodeImpl) getBackupAssignmentManager().getLocalSessionBackupNode(
				getSessionId());

			Topic topic =
				new Topic(TOPIC_FORMAT.format(
					new String[]
				{
					_sessionId,
					_documentName,
							  String.valueOf(eventId)
				})
				);

			// The backup node is looked up again here and may be gone since onChange checked, in
			// which case nothing is sent.
			if(backupNode != null)
			{
				Message msg = new Message(backupNode.getApplication(), topic, xupdate);

				Token tok1 = s_perfMeter.start("_dispatcher.dispatch()");
				_dispatcher.dispatch(msg);
				s_perfMeter.stop(tok1);
			}
			else
			{
				s_perfMeter.stop(s_perfMeter.start("dispatchDomEvent(nobackup)"));
			}
		}
		catch(MessageDispatchException e)
		{
			handleException(e);
		}
		catch(RuntimeException e)
		{
			handleException(e);
		}
		finally
		{
			s_perfMeter.stop(tok);
		}
	}

	private void handleException(Throwable e)
	{
		s_log.exception(e);

		// Placed on a list to sync up with the backup when a cluster
		// change occurs.
		getBackupSynchronizationManager().addDocumentToResendList(
			getSessionId(), getDocumentName());
	}

	// Lazily resolved service interface classes.
	static Class backupSynchronizationManagerClass, backupAssignmentManagerClass;
	/**
	 * This is the same helper as in DocumentEventDispatcher: it resolves a service interface by
	 * name, turning ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
