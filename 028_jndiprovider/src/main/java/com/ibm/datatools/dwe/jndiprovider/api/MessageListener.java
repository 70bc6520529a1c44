package com.ibm.datatools.dwe.jndiprovider.api;

import com.ibm.jndisp.message.JNDIMessageListener;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * An implementation of JNDIMessageListener that writes all error messages to
 * standard out.
 */
public class MessageListener extends JNDIMessageListener {
	/**
	 * Shared by all instances and not thread safe, so every use must hold its lock.
	 */
	private static final MessageFormat formatter = new MessageFormat("");

	private Locale locale;
	private ResourceBundle bundle;
	private int cutoffLevel;

	/**
	 * Construct a message listener
	 * 
	 * @param locale
	 *            the locale to use to retrieve the messages
	 * @param cutoffLevel
	 *            only print messages with level >= the cutoff level
	 */
	public MessageListener(Locale locale, int cutoffLevel) {
		this.locale = locale;
		this.cutoffLevel = cutoffLevel;
		// Throws MissingResourceException at construction if the bundle is not on the class path.
		this.bundle = ResourceBundle.getBundle(
				"com.ibm.jndisp.message.JNDIMessageBundle", locale);
	}

	/**
	 * Send an error message. This writes the message to standard out.
	 * 
	 * @param level
	 * @param area
	 * @param t
	 */
	public void send(int level, String area, Throwable t) {
		// Message id 0 and a null message are passed, so the printed text reads "area: null"
		// followed by the stack trace.
		send(level, area, 0, null, null, t);
	}

	/**
	 * Send an error message. This writes the message to standard out.
	 * 
	 * @param level
	 * @param area
	 * @param messageId
	 * @param message
	 */
	public void send(int level, String area, int messageId, String message) {
		send(level, area, messageId, message, null);
	}

	/**
	 * Send an error message. This writes the message to standard out.
	 * 
	 * @param level
	 * @param area
	 * @param messageId
	 * @param message
	 * @param messageArgs
	 */
	public synchronized void send(int level, String area, int messageId,
			String message, Object[] messageArgs) {
		if (level < cutoffLevel) {
			return;
		}

		// String and time info
		getTime();

		// Area info
		StringBuffer buf = new StringBuffer();

		String thismessage = message;

		// Message arguments and the message id are not applied; only the raw text is printed.
		buf.append(area).append(": ").append(thismessage);
		System.out.println(buf.toString());
	}

	/**
	 * Send an error message. This writes the message to standard out.
	 * 
	 * @param level
	 * @param area
	 * @param messageId
	 * @param message
	 * @param messageArgs
	 * @param e
	 */
	public synchronized void send(int level, String area, int messageId,
			String message, Object[] messageArgs, Throwable e) {
		send(level, area, messageId, message, messageArgs);
		// A null Throwable causes a NullPointerException here after the line is printed.
		e.printStackTrace();
	}

	/**
	 * Retrieve a message from the message bundle.
	 * 
	 * @param messageId
	 * @param args
	 * @return
	 */
	private synchronized String getMessage(int messageId, Object args[]) {
		// Id 0 means no bundle entry and is answered without a lookup.
		if (messageId == 0) {
			return "NONE";
		}

		String message = bundle.getString(String.valueOf(messageId));
		if (args == null) {
			return message;
		}

		StringBuffer buffer = new StringBuffer();
		// The lock is needed because the formatter is static and applyPattern changes its shared
		// state.
		synchronized (formatter) {
			formatter.applyPattern(message);
			formatter.format(args, buffer, null);
		}
		return buffer.toString();
	}

	/**
	 * Get a string representation of a level (used for log entries).
	 * 
	 * @param level
	 * @return
	 */
	private String getLevelString(int level) {
		// Level strings are stored in the bundle at keys offset by 900, e.g. level 3 reads key
		// "903".
		int levelInt = 900 + level;
		String levelStr = bundle.getString(String.valueOf(levelInt));
		return levelStr;
	}

	/**
	 * Get the current time (used for log entries).
	 * 
	 * @return
	 */
	private String getTime() {
		long now = System.currentTimeMillis();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT, locale);
		String timeStr = df.format(new Date(now));
		return timeStr;
	}
}
