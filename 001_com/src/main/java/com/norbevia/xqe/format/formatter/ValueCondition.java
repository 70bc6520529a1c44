/*
 * Checks whether a chosen operand of the current expression carries a property whose string value
 * equals a fixed text. isMet gets the current formatter from FormatService, reads the property
 * from the operand at opIndex and compares it case-sensitively.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.trace.LogLevel;

public class ValueCondition implements ILogicalCondition {

    private int opIndex;
    private String val;
    private String propName;

    public ValueCondition(int operandIndex, String propertyName, String value) {
        super();
        opIndex = operandIndex;
        propName = propertyName;
        val = value;
    }

    public boolean isMet() {
        ResultFormatter formatter = FormatService.getInstance().getCurrentFormatter();

        FormatPropertyValue operandValue = null;
        try {
            operandValue = formatter.getOperandProperties(opIndex).getPropertyValue(propName);
        } catch (ResultFormattingException e) {
            FormatService.FSLOGGER_FORMATTER
                    .log(LogLevel.ERROR,
                            "A ResultParsingException occurred while evaluating a ValueCondition.  "
                                    + "Verify that the operand index is valid:", e);
            return false;
        }

        // For a missing property only the marker "@notPresent" matches; for example, val "0" is
        // then unmet.
        if (null == operandValue) {
            return "@notPresent".equals(val);
        } else {
            return operandValue.getStringValue().equals(val);
        }
    }

    public int getOperandIndex() {
        return opIndex;
    }

    public String getPropertyName() {
        return propName;
    }

    public String getValue() {
        return val;
    }

}
