/*
 * Sends each log event and each commit to every appender in the list, in list order, inside its
 * own try block. A failure in one appender is printed to the debug error stream and the loop
 * carries on with the rest.
 */
package com.norbevia.xqe.trace.appender;

import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.logger.LogEvent;
import com.norbevia.xqe.util.ExceptionUtil;

import java.util.List;

/**
 * MultiAppender uses a combination of Appenders to append XQE trace.
 */
public class XQEMultiAppender extends XQELogAppender {
	private final List<XQELogAppender> mAppenders;

	/**
	 * Construct a Multi Appender
	 * 
	 * @param appenders
	 * @param param
	 */
	public XQEMultiAppender(List<XQELogAppender> appenders, Parameters param) {
		super(param);
		// The caller's list is kept by reference, so later changes to that list change which
		// appenders receive events.
		this.mAppenders = appenders;
	}

	@Override
	public void addEvent(LogEvent anEvent) {
		for (XQELogAppender appender : mAppenders) {
			// Catching per appender stops one failing appender from blocking delivery to the
			// appenders after it.
			try {
				appender.addEvent(anEvent);
			} catch (Exception e) {
				XQEDebugLog.err.println(ExceptionUtil.getStackTrace(e));
			}
		}
	}

	@Override
	public void commit() {
		for (XQELogAppender appender : mAppenders) {
			try {
				appender.commit();
			} catch (Exception e) {
				XQEDebugLog.err.println(ExceptionUtil.getStackTrace(e));
			}
		}
	}
}
