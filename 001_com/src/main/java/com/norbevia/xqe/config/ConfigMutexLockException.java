package com.norbevia.xqe.config;

import com.norbevia.xqe.exception.IInternalException;
import com.norbevia.xqe.exception.IMessageKey;

/**
 * ConfigMutexLockException indicates a failure in the logic used to manage configuration updates.
 */
public class ConfigMutexLockException extends ConfigException implements IInternalException {

	private static final long serialVersionUID = -1;
	
	/**
	 * Thrown when a thread is interrupted while waiting for the configuration read or write lock.
	 */
	public ConfigMutexLockException(IMessageKey.Param0 messageKey, Throwable aCause) {
		super (messageKey, aCause);
	}
}
