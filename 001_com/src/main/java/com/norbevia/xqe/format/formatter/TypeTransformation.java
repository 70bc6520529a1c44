package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the result formatType from the operands' formatTypes, using the position in typeNames as
 * precedence.
 */
public class TypeTransformation extends Transformation {

    private static final String FORMAT_TYPE_PROPERTY = "formatType";  
    private List<String> typeNames;
    
    public TypeTransformation(FormatService service, List<String> typeNames, String description,
            boolean alwaysApply, Integer passNumber) {
        super(service, description, alwaysApply, passNumber);
        this.typeNames = typeNames;
    }

    @Override
    public String toString() {
        // Returns null rather than a description; string concatenation with this object yields
        // "null".
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean apply() throws ResultFormattingException {

        // Works on whichever formatter is current in the shared FormatService, not one passed in.
        ResultFormatter resultFormatter = FormatService.getInstance().getCurrentFormatter();
        FormatPropertySet resultSet = resultFormatter.getResultSet();

        // if we already have formatType, return;
        if (resultFormatter.resolvedProperties.contains(FORMAT_TYPE_PROPERTY)) {
            // Returning false without change keeps an already resolved formatType from being
            // overwritten by a later pass.
            return false;
        }

        // get the operand set from the current result
        List<FormatPropertySet> operandList = resultFormatter.getAllOperandProperties();
        List<FormatPropertyValue> operandFormatTypes = FormatServiceUtils
                .extractPropertyFromOperandList(FORMAT_TYPE_PROPERTY, operandList);

        // No operand carries a formatType, so nothing is resolved and no error is raised.
        if (operandFormatTypes.isEmpty()) {
            return false;
        }

        List<String> operandTypeNames = new ArrayList<String>();

        // for each operand get the format type
        for (FormatPropertyValue property : operandFormatTypes) {
            operandTypeNames.add(property.getStringValue());
        }

        // From a list of types determine the highest precedence type
        int resultTypeIdx = -1;

        // for each operandType, get its index in the type precedence list;
        // the highest precedence type is the one with the highest index.
        for (String typeName : operandTypeNames) {
            // Names absent from typeNames give -1 and never win. For typeNames [a, b, c] and
            // operands [c, a], the index is max(2, 0) = 2, so c is chosen.
            resultTypeIdx = Math.max(typeNames.indexOf(typeName), resultTypeIdx);
        }
        
        // resultTypeIdx should point to the index of the highest precedence operand type.
        // if resultTypeIdx == -1, there is no highest precedent type
        if (resultTypeIdx == -1) {
            // Reached only when none of the operand types appears in typeNames.
            throw new ResultFormattingException("The type transformation cannot determine the"
                    + " format type with the highest precedence.");
        }
        String resultTypeName = typeNames.get(resultTypeIdx);

        // A name in typeNames that the service does not know is rejected here instead of being
        // written to the result set.
        if (null == FormatService.getInstance().getFormatType(resultTypeName)) {
            throw new ResultFormattingException("The string " + resultTypeName
                    + " is not a valid V5 format type.");
        }

        // add the type to the formatSet.
        resultSet.addPropertyValue(FormatPropertyDefinition.createPropertyValue(this.getService(),
                FORMAT_TYPE_PROPERTY, resultTypeName));

        if (FormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO)) {
            FormatService.FSLOGGER_FORMATTER.log(LogLevel.INFO,
                    "Resolved formatType=" + resultTypeName + ":" + this.getDescription());
        }

        // Marking it resolved makes the early return above fire on every later call for this
        // result.
        resultFormatter.markPropertyResolved(FORMAT_TYPE_PROPERTY);

        return true;
    }

    public List<String> getTypeNames() {
        return typeNames;
    }
}
