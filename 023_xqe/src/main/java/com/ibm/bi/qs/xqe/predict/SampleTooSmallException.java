/*
 * Unchecked exception carrying a too-small sample's actual row count; PredictExecutor catches it,
 * adjusts sampling and reruns.
 */
package com.ibm.bi.qs.xqe.predict;

public class SampleTooSmallException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final double actualRows;

    public SampleTooSmallException(double rowCount) {
        this.actualRows = rowCount;
    }

    public double getActualRows() {
        return actualRows;
    }

}
