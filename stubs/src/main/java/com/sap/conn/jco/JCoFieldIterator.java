// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** Walks the fields of the current row of a record. */
public class JCoFieldIterator {
    private final JCoRecord record;
    private int next = 0;

    JCoFieldIterator(JCoRecord record) {
        this.record = record;
    }

    public boolean hasNextField() {
        return next < record.getMetaData().getFieldCount();
    }

    public JCoField nextField() {
        return new JCoField(record, next++);
    }
}
