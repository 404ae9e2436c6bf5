package com.obnonor.server.resourcepool;

import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * This is a resource abstraction.  The ResourcePool can be used to manage the lifetime
 * of an underlying resource (e.g. Mutli-threaded servers, database connections, file handles, et al.)
 */
public abstract class ResourcePool
{
	//`````````````````````````````````````
	// Static data
	//`````````````````````````````````````
	private static final MessageFormat POOL_STATE1 = new MessageFormat(
		"{0}<ResourcePool name=\"{1}\"\n" +
		"{0}              class=\"{2}\" >\n" +
		"{3}\n" +
		"{4}\n");

	private static final MessageFormat POOL_STATE2 = new MessageFormat(
		"{1}\n" +
		"{2}\n" +
		"{0}</ResourcePool>");

	private static final MessageFormat INTERVAL_HISTORY = new MessageFormat(
		"{0}<IntervalHistory>\n" +
		"{1}\n" +
		"{0}</IntervalHistory>");

	private static final MessageFormat INTERVAL_STATS1 = new MessageFormat(
		"{0}<IntervalStatistics maxWaiting=\"{1}\"\n" +
		"{0}                    maxUsed=\"{2}\"\n" +
		"{0}                    checkedOut=\"{3}\"\n" +
		"{0}                    checkedIn=\"{4}\"\n");

	private static final MessageFormat INTERVAL_STATS2 = new MessageFormat(
		"{0}                    created=\"{1}\"\n" +
		"{0}                    destroyed=\"{2}\"\n" +
		"{0}                    destroyedByAdjuster=\"{3}\"\n" +
		"{0}                    sizeAtIntervalStart=\"{4}\"\n");

	private static final MessageFormat INTERVAL_STATS3 = new MessageFormat(
		"{0}                    unusedOverInterval=\"{1}\">\n" +
		"{2}\n" +
		"{0}</IntervalStatistics>");

	private static final MessageFormat LIFETIME_STATS1 = new MessageFormat(
		"{0}<LifetimeStatistics maxWaiting=\"{1}\"\n" +
		"{0}                    maxUsed=\"{2}\"\n" +
		"{0}                    checkedOut=\"{3}\"\n" +
		"{0}                    checkedIn=\"{4}\"\n");

	private static final MessageFormat LIFETIME_STATS2 = new MessageFormat(
		"{0}                    created=\"{1}\"\n" +
		"{0}                    destroyed=\"{2}\"\n" +
		"{0}                    destroyedByAdjuster=\"{3}\">\n" +
		"{4}\n" +
		"{0}</LifetimeStatistics>");

    private static final String MSG_ERROR_REPLACING_DESTROYED_RESOURCE = "errorReplacingDestroyedResource";

	private static final String MSG_ERROR_REAPING_RESOURCES = "errorReapingResources";

	private static Map s_weakReferencesToInstances = new WeakHashMap();

	static synchronized void shutdownAllPools()
	{
		for (Iterator i = s_weakReferencesToInstances.keySet().iterator();i.hasNext();)
		{
			ResourcePool aPool = (ResourcePool) i.next();
			// Also cancels this pool's timer, which by default is the shared one, stopping tasks
			// for every pool scheduled on it.
			aPool.shutdownPoolAndTimer();
		}
	}

	//`````````````````````````````````````
	// Fields
	//`````````````````````````````````````
	private IntervalStatistics _intervalStats = null;

	private LifetimeStatistics _lifetimeStats = null;

	private LinkedList _intervalStatsHistory = new LinkedList();

	private LinkedList _resources = new LinkedList();

	private Log _log = null;

	private Object _mutex = new Object();

	private ResourcePoolConfig _config = null;

	private Timer _timer = null;

	private TimerTask _resourceReaper = null;

	private int _intervalCount = 0;

	private volatile boolean _isShutdown = false;

	private volatile int _resourcesCheckedOut = 0;

