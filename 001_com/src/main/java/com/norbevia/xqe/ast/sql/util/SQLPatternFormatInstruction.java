package com.norbevia.xqe.ast.sql.util;

import com.norbevia.xqe.util.Pair;

/**
 * This class represents one instruction for the
 * pattern format string. This object usually contains the
 * a String with the property name or the text to add.
 *
 */
public class SQLPatternFormatInstruction extends Pair {

    // String array to map the arguments to some values.
    private String[] map;

    /**
     * Constructor.
     * 
     * @param opcode SQLPatternFormatOpcode
     * @param value String
     */
    public SQLPatternFormatInstruction(SQLPatternFormatOpcode opcode,
            String value) {
        super(opcode, value);
    }

    /**
     * The values array is kept only for ADD_ARGUMENT_FROM_VALUES instructions; for others it stays
     * null.
     */
    public SQLPatternFormatInstruction(SQLPatternFormatOpcode opcode,
            String value,
            String[] values) {
        super(opcode, value);
        map = values;
    }

    /**
     * This method is to get Opcode.
     * 
     * @return SQLPatternFormatOpcode
     */
    public SQLPatternFormatOpcode getOpcode() {
        return (SQLPatternFormatOpcode) super.getFirst();
    }

    /**
     * This method is to get Value.
     * 
     * @return String
     */
    public String getValue() {
        return (String) super.getSecond();
    }

    /**
     * This method is to get value map(array of Strings to map numbers to
     * values.
     * 
     * @return String[]
     */
    public String[] getValueMap() {
        return map;
    }

    @Override
    public String toString() {
        // Prints the opcode and value only; the value map is left out.
        return "[" + getOpcode().toString() + ", " + getValue() + "]";
    }
}
