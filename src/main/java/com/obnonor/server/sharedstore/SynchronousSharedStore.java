/*
 * A map-backed shared store that applies each change locally first and then, when clustering is
 * enabled, sends the same change as an action through the shared-store manager so other servers
 * apply it too. Each mutator follows the same order: update the local map, send the action, notify
 * listeners in a finally block, and turn a messaging failure into a SharedStoreException.
 */
package com.obnonor.server.sharedstore;

import com.obnonor.server.clustering.ClusteringConfiguration;
import com.obnonor.server.messaging.MessagingException;
import com.obnonor.server.services.ServiceManager;

import java.util.Map;

public class SynchronousSharedStore extends AbstractSharedStore implements SynchronousSharedStoreConstants
	{
	/**
	 * Looked up from ServiceManager on first use; the cast assumes the registered manager is a
	 * SharedStoreManagerImpl.
	 */
	private static SharedStoreManagerImpl s_manager = null;

	private static SharedStoreManagerImpl getSharedStoreManager()
		{
		if (s_manager == null)
			{
			s_manager = (SharedStoreManagerImpl)ServiceManager.getSharedStoreManager();
			}
		return s_manager ;
		}

	public SynchronousSharedStore(String name)
		{
		super(name);
		}

	public Object put(Object key, Object value)
		throws SharedStoreException
		{
		// The old value is read before the put so it can be returned, as Map.put would return it.
		Object previous = _hash.get(key);
		_hash.put(key, value);

		try
			{
			// Don't sync off of the cluster if not clustered
			if (ClusteringConfiguration.isClusteringEnabled())
				{

					SharedStoreAction request =
						new SharedStoreAction(
							getName(),
							SharedStoreAction.PUT,
							key,
							value);
					getSharedStoreManager().sendActionSynchronously(request);
				}

			}

		catch (MessagingException e)
			{
			s_log.exception("SynchronousSharedStore.put", e);
			// The local map already holds the new value when this is thrown.
			throw new SharedStoreException(
				"dispatchError",
				new String[] { getName(), "put" },
				e);
			}

		finally
			{
			// Runs even when the send fails, so listeners always hear of the local change.
			notifyListenersEntrySet(key, value);
			}

		return previous;

		}

	public Object remove(Object key)
		throws SharedStoreException
		{
		// The map's own remove already returns the old value, so no separate read is needed.
		Object previous = _hash.remove(key);

		try
			{
			// Don't sync off of the cluster if not clustered
			if (ClusteringConfiguration.isClusteringEnabled())
				{

					SharedStoreAction request =
						new SharedStoreAction(
							getName(),
							SharedStoreAction.REMOVE,
							key,
							null);
						getSharedStoreManager().sendActionSynchronously(request);
					}
			}

		catch (MessagingException e)
			{
			s_log.exception("SynchronousSharedStore.remove", e);
			throw new SharedStoreException(
				"dispatchError",
				new String[] { getName(), "remove" },
				e);
			}

		finally
			{
			notifyListenersEntryRemoved(key);
			}

		return previous;

		}

	public void clear()
		throws SharedStoreException
		{

		_hash.clear();

		try
			{
			// Don't sync off of the cluster if not clustered
			if (ClusteringConfiguration.isClusteringEnabled())
				{

					SharedStoreAction request =
						new SharedStoreAction(
							getName(),
							SharedStoreAction.CLEAR,
							null,
							null);
					getSharedStoreManager().sendActionSynchronously(request);
					}
			}

		catch (MessagingException e)
			{
			s_log.exception("SynchronousSharedStore.clear", e);
			throw new SharedStoreException(
				"dispatchError",
				new String[] { getName(), "clear" },
				e);
			}

		finally
			{
			notifyListenersContentsCleared();
			}

		}

	public void putAll(Map newEntries)
		throws SharedStoreException
		{
		_hash.putAll(newEntries);
		try
			{
			// Don't sync off of the cluster if not clustered
			if (ClusteringConfiguration.isClusteringEnabled())
				{

					SharedStoreAction request =
						new SharedStoreAction(
							getName(),
							SharedStoreAction.PUT_ALL,
							null,
							newEntries);
					getSharedStoreManager().sendActionSynchronously(request);
					}
			}

		catch (MessagingException e)
			{
			s_log.exception("SynchronousSharedStore.putAll", e);
			throw new SharedStoreException(
				"dispatchError",
				new String[] { getName(), "putAll" },
				e);
			}

		finally
			{
			notifyListenersContentsSet(newEntries);
			}

		}

	public String toString()
		{
		// The output includes the full contents, so its length grows with the store.
		return
			new StringBuffer()
				.append("[SynchronousSharedStore: name=")
				.append(getName())
				.append(", contents:")
				.append(_hash.toString())
				.append("]")
				.toString();
		}
	}