	private volatile int _waitingForResources = 0;

	public ResourcePool(ResourcePoolConfig config) throws ResourceCreationException
	{
		this(config, SharedTimer.TIMER);
	}

	public ResourcePool(ResourcePoolConfig config, Timer timer) throws ResourceCreationException
	{
		//`````````````````````````````````````
		// Construct
		//`````````````````````````````````````
		_log = LogFactory.getLog(config.getName());
		_config = config;
		_timer = timer;
		_lifetimeStats = new LifetimeStatistics(); // start with an empty lifetime-statistics instance
		_intervalStats = new IntervalStatistics(0);  // start with an empty interval-statistics instance

		//`````````````````````````````````````
		// Create minimum size
		//`````````````````````````````````````

		// create and check-out minimum resources
		LinkedList out = new LinkedList();
		// Checking out minimumSize resources forces them all to be created, and the checkins below
		// place them in the idle list.
		for (int i = 0; i < _config.getMinimumSize(); i++)
		{
			out.add(checkout());
		}

		// check them back into the pool
		for (Iterator i = out.iterator(); i.hasNext();)
		{
			checkin(i.next());
		}

		//`````````````````````````````````````
		// reset statistics
		//`````````````````````````````````````
		_lifetimeStats = new LifetimeStatistics(); // start with an empty lifetime-statistics instance
		// Statistics are reset so that the warm-up checkouts and creates above are not counted as
		// real activity.
		_intervalStats = new IntervalStatistics(0);  // start with an empty interval-statistics instance


		//`````````````````````````````````````
		// schedule shrinker
		//`````````````````````````````````````
		_resourceReaper = new ResourceReaper(this);
		// The reaper first runs one interval after construction and then at every interval.
		_timer.schedule(
			_resourceReaper,  // TimerTask
			_config.getInterval(),   // delay
			_config.getInterval());  // period

		//`````````````````````````````````````
		// cleanup
		//`````````````````````````````````````

		// track the new instance weakly so shutdownAllPools can reach it
		s_weakReferencesToInstances.put(this, null);
	}

	/**
	 * Delegate this task to a concrete implementation.
	 *
	 * @returns the resource to be made available for checkout.
	 */
	protected abstract Object createResource() throws ResourceCreationException;

	/**
	 * Determines if this resource is valid.
	 *
	 * @param resource the resource to be validated.
	 * @returns false if resource is invalid
	 */
	protected abstract boolean isValid(Object resource);

	/**
	 * Get some log-friendly info about this resource.
	 *
	 * @param resource
	 * @returns A short readable description of resource's data.
	 */
	protected abstract String getResourceInfo(Object resource);

	/**
	 * Called before the pool shuts-down.  Default is a no-op.
	 * Subclasses can override to release any pool-level resources.
	 */
	protected void onShutdown()
	{
	}
	/**
	 * Called when a resource is removed from the pool (checked-out).
	 * Default is a no-op.
	 * Subclasses can override
	 *
	 * @param resouce the resource being checked out
	 */
	protected void onCheckout(Object resouce)
	{
	}

	/**
	 * Called when a resource is returned to the pool (checked-in).
	 * Default is a no-op.
	 * Subclasses can override
	 *
	 * @param resouce the resource being checked in
	 */
	protected void onCheckin(Object resouce)
	{
	}

	/**
	 * Called an existing resouce must be rejected and destroyed. Default is a no-op.
	 * Subclasses can override
	 *
	 * @param resource the resource being rejected
	 */
	protected void onDestroy(Object resource)
	{
	}

	/**
	 * Subclasses can override in order to provide additional info as XML
	 * in the report produced when getPoolStateAsXml is invoked.
	 *
	 * @param indent number of indent levels (not number of spaces)
	 * @returns as overriden XML fragement representing additional
	 *  pool info.  Default returns: "<AdditionalInfo />"
	 */
	protected String getAdditionalPoolInfoXml(int indent)
	{
		return new StringBuffer().append(XmlUtils.getIndentation(indent)).append("<AdditionalInfo />").toString();
	}

