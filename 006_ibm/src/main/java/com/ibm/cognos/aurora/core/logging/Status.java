/*
 * Lists the outcomes an audit event can record, each with the name its log text shows; UNKNOWN's
 * name is empty.
 */
package com.ibm.cognos.aurora.core.logging;

/**
 * The outcome an audit event records.
 */
public enum Status {

    UNKNOWN(""),

    SUCCESS("Success"),

    FAILURE("Failure"),

    WARNING("Warning");

    public final String getName() {
        return name;
    }

    private final String name;

    private Status(String name) {
        this.name = name;
    }
}
