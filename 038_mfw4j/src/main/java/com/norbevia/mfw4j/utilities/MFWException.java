/*
 * An unchecked exception that carries an ordered list of MFWMessage entries and an optional
 * integer error code, which defaults to 0. getMessage renders every message in the JVM default
 * locale. The static ASSERT overloads throw it when their condition is false. Each thrown
 * exception holds two messages: a generic internal-error text and a detail text carrying the
 * developer hint. getLocalizedMessage loads a ResourceBundle only when a message's bundle name
 * differs from the previous message's, so consecutive messages from one bundle share a single
 * lookup.
 */
package com.norbevia.mfw4j.utilities;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

public class MFWException extends RuntimeException {

	/**
	 * Error code used to indicate that the MFW was unable to locate a CM object
	 * referenced.
	 */
	public static final int ERROR_CODE_CM_OBJECT_NOT_FOUND = 100;
	
	private static final long serialVersionUID = 1L;
	
	// User can optionally specify an error code to indicate that something specific happened
	private int mErrorCode = 0;
	
	/**
	 * Rendered in insertion order. The list starts empty, so an exception to which no message was
	 * added renders as an empty string.
	 */
	private ArrayList<MFWMessage> mMsgs = new ArrayList<MFWMessage>();
	
	
	public static final void ASSERT(boolean expr, String devHint) {
		
		if (!expr) {
			MFWMessage msg1 = new MFWMessage(com.norbevia.mfw4j.utilities.MFWMessage.MFW_BUNDLE_NAME, "MFW_UT_INTERNAL_ERROR", null);			
			MFWMessage msg2 = new MFWMessage(com.norbevia.mfw4j.utilities.MFWMessage.MFW_BUNDLE_NAME, "MFW_UT_INTERNAL_ERROR_DETAIL", new String[] {devHint});			
			
			MFWException e = new MFWException();
			e.addMessage(msg1);
			e.addMessage(msg2);
			
			throw e;
		}		
	}
	
	/**
	 * The hint is formatted with String.format only when expr is false, so a passing check costs
	 * no formatting.
	 */
	public static final void ASSERT(boolean expr, String fmtDevHint, Object... devHintArgs) {
		
		if (!expr) {
			MFWMessage msg1 = new MFWMessage(com.norbevia.mfw4j.utilities.MFWMessage.MFW_BUNDLE_NAME, "MFW_UT_INTERNAL_ERROR", null);			
			MFWMessage msg2 = new MFWMessage(com.norbevia.mfw4j.utilities.MFWMessage.MFW_BUNDLE_NAME, "MFW_UT_INTERNAL_ERROR_DETAIL", new String[] {String.format(fmtDevHint, devHintArgs)});			
			
			MFWException e = new MFWException();
			e.addMessage(msg1);
			e.addMessage(msg2);
			
			throw e;
		}		
	}
	
	
	/**
	 * Joins the hint and the parameter with one space and delegates to the two-argument form. For
	 * example, "bad id" and "x1" become the detail "bad id x1".
	 */
	public static final void ASSERT(boolean expr, String devHint, String parm1) {
		if (!expr) {
			StringBuilder msg = new StringBuilder(devHint);
			msg.append(" ");
			msg.append(parm1);
			
			ASSERT(expr, msg.toString());
		}
		
	}
	
	
	
	public static final void ASSERT(boolean expr, String devHint, String parm1, String parm2) {
		if (!expr) {
			StringBuilder msg = new StringBuilder(devHint);
			msg.append(" ");
			msg.append(parm1);
			msg.append(" ");
			msg.append(parm2);
			
			ASSERT(expr, msg.toString());
		}
		
	}
	
		
	
	public MFWException(int errorCode) {
		mErrorCode = errorCode;
	}
	
	public MFWException() {
		mErrorCode = 0;
	}
	

	
	public void addMessage(MFWMessage msg) {
		mMsgs.add(msg);
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	@Override
	public String getMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}
	


	/**
	 * Each rendered message is followed by a newline and a tab, so the result also ends with that
	 * separator. A message whose key is missing renders as the MissingResourceException text
	 * instead.
	 */
	public String getLocalizedMessage(Locale aLocale) {
		StringBuffer outMsgStr = new StringBuffer();
		
		MFWMessage aMsg = null;
		String currBundleName = null;
		ResourceBundle currBundle = null;
		
		for(int idx=0; idx < mMsgs.size(); ++idx) {
			aMsg = mMsgs.get(idx);
			
			if (currBundleName == null || !currBundleName.equals(aMsg.getBundleName())) {
				currBundleName = aMsg.getBundleName();
				currBundle = ResourceBundle.getBundle(currBundleName, aLocale);
			}
			
			outMsgStr.append(aMsg.render(currBundle, aLocale));
			outMsgStr.append("\n\t");
		}		
		
		
		return outMsgStr.toString();
	}
	
	/**
	 * toString goes first, then one newline, then the stack frames appended back to back with no
	 * separator between them.
	 */
	public static String getExceptionAndStackTrace(Throwable t) {
	        StackTraceElement[] st = t.getStackTrace();
	        StringBuilder sb = new StringBuilder(t.toString());
	        sb.append("\n");
	        for (StackTraceElement se : st) {
	            sb.append(se.toString());
	        }
	        return sb.toString();
	}

}