	/**
	 * Release all un-checked-out resources.
	 */
	public final void shutdown()
	{
		// this test of _isShutdown should be outside the synchronization block
		// in case it has already been shutdown.
		if (!_isShutdown)
		{
			// clear and destroy all un-checked-out object in list
			synchronized (_mutex)
			{
				// Only idle resources are destroyed here; checked-out ones are destroyed later
				// when checkin sees the pool is shut down.
				while (_resources.size() > 0)
				{
					Object resource = _resources.removeFirst();
					destroyResource(resource);
				}

				// this test of _isShutdown should be inside the  synchronization block
				// in case one thread sets it without the other knowing.
				_isShutdown = true;
				_mutex.notifyAll();
			}

			// kill the reaper
			_resourceReaper.cancel();

			// Runs once per pool, after the idle resources are destroyed and the reaper is
			// cancelled.
			onShutdown();
		}
	}

	/**
	 * @return the current size of the underlying collection.
	 */
	public final int getSize()
	{
		// Read without the lock, so a concurrent checkout or checkin can make the total
		// momentarily inconsistent.
		return _resources.size() + _resourcesCheckedOut;
	}

	/**
	 * @return the current size of the underlying collection.
	 */
	public final int size()
	{
		return getSize();
	}

	/**
	 * @return the number of available resources.
	 */
	public final int getAvailable()
	{
		return _resources.size();
	}

	/**
	 * @return true if an un-checked-out resource is available.
	 */
	public final boolean isResourceAvailable()
	{
		return _resources.size() > 0;
	}

	/**
	 * @return true if the pool is below its maximum size.
	 */
	public final boolean canGrow()
	{
		return getSize() < _config.getMaximumSize();
	}

	/**
	 * @return the number of threads waiting for a free resource.
	 */
	public final int getWaitingCount()
	{
		return _waitingForResources;
	}

	/**
	 * @return the number of checked-out resources.
	 */
	public final int getCheckedOut()
	{
		return _resourcesCheckedOut;
	}

	/**
	 * @return the current configuration
	 */
	public final ResourcePoolConfig getConfig()
	{
		return _config;
	}

	/**
	 * @returns a rich-format XML representation of the current state of the pool.
	 */
	public final String getPoolStateAsXml()
	{
		return getPoolStateAsXml(0);
	}

	/**
	 * @returns a rich-format XML representation of the current state of the pool.
	 */
	public final String getPoolStateAsXml(int indentationLevel)
	{

		String indent = XmlUtils.getIndentation(indentationLevel);
		StringBuffer buff = new StringBuffer();
		buff.append(POOL_STATE1.format(new String[]{
						indent,
						getConfig().getName(),
						getClass().getName(),
						getConfig().toXml(indentationLevel + 1),
						getIntervalStatisticsHistoryAsXml(indentationLevel + 1)
					}));

		buff.append(POOL_STATE2.format(new String[]{
						indent,
						getStatisticsAsXml(indentationLevel + 1),
						getAdditionalPoolInfoXml(indentationLevel + 1),
						getConfig().getName()
					}));
		return buff.toString();
	}

	/**
	 * @returns an IntervalStatistics instance, which contains data for
	 * the currennt pool life-time interval.
	 */
	public final IntervalStatistics getIntervalStatistics()
	{
		return _intervalStats;
	}

	/**
	 * @returns a LifetimeStatistics instance, which contains data for
	 * the lifetime of the pool.
	 */
	public final LifetimeStatistics getLifetimeStatistics()
	{
		return _lifetimeStats;
	}

	public final String getIntervalStatisticsAsXml(int level)
	{
		return _intervalStats.toXml(level);
	}


