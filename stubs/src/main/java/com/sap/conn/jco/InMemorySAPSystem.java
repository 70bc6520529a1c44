// Stand-in for an SAP application server, which cannot run here: a plain in-memory system that
// JCo destinations reach by host and system number. It checks the logon data and runs the
// function modules added to it.
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class InMemorySAPSystem {

    private static final Map<String, InMemorySAPSystem> SYSTEMS = new HashMap<String, InMemorySAPSystem>();

    private final String client;
    private final String user;
    private final String password;
    private final Map<String, JCoFunctionTemplate> functions = new HashMap<String, JCoFunctionTemplate>();

    private InMemorySAPSystem(String client, String user, String password) {
        this.client = client;
        this.user = user;
        this.password = password;
    }

    /** Starts a system at host and system number that accepts one client, user and password. */
    public static synchronized InMemorySAPSystem start(String host, String sysnr, String client, String user,
            String password) {
        InMemorySAPSystem system = new InMemorySAPSystem(client, user, password);
        SYSTEMS.put(host + "/" + sysnr, system);
        return system;
    }

    public static synchronized void stop(String host, String sysnr) {
        SYSTEMS.remove(host + "/" + sysnr);
    }

    static synchronized InMemorySAPSystem lookup(String host, String sysnr) {
        return SYSTEMS.get(host + "/" + sysnr);
    }

    void logon(String client, String user, String password) throws JCoException {
        if (!Objects.equals(this.client, client) || !Objects.equals(this.user, user)
                || !Objects.equals(this.password, password)) {
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
                    "Name or password is incorrect (repeat logon)");
        }
    }

    String getRelease() {
        return "750";
    }

    public synchronized void addFunction(JCoFunctionTemplate template) {
        functions.put(template.getName(), template);
    }

    synchronized JCoFunctionTemplate getFunctionTemplate(String name) {
        return functions.get(name);
    }
}
