package com.ibm.cognos.aurora.core.expert.config;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Exception for configuration file errors.
 *
 */
final class ConfigFileException extends ConfigException {
	
	private static final long serialVersionUID = -1L;

    /**
     * Creates a {@code ConfigFileException}.
     * 
     * @param aMesageKey {@link IMessageKey} of message to deliver
     * @param aCause Inner exception to be captured. May be null.
     * @param anArgument 1st argument for {@code aMesageKey}
     */
    public ConfigFileException(final IMessageKey.Param1 aMesageKey, final Throwable aCause, final String anArgument) {
    	// The message key takes exactly one argument, which callers in this package pass as the
    	// file name.
    	super(aMesageKey, aCause, anArgument);
    }
    
}