	/**
	 * This method acquires the same lock as getPoolStateAsXml. Therefore, don't use
	 * it excessively as it will adversely effect throughput.
	 */
	public final String getIntervalStatisticsHistoryAsXml(int level)
	{
		StringBuffer buff = new StringBuffer();
		// Holding the mutex stops the reaper from rotating the current interval into history while
		// the report is being built.
		synchronized (_mutex)
		{
			buff.append(_intervalStats.toXml(level + 1));
			if (_intervalStatsHistory.size() > 0)
			{
				buff.append("\n");
			}
			for (Iterator i = _intervalStatsHistory.iterator(); i.hasNext();)
			{
				IntervalStatistics stats = (IntervalStatistics) i.next();
				buff.append(stats.toXml(level + 1));
				if (i.hasNext())
				{
					buff.append("\n");
				}
			}
		}

		return INTERVAL_HISTORY.format(
			new String[]{
				XmlUtils.getIndentation(level),
				buff.toString()});
	}

	public final String getStatisticsAsXml(int level)
	{
		return _lifetimeStats.toXml(level);
	}

	public final boolean isInUse()
	{
		// True once anything has been checked out since the constructor reset the lifetime
		// statistics.
		return _lifetimeStats.getCheckedOut() > 0;
	}

	//`````````````````````````````````````
	// Timer Implementation
	//`````````````````````````````````````
	/**
	 * Periodically attempts to reclaim resources.  The time between runs is determined
	 * by config.  The percentage that are reclaimed is also determined by config.
	 */
	private static final class ResourceReaper extends TimerTask
	{
		private final ResourcePool pool;

		private ResourceReaper(ResourcePool pool)
		{
			this.pool = pool;
		}

		public void run()
		{
			//-----------------------------------------------------------------
			IntervalStatistics oldIntervalStats = pool._intervalStats; // pool will change the interval stats instance inside the timer thread!
			Token token = pool._lifetimeStats.getPerformanceMeter().start("ResourceReaper.run()");
			//-----------------------------------------------------------------
			try
			{
				synchronized (pool._mutex)
				{
					int unused = pool._intervalStats.getUnused();

					if (unused > 0)
					{
						int shrinkAmount = pool.getShrinkAmount(unused);

						// remove unused resources
						pool.reclaimResources(shrinkAmount);
					}

					pool._intervalStatsHistory.addFirst(pool._intervalStats);
					// With historySize 5 the list keeps at most 4 past intervals, since the
					// current interval is always reported separately in front of the history.
					if (pool._intervalStatsHistory.size() > pool._config.getHistorySize() - 1)
					{
						pool._intervalStatsHistory.removeLast();
					}
					// The new interval object is created after the old one is pushed to history,
					// so its sizeAtIntervalStart reflects the pool after this reclaim.
					pool._intervalStats = pool.new IntervalStatistics(++pool._intervalCount);

					// log the current state
					if (pool.isInUse() && pool.getConfig().isLoggingState())
					{
						pool._log.info("\n" + pool.getPoolStateAsXml());
					}
				}
			}
			catch (Throwable t)
			{
				pool._log.exception(ResourceDictionary.getMessage(MSG_ERROR_REAPING_RESOURCES,ResourcePool.class,pool._config.getName()), t);
			}
			finally
			{
				//-----------------------------------------------------------------
				pool._lifetimeStats.getPerformanceMeter().stop(token);
				oldIntervalStats.getPerformanceMeter().stop(token);
				//-----------------------------------------------------------------
			}
		}
	}

	//`````````````````````````````````````
	// Statistics
	//`````````````````````````````````````
	protected final class IntervalStatistics extends LifetimeStatistics
	{
		//`````````````````````````````````````
		// Fields
		//`````````````````````````````````````
		private int _sizeAtConstruction = getSize();

		//`````````````````````````````````````
		// Construction
		//`````````````````````````````````````

		public IntervalStatistics(int count)
		{
			_perfMeter.setName(
				new StringBuffer()
				.append(getConfig().getName())
				.append(".IntervalStatistics(")
				.append(count)
				.append(")")
				.toString());
		}

