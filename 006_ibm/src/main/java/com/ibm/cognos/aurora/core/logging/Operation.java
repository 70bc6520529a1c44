/*
 * Lists the operations an audit event can record, each with the name its log text shows; UNKNOWN's
 * name is empty.
 */
package com.ibm.cognos.aurora.core.logging;

/**
 * The operation an audit event records.
 */
public enum Operation {

    UNKNOWN(""),

    STARTSERVICE("StartService"),

    STOPSERVICE("StopService"),

    CONNECT("Connect"),

    QUERY("Query"),

    GETHIERARCHY("GetHierarchy"),

    GETHIERARCHIES("GetHierarchies");

    public final String getName() {
        return name;
    }

    private final String name;

    private Operation(String name) {
        this.name = name;
    }
}
