/*
 * Signals that more rows came back than the configured limit allows, passing the limit as text to
 * the row-limit message key.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

public class MaxRowsLimitExceededException extends XQERuntimeException {

    private static final long serialVersionUID = 3626811487523965715L;

    public MaxRowsLimitExceededException(long maxRowsRetrievedLimit) {
        super(XQEMessageKeys.EXE_RowLimitExceeded, Long.toString(maxRowsRetrievedLimit));
    }

}
