/*
 * Unchecked exception for a counter name with no metric; it passes the name with the
 * DAT_CounterDoesNotExist message key.
 */
package com.norbevia.xqe.metrics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

public class MetricsCounterDoesNotExist extends XQERuntimeException {

	private static final long serialVersionUID = 1L;

	public MetricsCounterDoesNotExist(String counterName) {
        super(XQEMessageKeys.DAT_CounterDoesNotExist, counterName);
    }
}
