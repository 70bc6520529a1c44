package com.norbevia.xqe.data.types;

/**
 * Class to represent the PPDSCode DataType
 *
 */
public final class PPDSCodeType extends StringType {

    /**
     * The serialization id is package-private here, unlike most sibling types, and must stay fixed
     * for serialized instances to keep loading.
     */
    static final long serialVersionUID = 1L;

    /** Type name */
    public static final String TYPE_NAME = "PPDSCode";

    /** Default Type */
    public static final PPDSCodeType PPDSCODETYPE = new PPDSCodeType();

    /**
     * Constructor for PPDSCode Type
     */
    private PPDSCodeType() {
        // Passes the same type code 1 as the plain string type, so equality with it depends on how
        // DataType compares codes.
        super((byte) 1);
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
     * Prints out the type in a string format
     *
     * @return String type name
     */
    public String toString() {
        // Prints only the type name, so all PPDSCode instances render identically.
        return getTypeName();
    }


}
