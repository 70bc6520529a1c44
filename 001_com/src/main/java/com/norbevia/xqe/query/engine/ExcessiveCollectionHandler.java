/*
 * Cancels running requests, and can also write one system dump, when the notifier built from
 * configuration reports excessive garbage collection. The constructor attaches listeners to a
 * shared dispatcher and then hands that dispatcher to the notifier. register attaches a session
 * context through an adapter, which stays subscribed until that session notifies its observers.
 * stop halts the notifier.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.DumpCreator;
import com.norbevia.xqe.util.ExcessiveCollectionNotificationDispatcher;
import com.norbevia.xqe.util.ExcessiveCollectionNotifier;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

// Reacts to excessive garbage collection notifications.
class ExcessiveCollectionHandler
{
	// static fields
	private static final XQELogger LOGGER = XQELog.getLogger (
		ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR); 

	// fields
	private final ExcessiveCollectionNotifier mExcessiveCollectionNotifier;
	/**
	 * The notifier, the dump listener and each session adapter all use this one dispatcher, so
	 * every notification passes through it.
	 */
	private final ExcessiveCollectionNotificationDispatcher mExcessiveCollectionNotificationDispatcher =
			new ExcessiveCollectionNotificationDispatcher(); 

	// constructors
	ExcessiveCollectionHandler(Timer timer)
	{
		// configuration
		XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

		// system dump
		boolean dumpEnabled = xqeConfiguration.getBooleanProperty("general.gc.excessiveCollectionSystemDumpEnabled", false);
		// The dump listener is registered only when the setting is true, and before the notifier
		// is created.
		if (dumpEnabled)
			this.mExcessiveCollectionNotificationDispatcher.registerListener(new SystemDumpCreator(this.mExcessiveCollectionNotificationDispatcher));

		// notifier
		double threshold = xqeConfiguration.getDoubleProperty("general.gc.excessiveCollectionThreshold", 0.8);
		// The threshold defaults to 0.8 and the check period to 60000; both go unchanged to the
		// notifier, together with the caller's timer.
		long period = xqeConfiguration.getLongProperty("general.gc.excessiveCollectionCheckPeriod", 60000L);
		this.mExcessiveCollectionNotifier = new ExcessiveCollectionNotifier(
				timer, 
				threshold, 
				period, 
				this.mExcessiveCollectionNotificationDispatcher);  
	}

	// instance methods
	void register(SessionContext sessionContext)
	{
		// The adapter is not stored here; it stays reachable through the dispatcher and the
		// session context it registers with.
		new SessionContextAdapter(this.mExcessiveCollectionNotificationDispatcher, sessionContext);
	}

	void stop()
	{
		this.mExcessiveCollectionNotifier.stop();
	}

	@SuppressWarnings("synthetic-access")
	private static class SessionContextAdapter
	implements 
	ExcessiveCollectionNotificationDispatcher.IStampedExcessiveCollectionNotifier,
	Observer
	{
		// fields
		private final ExcessiveCollectionNotificationDispatcher mExcessiveCollectionNotificationDispatcher;
		private final SessionContext mSessionContext;

		// constructors
		SessionContextAdapter(ExcessiveCollectionNotificationDispatcher excessiveCollectionNotificationDispatcher, SessionContext sessionContext)
		{
			this.mExcessiveCollectionNotificationDispatcher = excessiveCollectionNotificationDispatcher;
			this.mSessionContext = sessionContext;

			// Because the adapter registers itself in its constructor, creating it is enough to
			// start receiving notifications.
			this.mExcessiveCollectionNotificationDispatcher.registerStampedListener(this);

			this.mSessionContext.addObserver(this);
		}

		// IExcessiveCollectionListener
		public void onExcessiveCollection(int consecutiveInvocationCount)
		{
			// Cancels whatever request the session reports as current when the notification
			// arrives, and marks the cancel as caused by excessive garbage collection.
			String requestID = this.mSessionContext.getRequestID();

			// cancel request
			this.mSessionContext.getCancelableRequestRegistry().cancel(
					requestID, 
					CancelRequestSourceEnum.EXCESSIVE_GARBAGE_COLLECTION);

			// Logging failures are swallowed, so a logging problem cannot interrupt or undo the
			// cancel that has already happened.
			try
			{
				LOGGER.log(LogLevel.ERROR, "Cancelled " + requestID + " on excessive collection #" + consecutiveInvocationCount);
			}
			catch (Throwable e)
			{
				// do nothing.
			}
		}

		// IStampedExcessiveCollectionNotifier
		public long getLastAccessTime()
		{
			return this.mSessionContext.getLastAccessTime();
		}

		// invoked when the observed session context notifies its observers; stops listening
		public void update(Observable o, Object arg)
		{
			// Any notification from the session, whatever its argument, detaches this adapter from
			// both the dispatcher and the session.
			unregister();	
		}

		private void unregister()
		{
			this.mExcessiveCollectionNotificationDispatcher.unregisterStampedListener(this);

			this.mSessionContext.deleteObserver(this);
		}

	}

	private static class SystemDumpCreator
	implements
	ExcessiveCollectionNotifier.IExcessiveCollectionListener
	{
		// fields
		private final ExcessiveCollectionNotificationDispatcher mExcessiveCollectionNotificationDispatcher;

		// constructors
		SystemDumpCreator(ExcessiveCollectionNotificationDispatcher excessiveCollectionNotificationDispatcher)
		{
			this.mExcessiveCollectionNotificationDispatcher = excessiveCollectionNotificationDispatcher;
		}

		// IExcessiveCollectionListener
		@SuppressWarnings("synthetic-access")
		public void onExcessiveCollection(int consecutiveInvocationCount)
		{
			// system dumps are expensive!  we only want to create one; unregister this listener
			if (consecutiveInvocationCount > 0)
			{
				// The listener unregisters itself before making the dump, so a later notification
				// cannot start a second dump even if this one fails. A count of zero does nothing
				// and leaves the listener registered.
				this.mExcessiveCollectionNotificationDispatcher.unregisterListener(this);

				try
				{
					// Success is logged only when createSystemDump returns true. Any throwable
					// from the dump is logged, and errors from the logging itself are ignored.
					if (DumpCreator.createSystemDump()) try
				{
						LOGGER.log("Created System Dump on excessive collection");
				}
					catch (Throwable t)
					{
						// do nothing.
					}
				}
				catch (Throwable t)
				{
					try
					{
						LOGGER.log(t);
					}
					catch (Throwable t2)
					{
						// do nothing.
					}
				}
			}
		}

	}

}