		//`````````````````````````````````````
		// Operations
		//`````````````````````````````````````
		public String toXml(int indent)
		{
			StringBuffer buff = new StringBuffer();
			String indentation = XmlUtils.getIndentation(indent);

			buff.append(INTERVAL_STATS1.format(
					new String[]{
						indentation,
						String.valueOf(_maximumWaiting),
						String.valueOf(_maximumUsed),
						String.valueOf(_checkedOut),
						String.valueOf(_checkedIn)}));

			buff.append(INTERVAL_STATS2.format(
					new String[]{
						indentation,
						String.valueOf(_created),
						String.valueOf(_destroyed),
						String.valueOf(_destroyedAsResultOfShrink),
						String.valueOf(_sizeAtConstruction)}));

			buff.append(INTERVAL_STATS3.format(
					new String[]{
						indentation,
						String.valueOf(getUnused()),
						_perfMeter.getReportAsXml(indent + 1)
					}));

			return buff.toString();
		}

		public int getUnused()
		{
			// current pool size less the peak number in use during this interval
			return Math.max(ResourcePool.this.getSize() - _maximumUsed, 0);
		}
	}

	protected class LifetimeStatistics
	{
		//`````````````````````````````````````
		// Fields
		//`````````````````````````````````````
		protected int _maximumWaiting = 0;

		protected int _maximumUsed = 0;

		protected int _checkedOut = 0;

		protected int _checkedIn = 0;

		protected int _created = 0;

		protected int _destroyed = 0;

		protected int _destroyedAsResultOfShrink = 0;

		protected PerformanceMeter _perfMeter =
			PerformanceMeterFactory.getPerformanceMeter(
				new StringBuffer()
				.append(getConfig().getName())
				.append(".LifetimeStatistics")
				.toString());

		//`````````````````````````````````````
		// Construction
		//`````````````````````````````````````
		protected LifetimeStatistics()
		{
		}

		//`````````````````````````````````````
		// Operations
		//`````````````````````````````````````
		public String toXml(int indent)
		{
			StringBuffer buff = new StringBuffer();
			String indentation = XmlUtils.getIndentation(indent);

			buff.append(LIFETIME_STATS1.format(
					new String[]{
						indentation,
						String.valueOf(_maximumWaiting),
						String.valueOf(_maximumUsed),
						String.valueOf(_checkedOut),
						String.valueOf(_checkedIn)
					}));

			buff.append(LIFETIME_STATS2.format(
					new String[]{
						indentation,
						String.valueOf(_created),
						String.valueOf(_destroyed),
						String.valueOf(_destroyedAsResultOfShrink),
						_perfMeter.getReportAsXml(indent + 1)
					}));

			return buff.toString();
		}

		public String toString()
		{
			return this.toXml(0);
		}

		public void reclaim()
		{
			_destroyedAsResultOfShrink++;
		}

		public void destroyed()
		{
			_destroyed++;
		}

		public void created()
		{
			_created++;
		}

		public void waiting(int count)
		{
			if (count > _maximumWaiting)
			{
				_maximumWaiting = count;
			}
		}

		public void checkedIn()
		{
			_checkedIn++;
		}

		public void checkedOut(int count)
		{
			if (count > _maximumUsed)
			{
				_maximumUsed = count;
			}
			_checkedOut++;
		}

		public int getCheckedOut()
		{
			return _checkedOut;
		}

		public PerformanceMeter getPerformanceMeter()
		{
			return _perfMeter;
		}
	}

	//`````````````````````````````````````
	// Shared operations
	//`````````````````````````````````````

