/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory Essbase server: its applications, users and server-level substitution variables. */
public final class StandInServer {
    /** Native code for "server does not exist", as the client reports it. */
    static final int ERR_SERVER_NOT_EXISTS = 1042003;
    /** Code for a refused sign-on. */
    static final int ERR_SIGNON = 5;
    /** Native code for a member-selection or MDX syntax error. */
    static final int ERR_SYNTAX = 1260046;
    /** Native code for an unknown application, cube or member. */
    static final int ERR_NOT_FOUND = 1051030;

    private static final Map<String, StandInServer> SERVERS = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, String> users = new LinkedHashMap<>();
    final Map<String, StandInApplication> applications = new LinkedHashMap<>();
    final Map<String, String> variables = new LinkedHashMap<>();
    String version = "11.1.2.4.000";

    private StandInServer(String name) {
        this.name = name;
    }

    /** Creates (or replaces) the server of that name. */
    public static StandInServer define(String name) {
        StandInServer server = new StandInServer(name);
        SERVERS.put(key(name), server);
        return server;
    }

    public static void remove(String name) {
        SERVERS.remove(key(name));
    }

    /**
     * The server of that name; one not defined yet is read from the outline file
     * {@code <name>.outline} in the folder the system property essbase.standin.outlines names,
     * else in the working folder (a query server's installation bin folder; see
     * StandInOutlineReader for its form).
     */
    static StandInServer find(String name) throws EssException {
        StandInServer server = name == null ? null : SERVERS.get(key(name));
        String folder = System.getProperty("essbase.standin.outlines", System.getProperty("user.dir"));
        if (server == null && name != null && folder != null) {
            java.nio.file.Path file = java.nio.file.Paths.get(folder, name.trim() + ".outline");
            if (java.nio.file.Files.isRegularFile(file)) {
                server = StandInOutlineReader.read(define(name), file);
            }
        }
        if (server == null) {
            throw new EssException(0, ERR_SERVER_NOT_EXISTS, "Essbase server " + name + " does not exist");
        }
        return server;
    }

    private static String key(String name) {
        return name.trim().toLowerCase();
    }

    public String getName() {
        return name;
    }

    /** Adds a user; once a user is added, sign-on checks the name and password. */
    public StandInServer user(String user, String password) {
        users.put(user, password);
        return this;
    }

    public StandInServer variable(String variable, String value) {
        variables.put(variable, value);
        return this;
    }

    public StandInApplication application(String appName) {
        return applications.computeIfAbsent(appName, n -> new StandInApplication(this, n));
    }

    void checkUser(String user, String password) throws EssException {
        if (!users.isEmpty() && (user == null || password == null || !password.equals(users.get(user)))) {
            throw new EssException(ERR_SIGNON, 1051293, "Login fails due to invalid login credentials");
        }
    }

    static EssException notFound(String what) {
        return new EssException(0, ERR_NOT_FOUND, what + " does not exist");
    }
}
