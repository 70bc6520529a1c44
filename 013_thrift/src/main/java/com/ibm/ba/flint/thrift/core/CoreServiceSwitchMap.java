/*
 * Builds, during class initialization, int tables that turn constants of the CoreService request
 * and response _Fields enums into small case numbers. Each table is indexed by a constant's
 * ordinal() and sized to its enum's values(), so any constant of that enum is a valid index. An
 * entry of 0 means the constant has no case, and numbered constants get 1, 2 in the order they are
 * assigned. A caller must index a table only with the ordinal of its own enum, because an ordinal
 * from another enum reads an unrelated slot.
 */
package com.ibm.ba.flint.thrift.core;

// Lookup tables from each CoreService _Fields constant's ordinal to a switch case number;
// constants missing at run time are skipped.
class CoreServiceSwitchMap {
    /**
     * Each final array is assigned exactly once, either in the static block below or, for
     * shutdownArgsFields, at its declaration.
     */
    static final int[] pingArgsFields;
    static final int[] pingResultFields;
    static final int[] getClientIdArgsFields;
    static final int[] getClientIdResultFields;
    static final int[] getClientsArgsFields;
    static final int[] getClientsResultFields;
    static final int[] getRegisteredServicesArgsFields;
    static final int[] getRegisteredServicesResultFields;
    static final int[] getMemoryArgsFields;
    static final int[] getMemoryResultFields;
    static final int[] getTimeZoneIdArgsFields;
    static final int[] getTimeZoneIdResultFields;
    static final int[] cancelByClientIdArgsFields;
    static final int[] cancelByClientIdResultFields;
    static final int[] configureLogLevelsArgsFields;
    static final int[] configureLogLevelsResultFields;
    static final int[] quiesceArgsFields;
    static final int[] quiesceResultFields;
    static final int[] unquiesceArgsFields;
    static final int[] unquiesceResultFields;
    /**
     * This initializer runs before the static block because it comes first in the text. No slots
     * are set here, so every lookup in this table returns 0.
     */
    static final int[] shutdownArgsFields = new int[CoreService.shutdown_args._Fields.values().length];

    static {
        // Sizing with values().length makes every ordinal fit. Slots left unassigned keep Java's
        // default of 0.
        unquiesceResultFields = new int[CoreService.unquiesce_result._Fields.values().length];
        // If this constant is absent from the CoreService loaded at run time, the NoSuchFieldError
        // is swallowed and the slot stays 0. Class loading then continues instead of failing.
        try {
            unquiesceResultFields[CoreService.unquiesce_result._Fields.GENERAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Only the array is created for this args enum and no constant is numbered, so all its
        // lookups give 0.
        unquiesceArgsFields = new int[CoreService.unquiesce_args._Fields.values().length];
        quiesceResultFields = new int[CoreService.quiesce_result._Fields.values().length];
        try {
            quiesceResultFields[CoreService.quiesce_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Numbering follows assignment order within one table: SUCCESS is 1 and GENERAL is 2.
            // For example, quiesceResultFields[GENERAL.ordinal()] yields 2, and any other constant
            // yields 0.
            quiesceResultFields[CoreService.quiesce_result._Fields.GENERAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        quiesceArgsFields = new int[CoreService.quiesce_args._Fields.values().length];
        try {
            quiesceArgsFields[CoreService.quiesce_args._Fields.TIMEOUT_SECONDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        configureLogLevelsResultFields = new int[CoreService.configureLogLevels_result._Fields.values().length];
        try {
            configureLogLevelsResultFields[CoreService.configureLogLevels_result._Fields.GENERAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        configureLogLevelsArgsFields = new int[CoreService.configureLogLevels_args._Fields.values().length];
        try {
            // ROOT_LEVEL gets case 1 and LOGGER_LEVELS gets case 2, independent of where either
            // sits in the enum's ordinal order.
            configureLogLevelsArgsFields[CoreService.configureLogLevels_args._Fields.ROOT_LEVEL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            configureLogLevelsArgsFields[CoreService.configureLogLevels_args._Fields.LOGGER_LEVELS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        cancelByClientIdResultFields = new int[CoreService.cancelByClientId_result._Fields.values().length];
        try {
            cancelByClientIdResultFields[CoreService.cancelByClientId_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // GENERAL is numbered 2 only when SUCCESS precedes it in this table. Result tables
            // with just GENERAL, such as the unquiesce one, give it 1 instead.
            cancelByClientIdResultFields[CoreService.cancelByClientId_result._Fields.GENERAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        cancelByClientIdArgsFields = new int[CoreService.cancelByClientId_args._Fields.values().length];
        try {
            cancelByClientIdArgsFields[CoreService.cancelByClientId_args._Fields.CLIENT_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getTimeZoneIdResultFields = new int[CoreService.getTimeZoneId_result._Fields.values().length];
        try {
            getTimeZoneIdResultFields[CoreService.getTimeZoneId_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getTimeZoneIdArgsFields = new int[CoreService.getTimeZoneId_args._Fields.values().length];
        getMemoryResultFields = new int[CoreService.getMemory_result._Fields.values().length];
        try {
            getMemoryResultFields[CoreService.getMemory_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getMemoryArgsFields = new int[CoreService.getMemory_args._Fields.values().length];
        getRegisteredServicesResultFields = new int[CoreService.getRegisteredServices_result._Fields.values().length];
        try {
            getRegisteredServicesResultFields[CoreService.getRegisteredServices_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getRegisteredServicesArgsFields = new int[CoreService.getRegisteredServices_args._Fields.values().length];
        getClientsResultFields = new int[CoreService.getClients_result._Fields.values().length];
        try {
            getClientsResultFields[CoreService.getClients_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClientsArgsFields = new int[CoreService.getClients_args._Fields.values().length];
        getClientIdResultFields = new int[CoreService.getClientId_result._Fields.values().length];
        try {
            getClientIdResultFields[CoreService.getClientId_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        getClientIdArgsFields = new int[CoreService.getClientId_args._Fields.values().length];
        // The ping tables, like the other empty args tables, are still allocated, so indexing them
        // never throws even though every value is 0.
        pingResultFields = new int[CoreService.ping_result._Fields.values().length];
        pingArgsFields = new int[CoreService.ping_args._Fields.values().length];
    }
}
