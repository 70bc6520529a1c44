/*
 * Decides whether a formatting rule applies to a unary expression by checking how one property
 * appears on its only operand. The condition holds one UnaryOperandState, parsed from
 * configuration text by parseUnaryOperandState. isMet gets the current formatter from
 * FormatService, takes the property definition being resolved, looks that property up on operand 0
 * and matches the result against the stored state. Expressions that are not unary, and lookup
 * errors, both make the condition unmet.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatResourceParsingException;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.trace.LogLevel;

import java.util.Formatter;

public class UnaryCondition implements ICondition {

    private static final String NOT_PRESENT_STR = "notPresent";
    private static final String EMPTY_STR = "empty";    
    private static final String PRESENT_STR = "present";
    private static final String DONT_CARE_STR = "dontCare";

    public enum UnaryOperandState {
        NOT_PRESENT, EMPTY, PRESENT, DONT_CARE;

        private static final String LOGMSG_INVALID_OPERAND_STATE = "Invalid value '%s' for the attribute operandState.";
        
        /**
         * Matches only the four exact, case-sensitive strings; null or any other text, such as
         * "Present", throws FormatResourceParsingException naming the rejected value.
         */
        static UnaryOperandState parseUnaryOperandState(String operandStateStr) 
            throws FormatResourceParsingException {
            UnaryOperandState state = null;

            if (null == operandStateStr) {
                Formatter formatter = new Formatter();
                formatter.format(LOGMSG_INVALID_OPERAND_STATE, "null");

                String sErr = formatter.toString();
                formatter.close();
                throw new FormatResourceParsingException(sErr);
            }

            if (operandStateStr.equals(NOT_PRESENT_STR)) {
                state = UnaryOperandState.NOT_PRESENT;
            } else if (operandStateStr.equals(EMPTY_STR)) {
                state = UnaryOperandState.EMPTY;
            } else if (operandStateStr.equals(PRESENT_STR)) {
                state = UnaryOperandState.PRESENT;
            } else if (operandStateStr.equals(DONT_CARE_STR)) {
                state = UnaryOperandState.DONT_CARE;
            } else {
                Formatter formatter = new Formatter();
                formatter.format(LOGMSG_INVALID_OPERAND_STATE, operandStateStr);

                String sErr = formatter.toString();
                formatter.close();

                throw new FormatResourceParsingException(sErr);
            }

            return state;
        }
    }

    private UnaryOperandState unaryState;

    public UnaryCondition(UnaryOperandState unaryState) {
        this.unaryState = unaryState;
    }

    public boolean isMet() {

        try {
            ResultFormatter formatter = FormatService.getInstance().getCurrentFormatter();
            // Only a unary expression has a single operand at index 0 to inspect, so every other
            // expression fails here before any lookup.
            if (!formatter.isUnaryExpression()) {
                return false;
            }

            FormatPropertyDefinition propertyDefinition = formatter.getCurrentPropertyDefinition();
            // A null value means the operand lacks this property, which is what NOT_PRESENT and
            // PRESENT tell apart.
            FormatPropertyValue operandValue = formatter.getOperandProperties(0)
                    .getPropertyValue(propertyDefinition.getPropertyName());

            return returnEvaluatedPattern(operandValue);
        } catch (ResultFormattingException e) {
            FormatService.FSLOGGER_FORMATTER.log(LogLevel.ERROR,
                    "A ResultParsingException occurred while evaluating a UnaryCondition: ", e);
            return false;
        }
    }

    /**
     * EMPTY needs the value to exist and report itself empty, so a missing value counts as
     * NOT_PRESENT, never EMPTY; DONT_CARE matches whether or not the value exists.
     */
    private boolean returnEvaluatedPattern(FormatPropertyValue operandValue) {
        switch (unaryState) {
        case DONT_CARE:
            return true;
        case NOT_PRESENT:
            return (null == operandValue);
        case EMPTY:
            return ((null != operandValue) && operandValue.isEmpty());
        case PRESENT:
            return (null != operandValue);
        default:
            return false;
        }
    }

    public UnaryOperandState getUnaryState() {
        return unaryState;
    }

}
