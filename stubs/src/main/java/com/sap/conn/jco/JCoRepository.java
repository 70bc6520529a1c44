// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** The function modules of a system, as seen through a destination. */
public class JCoRepository {
    private final InMemorySAPSystem system;

    JCoRepository(InMemorySAPSystem system) {
        this.system = system;
    }

    /** The template of a function module, or null when the system has none of that name. */
    public JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException {
        return system.getFunctionTemplate(name);
    }

    public JCoFunction getFunction(String name) throws JCoException {
        JCoFunctionTemplate t = getFunctionTemplate(name);
        return t == null ? null : t.getFunction();
    }
}
