package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Class to represent the timestamp with time zone Data Type
 * 
 * 
 */
public class TimestampWithTZType extends TimestampType {

    /** Required for serialization */
    static final long serialVersionUID = 539883639050706431L;

    /** Type name */
    public static final String TYPE_NAME = "timestamp with time zone";

    /** The size as defined in the CCL of a timestampWithTZ type */
    private static final int CCLDTYPETIMESTAMPTZ_SIZE = 16;

    /** Default Type */
    public static final TimestampWithTZType TIMESTAMPWITHTZTYPE = new TimestampWithTZType();

    /**
     * Constructor for timestamp with time zone Type
     */
    TimestampWithTZType() {
        // Type code 53 with the default fractional precision of 9.
        super((byte) 53);
    }

    /**
     * Constructor for timestamp with time zone Type
     * 
     * @param fSecondsPrecision
     *            the fractional seconds precision associated with this
     *            timestamp type
     */
    TimestampWithTZType(int fSecondsPrecision) {
        super((byte) 53, fSecondsPrecision);
    }

    /**
     * Creates the value of the type
     * 
     * @return IValue value
     */
    public IValue createValue() {
        return DataValueFactory.createTimestampWithTZValue(this);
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
     * @return the size (in bytes) of the internal data type. For fixed data
     *         types, e.g. integer, this value is static. For all other types,
     *         the value changes with precision
     * 
     */
    public int sizeOf() {
        // 12 + 4 = 16 bytes, which equals the CCL size constant.
        return super.sizeOf() + 4;
    }

    /**
     * Length (in bytes) of the external representation of the datatype. The
     * number of bytes is output to the CCL
     * 
     * @return length (in bytes) of ths datatype
     */
    public int getCCLLength() {
        // 16 bytes in the CCL; getLength is inherited and still returns 12.
        return CCLDTYPETIMESTAMPTZ_SIZE;
    }

    @Override
    public String toModelType() {
        return "timeStampTZ";
    }
}
