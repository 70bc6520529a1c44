/*
 * Maps the four query subject classifier strings used in model data to enum constants and back.
 */
package com.norbevia.xqemoser;

public enum QsClassifierType {
    QUERY_SUBJECT("querySubject"), OPERATION_QUERY_SUBJECT(
            "operationQuerySubject"), JOIN_QUERY_SUBJECT("joinQuerySubject"), SQL_QUERY_SUBJECT(
            "sqlQuerySubject");
    private final String enumValue;

    QsClassifierType(String v) {
        enumValue = v;
    }

    /**
     * Exact, case-sensitive match over all constants; an unknown or null value throws
     * IllegalArgumentException.
     */
    public static QsClassifierType fromValue(String v) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].enumValue.equals(v)) {
                return values()[i];
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return enumValue;
    }
}
