package com.ibm.cognos.aurora.core.expert.config;

import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;

/**
 * Base class for other configuration related exceptions.
 *
 */
public abstract class ConfigException extends XQERuntimeException {
	
	/**
	 * All subclasses in this package use the same fixed serial version ID.
	 */
	private static final long serialVersionUID = -1L;

	/**
     * Creates a {@code ConfigException}.
     * 
     * @param aMesageKey {@link IMessageKey} of message to deliver
     * @param aCause Inner exception to be captured. May be null.
     */
    public ConfigException(final IMessageKey.Param0 aMesageKey, final Throwable aCause) {
        // The constructor takes a message key with no parameters; the key type decides how many
        // arguments the message takes.
        super(aMesageKey, aCause);
    }

    /**
     * Creates a {@code ConfigException}.
     * 
     * @param aMesageKey {@link IMessageKey} of message to deliver
     * @param aCause Inner exception to be captured. May be null.
     * @param anArgument 1st argument for {@code aMesageKey}
     */
    public ConfigException(final IMessageKey.Param1 aMesageKey, final Throwable aCause, final String anArgument) {
    	super(aMesageKey, aCause, anArgument);
    }
    
}
