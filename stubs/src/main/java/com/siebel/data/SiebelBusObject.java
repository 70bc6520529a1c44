// Stand-in for the Siebel Java Data Bean (com.siebel.data), which is not served by Maven Central:
// only the members the Siebel data source calls, over the in-memory server of
// InMemorySiebelServer, since a Siebel object manager cannot run here.
package com.siebel.data;

/** A business object: the business components that can be queried through it. */
public class SiebelBusObject {
    private final InMemorySiebelServer server;
    private final String name;
    private SiebelBusComp primary;

    SiebelBusObject(InMemorySiebelServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public SiebelBusComp getBusComp(String busCompName) throws SiebelException {
        java.util.List<java.util.Map<String, String>> records = server.records(name, busCompName);
        if (records == null) {
            throw new SiebelException(4001, "Business component " + busCompName + " is not in business object " + name);
        }
        SiebelBusComp bc = new SiebelBusComp(this, busCompName, records);
        if (primary == null) {
            primary = bc;
        }
        return bc;
    }

    /** Whether a record of bc belongs to the current record of the first component. */
    boolean linked(SiebelBusComp bc, java.util.Map<String, String> record) {
        if (bc == primary || primary == null || !record.containsKey("Parent Id")) {
            return true;
        }
        java.util.Map<String, String> parent = primary.currentRecord();
        return parent != null && record.get("Parent Id").equals(parent.get("Id"));
    }

    public void release() {
    }
}
