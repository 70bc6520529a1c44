package com.ibm.datatools.common.resources.config;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * 
 * Responsible for retrieving and formatting messages printed by the metadb configuration command.
 * 
 */
public class ConfigCmdMessages {

	/** the location of the messages bundle */
	public static final String CONFIG_CMD_RESOURCE_BUNDLE_STR = "com.ibm.datatools.common.resources.config.ConfigCmdMessagesBundle"; //$NON-NLS-1$

	/** the configuration command message bundle */
	private static final ResourceBundle CONFIG_CMD_MSG_BUNDLE = ResourceBundle.getBundle(CONFIG_CMD_RESOURCE_BUNDLE_STR);

	/**
	 * Responsible for retrieving, formatting and returning a message.
	 * 
	 * @param msgKey the main key to the message
	 * @param msgParam the parameters for the message
	 * @return the formatted message, or the key enclosed in "!" if it cannot be resolved
	 */
	public static String getFormattedMessage(String msgKey, Object[] msgParam) {
		String msg = null;
		try {
			msg = CONFIG_CMD_MSG_BUNDLE.getString(msgKey);
			msg = MessageFormat.format(msg, msgParam);
		} catch (RuntimeException e) {
			msg = "!" + msgKey + "!"; //$NON-NLS-1$ //$NON-NLS-2$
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
		// MessageFormat still runs with no arguments. Single quotes in the text must be doubled,
		// and {n} placeholders stay as written.
		return getFormattedMessage(msgKey, null);
	}

}
