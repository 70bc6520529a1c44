package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Class to represent the timeWithTZ DataType
 *
 */
public class TimeWithTZType extends TimeType {

    /** Required for serialization */
    static final long serialVersionUID = 539883639050706431L;

    /** Type name */
    public static final String TYPE_NAME = "time with time zone";

    /** Default Type */
    public static final TimeWithTZType TIMEWITHTZTYPE = new TimeWithTZType();

    /**
     * Constructor for TimeWithTZ Type
     */
    TimeWithTZType() {
        // Type code 52 with the default fractional precision of 9.
        super((byte) 52);
    }

    /**
     * Constructor for TimeWithTZ Type
     *
     * @param fSecondsPrecision
     *      fractional seconds precision
     */
    TimeWithTZType(int fSecondsPrecision) {
        super((byte) 52, fSecondsPrecision);
    }


    /**
     * Creates the value of the type
     *
     * @return IValue value
     */
    public IValue createValue() {
        return DataValueFactory.createTimeWithTZValue(this);
    }

    /**
     * Gets the Type Name of the Datatype or subtype
     *
     * @return String type name
     */
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * @return the size (in bytes) of the internal data type.  For fixed data
     *         types, e.g. integer, this value is static.  For all other
     *         types, the value changes with precision
     *
     */
    public int sizeOf() {
        // Adds 4 bytes to the 12-byte time size, giving 16. getLength is inherited and stays at
        // 12.
        return super.sizeOf() + 4;
    }

    /**
     * Length (in bytes) of the external representation of the datatype.
     * The number of bytes is output to the CCL
     *
     * @return length (in bytes) of ths datatype
     */
    public int getCCLLength() {
        // The CCL size is 12, compared with 8 for a time without zone.
        return 12;
    }
    
    @Override
    public String toModelType() {
        // The casing "timeTZ" differs from TimestampWithTZType's "timeStampTZ"; consumers match
        // the exact text.
        return "timeTZ";
    }

}
