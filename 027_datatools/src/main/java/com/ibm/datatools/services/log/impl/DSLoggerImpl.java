/*
 * Adapts a java.util.logging Logger to the DSLogger interface. Each log method first decides
 * whether records also reach the parent logger's handlers: on for error, severe and fatal, off
 * otherwise. Then, holding the Logger's monitor, it maps currentLoglevel to a native Level, sets
 * that Level on the Logger and logs the message after stripNonValidXMLCharacters has added the
 * prefix from logProps. setCurrentProps must be called before logging through a non-null logger,
 * because that path reads logProps without a null check; with a null logger every log call does
 * nothing.
 */
package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogFormatType;
import com.ibm.datatools.services.log.DSLogLevel;
import com.ibm.datatools.services.log.DSLogProperties;
import com.ibm.datatools.services.log.DSLogger;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSLoggerImpl implements DSLogger {

	private Logger logger = null;

	private DSLogPropertiesImpl logProps = null;

	private String internalName = null;

	private String loggerHandlerKey = null;

	/**
	 * Read by every log call and mapped to a native Level just before logging, so a change through
	 * setCurrentLogLevel applies from the next call on.
	 */
	private int currentLoglevel = DSLogLevel.LOG_OFF;

	private String logName = null;

	/**
	 * compName, subcompName and subcompSuffix start empty and are read and written only through
	 * the protected accessors below.
	 */
	private String compName = "";

	protected String getCompName() {
		return compName;
	}

	protected void setCompName(String compName) {
		this.compName = compName;
	}

	protected String getSubcompName() {
		return subcompName;
	}

	protected void setSubcompName(String subcompName) {
		this.subcompName = subcompName;
	}

	protected String getSubcompSuffix() {
		return subcompSuffix;
	}

	protected void setSubcompSuffix(String subcompSuffix) {
		this.subcompSuffix = subcompSuffix;
	}

	private String subcompName = "";

	private String subcompSuffix = "";

	/**
	 * Placed around the prefixed, sanitised message when the format type is XML, so the message
	 * text is not parsed as markup.
	 */
	private String CDATA_Prefix = "<![CDATA[";

	private String CDATA_Post = "]]>";
	
	/**
	 * Written in place of each rejected code point; every rejected one is a single char, so the
	 * output keeps one character for each.
	 */
	private char replaceChar = '*';

	protected Logger getLogger() {
		return logger;
	}

	protected void setLogger(Logger logger) {
		this.logger = logger;
	}

	protected String getInternalName() {
		return internalName;
	}

	protected void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public DSLogProperties getLogProperties() {
		return (DSLogProperties) logProps;
	}

	public void setCurrentProps(DSLogProperties currentProps) {
		// The cast throws ClassCastException for any DSLogProperties that is not a
		// DSLogPropertiesImpl; this object supplies the format type and prefix read by
		// stripNonValidXMLCharacters.
		this.logProps = (DSLogPropertiesImpl)currentProps;
	}

	public int getCurrentLogLevel() {
		return currentLoglevel;
	}

	public void setCurrentLogLevel(int loglevel) {
		this.currentLoglevel =  loglevel;
	}

	public String getLogName() {
		return logName;
	}

	protected void setLogName(String name) {
		this.logName = name;
	}
	
	protected String getLoggerHandlerKey() {
		return loggerHandlerKey;
	}
	
	protected void setLoggerHandlerKey(String loggerHandlerKey) {
		this.loggerHandlerKey = loggerHandlerKey;
	}

	public void logWarning(String msg) {
		// Parent handlers are switched off, so warnings go only to this logger's own handlers. The
		// flag stays set on the Logger until another call changes it.
		setLog2Console(false);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			// Setting the level and logging happen under the Logger's monitor, so another caller
			// holding the same Logger cannot change its level between the two steps.
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				// The level is reapplied on every call; the Logger then drops the WARNING record
				// if nativeLevel is above WARNING.
				logger.setLevel(nativeLevel);
				logger.warning(newMessage);
			}
		}
	}

	/**
	 * Switches forwarding to the parent logger's handlers (e.g. the console)
	 * on or off, when the parent has handlers.
	 */
	private void setLog2Console(boolean useParent) {
		if (logger != null && logger.getParent() != null && logger.getParent().getHandlers() != null) {
			logger.setUseParentHandlers(useParent);
		}
	}

	public void logDebug(String msg) {
		setLog2Console(false);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				// A FINE record passes only when currentLoglevel maps to FINE or a finer level.
				logger.fine(newMessage);
			}
		}
	}

	public void logError(String msg) {
		setLog2Console(true);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				logger.severe(newMessage);
			}
		}
	}

	public void logError(String msg, Throwable t) {
		setLog2Console(true);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				// The record is logged at SEVERE, like the other error-class messages.
				logger.log(Level.SEVERE, newMessage, t);
			}
		}
	}

	public void logInfo(String msg) {
		setLog2Console(false);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				logger.info(newMessage);
			}
		}
	}

	public void logSevere(String msg) {
		setLog2Console(true);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				logger.severe(newMessage);
			}
		}
	}

	public void logFatal(String msg) {
		setLog2Console(true);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				// Fatal is logged as SEVERE, the same as logSevere; only the method name tells
				// them apart.
				logger.severe(newMessage);
			}
		}
	}

	public void logTrace(String msg) {
		setLog2Console(false);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				// A FINEST record passes only when the mapped level is FINEST or ALL.
				logger.finest(newMessage);
			}
		}
	}

	public void logSevere(String msg, Throwable t) {
		setLog2Console(true);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				logger.log(Level.SEVERE, newMessage, t);
			}
		}
	}

	public void logFatal(String msg, Throwable t) {
		setLog2Console(true);
		Level nativeLevel = LogLevelMapper.mapDSLevelToNative(currentLoglevel);
		if (logger != null) {
			synchronized (logger) {
				String newMessage = stripNonValidXMLCharacters(msg);
				logger.setLevel(nativeLevel);
				logger.log(Level.SEVERE, newMessage, t);
			}
		}
	}

	public void closeLogger() {
		// Closes only the handlers attached to this Logger, not the parent's. logger is
		// dereferenced directly, so this has to run before close, which clears it.
		Handler[] logHandler = logger.getHandlers();
		if (logHandler != null){
			for (int i = 0; i < logHandler.length; i++)
			{
				logHandler[i].close();
			}
		}
	}

	public void close() {
		// Only drops the reference; handlers stay open, and afterwards every log method does
		// nothing.
		logger = null;
	}

	/**
	 * Prefixes the message with the printable prefix. For the XML format,
	 * characters not valid in XML are replaced by replaceChar and the result
	 * is wrapped in a CDATA section.
	 */
	private String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer();
		int current;

		// Non-XML formats get only the prefix, with no character filtering.
		if (logProps.getLogFormatType() != DSLogFormatType.XML)
			return logProps.getPrintablePrefix() + in;

		// A null message goes through string concatenation and is logged as the prefix followed by
		// the text null; an empty one yields just the prefix, without CDATA.
		if (in == null || ("".equals(in)))
			return logProps.getPrintablePrefix() + in;
		// Stepping by Character.charCount keeps a surrogate pair together as one code point.
		// Example: with XML format, prefix P and input a, U+0001, b, the result is
		// <![CDATA[Pa*b]]>.
		for (int i = 0; i < in.length(); i += Character.charCount(current)) {
			current = in.codePointAt(i); 
			// Each code point is tested on its own; an unpaired surrogate becomes replaceChar.
			if ((current == 0x9) ||
					(current == 0xA) ||
					(current == 0xD) ||
					((current >= 0x20) && (current <= 0xD7FF)) ||
					((current >= 0xE000) && (current <= 0xFFFD)) ||
					((current >= 0x10000) && (current <= 0x10FFFF)))
				out.appendCodePoint(current);
			else {
				out.append(replaceChar);
				// Each rejected character is also printed to standard output, apart from the
				// Logger.
				System.out.println("Skip a NON_Valid char."+(char)current);
			}
		}

		return CDATA_Prefix + logProps.getPrintablePrefix()+ out.toString() + CDATA_Post;
	}
}
