// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

import java.math.BigDecimal;

/** Fields by name or index over the current row of a parameter list, structure or table. */
public abstract class JCoRecord {

    protected final JCoMetaData metaData;

    protected JCoRecord(JCoMetaData metaData) {
        this.metaData = metaData;
    }

    /** The values of the current row. */
    protected abstract Object[] row();

    public JCoMetaData getMetaData() {
        return metaData;
    }

    protected int index(String name) {
        int i = metaData.indexOf(name);
        if (i < 0) {
            // An unknown field name throws IllegalArgumentException here, where JCo throws its
            // JCoRuntimeException.
            throw new IllegalArgumentException("Field " + name + " not a member of " + metaData.getName());
        }
        return i;
    }

    public Object getValue(int index) {
        Object[] row = row();
        if (row[index] == null && (metaData.isTable(index) || metaData.isStructure(index))) {
            JCoRecordMetaData md = metaData.getRecordMetaData(index);
            row[index] = metaData.isTable(index) ? new JCoTable(md) : new JCoStructure(md);
        }
        return row[index];
    }

    public String getString(int index) {
        Object v = getValue(index);
        return v == null ? "" : v.toString();
    }

    public String getString(String name) {
        return getString(index(name));
    }

    public int getInt(int index) {
        String s = getString(index).trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    public int getInt(String name) {
        return getInt(index(name));
    }

    public char getChar(int index) {
        String s = getString(index);
        return s.isEmpty() ? ' ' : s.charAt(0);
    }

    public char getChar(String name) {
        return getChar(index(name));
    }

    public BigDecimal getBigDecimal(int index) {
        String s = getString(index).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /**
     * The value is stored as given, with no conversion to the field's type and no length check,
     * where JCo converts each value it sets.
     */
    public void setValue(int index, Object value) {
        row()[index] = value;
    }

    public void setValue(String name, Object value) {
        setValue(index(name), value);
    }

    public void setValue(String name, String value) {
        setValue(index(name), (Object) value);
    }

    public void setValue(int index, String value) {
        setValue(index, (Object) value);
    }

    public void setValue(String name, char value) {
        setValue(index(name), (Object) String.valueOf(value));
    }

    public JCoTable getTable(int index) {
        return (JCoTable) getValue(index);
    }

    public JCoTable getTable(String name) {
        return getTable(index(name));
    }

    public JCoStructure getStructure(String name) {
        return (JCoStructure) getValue(index(name));
    }

    public JCoFieldIterator getFieldIterator() {
        return new JCoFieldIterator(this);
    }
}
