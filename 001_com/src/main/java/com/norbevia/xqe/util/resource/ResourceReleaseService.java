package com.norbevia.xqe.util.resource;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Service that releases AutoReleaseResource objects whose parents have become unreachable.
 * 
 * AutoReleaseResource objects are pinned by this service until they are released. When a parent object becomes unreachable,
 * the corresponding AutoReleaseResource is enqueued to the reference queue, and the service thread calls its release method.
 * 
 */
public class ResourceReleaseService {

	/** Error-level logger. */
	private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"Resources", LogLevel.ERROR);

	/** Timeout for queue poll. */
	private static final long CLEANUP_TIMEOUT = 1000;

	/** Timeout for thread join. */
	private static final long THREAD_SHUTDOWN_TIMEOUT = 30000;

	/** Cleaner thread. */
	private static volatile Thread serviceThread = null;

	/** Thread run control. */
	private static volatile boolean keepRunning = false;

	/** The queue we are polling from. */
	private static ReferenceQueue<Object> refQueue = new ReferenceQueue<Object>();

	/** The AutoReleaseResource list. */
	private static ConcurrentMap<AutoReleaseResource, AutoReleaseResource> pinList = new ConcurrentHashMap<AutoReleaseResource, AutoReleaseResource>();

	/**
	 * Returns the reference queue that AutoReleaseResource objects are registered with.
	 */
	public static ReferenceQueue<? super Object> getReferenceQueue() {
		return refQueue;
	}

	/**
	 * Pin an AutoReleaseResource so it cannot get gc'd.
	 * 
	 * @param res the AutoReleaseResource to pin.
	 */
	public static void pinResource(final AutoReleaseResource res) {
		pinList.put(res, res);
	}

	/**
	 * Un-pin an AutoReleaseResource so it can be gc'd.
	 * 
	 * @param res the AutoReleaseResource to un-pin.
	 */
	public static void unPinResource(final AutoReleaseResource res) {
		pinList.remove(res);
	}

	/**
	 * (Internal) Release runner.
	 */
	private static class ReleaseRunner implements Runnable {

		/**
		 * Release resource.
		 * 
		 * @return true if a resource was found and processed.
		 */
		private boolean releaseResource() {

			final AutoReleaseResource res;

			// Poll queue for 1 second.
			try {
				// Blocks for up to CLEANUP_TIMEOUT milliseconds, which is 1 second. A null result
				// means the queue is empty.
				res = (AutoReleaseResource) refQueue.remove(CLEANUP_TIMEOUT);
			} catch (InterruptedException e) {
				return false;
			}

			if (res == null) {
				return false;
			}

			try {
				if (res.isSafetyNet()) {
					ERROR_LOGGER.log("Releasing resource " + res.toString());
				}

				res.release();

			} catch (Throwable e) {
				ERROR_LOGGER.log("Error releasing resource: ", e);
			}

			return true;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

			// The loop runs at least once and checks keepRunning after each poll, so stop takes
			// effect within about one poll timeout.
			do {
				releaseResource();
			} while (keepRunning);

			// Empty the queue without sleeping
			while (releaseResource()) {
				// No op
			}
		}
	}

	/**
	 * (User Method) Start service.
	 */
	public synchronized static void start() {

		// if serviceThread already started
		if (serviceThread != null) {
			return;
		}

		keepRunning = true;

		// start the release thread
		serviceThread = new Thread(new ReleaseRunner(), "ResourceReleaseService");
		// Daemon, so this thread does not keep the JVM alive.
		serviceThread.setDaemon(true);
		serviceThread.start();
	}

	/**
	 * (User Method) Stop service.
	 */
	public synchronized static void stop() {

		// if serviceThread Thread not started
		if (serviceThread == null) {
			return;
		}

		keepRunning = false;

		// Notify run
		synchronized (refQueue) {
			// The thread does not depend on this notify; it notices the change to keepRunning
			// within one poll timeout.
			refQueue.notify();
		}

		// waits at most THREAD_SHUTDOWN_TIMEOUT milliseconds for the thread to finish
		try {
			// The wait is bounded at 30 seconds. The field is cleared even if the thread is still
			// running, so a later start may create a second thread.
			serviceThread.join(THREAD_SHUTDOWN_TIMEOUT);
		} catch (InterruptedException e) {
			ERROR_LOGGER.log(e);
		}

		serviceThread = null;
	}
}
