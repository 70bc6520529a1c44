package com.norbevia.xqeqte.exceptions;

/**
 * This exception is thrown if the cost-based planning starts with an empty
 * {@link QTEQueryTree}.
 * <p>
 * To avoid this exception {@link QTEAlternativesGenerator} should make sure
 * that the input tree has at least one node before calling a QTE planner.
 *
 */
public class QTEEmptyQueryTreeException extends QTERuntimeException {
    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;

}
