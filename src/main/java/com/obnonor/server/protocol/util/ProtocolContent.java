/*
 * Pairs a built protocol string with the objects to wake once it is handled. Each call wakes one
 * waiter per object, holding that object's monitor as Object.notify requires. On error, every
 * element must be a PushNotificationObject, since each is cast and marked failed before it is
 * woken.
 */
package com.obnonor.server.protocol.util;

import java.util.Vector;

public class ProtocolContent
{
	private String _content = null;
	private Vector _notificationObjects = null;
	
	public ProtocolContent (String content, Vector notificationObjects)
	{
		_content = content;
		_notificationObjects = notificationObjects;
	}

	public String getContent ()
	{
		return _content;
	}

	public void notifyObjects ()
	{
		for (int i = 0; i < _notificationObjects.size(); ++i)
		{
			Object o = _notificationObjects.get (i);
			synchronized (o)
			{
				o.notify ();
			}
		}
	}
	
	public void notifyObjectsOnError ()
	{
		for (int i = 0; i < _notificationObjects.size(); ++i)
		{
			PushNotificationObject o =
				(PushNotificationObject) _notificationObjects.get (i);
			o.errorOccured ();
			synchronized (o)
			{
				o.notify ();
			}
		}
	}
}
