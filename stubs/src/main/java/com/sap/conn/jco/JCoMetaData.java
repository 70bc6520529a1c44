// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/** The field layout of a parameter list, structure or table. */
public class JCoMetaData {

    public static final int TYPE_CHAR = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_BCD = 2;
    public static final int TYPE_TIME = 3;
    public static final int TYPE_BYTE = 4;
    public static final int TYPE_NUM = 6;
    public static final int TYPE_FLOAT = 7;
    public static final int TYPE_INT = 8;
    public static final int TYPE_STRUCTURE = 17;
    public static final int TYPE_STRING = 29;
    public static final int TYPE_TABLE = 99;

    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<Integer> lengths = new ArrayList<Integer>();
    private final List<Integer> decimals = new ArrayList<Integer>();
    private final List<String> descriptions = new ArrayList<String>();
    private final List<JCoRecordMetaData> records = new ArrayList<JCoRecordMetaData>();

    /**
     * Layouts here come from this public constructor and add, while in JCo JCoMetaData is an
     * interface and layouts are made with JCo.createRecordMetaData or JCo.createListMetaData.
     */
    public JCoMetaData(String name) {
        this.name = name;
    }

    /** Adds a field; recordMetaData is the layout of a TYPE_STRUCTURE or TYPE_TABLE field. */
    public JCoMetaData add(String fieldName, int type, int length, int decimal, String description,
            JCoRecordMetaData recordMetaData) {
        names.add(fieldName);
        types.add(type);
        lengths.add(length);
        decimals.add(decimal);
        descriptions.add(description);
        records.add(recordMetaData);
        return this;
    }

    public JCoMetaData add(String fieldName, int type, int length) {
        return add(fieldName, type, length, 0, fieldName, null);
    }

    public String getName() {
        return name;
    }

    public int getFieldCount() {
        return names.size();
    }

    public String getName(int index) {
        return names.get(index);
    }

    public int indexOf(String fieldName) {
        return names.indexOf(fieldName);
    }

    public int getType(int index) {
        return types.get(index);
    }

    public int getLength(int index) {
        return lengths.get(index);
    }

    public int getDecimals(int index) {
        return decimals.get(index);
    }

    public String getDescription(int index) {
        return descriptions.get(index);
    }

    public boolean isStructure(int index) {
        return types.get(index) == TYPE_STRUCTURE;
    }

    public boolean isTable(int index) {
        return types.get(index) == TYPE_TABLE;
    }

    public JCoRecordMetaData getRecordMetaData(int index) {
        return records.get(index);
    }
}
