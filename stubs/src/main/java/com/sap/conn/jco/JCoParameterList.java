// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** A function's import, export or table parameters. */
public class JCoParameterList extends JCoStructure {
    public JCoParameterList(JCoListMetaData metaData) {
        super(metaData);
    }

    public JCoListMetaData getListMetaData() {
        return (JCoListMetaData) metaData;
    }
}
