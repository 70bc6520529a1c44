package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes to standard output, prefixing each line with the logger name. Info is always printed.
 * Debug and error each print only when the level equals exactly DEBUG or ERROR.
 */
public class SAPConsoleLogger implements SAPLogger {

	private SAPConstants.LOG_LEVEL logLevel;
	private String className;
	
	/**
	 * Constructor
	 * @param name
	 */
	public SAPConsoleLogger(String name){
		className = name;
		// The default level is INFO, so debug and error output stay silent until the level is
		// changed.
		setLogLevel(SAPConstants.LOG_LEVEL.INFO);
	}
	
	/**
	 * gets selected log level
	 * @return
	 */
	public SAPConstants.LOG_LEVEL getLogLevel() {
		return logLevel;
	}
	/**
	 * sets the log level
	 * @param logLevel
	 */
	public void setLogLevel(SAPConstants.LOG_LEVEL logLevel){
		this.logLevel = logLevel;
	}
	/**
	 * Is debug enabled
	 * @return
	 */
	public boolean isDebug(){
		return logLevel.equals(SAPConstants.LOG_LEVEL.DEBUG);
	}
	/**
	 * Is Error enabled
	 * @return
	 */
	public boolean isError(){
		// This is an equality test, not a threshold, so at DEBUG level error messages are not
		// printed.
		return logLevel.equals(SAPConstants.LOG_LEVEL.ERROR);
	}
	/**
	 * Debug message and Throwable content will be written into the log
	 * @param message
	 * @param t
	 */
	public void debug(Object message, Throwable t) {
		if ( isDebug() ){
			System.out.println(className + ":" + message);
			System.out.println(className + ":" + getStackTrace(t));
		}
		
	}
	/**
	 * Debug message will be written into the log
	 * @param message
	 */
	public void debug(Object message) {
		if ( isDebug() ){
			System.out.println(className + ":" + message);
		}
	}
	/**
	 * info and Throwable content will be written into the log
	 * @param message
	 * @param t
	 */
	public void info(Object message, Throwable t) {
		System.out.println(className + ":" + message);
		System.out.println(className + ":" + getStackTrace(t));
	}
	/**
	 * info message will be written into the log
	 * @param message
	 */
	public void info(Object message) {
		System.out.println( className + ":" + message);
	}
	/**
	 * Error message will be written into the log
	 * @param message
	 */
	public void error(String message) {
		if ( isError() ){
			System.out.println(className + ":" + message);
		}
	}
	/**
	 * Error message and Throwable content will be written into the log
	 * @param message
	 * @param t
	 */
	public void error(String message, Throwable t) {
		if ( isError() ){
			System.out.println(className + ":" + message);
			System.out.println(className + ":" + getStackTrace(t));
		}
	}
	
	/**
	 * get exception stack trace.
	 * @param t
	 * @return String of exception stack trace
	 */
	private String getStackTrace(Throwable t) {
		// A null throwable prints an empty second line instead of failing.
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pr = new PrintWriter(sw);
		t.printStackTrace(pr);
		pr.flush();
		return sw.toString();
	}
}
