/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;

/** One signed-on client session; it is the domain too. */
public final class StandInSession implements IEssbase, IEssDomain {
    public static final String API_VERSION = "11.1.2.4";

    private final String version;
    private String user;
    private String password;
    private boolean signedOn;

    public StandInSession(String version) throws EssException {
        if (version == null || version.isEmpty()) {
            throw new EssException(0, -1, "No API version requested");
        }
        this.version = version;
    }

    /**
     * The real API signs on through the named provider and checks the credentials there, but this
     * stub ignores passwordIsToken, userNameAs and provider. It only stores the user name and
     * password, and checks them against the StandInServer's users later, when connect or
     * openCubeView is called.
     */
    @Override
    public IEssDomain signOn(String userName, String pwd, boolean passwordIsToken, String userNameAs, String provider)
            throws EssException {
        if (userName == null || userName.isEmpty()) {
            throw new EssException(StandInServer.ERR_SIGNON, 1051293, "No user name");
        }
        user = userName;
        password = pwd;
        signedOn = true;
        return this;
    }

    @Override
    public boolean isSignedOn() {
        return signedOn;
    }

    @Override
    public void signOff() {
        signedOn = false;
    }

    @Override
    public String getApiVersionDetail() {
        return "Essbase Java API stand-in " + version;
    }

    private void checkSignedOn() throws EssException {
        if (!signedOn) {
            throw new EssException(4, -1, "Not signed on");
        }
    }

    @Override
    public IEssOlapServer getOlapServer(String serverName) throws EssException {
        checkSignedOn();
        return new Connection(serverName);
    }

    @Override
    public IEssCubeView openCubeView(String name, String serverName, String appName, String cubeName)
            throws EssException {
        checkSignedOn();
        StandInServer server = StandInServer.find(serverName);
        server.checkUser(user, password);
        return new StandInCubeView(server.application(appName).cubeOrFail(cubeName));
    }

    /** The client's handle on one server. */
    private final class Connection implements IEssOlapServer {
        private final String serverName;
        private StandInServer server;

        Connection(String serverName) {
            this.serverName = serverName;
        }

        private StandInServer server() throws EssException {
            if (server == null) {
                throw new EssException(0, -1, "Not connected to " + serverName);
            }
            return server;
        }

        @Override
        public void connect() throws EssException {
            checkSignedOn();
            StandInServer s = StandInServer.find(serverName);
            s.checkUser(user, password);
            server = s;
        }

        @Override
        public void disconnect() {
            server = null;
        }

        @Override
        public boolean isConnected() {
            return server != null;
        }

        @Override
        public String getName() {
            return serverName;
        }

        @Override
        public String getOlapServerVersion() throws EssException {
            return server().version;
        }

        @Override
        public IEssIterator getApplications() throws EssException {
            return new StandInIterator(server().applications.values());
        }

        @Override
        public String getSubstitutionVariableValue(String name) throws EssException {
            String value = server().variables.get(name);
            if (value == null) {
                throw StandInServer.notFound("Substitution variable " + name);
            }
            return value;
        }
    }
}
