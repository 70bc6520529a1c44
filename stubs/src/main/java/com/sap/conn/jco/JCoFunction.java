// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** One call of a function module with its parameter values. */
public class JCoFunction {
    private final JCoFunctionTemplate template;
    private final JCoParameterList imports;
    private final JCoParameterList exports;
    private final JCoParameterList tables;

    JCoFunction(JCoFunctionTemplate template) {
        this.template = template;
        imports = list(template.getImportParameterList());
        exports = list(template.getExportParameterList());
        tables = list(template.getTableParameterList());
    }

    private static JCoParameterList list(JCoListMetaData md) {
        return md == null ? null : new JCoParameterList(md);
    }

    public String getName() {
        return template.getName();
    }

    public JCoParameterList getImportParameterList() {
        return imports;
    }

    public JCoParameterList getExportParameterList() {
        return exports;
    }

    public JCoParameterList getTableParameterList() {
        return tables;
    }

    /** Runs the function in the SAP system the destination names. */
    public void execute(JCoDestination destination) throws JCoException {
        // Runs the template's code in-process; JCo sends the call over RFC.
        destination.getSystem();
        template.getImplementation().execute(this);
    }
}
