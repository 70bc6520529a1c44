package com.norbevia.xqe.bibushandler.recorder;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class is used to replay previously recorded V5 BIBusTKServerService SOAP requests.
 * <p>
 * Be sure to call the 'closeSession' method after calling 'stop' to ensure all resources are freed.
 * <p>
 * General usage of this class is:
 * <pre>
 *    AbstractV5RequestPlayer player; // Create a concrete instance
 *    player.loadSession(new File("somefile.session"));
 *    player.start();
 *    // Some time later on ...
 *    player.stop();
 *    player.closeSession();
 * </pre>
 */
public abstract class AbstractV5RequestPlayer {

	/**
	 * Playback groups events by request id, with one thread per id; all of them share the
	 * session's start date as time zero.
	 */
	private Session mSession = null;
	private final Map<String, PlaybackThread> mRunners = new HashMap<String, PlaybackThread>();
	private final AtomicInteger mCountDown = new AtomicInteger(0);
	private volatile boolean mRunning = false;
	private volatile long mStartTime = 0L;

	protected abstract void runEvent(Event e);

	public synchronized boolean isRunning() {

		return mRunning;
	}

	/**
	 * Loads and parses the specified session. If a session is already loaded, that session 
	 * will be stopped and any associated resources will be freed. 
	 */
	public synchronized void loadSession(File theSession) {

		// Any earlier session is closed first, so threads from a previous load are never reused.
		closeSession();
		FileInputStream fis = null;
		XQERuntimeException ex = null;
		try {
			fis = new FileInputStream(theSession);
		} catch (IOException fnfe) {
			throw new XQERuntimeException(fnfe);
		}

		try {
			XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(fis);
			if (!StaxUtil.moveToElement(xmlReader)) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "No root element found.");
			}
			mSession = Session.deserialize(xmlReader);
			xmlReader.close();
		} catch (XMLStreamException xse) {
			ex = new XQERuntimeException(xse);
		}

		// The file is closed even when parsing fails; a close error is reported only if parsing
		// succeeded, so the first failure is the one thrown.
		try {
			fis.close();
		} catch (IOException ioe) {
			if (ex == null) {
				ex = new XQERuntimeException(ioe);
			}
		}

		if (ex != null) {
			throw ex;
		}

		// Events are spread into per-request sorted sets; events with the same start time in one
		// request collapse into one, because the comparator treats them as equal.
		EventLog eventLog = mSession.getEventLog();
		while (eventLog.hasNext()) {
			Event e = eventLog.next();
			PlaybackThread runner = mRunners.get(e.getRequestId());
			if (null == runner) {
				XQEDebugLog.out.println("Creating playback thread for requestId=" + e.getRequestId());
				runner = new PlaybackThread(e.getRequestId());
				mRunners.put(e.getRequestId(), runner);
			}
			runner.getEventSet().add(e);
		}
	}

	/**
	 * Closes the specified session and frees all associated resources. If a session is running,
	 * that session will be stopped first.
	 */
	public synchronized void closeSession() {

		if (null == mSession) {
			return;
		}
		if (isRunning()) {
			stop();
		}
		mRunners.clear();
		mSession = null;
	}

	/**
	 * Starts the player. Any recorded activity will be played out to make it look
	 * like it was originally. <b>This call returns immediately</b>.
	 */
	public synchronized void start() {

		if (null == mSession) {
			throw new IllegalStateException("Cannot start - session was not loaded.");
		}

		if (mRunning) {
			throw new IllegalStateException("Player was already running.");
		}

		// The countdown must be set before any thread starts, because a thread that finishes early
		// decrements it.
		mCountDown.set(mRunners.size());
		mStartTime = System.currentTimeMillis();
		mRunning = true;
		for (PlaybackThread runner : mRunners.values()) {
			runner.start();
		}
	}

	/**
	 * Signals the player to stop playing back any further events. Any in-flight requests
	 * will be allowed to complete and this method will <b>not</b> invoke the 'closeSession'
	 * method to free resources.
	 */
	public synchronized void stop() {

		if (!mRunning) {
			return;
		}

		// Clearing the flag before joining lets each thread leave its wait loop at its next check.
		mRunning = false;
		for (PlaybackThread thread : mRunners.values()) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException ignoreMe) {
				// No worries, we don't care either way
			}
		}
		// After stop the session is gone, so start throws until loadSession is called again.
		mSession = null;
		mRunners.clear();
	}

	private long getElapsedPlaybackTime() {

		return System.currentTimeMillis() - mStartTime;
	}

	private final class PlaybackThread extends Thread {

		private final String mRequestId;
		private final Set<Event> mEventSet = new TreeSet<Event>(new EventComparator());

		private PlaybackThread(String requestId) {

			mRequestId = requestId;
		}

		public String getRequestId() {

			return mRequestId;
		}

		public Set<Event> getEventSet() {

			return mEventSet;
		}

		@Override
		public void run() {

			for (Event e : mEventSet) {
				// Events are delayed by their recorded offset from the session start; for example,
				// an event recorded 1500 ms after the start fires once 1500 ms of playback have
				// passed.
				long elapsedRecordedTime = e.getStartTime().getTime() - mSession.getStartDate().getTime();
				XQEDebugLog.out.println(e.getRequestId() + ": Elapsed recorded time is " + elapsedRecordedTime);
				while (true) {
					// Read the volatile flag directly; stop() holds the player's lock while joining.
					if (!mRunning) {
						return;
					}
					long elapsedPlaybackTime = getElapsedPlaybackTime();
					XQEDebugLog.out.println(e.getRequestId() + ": Elapsed playback time is " + elapsedPlaybackTime);
					// Sleep only for the time still remaining, then check again, so that an
					// interrupt or a stop is noticed before the event runs.
					if (elapsedPlaybackTime >= elapsedRecordedTime) {
						break;
					} else {
						try {
							Thread.sleep(elapsedRecordedTime - elapsedPlaybackTime);
						} catch (InterruptedException ie) {
							ie.printStackTrace(XQEDebugLog.err);
						}
					}
				}
				XQEDebugLog.out.println(e.getRequestId() + ": Playing event starting at time " + e.getStartTime().toString());
				try {
					// A failing event is logged and playback of the remaining events for this
					// request goes on.
					runEvent(e);
				} catch (Throwable t) {
					t.printStackTrace(XQEDebugLog.err);
				}
			}
			// If this is the player's last thread to finish, signal the player that it
			// has finished playing back recorded activity.
			if (0 == mCountDown.decrementAndGet()) {
				mRunning = false;
			}
		}
	}

	/**
	 * Orders events by start time only; a TreeSet treats events with equal start times as
	 * duplicates.
	 */
	private static final class EventComparator implements Comparator<Event> {

		public int compare(Event o1, Event o2) {

			return o1.getStartTime().compareTo(o2.getStartTime());
		}
	}
}
