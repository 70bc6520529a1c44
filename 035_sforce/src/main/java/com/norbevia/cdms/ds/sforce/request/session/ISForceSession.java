package com.norbevia.cdms.ds.sforce.request.session;

import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTable;
import com.norbevia.cdms.ds.sforce.introspect.objects.SForceTableInfo;
import com.norbevia.cdms.ds.sforce.request.SForceResultSet;
import com.norbevia.cdms.ds.sforce.request.resultset.ISForceQueryResult;
import com.sforce.ws.ConnectionException;

import java.util.HashMap;

/**
 * A logged-in Salesforce API session.
 */
public interface ISForceSession {
    /** The most calls the organization allows at once. */
    int getConcurrentCallsLimit();

    /** The most calls one user may make at once. */
    int getUserConcurrentCallsLimit();

    String getConnectionKey();

    String getOrganizationKey();

    /**
     * Carries the organization and connection identifiers of this session together in one value.
     */
    SForceSessionKey getSessionkey();

    /** Every object of the organization, as describeGlobal lists it. */
    SForceTable[] getTables() throws SForceAPIException, ConnectionException;

    /**
     * Takes the locator from ISForceQueryResult.getQueryLocator and returns the batch that follows
     * it.
     */
    ISForceQueryResult queryMore(String queryLocator) throws SForceAPIException;

    SForceResultSet query(String sql, boolean retrieveAllBatches) throws SForceAPIException;

    SForceTableInfo getTableMetadata(String objectName) throws SForceAPIException, ConnectionException;

    HashMap<String, SForceTableInfo> getTablesMetadata(String[] objectNames)
            throws SForceAPIException, ConnectionException;
}
