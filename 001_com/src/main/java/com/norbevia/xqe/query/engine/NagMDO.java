package com.norbevia.xqe.query.engine;

/**
 * A {@link Nag} class indicating the use of master detail optimizations.
 */
public class NagMDO extends Nag {
	/**
	 * Create a NagMDO which contains the message text.
	 */
	public NagMDO(String message) {
		// Plain text nag; duplicates by message are dropped by NagCollector.
		super(NagType.MASTER_DETAIL_OPTIMIZATION, message);
	}
}
