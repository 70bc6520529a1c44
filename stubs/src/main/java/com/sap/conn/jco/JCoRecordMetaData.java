// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** The field layout of a structure or of a table row. */
public class JCoRecordMetaData extends JCoMetaData {
    public JCoRecordMetaData(String name) {
        super(name);
    }

    public JCoRecordMetaData add(String fieldName, int type, int length, int decimal, String description,
            JCoRecordMetaData recordMetaData) {
        super.add(fieldName, type, length, decimal, description, recordMetaData);
        return this;
    }

    public JCoRecordMetaData add(String fieldName, int type, int length) {
        super.add(fieldName, type, length);
        return this;
    }
}
