package com.norbevia.xqe.metadata;

/**
 * This enum lists the actions types that we support in XQE
 * The MDDSType is just a string representation used for MDDS
 * 
 */
public enum ActionTypeEnum {
    /**
     * Each MDDS string is the same as the constant name.
     */
    URL("URL"),                 // Navigate to an URL
    HTML("HTML"),               // HTML page
    STATEMENT("STATEMENT"),     // Statement
    DATASET("DATASET"),         // DataSet definition
    ROWSET("ROWSET"),           // RowSet definition
    COMMANDLINE("COMMANDLINE"),  // Command line
    PROPRIETARY("PROPRIETARY"),  // Proprietary action
    REPORT("REPORT"),           // Report execution
    DRILLTHROUGH("DRILLTHROUGH") // A drillthrough
    ;
    private final String mddsStringType;

    ActionTypeEnum(String theMDDSString) {
        this.mddsStringType = theMDDSString;
    }

    public String toMDDSType() {
        return (mddsStringType);
    }

    /**
     * Maps by declaration position, e.g. 8 gives DRILLTHROUGH; out-of-range values throw.
     * Inserting or reordering constants changes stored ordinals.
     */
    public static ActionTypeEnum valueOf(int ordinal) {
        for (ActionTypeEnum e : ActionTypeEnum.values()) {
            if (e.ordinal() == ordinal) return e;
        }
        StringBuilder buffer = new StringBuilder("Invalid ordinal (");
        buffer.append(ordinal);
        buffer.append(")");
        throw new IllegalArgumentException(buffer.toString());
    }
}
