/*
 * Names six tree navigation operators and turns a stored ordinal back into its constant, throwing
 * IllegalArgumentException for any ordinal outside 0 to 5.
 */
package com.norbevia.xqe.metadata;

public enum TreeOperatorEnum {
    SELF, PARENT, ANCESTORS, CHILDREN, DESCENDANTS, SIBLINGS;

    public static TreeOperatorEnum valueOf(int ordinal) {
        for (TreeOperatorEnum e : TreeOperatorEnum.values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }
        StringBuilder buffer = new StringBuilder("Invalid ordinal (");
        buffer.append(ordinal).append(")");
        throw new IllegalArgumentException(buffer.toString());
    }

}
