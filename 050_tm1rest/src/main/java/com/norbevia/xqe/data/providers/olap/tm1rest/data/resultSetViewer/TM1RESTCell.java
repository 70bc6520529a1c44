/*
 * Wraps one cell from a TM1 REST cell set response, turning the JSON Value into a typed Value
 * whose data type and state depend on the cell's Status and on the Java type of the parsed value.
 * BasicTM1RESTResultSet creates these while initializing and prints them through toString(String)
 * when cells are traced.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer;

import com.norbevia.xqe.data.providers.olap.tm1rest.data.TM1RESTCellIterator;
import com.norbevia.xqe.data.providers.olap.tm1rest.data.TM1RESTCellIterator.CellStatus;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;

public class TM1RESTCell {

    private static final String CELL = "Cell";

    private long ordinal;

    /**
     * Parsed from the JSON Status string by CellStatus.strToCellStatus; a status that maps to
     * neither Null nor Data marks the value as an error.
     */
    private final TM1RESTCellIterator.CellStatus status;

    private final String formatString;

    private final String formattedValue;

    /**
     * Set in every constructor branch: string-typed for null, unknown-status and unrecognized-type
     * cases, and of a matching type for known data.
     */
    private final Value value;

    private final Boolean ruleDerived;

    /**
     * Constructs a TM1Cell object.
     *
     * @param cell a {@link IJsonObject} representing the cell.
     */
    public TM1RESTCell(IJsonObject cell) {
        ordinal = cell.getLongValue("Ordinal");
        status = CellStatus.strToCellStatus(cell.getStringValue("Status"));
        formatString = cell.getStringValue("FormatString");
        formattedValue = cell.getStringValue("FormattedValue");
        Object tm1Value = cell.getObject("Value");
        ruleDerived = cell.getBooleanValue("RuleDerived");

        // A Null cell still stores whatever raw value came back, but as a string-typed value
        // flagged NULL so callers can tell it apart from data.
        if (status == CellStatus.Null) {
            IDataType dataType = DataTypeFactory.getStringType();
            value = (Value) dataType.createValue();
            value.set(tm1Value);
            value.setState(ValueState.NULL);
        } else if (status == CellStatus.Data) {
            // parse tm1Value and create a data type-appropriate value
            if (tm1Value instanceof Boolean) {
                IDataType dataType = DataTypeFactory.getBooleanType();
                value = (Value) dataType.createValue();
                value.set(tm1Value);
            } else if (tm1Value instanceof Double) {
                IDataType dataType = DataTypeFactory.getDoubleType();
                value = (Value) dataType.createValue();
                value.set(tm1Value);
            } else if (tm1Value instanceof Long || tm1Value instanceof Integer) {
                IDataType dataType = DataTypeFactory.getLongType();
                value = (Value) dataType.createValue();
                value.set(tm1Value);
            } else if (tm1Value instanceof String) {
                IDataType dataType = DataTypeFactory.getStringType();
                value = (Value) dataType.createValue();
                value.set(tm1Value);
            } else { // unknown type
                IDataType dataType = DataTypeFactory.getStringType();
                value = (Value) dataType.createValue();
                value.set(tm1Value);
                value.setState(ValueState.ERROR);
            }
        } else { // unknown status
            IDataType dataType = DataTypeFactory.getStringType();
            value = (Value) dataType.createValue();
            value.set(tm1Value);
            value.setState(ValueState.ERROR);
        }
    }

    public long getOrdinal() {
        return ordinal;
    }

    public CellStatus getStatus() {
        return status;
    }

    public String getFormatString() {
        return formatString;
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    /**
     * Returns the Value wrapper itself, not the raw JSON value.
     */
    public Object getValue() {
        return value;
    }

    public boolean isRuleDerived() {
        return ruleDerived;
    }

    public String toString(String indent) {
        final StringBuilder sb = new StringBuilder();

        if(indent!=null && !indent.isEmpty()){
            sb.append(indent);
        }
        sb.append(CELL);
        sb.append("(");
        appendProperty(ordinal, "Ordinal", sb, indent);
        appendProperty(status, "Status", sb, indent);
        appendProperty(formatString, "FormatString", sb, indent);
        appendProperty(formattedValue, "FormattedValue", sb, indent);
        appendProperty(value, "Value", sb, indent);
        appendProperty(ruleDerived, "RuleDerived", sb, indent);

        sb.append(")");
        return sb.toString();
    }

    /**
     * Each property goes on its own line, indented by the indent written twice; a null property
     * appears as the text null, because StringBuilder appends null objects that way.
     */
    private static void appendProperty(Object property, String propertyName, StringBuilder sb, String indent) {
        sb.append("\n");
        if(indent!=null && !indent.isEmpty()){
            sb.append(indent+indent);
        }
        sb.append(propertyName).append("=").append(property);
    }

    @Override

    public String toString() {
        return toString("");
    }

}
