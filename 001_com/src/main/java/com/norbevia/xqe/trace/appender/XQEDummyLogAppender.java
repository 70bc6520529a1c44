package com.norbevia.xqe.trace.appender;

import com.norbevia.xqe.trace.logger.LogEvent;

/**
 * Class that appends nothing.
 */
public class XQEDummyLogAppender extends XQELogAppender {

	/**
	 * Construct a Dummy Append instance
	 * 
	 */
	public XQEDummyLogAppender(Parameters param) {
		// Events, commits and close are all ignored, so this appender only keeps the name and
		// service registration of the base class.
		super(param);
	}

	@Override
	public void addEvent(LogEvent anEvent) {
		// do nothing,simply return.
	}

	@Override
	public void commit() {
		// do nothing, simply return.
	}

	@Override
	public void close() {
		// do nothing, simply return.
	}
}
