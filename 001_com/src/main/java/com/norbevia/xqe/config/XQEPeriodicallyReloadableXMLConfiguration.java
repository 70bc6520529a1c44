package com.norbevia.xqe.config;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.configuration.tree.ConfigurationNode;

public class XQEPeriodicallyReloadableXMLConfiguration extends AbstractXQEXMLConfiguration {
	private static final long serialVersionUID = -1592172339134113508L;

	/** Default reload interval 30 seconds.
	 */
	public static final long DEFAULT_RELOAD_TIME = 30000;
	
	/**
	 * The {@link Timer} timer task delay for the initial schedule.
	 * 
	 * See {@link Timer#scheduleAtFixedRate(TimerTask, long, long)}.
	 */
	private static final long DELAY = 0L;
	
	/** The xml configuration "reload" path */
	private static final String RELOAD = "reload[@enabled]";
	
	/**
	 * Refresh interval in ms.
	 */
	final long refreshInterval;
	
	private final XQEFileChangedReloadingStrategy xqeFileChangedReloadingStrategy;
	
	private final AtomicReference<TimerTask> currentTimerTask = new AtomicReference<TimerTask>(null);
	
	/**
	 * Instantiates an XQE Periodically Reloadable XML configuration from the supplied file name.
	 * 
	 * <br>The refresh interval is read from the configuration, falling back to {@link #DEFAULT_RELOAD_TIME}.
	 * 
	 * @param fileName the name of an XML file to load the configuration from.
	 * <br>Do not pass null.
	 * 
	 * @throws ConfigurationException if the configuration cannot be loaded.
	 */
	public XQEPeriodicallyReloadableXMLConfiguration(final String fileName) throws ConfigurationException {

		super(fileName);
		
		// Reload defaults to enabled when the attribute is absent.
		final boolean allowReload = getBoolean(RELOAD, true);
		
		refreshInterval = determineRefreshInterval();

		// A zero or negative interval disables reloading, since Timer.scheduleAtFixedRate rejects
		// a non-positive period.
		if (allowReload && refreshInterval > 0) { // enabled.
			xqeFileChangedReloadingStrategy = new XQEFileChangedReloadingStrategy();
			setReloadingStrategy(xqeFileChangedReloadingStrategy);
		} else { // disabled.
			xqeFileChangedReloadingStrategy = null;
		}
		
	}
	
	/**
	 * Instantiates an XQE Periodically Reloadable XML configuration from the supplied url.
	 * 
	 * <br>The refresh interval is read from the configuration, falling back to {@link #DEFAULT_RELOAD_TIME}.
	 * 
	 * @param url the url of a file to load the configuration from.
	 * <br>Do not pass null.
	 * 
	 * @throws ConfigurationException if the configuration cannot be loaded.
	 */
	public XQEPeriodicallyReloadableXMLConfiguration(final URL url) throws ConfigurationException {

		super(url);
		
		final boolean allowReload = getBoolean(RELOAD, true);
		
		refreshInterval = determineRefreshInterval();

		if (allowReload && refreshInterval > 0) { // enabled.
			xqeFileChangedReloadingStrategy = new XQEFileChangedReloadingStrategy();
			setReloadingStrategy(xqeFileChangedReloadingStrategy);
		} else { // disabled.
			xqeFileChangedReloadingStrategy = null;
		}
		
	}
	
	@Override
	public Object getProperty(final String key) {
		
		// Returns null for no matching nodes, the single value for one non-null value, and a list
		// when several nodes carry values; nodes with null values are skipped, so a key present
		// only as empty nodes also yields null.
		final List<ConfigurationNode> nodes = fetchNodeList(key);
		
		if (nodes.size() == 0) {
			return null;
		}

		final List<Object> list = new ArrayList<Object>();
		
		for (final ConfigurationNode node : nodes) {
			
			if (node.getValue() != null) {
				list.add(node.getValue());
			}
		}
		
		if (list.size() < 1) {
			return null;
		} else {
			return list.size() == 1 ? list.get(0) : list;
		}
	}
	
	/**
	 * Is overridden to do nothing.
	 * 
	 * <br>This method should not be called.
	 * 
	 * <br>Use the doReload method instead.
	 */
	@Override
	public void reload() {
		// do nothing.
	}
	
	/**
	 * The real reload entry point, used by the timer task because the public reload() is a no-op.
	 */
	protected void doReload() {
		
		super.reload();
		
	}
	
