/*
 * Signals that row processing went past the limit set for local processing, passing that limit as
 * text to the local row-limit message key.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

public class MaxRowsLocalProcessingLimitExceededException extends XQERuntimeException {

    private static final long serialVersionUID = -7871837220867899162L;

    public MaxRowsLocalProcessingLimitExceededException(long maxRowsLocalProcessing) {
        super(XQEMessageKeys.EXE_RowLocalLimitExceeded, Long.toString(maxRowsLocalProcessing));
    }

}
