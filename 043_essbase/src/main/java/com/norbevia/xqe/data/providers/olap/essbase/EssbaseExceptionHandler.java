/*
 * Classifies a failed Essbase API call by its native error code and either rethrows it as an
 * EssbaseRuntimeException or, for network errors, sleeps so the caller can retry. The retry delay
 * and the last-failure time are static, so every handler in the JVM shares one delay, while the
 * attempt counter belongs to a single handler. exceptionHandler lengthens the delay on repeated
 * network failures. updateExceptionHandler shrinks it again, but only when no exception was
 * flagged since its own previous call, so the delay starts to decay only on the second update
 * after a failure.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.LogLevel;
import com.essbase.api.base.EssException;

/**
 * The EssbaseExceptionHandler handles the exception of connecting to Essbase Server again
 * 
 */
public class EssbaseExceptionHandler {

	private EssbaseConnection mEssbaseConnection = null;
	private int mExceptionCallCounter = 0;
	/**
	 * Set by each network failure and cleared by updateExceptionHandler; because it is static, a
	 * failure in any handler also holds back the next decay in all of them.
	 */
	private static boolean mException = false;
	private final static String STR_ENDOFLINE = "\".\n";
	private final static long DEFAULTSTOPTIME = 3000; // ms
	private final static int DEFAULTMAXWAITTIME = 192000; // ms
	private final static long DEFAULTMAXDBLTIME = 48000; // ms
	private final static long DEFAULTINCREASETIME = 15000; // ms
	private final static long EXCEPTIONDIVISOR = 3;
	private static Long mstoptime = DEFAULTSTOPTIME;
	private static Long mlastexceptiontime = null;

	/**
	 * Constructor 
	 * 
	 * @param essbaseConnection -
	 * 			EssbaseConnection object used for connection
	 */
	public EssbaseExceptionHandler(EssbaseConnection essbaseConnection) {
		mEssbaseConnection = essbaseConnection;
	}

	/**
	 * Exception Handler
	 * 
	 * @param api -
	 * 			message key used when the error is not recoverable
	 * @param e -
	 * 			EssException
	 * @param apiCall -
	 * 			name of the Essbase API call
	 * @param mdx -
	 * 			MDX statement, or null
	 */
	public void exceptionHandler(IMessageKey.Param1 api, EssException e, String apiCall, String mdx) {
		int errorCode = e.getNativeCode();
		if (EssbaseUtil.isLoggedOutError(errorCode)) {
			if (mEssbaseConnection.loggerConnect.isOn(LogLevel.WARN)) {
				StringBuilder buf = new StringBuilder();
				buf.append("Recovering after Essbase server \"User Logged Out\" error during Essbase API call: \"");
				buf.append(apiCall).append(STR_ENDOFLINE);
				mEssbaseConnection.loggerConnect.log(LogLevel.WARN, buf.toString(), e);
			}
			throw new EssbaseRuntimeException(api, e, apiCall);
		} else if (!EssbaseUtil.isNetworkError(errorCode)) {
			if (mEssbaseConnection.loggerConnect.isOn(LogLevel.ERROR)) {
				StringBuilder buf = new StringBuilder();
				buf.append("Error in Essbase API call: \"");
				buf.append(apiCall).append(STR_ENDOFLINE);
				mEssbaseConnection.loggerConnect.log(LogLevel.ERROR, buf.toString(), e);
			}
			if (mdx == null) {
				throw new EssbaseRuntimeException(api, e, apiCall);
			} else {
				throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_EXECUTE_MDX_ERROR, e, mdx);
			}
		}

		// Once the shared delay is above 192000 ms, a third network failure on this handler aborts
		// instead of sleeping again.
		mExceptionCallCounter++;
		mException = true;
		if (mstoptime > DEFAULTMAXWAITTIME && mExceptionCallCounter > 2) {
			throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR_RECOVERY, e, apiCall,
					Integer.toString(mExceptionCallCounter));
		}

		// network error: wait and let the caller retry
		if (mEssbaseConnection.loggerConnect.isOn(LogLevel.WARN)) {
			StringBuilder buf = new StringBuilder();
			buf.append("Recovering after network error during Essbase API call: \"").append(apiCall);
			buf.append("\", attempt #: ").append(Integer.toString(mExceptionCallCounter));
                        buf.append(", sleep time: ").append(mstoptime.toString()).append(" ms.");
			mEssbaseConnection.loggerConnect.log(LogLevel.WARN, buf.toString());
		}

		try {
			Thread.sleep(mstoptime);
		} catch (InterruptedException ie) {
			throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_EXECUTE_ERROR, ie);
		}

		// Growth needs an earlier failure: the first failure ever only records its time, so the
		// elapsed time is 0. After that, a failure within one delay of the last one, or any repeat
		// on this handler, doubles the delay below 48000 ms and then adds 15000 ms: 3000, 6000,
		// 12000, 24000, 48000, 63000 … 183000, 198000, after which it stops growing.
		Long currenttime = System.currentTimeMillis();
		if (mlastexceptiontime == null)
			mlastexceptiontime = currenttime;

		if (currenttime - mlastexceptiontime != 0
				&& (currenttime - mlastexceptiontime < mstoptime || mExceptionCallCounter > 1)) {
			if (mstoptime < DEFAULTMAXWAITTIME) {
				if (mstoptime < DEFAULTMAXDBLTIME)
					mstoptime = mstoptime * 2;
				else
					mstoptime = mstoptime + DEFAULTINCREASETIME;
			}
		} else if (mEssbaseConnection.getPoolDisabled()) {
			double newstoptime = (double) mstoptime * 1;
			mstoptime = (long) newstoptime;
		}
		// Recorded after the sleep and adjustment; the next failure and updateExceptionHandler
		// both measure from this time.
		mlastexceptiontime = System.currentTimeMillis();
	}

	/**
	 * Finish exception handling and update the exception info
	 * 
	 */
	public void updateExceptionHandler() {
		if (!mException && mstoptime != DEFAULTSTOPTIME) {
			mExceptionCallCounter = 0;
			Long currenttime = System.currentTimeMillis();
			// Decay needs more than a third of the delay to have passed since the last failure: at
			// 24000 ms with 9000 ms elapsed, the delay halves to 12000. At 6000 ms or less it
			// resets to 3000 and forgets the failure time, so the next failure starts over.
			if (mlastexceptiontime != null && currenttime - mlastexceptiontime > mstoptime / EXCEPTIONDIVISOR) {
				if (mstoptime > DEFAULTSTOPTIME * 2)
					mstoptime = mstoptime / 2;
				else {
					mstoptime = DEFAULTSTOPTIME;
					mlastexceptiontime = null;
				}
			}
		}
		mException = false;
	}

}