	/**
	 * Schedules at most one task per configuration: the compare-and-set only succeeds when no task
	 * is registered, so a second call returns null and schedules nothing. Returns null as well
	 * when reloading is disabled.
	 */
	public TimerTask registerTimerTask(final Timer timer) {
		
		TimerTask registeredTimerTask = null;
		
		if (isEnabled()) {
			

			final TimerTask newTask = new ConfigReloadTimerTask();

			// Scheduling happens only after winning the compare-and-set, so two racing callers
			// never both schedule a task.
			if (currentTimerTask.compareAndSet(null, newTask)) {	
				
				timer.scheduleAtFixedRate(newTask, DELAY, refreshInterval);
				
				registeredTimerTask = newTask;
			} 
			
		}

		return registeredTimerTask;
	}
	

	
	/**
	 * Atomically takes the current task and clears the slot, then cancels it; returns null if none
	 * was registered. The loop retries if another thread swaps the task in between.
	 */
	public TimerTask unregisterTimerTask() {
		
		TimerTask unregisteredTimerTask = null;;
		
		do {
			
			unregisteredTimerTask = currentTimerTask.get();
			
		} while (!currentTimerTask.compareAndSet(unregisteredTimerTask, null));
		
		if (null != unregisteredTimerTask) {
			unregisteredTimerTask.cancel();
			
		}
		
		return unregisteredTimerTask;
	}
	
	/**
	 * The period between each successive load task execution
	 * in milliseconds.
	 * 
	 * @return the interval
	 */
	public long getRefreshInterval() {
		return refreshInterval;
	}
	
	public boolean isEnabled() {
		return null != xqeFileChangedReloadingStrategy;
	}

	/**
	 * 
	 * @return refresh interval in ms.
	 */
	private long determineRefreshInterval() {
		
		/*
		 * If reading refresh interval from xml configuration fails
		 * the method will silently fallback to the default value.
		 */
		
		long result;
		
		try {
			// A value that cannot be converted to a long falls back to the 30000 ms default
			// instead of failing construction.
			result = getLong("reload[@refreshInterval]", DEFAULT_RELOAD_TIME);
		
		} catch(final ConversionException ignored) {
			
			result = DEFAULT_RELOAD_TIME;
			
		}
		
		return result;
		
	}

	/**
	 * A {@link TimerTask} class that reloads the {@link XQEPeriodicallyReloadableXMLConfiguration} when detects 
	 * that the timestamp of the source file has changed based on the supplied file change reloading strategy.
	 */
	private class ConfigReloadTimerTask extends TimerTask {
		
		@Override
		public void run() {
			
			try {
			
				// The strategy is never null here, since tasks are only created when isEnabled()
				// is true.
				if (xqeFileChangedReloadingStrategy.hasChanged()) {
					doReload();
					// Marks the reload as done so the strategy records the new file timestamp and
					// hasChanged() is false until the file changes again.
					xqeFileChangedReloadingStrategy.reloadingPerformed();
					
				}
				
			} catch(final Throwable throwable) {
				
				// Every throwable is caught because an exception escaping run() would cancel the
				// Timer thread and stop all its tasks.
				handleConfigReloadTimerTaskThrowable(throwable);
				
			}
			
		}
		
	}
	
	/**
	 * A member method called whenever a throwable has occurred in the {@link ConfigReloadTimerTask}.
	 * 
	 * <br>This method is intended for subclasses, which may want to log such an occurrence.
	 * 
	 * <br>The task catches every {@link Throwable}, so the task stays scheduled.
	 */
	protected void handleConfigReloadTimerTaskThrowable(final Throwable throwable) {
		// Do nothing.
	}

	/**
	 * Container file change reloading strategy that determines when a reload is required.
	 * 
	 * <br>{@link FileChangedReloadingStrategy}
	 */
	private static class XQEFileChangedReloadingStrategy extends FileChangedReloadingStrategy {

		XQEFileChangedReloadingStrategy() {
			
			// A zero delay makes every hasChanged() call check the file, leaving the pacing to the
			// timer period.
			setRefreshDelay(0);
		}

		@Override
		public boolean hasChanged() {
		
			return super.hasChanged();
		}

		@Override
		public boolean reloadingRequired() {
		
			// Always true so any reload check inherited from the base class defers to this
			// strategy; the timer task decides when to reload using hasChanged().
			return true;
		}
		
	}
	
}
