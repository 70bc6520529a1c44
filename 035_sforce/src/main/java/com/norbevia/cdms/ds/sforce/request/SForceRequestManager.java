/*
 * Logs in to Salesforce, keeps one session per connection key in a shared singleton, and runs
 * describe and query calls on that session. Every describe and query call goes through getSession,
 * which logs in on the first use of a key and reuses the stored session after that.
 * validateConnection logs in afresh each time and replaces whatever session was stored. Failures
 * from login and from the session come back as the unchecked SForceException, with INVALID_LOGIN
 * kept as the error code for refused credentials.
 */
package com.norbevia.cdms.ds.sforce.request;

import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTable;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTableInfo;
import com.norbevia.cdms.ds.sforce.request.session.ISForceSession;
import com.norbevia.cdms.ds.sforce.request.session.SForceAPIException;
import com.norbevia.cdms.ds.sforce.request.session.SForceSessionKey;
import com.norbevia.cdms.ds.sforce.request.session.soap.axis2.SForceAxis2SOAPAPISession;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of all Salesforce requests: logs in once per server and user, keeps the session,
 * and runs describe and query calls on it.
 */
public class SForceRequestManager {

    /** The error code of a login refused for a wrong user name or password. */
    public static final int INVALID_LOGIN = 1900016;

    /**
     * Created when the class loads, so every caller of getInstance shares one session map.
     */
    private static final SForceRequestManager INSTANCE = new SForceRequestManager();

    /**
     * Guarded by this object's monitor; every read and write of the map happens inside
     * synchronized code.
     */
    private final Map<String, ISForceSession> sessions = new HashMap<String, ISForceSession>();

    private SForceRequestManager() {
    }

    public static SForceRequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * Logs in with the parameters, throwing SForceException (code INVALID_LOGIN for bad
     * credentials) when that fails.
     */
    public void validateConnection(SForceConnectionParams params) {
        // The login runs outside the lock, so a failed login throws before the map is touched and
        // any stored session stays.
        ISForceSession session = login(params);
        synchronized (this) {
            // Overwrites any session already stored under the same key.
            sessions.put(params.getConnectionKey(), session);
        }
    }

    /**
     * Lookup and login run under one lock, so two threads asking for a new key at the same time
     * log in only once; the second one finds the stored session.
     */
    private synchronized ISForceSession getSession(SForceConnectionParams params) {
        ISForceSession session = sessions.get(params.getConnectionKey());
        if (session == null) {
            session = login(params);
            sessions.put(params.getConnectionKey(), session);
        }
        return session;
    }

    private ISForceSession login(SForceConnectionParams params) {
        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(params.getUserName());
        config.setPassword(params.getPassword());
        config.setAuthEndpoint(params.getUrl());
        if (params.getConnectionTimeOut() > 0) {
            // The parameter is in seconds and the connector expects milliseconds, so 30 becomes
            // 30000. Zero or below leaves the library's default timeout.
            config.setConnectionTimeout(params.getConnectionTimeOut() * 1000);
        }
        if (params.isProxyEnabled()) {
            config.setProxy(params.getProxyHost(), params.getProxyPort());
            config.setProxyUsername(params.getProxyUserName());
            config.setProxyPassword(params.getProxyPassword());
        }
        try {
            PartnerConnection connection = Connector.newConnection(config);
            String organizationId = connection.getUserInfo().getOrganizationId();
            return new SForceAxis2SOAPAPISession(connection, params,
                    new SForceSessionKey(organizationId, params.getConnectionKey()));
        } catch (LoginFault e) {
            // Only a LoginFault whose code is INVALID_LOGIN gets this class's INVALID_LOGIN code;
            // other login faults and connection failures carry 0.
            int code = e.getExceptionCode() == ExceptionCode.INVALID_LOGIN ? INVALID_LOGIN : 0;
            throw new SForceException(e.getExceptionMessage(), code, e);
        } catch (ConnectionException e) {
            throw new SForceException(e);
        }
    }

    public SForceTable[] describeGlobal(SForceConnectionParams params) {
        try {
            return getSession(params).getTables();
        } catch (SForceAPIException e) {
            throw new SForceException(e);
        } catch (ConnectionException e) {
            throw new SForceException(e);
        }
    }

    public HashMap<String, SForceTableInfo> describeSObjects(SForceConnectionParams params, String[] objectNames) {
        try {
            return getSession(params).getTablesMetadata(objectNames);
        } catch (SForceAPIException e) {
            throw new SForceException(e);
        } catch (ConnectionException e) {
            throw new SForceException(e);
        }
    }

    public SForceResultSet query(SForceConnectionParams params, String soql, boolean retrieveAllBatches) {
        try {
            // The session's query declares only SForceAPIException, so no ConnectionException
            // branch is needed here.
            return getSession(params).query(soql, retrieveAllBatches);
        } catch (SForceAPIException e) {
            throw new SForceException(e);
        }
    }
}
