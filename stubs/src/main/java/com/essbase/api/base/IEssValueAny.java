/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.base;

import java.util.Date;

public interface IEssValueAny {
    /** The value's type; 0 is "no value". */
    final class EEssDataType {
        public static final EEssDataType NONE = new EEssDataType(0);
        public static final EEssDataType BOOLEAN = new EEssDataType(1);
        public static final EEssDataType SHORT = new EEssDataType(2);
        public static final EEssDataType INT = new EEssDataType(3);
        public static final EEssDataType LONG = new EEssDataType(4);
        public static final EEssDataType FLOAT = new EEssDataType(5);
        public static final EEssDataType DOUBLE = new EEssDataType(6);
        public static final EEssDataType STRING = new EEssDataType(7);
        public static final EEssDataType DATE = new EEssDataType(9);

        private final int value;

        private EEssDataType(int value) { this.value = value; }

        public int intValue() throws EssException { return value; }

        @Override
        public String toString() { return Integer.toString(value); }
    }

    EEssDataType getDataType() throws EssException;
    boolean getBoolean() throws EssException;
    int getInt() throws EssException;
    long getLong() throws EssException;
    float getFloat() throws EssException;
    double getDouble() throws EssException;
    Date getDate() throws EssException;
    String getString() throws EssException;
    String[] getStringArr() throws EssException;
}