	/**
	 *  If there are waiters, this new request will be added to the waiting queue instead of being assigned a slot.
	 */
	protected final Object checkout() throws ResourceCreationException
	{
		//-----------------------------------------------------------------
		Token token = _lifetimeStats.getPerformanceMeter().start("checkout()");
		//-----------------------------------------------------------------
		try
		{
			Object resource = null;
			synchronized (_mutex)
			{
				// check if shut-down
				if (_isShutdown)
				{
					throw new ResourceCreationException(ResourceCreationException.CHECKOUT_WHEN_SHUTDOWN,getConfig().getName());
				}

				// wait if others are already waiting, or if nothing is
				// available and there is no room for another resource
				if (_waitingForResources > 0 ||
					(_resources.size() == 0 && _resourcesCheckedOut >= _config.getMaximumSize()))
				{
					// wait for a return
					try
					{
						_waitingForResources++;
						_intervalStats.waiting(_waitingForResources);
						_lifetimeStats.waiting(_waitingForResources);

						//-----------------------------------------------------------------
						Token waitingToken = _lifetimeStats.getPerformanceMeter().start("checkout.wait()");
						//-----------------------------------------------------------------
						do
						{
							_mutex.wait();
						}
						while (!_isShutdown && _resources.size() == 0 &&
							_resourcesCheckedOut >= _config.getMaximumSize());

						//-----------------------------------------------------------------
						_lifetimeStats.getPerformanceMeter().stop(waitingToken);
						_intervalStats.getPerformanceMeter().stop(waitingToken);
						//-----------------------------------------------------------------

						_waitingForResources--;
						if (_isShutdown)
						{
							throw new ResourceCreationException(ResourceCreationException.CHECKOUT_WHEN_SHUTDOWN,getConfig().getName());
						}
						resource = (_resources.size() > 0) ? _resources.removeFirst() : create();
					}
					catch (InterruptedException e)
					{
						// On interruption the waiter count is restored and null is returned
						// instead of a resource, so callers must handle a null checkout.
						_waitingForResources--;
						return null;
					}
				}
				else
				{
					//something is immediately available OR is currently being created
					if (_resources.size() > 0)
					{
						resource = _resources.removeFirst();
					}
					else
					{
						// the resource is created while synchronized on _mutex.
						// This allows _resourcesCheckedOut to be incremented using normal
						// arithmatic.
						resource = create();
					}
				}

				// increment count for 'checked-out' resources
				_resourcesCheckedOut++;
				_intervalStats.checkedOut(_resourcesCheckedOut);
				_lifetimeStats.checkedOut(_resourcesCheckedOut);
			}

			// Called outside the lock so subclass work does not block other checkouts and
			// checkins.
			onCheckout(resource);

			return resource;
		}
		finally
		{
			//-----------------------------------------------------------------
			_lifetimeStats.getPerformanceMeter().stop(token);
			_intervalStats.getPerformanceMeter().stop(token);
			//-----------------------------------------------------------------
		}
	}

	protected final void checkin(Object resource)
	{
		//-----------------------------------------------------------------
		Token token = _lifetimeStats.getPerformanceMeter().start("checkin()");
		//-----------------------------------------------------------------
		try
		{
			// Resources returned after shutdown, or failing isValid, take the destroy branch below
			// instead of re-entering the pool.
			if (!_isShutdown && isValid(resource))
			{
				boolean returnedToPool = false;
				onCheckin(resource);

				synchronized (_mutex)
				{
					_intervalStats.checkedIn();
					_lifetimeStats.checkedIn();
					_resourcesCheckedOut--;

					// getSize already excludes this resource because the checked-out count was
					// decremented first, so a pool exactly at maximum still accepts it back.
					if (getSize() < _config.getMaximumSize())
					{
						// if there is room, store away for next client.
						returnedToPool = true;
						_resources.addLast(resource);
						// let one waiter continue
						_mutex.notify();
					}
				}

				// Destruction is done outside the lock so onDestroy does not hold up other
				// threads.
				if (!returnedToPool)
				{
					//  don't keep if full
					destroyResource(resource);
					_intervalStats.destroyed();
					_lifetimeStats.destroyed();
				}
			}
			else
			{
				// dump invalid resource
				destroyResource(resource);
				// record statistics
				_intervalStats.destroyed();
				_lifetimeStats.destroyed();

				// optimistically add a new resource if the pool size is below the maximum
				synchronized (_mutex)
				{
					_resourcesCheckedOut--;

					// A replacement is created only while open and under maximum, and it wakes one
					// waiter just as a normal return would.
					if (!_isShutdown && getSize() < _config.getMaximumSize())
					{
						try
						{
							resource = create();
							_resources.addLast(resource);
							_mutex.notify();
						}
						catch (ResourceCreationException e)
						{
							// A failed replacement is logged and swallowed; the pool simply stays
							// one resource smaller until a later checkout creates another.
							_log.exception(ResourceDictionary.getMessage(MSG_ERROR_REPLACING_DESTROYED_RESOURCE,ResourcePool.class,_config.getName()), e);
							_mutex.notify();
						}
					}
				}
			}
		}
		finally
		{
			//-----------------------------------------------------------------
			_lifetimeStats.getPerformanceMeter().stop(token);
			_intervalStats.getPerformanceMeter().stop(token);
			//-----------------------------------------------------------------
		}


	}

