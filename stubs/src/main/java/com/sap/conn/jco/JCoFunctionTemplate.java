// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** The parameter layout of a function module and the code the in-memory system runs for it. */
public class JCoFunctionTemplate {

    /** What the SAP system does when the function is executed. */
    public interface Implementation {
        void execute(JCoFunction function) throws JCoException;
    }

    private final String name;
    private final JCoListMetaData imports;
    private final JCoListMetaData exports;
    private final JCoListMetaData tables;
    private final Implementation implementation;

    /**
     * Real JCo templates come from a repository and carry no code.
     */
    public JCoFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
            JCoListMetaData tables, Implementation implementation) {
        this.name = name;
        this.imports = imports;
        this.exports = exports;
        this.tables = tables;
        this.implementation = implementation;
    }

    public String getName() {
        return name;
    }

    public JCoListMetaData getImportParameterList() {
        return imports;
    }

    public JCoListMetaData getExportParameterList() {
        return exports;
    }

    public JCoListMetaData getTableParameterList() {
        return tables;
    }

    Implementation getImplementation() {
        return implementation;
    }

    public JCoFunction getFunction() {
        return new JCoFunction(this);
    }
}
