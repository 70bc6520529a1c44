package com.ibm.datatools.common.resources.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * 
 * Responsible for retrieving and formatting messages used by the Resource Service.
 * 
 */
public class ResourceMessages {

	/** the location of the messages bundle */
	public static final String COMM_RES_SERVICE_RESOURCE_BUNDLE_STR = "com.ibm.datatools.common.resources.core.common_res_servicemessages"; //$NON-NLS-1$
	
	/** the Resource Service message bundle */
	private static final ResourceBundle COMM_RES_SERVICE_MSG_BUNDLE = ResourceBundle.getBundle(COMM_RES_SERVICE_RESOURCE_BUNDLE_STR);

	/**
	 * 
	 * Constructor - Responsible for retrieving and formatting messages used by the Resource Service.
	 */
	public ResourceMessages() {
		super();
	}
	
	/**
	 * Responsible for retrieving, formatting and returning a message.
	 * 
	 * @param msgKey the main key to the message
	 * @param msgParam the parameters for the message
	 * @return the formatted message, or the key enclosed in "!" if it cannot be resolved
	 */
	public static String getFormattedMessage(String msgKey, Object[] msgParam) {
		
		String BANG = "!";
		String msg = null;
		
		// Any runtime failure, such as a missing key or a malformed pattern, falls back to the key
		// wrapped in "!" so callers always get a non-null string.
		try {
			msg = COMM_RES_SERVICE_MSG_BUNDLE.getString(msgKey);
			// A null parameter array still runs the pattern through MessageFormat, so doubled
			// quotes in the bundle text are unescaped here too.
			msg = MessageFormat.format(msg, msgParam);

		} catch (RuntimeException e) {
			msg = BANG + msgKey + BANG;
		}

		return msg;
	}
	
	/**
	 * Responsible for retrieving, formatting and returning a message.
	 *  
	 * @param msgKey - the main key (tag) for the message 
	 * @return - the formatted message
	 */
	public static String getFormattedMessage(String msgKey) {
		// Passes null parameters, so the stored pattern is returned after formatting with no
		// substitutions.
		return getFormattedMessage(msgKey, null);
	}

}