	//`````````````````````````````````````
	// Internal Operations
	//`````````````````````````````````````
	protected final int getResourcesCheckedOutCount()
	{
		return _resourcesCheckedOut;
	}

	private void destroyResource(Object obj)
	{
		//-----------------------------------------------------------------
		Token token = _lifetimeStats.getPerformanceMeter().start("destroyResource()");
		//-----------------------------------------------------------------
		try
		{
			onDestroy(obj);
		}
		finally
		{
			//-----------------------------------------------------------------
			_lifetimeStats.getPerformanceMeter().stop(token);
			_intervalStats.getPerformanceMeter().stop(token);
			//-----------------------------------------------------------------
		}
	}

	private void shutdownPoolAndTimer()
	{
		shutdown();
		_timer.cancel();
	}

	/* call on subclass to actually create a resource */
	private Object create() throws ResourceCreationException
	{
		//-----------------------------------------------------------------
		Token token = _lifetimeStats.getPerformanceMeter().start("createResource()");
		//-----------------------------------------------------------------

		try
		{
			if (getConfig().isLoggingState())
			{
				_log.info(
					new StringBuffer()
					.append(_config.getName())
					.append(" Created resource")
					.toString());
			}

			Object resource = createResource();
			_lifetimeStats.created();
			_intervalStats.created();

			return resource;
		}
		finally
		{
			//-----------------------------------------------------------------
			_lifetimeStats.getPerformanceMeter().stop(token);
			_intervalStats.getPerformanceMeter().stop(token);
			//-----------------------------------------------------------------

		}
	}

	private int getShrinkAmount(int unused)
	{
		// At least one resource is offered for reclaim whenever any are unused, e.g. 3 unused at
		// 0.25 truncates to 0 and is raised to 1.
		return Math.max((int) (unused * _config.getShrinkPercentage()), 1);
	}

	private void reclaimResources(int maxCount)
	{
		//-----------------------------------------------------------------
		Token token = _lifetimeStats.getPerformanceMeter().start("reclaimResources()");
		//-----------------------------------------------------------------
		try
		{
			int count = 0;
			// Stops at maxCount, at the configured minimum size, or when nothing is idle, so
			// checked-out resources are never touched.
			while (count < maxCount &&
				getSize() > _config.getMinimumSize() &&
				getAvailable() > 0)
			{
				Object deadResource = _resources.removeFirst();
				destroyResource(deadResource);
				_intervalStats.reclaim();
				_lifetimeStats.reclaim();
				count++;
			}
		}
		finally
		{
			//-----------------------------------------------------------------
			_lifetimeStats.getPerformanceMeter().stop(token);
			_intervalStats.getPerformanceMeter().stop(token);
			//-----------------------------------------------------------------
		}
	}
}
