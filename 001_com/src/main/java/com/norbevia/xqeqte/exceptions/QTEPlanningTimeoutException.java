package com.norbevia.xqeqte.exceptions;

/**
 * This exception indicates that the planning timed out (this exception is used ONLY for COST-BASED
 * QTE - in the case of the rule-based QTE we don't limit the planning time).
 *
 */
public class QTEPlanningTimeoutException extends QTERuntimeException {

    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * The limit is kept as a string, formatted before the throw; no unit is attached here.
     */
    private String timeLimit;

    public QTEPlanningTimeoutException(String planningTimeLimit) {
        timeLimit = planningTimeLimit;
    }

    public String getPlanningTimeLimit() {
        return timeLimit;
    }
}
