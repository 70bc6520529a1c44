/*
 * Runs a periodic timer whose interval is the configured clean interval converted from seconds to
 * milliseconds. On each tick, if IPA is enabled, it passes the current data-expiry threshold to
 * the CleanerController singleton and starts a new thread for it, unless a run is already in
 * progress. start stops any existing timer first, so only one timer is held; reconfigure restarts
 * it only when it is running and the interval has changed.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector.cleaner;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.impl.TimerFactory;
import com.ibm.norbevia.pogo.zipi.impl.ZipiClient;
import com.ibm.norbevia.pogo.zipi.impl.ZipiWallTime;

/**
 * This class will periodically "clean" previously collected staging data.
 * The interval is taken from the collection clean interval of the configuration.
 * 
 */
public class ZipiCollectorCleaner implements PogoTimerOwner {

	private static final PogoLogger log = PogoLogger.getLogger();
	
	private PogoTimer collectorCleanerTimer;
	
	private final ZipiConfig zipiConfig;

	/**
	 * Remembers the interval the current timer was created with, so hasChangedConfiguration can
	 * detect a new configured value.
	 */
	private long currentCollectionCleanIntervalInMillis;

	private TimerFactory timerFactory;

	public ZipiCollectorCleaner() {
		this(new ZipiClient(), ZipiFactory.getConfig(), new TimerFactory());
	}
	
	ZipiCollectorCleaner(ZipiClient zipiClient, ZipiConfig zipiConfig, TimerFactory timerFactory) {
		this.zipiConfig = zipiConfig;
		
		this.timerFactory = timerFactory;
	}

	public void start() {
		log.debug("start cleaner, ", zipiConfig);
		// Stopping first means a repeated start replaces the timer instead of leaving the old one
		// running.
		stop();
		
		startTimer();
	}

	protected long getCollectionCleanIntervalInMillis() {
		return ZipiWallTime.secsToMillis(zipiConfig.getCollectionCleanIntervalInSeconds());
	}

	/**
	 * The value is stored as the configured interval in seconds; the timer changes only when
	 * reconfigure or start runs afterwards.
	 */
	protected void setCollectionCleanIntervalInMillis(int newIntervnal) {
		zipiConfig.setCollectionCleanIntervalInSeconds(newIntervnal);
	}

	private void startTimer() {
		log.info("Starting collectorcleaner");

		currentCollectionCleanIntervalInMillis = getCollectionCleanIntervalInMillis();

		collectorCleanerTimer = timerFactory.createPeriodicTimer(this, currentCollectionCleanIntervalInMillis);
	}

	public void stop() {
		log.debug("stop");

		if (isCollectorCleanerTimerRunning()) {
			stopCollectorCleaner();
		}
	}

	protected boolean isCollectorCleanerTimerRunning() {
		// A non-null timer counts as running, because stopCollectionCleanerTimer sets the field
		// back to null after cancelling.
		return collectorCleanerTimer != null;
	}

	private void stopCollectorCleaner() {
		log.info("Stopping collector");
		stopCollectionCleanerTimer();
	}

	protected void stopCollectionCleanerTimer() {
		collectorCleanerTimer.cancel();
		collectorCleanerTimer = null;
	}
	
	


	@Override
	public void handleTimeoutEvent(Object parameter) throws Exception {
		log.debug("Received timer notification to start collection");
		if( zipiConfig.isIPAEnabled()){
			ZipiDatabaseConfiguration config = zipiConfig.getDatabaseConfig();
			
			// An instance that already exists is returned, so the config passed here only takes
			// effect on the first call.
			CleanerController  cleaner = CleanerController.getInstance(config);
			
			// The threshold is set on every tick, so a changed expiry setting applies to the next
			// run without a restart.
			cleaner.setDataExpireThresholdInSeconds(zipiConfig.getDataExpireThresholdInSeconds());
			// This check can race with a run that is just starting, but CleanerController.run also
			// claims the flag through setRunning and skips if a run is already active.
			if (!cleaner.isRunning()) {
				Thread runnable = new Thread(cleaner);
				runnable.start();
			} else{
				log.error("skip cleaning, current clean interval is " + zipiConfig.getDataExpireThresholdInSeconds() + " s");
			}
		}
		

	}

	public void reconfigure() {
		if (isCollectorCleanerTimerRunning() && hasChangedConfiguration()) {
			restartTimer();
		}
	}

	private boolean hasChangedConfiguration() {
		// Example: a change from 60 s to 120 s gives 120000 against the stored 60000, so the timer
		// restarts with the new period.
		return getCollectionCleanIntervalInMillis() != currentCollectionCleanIntervalInMillis;
	}

	protected void restartTimer() {
		log.debug("Restarting collector cleaner");

		stopCollectorCleaner();
		startTimer();
	}

	protected PogoTimer getTimer() {
		return collectorCleanerTimer;
	}



	

}
