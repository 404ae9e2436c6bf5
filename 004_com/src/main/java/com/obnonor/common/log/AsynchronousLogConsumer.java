/*
 * Separates logging from output: log() only adds the event to a queue, and a daemon thread started
 * by the constructor takes events off it and hands each non-null one to the subclass's doConsume.
 * destroy() stops that loop first and then calls doShutdown.
 */
package com.obnonor.common.log;

import com.obnonor.common.util.BlockingQueue;
import com.obnonor.util.LogConsumer;
import com.obnonor.util.LogEvent;

public abstract class AsynchronousLogConsumer implements LogConsumer {

	public AsynchronousLogConsumer() {
		Thread t = new Thread(_processor);

		t.setDaemon(true);
		t.setName("LogConsumerQueueProcessor(" + this.getClass().getName() + ")");

		t.start();
	}

	protected abstract void doConsume(LogEvent evt);
	protected abstract void doShutdown();

	public void init(Object configuration) {}

	public final void log(LogEvent evt) {
		_queue.enqueue(evt);
	}

	public final void destroy() {
		_processor.done();
		doShutdown();
	}

	public int size() {
		return _queue.size();
	}

	BlockingQueue _queue = new BlockingQueue();

	private LogConsumerQueueProcessor _processor = new LogConsumerQueueProcessor();

	private final class LogConsumerQueueProcessor implements Runnable {

		public void run() {
			// The thread is recorded so that done() can interrupt it. If done() runs before this
			// line, the field is still null and done() only sets the flag.
			_thread = Thread.currentThread();

			while (!_done) {
				LogEvent evt = (LogEvent) _queue.dequeue();

				if (evt != null) {
					doConsume(evt);
				}
			}
		}

		public void done() {
			_done = true;
			if (_thread != null) {
				_thread.interrupt();
			}
		}

		private boolean _done = false;
		private Thread _thread = null;
	}
}
