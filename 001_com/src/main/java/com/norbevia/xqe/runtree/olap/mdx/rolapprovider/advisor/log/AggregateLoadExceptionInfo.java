/*
 * Captures a Throwable's class name and message as plain strings, and turns each cause in its
 * chain into a nested instance of this class. The no-argument constructor and the setters let a
 * reader rebuild the same chain field by field.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

public class AggregateLoadExceptionInfo {
	
	private String exceptionClassName;
	private String exceptionMessage;
	private AggregateLoadExceptionInfo exceptionCauseInfo;
	
	public AggregateLoadExceptionInfo() {
	}
	
	/**
	 * The throwable must not be null. Its message may be null, in which case the log writer leaves
	 * out the message element.
	 */
	public AggregateLoadExceptionInfo(Throwable throwable) {
		setExceptionClassName(throwable.getClass().getName());
		setExceptionMessage(throwable.getMessage());
	
		Throwable cause = throwable.getCause();
		
		if (cause != null) {
			setExceptionCauseInfo(new AggregateLoadExceptionInfo(cause));
		}
	}

	public String getExceptionClassName() {
		return exceptionClassName;
	}

	public void setExceptionClassName(String theExceptionClassName) {
		this.exceptionClassName = theExceptionClassName;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String theExceptionMessage) {
		this.exceptionMessage = theExceptionMessage;
	}

	public AggregateLoadExceptionInfo getExceptionCauseInfo() {
		return exceptionCauseInfo;
	}

	public void setExceptionCauseInfo(AggregateLoadExceptionInfo theExceptionCauseInfo) {
		this.exceptionCauseInfo = theExceptionCauseInfo;
	}
}
