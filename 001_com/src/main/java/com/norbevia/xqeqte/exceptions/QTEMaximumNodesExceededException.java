package com.norbevia.xqeqte.exceptions;

/**
 * This is a JIT exception which indicates that the QTE generated more than the maximum number
 * of nodes configured for this query planner instance and hence aborts.
 *
 */
public class QTEMaximumNodesExceededException extends QTERuntimeException {

    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a string, so the limit reaches the message already formatted and is never parsed
     * back to a number.
     */
    private String maxNodes;

    /**
     * @param maximumNumberOfNodes the maximum number of nodes configured (without which the
     *        message cannot be generated).
     */
    public QTEMaximumNodesExceededException(String maximumNumberOfNodes) {
        maxNodes = maximumNumberOfNodes;
    }

    public String getMaxNodes() {
        return maxNodes;
    }
}
