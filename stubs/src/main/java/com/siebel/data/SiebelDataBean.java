// Stand-in for the Siebel Java Data Bean (com.siebel.data), which is not served by Maven Central:
// only the members the Siebel data source calls, over the in-memory server of
// InMemorySiebelServer, since a Siebel object manager cannot run here.
package com.siebel.data;

/** A session with a Siebel object manager, opened by login or attach. */
public class SiebelDataBean {
    private InMemorySiebelServer server;

    public boolean login(String connectString, String user, String password) throws SiebelException {
        InMemorySiebelServer s = InMemorySiebelServer.lookup(connectString);
        if (s == null) {
            throw new SiebelException(4116, "Could not open a session to " + connectString);
        }
        s.logon(user, password);
        server = s;
        return true;
    }

    /** Joins a session that detach handed out. */
    public boolean attach(String sessionId) throws SiebelException {
        InMemorySiebelServer s = InMemorySiebelServer.attach(sessionId);
        if (s == null) {
            throw new SiebelException(4116, "No session " + sessionId);
        }
        server = s;
        return true;
    }

    /** Leaves the session open on the server and returns its id for a later attach. */
    public String detach() throws SiebelException {
        String id = server().detach();
        server = null;
        return id;
    }

    public boolean logoff() throws SiebelException {
        server = null;
        return true;
    }

    private InMemorySiebelServer server() throws SiebelException {
        if (server == null) {
            throw new SiebelException(4200, "Not logged in");
        }
        return server;
    }

    public SiebelBusObject getBusObject(String name) throws SiebelException {
        if (!server().hasBusObject(name)) {
            throw new SiebelException(4000, "Business object " + name + " is not in the repository");
        }
        return new SiebelBusObject(server, name);
    }

    public SiebelService getService(String name) throws SiebelException {
        InMemorySiebelServer.Service service = server().service(name);
        if (service == null) {
            throw new SiebelException(4300, "Business service " + name + " is not in the repository");
        }
        return new SiebelService(service);
    }

    public SiebelPropertySet newPropertySet() {
        return new SiebelPropertySet();
    }
}
