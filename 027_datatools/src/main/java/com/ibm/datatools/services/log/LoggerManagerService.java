package com.ibm.datatools.services.log;

import com.ibm.datatools.services.log.impl.DSLoggerManagerImpl;

/**
 * Implement the Logger Manager Service, the interface of Logger Service.
 *  
 */
public class LoggerManagerService implements ILoggerManagerService {

	/**
	 * This is static, so one manager is shared by every LoggerManagerService instance and is
	 * created lazily by init or by the getter.
	 */
	private static DSLoggerManager DEFAULT_LOGGER_MANAGER = null;

	/*
	 * @see com.ibm.datatools.services.log.ILoggerManagerService#init()
	 */
	public void init() throws LogException {
		// Create the Logger Manger Resources
		if (null == DEFAULT_LOGGER_MANAGER) {
			DEFAULT_LOGGER_MANAGER = new DSLoggerManagerImpl();
		}
	}

	/*
	 * @see com.ibm.datatools.services.log.ILoggerManagerService#getDefaultLoggerManager()
	 */
	public DSLoggerManager getDefaultLoggerManager() {
		// If init throws, the error is printed and null is returned. The field stays null, so the
		// next call tries again.
		if (null == DEFAULT_LOGGER_MANAGER) {
			try {
				init();
			} catch (Exception e) {
				// Fatal error, show this debug info and return null manager
				System.err
						.println(new StringBuilder().append(
								"Can't create the DSLoggerManager with the error, ")
								.append(e.getLocalizedMessage()).toString());
			}
		}
		return DEFAULT_LOGGER_MANAGER;
	}

}
