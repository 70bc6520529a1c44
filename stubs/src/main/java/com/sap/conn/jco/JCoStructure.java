// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** A structure: one row of fields. */
public class JCoStructure extends JCoRecord {
    private final Object[] values;

    public JCoStructure(JCoMetaData metaData) {
        super(metaData);
        values = new Object[metaData.getFieldCount()];
    }

    protected Object[] row() {
        return values;
    }
}
