/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;

import java.util.Date;

/** A property value of a member in an MDX result. */
final class StandInValue implements IEssValueAny {
    private final EEssDataType type;
    private final Object value;

    StandInValue(EEssDataType type, Object value) {
        this.type = type;
        this.value = value;
    }

    static StandInValue of(Object value) {
        if (value == null) {
            return new StandInValue(EEssDataType.NONE, null);
        }
        if (value instanceof Boolean) {
            return new StandInValue(EEssDataType.BOOLEAN, value);
        }
        if (value instanceof Integer) {
            return new StandInValue(EEssDataType.INT, value);
        }
        if (value instanceof Long) {
            return new StandInValue(EEssDataType.LONG, value);
        }
        if (value instanceof Double) {
            return new StandInValue(EEssDataType.DOUBLE, value);
        }
        if (value instanceof Date) {
            return new StandInValue(EEssDataType.DATE, value);
        }
        return new StandInValue(EEssDataType.STRING, value.toString());
    }

    @Override
    public EEssDataType getDataType() {
        return type;
    }

    private Number number() throws EssException {
        if (value instanceof Number) {
            return (Number) value;
        }
        throw new EssException(0, -1, "Value " + value + " is not a number");
    }

    @Override
    public boolean getBoolean() throws EssException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return number().intValue() != 0;
    }

    @Override
    public int getInt() throws EssException {
        return number().intValue();
    }

    @Override
    public long getLong() throws EssException {
        return number().longValue();
    }

    @Override
    public float getFloat() throws EssException {
        return number().floatValue();
    }

    @Override
    public double getDouble() throws EssException {
        return number().doubleValue();
    }

    @Override
    public Date getDate() throws EssException {
        if (value instanceof Date) {
            return (Date) value;
        }
        throw new EssException(0, -1, "Value " + value + " is not a date");
    }

    @Override
    public String getString() {
        return value == null ? null : value.toString();
    }

    @Override
    public String[] getStringArr() {
        return value == null ? new String[0] : value.toString().split(",");
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
