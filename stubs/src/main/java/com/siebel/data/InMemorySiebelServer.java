// Stand-in for a Siebel object manager, which cannot run here: a plain in-memory server reached
// by connect string, holding business objects with the records of their business components and
// business services whose methods are Java code.
package com.siebel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InMemorySiebelServer {

    private static final Map<String, InMemorySiebelServer> SERVERS = new HashMap<String, InMemorySiebelServer>();
    private static final Map<String, InMemorySiebelServer> SESSIONS = new HashMap<String, InMemorySiebelServer>();

    static class Service {
        final Map<String, SiebelService.Method> methods = new HashMap<String, SiebelService.Method>();
    }

    private final String user;
    private final String password;
    private final Map<String, Map<String, List<Map<String, String>>>> busObjects =
            new HashMap<String, Map<String, List<Map<String, String>>>>();
    private final Map<String, Service> services = new HashMap<String, Service>();

    private InMemorySiebelServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static synchronized InMemorySiebelServer start(String connectString, String user, String password) {
        InMemorySiebelServer s = new InMemorySiebelServer(user, password);
        SERVERS.put(connectString, s);
        return s;
    }

    public static synchronized void stop(String connectString) {
        SERVERS.remove(connectString);
    }

    static synchronized InMemorySiebelServer lookup(String connectString) {
        return SERVERS.get(connectString);
    }

    /** Keeps the session of a detached bean under a new id. */
    String detach() {
        synchronized (InMemorySiebelServer.class) {
            String id = java.util.UUID.randomUUID().toString();
            SESSIONS.put(id, this);
            return id;
        }
    }

    static synchronized InMemorySiebelServer attach(String sessionId) {
        return SESSIONS.remove(sessionId);
    }

    void logon(String u, String p) throws SiebelException {
        if (!Objects.equals(user, u) || !Objects.equals(password, p)) {
            throw new SiebelException(4117, "The user ID or password that you entered is incorrect");
        }
    }

    /** Adds a record to a business component of a business object. */
    public synchronized void addRecord(String busObject, String busComp, Map<String, String> record) {
        busObjects.computeIfAbsent(busObject, k -> new HashMap<String, List<Map<String, String>>>())
                .computeIfAbsent(busComp, k -> new ArrayList<Map<String, String>>()).add(record);
    }

    public synchronized void addServiceMethod(String service, String method, SiebelService.Method code) {
        services.computeIfAbsent(service, k -> new Service()).methods.put(method, code);
    }

    synchronized boolean hasBusObject(String name) {
        return busObjects.containsKey(name);
    }

    synchronized List<Map<String, String>> records(String busObject, String busComp) {
        Map<String, List<Map<String, String>>> bo = busObjects.get(busObject);
        return bo == null ? null : bo.get(busComp);
    }

    synchronized Service service(String name) {
        return services.get(name);
    }
}
