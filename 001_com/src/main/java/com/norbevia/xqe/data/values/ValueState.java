/*
 * Enumerates the states a value can be in, each with a byte code, a numeric CCLDB code and a short
 * display name. Static lookup tables built after the constants exist resolve either code back to a
 * constant. writeRSAPIValueState writes a state attribute for most states.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.HashMap;
import java.util.Map;

public enum ValueState
{
    OK          ((byte) 0, 0, "OK"),
    NULL        ((byte) 1, 1,  "NULL"),
    NOT_APPLICABLE ((byte) 2, 2,  "NA"),
    DIV_BY_ZERO ((byte) 3, 4, "DIVBYZERO"),
    SECURITY_VIOLATION ((byte) 4, 16, "SECURITY"),
    OVERFLOW    ((byte) 5, 8,  "OVERFLOW"),
    UNDERFLOW   ((byte) 6, 65535,  "UNDERFLOW"),
    ERROR       ((byte) 7, 32,  "ERROR"),
    UNKNOWN     ((byte) 8, 65535,   "UNKNOWN"),
    CALC((byte) 9, 0, "CALC");

    private final byte state;
    private final int  ccldbState;
    private final byte[] ccldbStateAsByteArray;
    private final String name;

    /**
     * Indexed by byte code, so the codes must stay unique and below the number of constants, or
     * the static block leaves gaps or throws.
     */
    private static final ValueState[]        BYTE_TO_ENUM;
    private static final Map<Integer, ValueState> CCLDB_STATE_TO_ENUM;

    static
    {
        final ValueState[] values = ValueState.values();
        BYTE_TO_ENUM = new ValueState[values.length];
        CCLDB_STATE_TO_ENUM = new HashMap<Integer, ValueState>();
        for (final ValueState value: values)
        {
            BYTE_TO_ENUM[value.getState()] = value;
            // Where two constants share a code, the later one overwrites the earlier: 0 resolves
            // to CALC and 65535 to UNKNOWN.
            CCLDB_STATE_TO_ENUM.put(Integer.valueOf(value.getCCLDBState()), value);
        }
    }


    ValueState(final byte stateByte, final int ccldbState, final String aName)
    {
        this.state = stateByte;
        this.ccldbState = ccldbState;
        // Holds the decimal digits of the code in the platform default charset, for example the
        // bytes of "16" for SECURITY_VIOLATION.
        this.ccldbStateAsByteArray = Integer.toString(this.ccldbState).getBytes();
        this.name = aName;
    }

    public static final ValueState getValueState(final byte stateByte)
    {
        // A negative byte passes this check and throws ArrayIndexOutOfBoundsException instead.
        if(stateByte >= BYTE_TO_ENUM.length)
        {
             throw new IllegalArgumentException();
        }
        return BYTE_TO_ENUM[stateByte];
    }



    public static final ValueState getValueStateFromCCLState(final int cclDBState)
    {
        final ValueState v = CCLDB_STATE_TO_ENUM.get(Integer.valueOf(cclDBState));
        // Codes not in the table map to UNKNOWN rather than null.
        return v != null ? v : UNKNOWN;
    }

    static int getCCLDBState(final byte stateByte)
    {
        return getValueState(stateByte).getCCLDBState();
    }

    public byte getState()
    {
        return this.state;
    }

    public int getCCLDBState()
    {
        return this.ccldbState;
    }

    public byte[] getCCLDBStateAsByteArray()
    {
        // Returns the one array built in the constructor, shared by every caller.
        return this.ccldbStateAsByteArray;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    private static final String STATE_STR = "state";

    public void writeRSAPIValueState(XMLWriter writer)
    {
        // OK, UNKNOWN and CALC write no attribute.
        switch(this)
        {
        case NULL:
            writer.attribute(STATE_STR, "null");
            break;

        case ERROR:
            writer.attribute(STATE_STR, "error");
            break;

        case DIV_BY_ZERO:
            writer.attribute(STATE_STR, "dbz");
            break;

        case NOT_APPLICABLE:
            writer.attribute(STATE_STR, "na");
            break;

        case OVERFLOW:
            writer.attribute(STATE_STR, "overflow");
            break;

        case SECURITY_VIOLATION:
            writer.attribute(STATE_STR, "security");
            break;

        case UNDERFLOW:
            writer.attribute(STATE_STR, "underflow");
            break;
        }
    }

}
