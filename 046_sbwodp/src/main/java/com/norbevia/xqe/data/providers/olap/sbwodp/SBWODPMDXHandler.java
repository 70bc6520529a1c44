/*
 * Runs one MDX statement against an SAP BW server over a pooled connection, as a series of remote
 * function calls, each wrapped in a short-lived SBWODPDataHandler. The constructor takes the
 * connection and its client from the pool and registers this handler with the cancel manager.
 * executeMDX resolves the key date, then creates the dataset object, checks its syntax, selects
 * its data and reads axis info, and returns a result set that holds this handler. The dataset ID
 * and key date are cached on the connection and shared by all these calls. release must be called
 * to unregister the handler and give the connection back to the pool.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiClient;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiSAPException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;

import org.apache.commons.lang.StringUtils;

public class SBWODPMDXHandler implements ICancelable {

    private final IPooledConnection mPooledConnection;
    private final MDXQueryArguments mQueryArgs;
    private final String mdx;
    private SBWODPConnection connection = null;
    private final JBapiClient client;
    private Integer nodeId = 0;
    private boolean canceled = false;
    private CancelManager cancelManager;


    /**
     * Registers this handler with the cancel manager before taking the connection; a failure
     * while casting or fetching the client unregisters the handler and returns the connection.
     */
    public SBWODPMDXHandler(IPooledConnection pooledConnection,
                            MDXQueryArguments queryArgs,
                            String sapMDX, Integer ndID,
                            CancelManager cancelMgr)
            throws SBWODPException, LogonFailureException {

        mdx = sapMDX;
        nodeId = ndID;
        mPooledConnection = pooledConnection;
        mQueryArgs = queryArgs;
        cancelManager = cancelMgr;
        // Registered before the connection is taken, so the finally block below must undo this
        // registration if taking the connection fails.
        cancelManager.addCancelHandler(this);

        // Set only after both the cast and getClient succeed; if either throws, the handler is
        // unregistered, the connection is returned and the exception propagates, so no half-built
        // handler is left holding the connection.
        boolean acquired = false;
        try {
            connection = (SBWODPConnection) mPooledConnection.getConnection();
            client = connection.getClient();
            acquired = true;
        } finally {
            if (!acquired) {
                cancelManager.removeCancelHandler(this);
                mPooledConnection.returnConnection();
            }
        }

        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
            SBWODPLog.getLogger("DataQuery").
                log(LogLevel.TRACE, "Constructing SBWODPMDXHandler");
        }
    }

    /**
     * Listeners are not kept here; they go straight onto the shared cancel manager, which is also
     * where this handler itself is registered.
     */
    public synchronized void addCancelListener(ICancelable listener) {
        cancelManager.addCancelHandler(listener);
    }

    public synchronized void removeCancelListener(ICancelable listener) {
        cancelManager.removeCancelHandler(listener);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() throws CancelUnsuccessfulException {
        // Only this overload records a cancellation; nothing in this class checks the flag except
        // isCanceled.
        canceled = true;
    }

    public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException {

        // The source-specific cancel always throws, whatever the source.
        throw new CancelUnsuccessfulException();
    }

    public SBWODPResultSet executeMDX(SBWODPDataProvider provider,
                                      XDataContext xDataContext, String effectiveDate)
            throws SBWODPException {
        // An empty MDX string is rejected before any remote call is made.
        if (mdx.equals("")) {
            throw new SBWODPException(SBWODPMessageKeys.ERR_EMPTY_MDX);
        }

        SBWODPSAPData axisData = null;
        try {
            if (SBWODPLog.isOn("DataQuery", LogLevel.INFO)) {
                SBWODPLog.getLogger("DataQuery").
                    log(LogLevel.INFO, "MDX Trace: " +
                                       StringUtils.replace(mdx, "\n", ""));
            }

            // The key date is resolved first; the four calls after it must keep this order,
            // because create stores the dataset ID on the connection and the other three fail
            // through checkDataSetID without it.
            resolveEffectiveDate(effectiveDate);

            executeCreateObjectFunction();
            executeCheckSyntaxFunction();
            executeSelectDataFunction();
            axisData = executeGetAxisInfoFunction();
        }
        catch (JBapiException be) {
            // Only logs and rethrows the same exception object; exceptions of other types leave
            // without this log.
            if (SBWODPLog.isOn("MDXEngine", LogLevel.ERROR)) {
                SBWODPLog.getLogger("MDXEngine").
                    log(LogLevel.ERROR, "ERR_EXECUTE_MDX_FAILED");
            }
            throw be;
        }

        // The handler is passed on while its connection still holds the dataset ID that
        // executeGetAxisDataFunction and executeGetCellDataFunction read.
        return new SBWODPResultSet(provider, xDataContext, mQueryArgs, this,
                axisData);
    }

    /**
     * Precondition for every call that addresses an existing dataset; the create, set-key-date and
     * get-key-date calls skip it.
     */
    public void checkDataSetID() throws SBWODPException {
        if (connection.getDataSetID() == null) {
            throw new SBWODPException(SBWODPMessageKeys.ERR_INVALID_DATASETID);
        }
    }

    public void executeCreateObjectFunction() throws SBWODPException {
        // A dataset left from an earlier query on this connection is deleted first; this call sits
        // outside the try, so a delete failure propagates with its own delete error key and the
        // old ID stays cached.
        if (connection.getDataSetID() != null) {
            executeDeleteObjectFunction();
            connection.setDataSetID(null);
        }

        SBWODPDataHandler dataHandler = null;
        try {
            // A configuration flag chooses between the two remote function names; the same choice
            // is made for axis info, axis data and cell data.
            if (SBWODPConfig.instance().getUseRSOB()) {
                dataHandler = new SBWODPDataHandler(connection, client,
                                "RSR_MDX_CREATE_OBJECT");
            }
            else {
                dataHandler = new SBWODPDataHandler(connection, client,
                                "BAPI_MDDATASET_CREATE_OBJECT");
            }
            // The data handler is cancelable only while its call runs; the finally block
            // unregisters and releases it on success and on failure alike.
            addCancelListener(dataHandler);

            // The MDX text is set, the function executed, and only then is the new dataset ID read
            // from its result.
            dataHandler.createObject(mdx);
            dataHandler.executeFunction();
            dataHandler.extractDataSetID();

            // Later steps on this connection all read the dataset ID stored here.
            connection.setDataSetID(dataHandler.getDataSetID());
        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_CREATE_OBJECT_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_CREATE_OBJECT_FAILED, e);
        } finally {
            // The null check covers a failure in the SBWODPDataHandler constructor, before any
            // handler exists to unregister.
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public void executeCheckSyntaxFunction() throws SBWODPException {
        SBWODPDataHandler dataHandler = null;

        try {
            checkDataSetID();

            dataHandler = new SBWODPDataHandler(connection, client,
                            "BAPI_MDDATASET_CHECK_SYNTAX");
            addCancelListener(dataHandler);

            // The syntax check sends only the cached dataset ID; the MDX text was bound by the
            // create call.
            dataHandler.setDataSetID(connection.getDataSetID());
            dataHandler.executeFunction();
        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_CHECK_SYNTAX_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_CHECK_SYNTAX_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public void executeSelectDataFunction() throws SBWODPException {
        SBWODPDataHandler dataHandler = null;

        try {
            checkDataSetID();
            dataHandler = new SBWODPDataHandler(connection, client,
                            "BAPI_MDDATASET_SELECT_DATA");

            addCancelListener(dataHandler);

            dataHandler.setDataSetID(connection.getDataSetID());
            dataHandler.executeFunction();
        }
        catch (SBWODPException e) {
            throw new SBWODPException(SBWODPMessageKeys.ERR_EXECUTE_MDX_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public SBWODPSAPData executeGetAxisInfoFunction() throws SBWODPException {
        SBWODPDataHandler dataHandler = null;

        try {
            checkDataSetID();

            if (SBWODPConfig.instance().getUseRSOB()) {
                dataHandler = new SBWODPDataHandler(connection, client,
                        "RSR_MDX_GET_AXIS_INFO");
            }
            else {
                dataHandler = new SBWODPDataHandler(connection, client,
                        "BAPI_MDDATASET_GET_AXIS_INFO");
            }
            addCancelListener(dataHandler);

            dataHandler.setDataSetID(connection.getDataSetID());
            dataHandler.executeFunction();

            SBWODPSAPData axisInfo = new SBWODPSAPData();
            // The axis tables are filled into a fresh SBWODPSAPData, which is returned to the
            // caller.
            return dataHandler.getAxisTables(axisInfo);
        }
        catch (JBapiSAPException se) {
            // Error keys "804" and "813" become an access-denied error that names the cube caption
            // and drops the original exception; other SAP errors are kept as the cause.
            if (se.getErrorKey().equals("804") || se.getErrorKey().equals("813"))
            {
                throw new SBWODPException(SBWODPMessageKeys.ERR_ACCESS_DENIED,
                        mQueryArgs.getCube().getCaption());
            }
            else {
                throw new SBWODPException(
                        SBWODPMessageKeys.ERR_GET_AXIS_INFO_FAILED, se);
            }
        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_AXIS_INFO_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_AXIS_INFO_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public void executeDeleteObjectFunction() throws SBWODPException {
        SBWODPDataHandler dataHandler = null;

        try {
            checkDataSetID();
            dataHandler = new SBWODPDataHandler(connection, client,
                            "BAPI_MDDATASET_DELETE_OBJECT");
            addCancelListener(dataHandler);

            dataHandler.setDataSetID(connection.getDataSetID());
            dataHandler.executeFunction();
        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_DELETE_OBJECT_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_DELETE_OBJECT_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public SBWODPSAPData executeGetAxisDataFunction(int axis,
                int iStartTuple, int iEndTuple) throws SBWODPException {

        SBWODPDataHandler dataHandler = null;
        try {
            checkDataSetID();

            if (SBWODPConfig.instance().getUseRSOB()) {
                dataHandler = new SBWODPDataHandler(connection, client,
                        "RSR_MDX_GET_AXIS_DATA");
            }
            else {
                dataHandler = new SBWODPDataHandler(connection, client,
                        "BAPI_MDDATASET_GET_AXIS_DATA");
            }
            addCancelListener(dataHandler);

            // The axis number and tuple range are passed through unchecked, together with the
            // cached dataset ID.
            dataHandler.setAxisDataParams(connection.getDataSetID(),
                    axis, iStartTuple, iEndTuple);
            dataHandler.executeFunction();

            SBWODPSAPData axisData = new SBWODPSAPData();
            return dataHandler.getAxisDataTables(axisData);
        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_AXIS_DATA_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_AXIS_DATA_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public SBWODPSAPData executeGetCellDataFunction(int iStartCell,
            int iEndCell) throws SBWODPException {

        SBWODPDataHandler dataHandler = null;
        try {
            checkDataSetID();

            if (SBWODPConfig.instance().getUseRSOB()) {
                dataHandler = new SBWODPDataHandler(connection, client,
                        "RSR_MDX_GET_CELL_DATA");
            }
            else {
                dataHandler = new SBWODPDataHandler(connection, client,
                        "BAPI_MDDATASET_GET_CELL_DATA");
            }
            addCancelListener(dataHandler);

            // The cell range goes to the remote call as given; no bounds are checked here.
            dataHandler.setCellDataParams(connection.getDataSetID(),
                    iStartCell, iEndCell);
            dataHandler.executeFunction();

            SBWODPSAPData cellData = new SBWODPSAPData();
            return dataHandler.getCellTables(cellData);
        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_CELL_DATA_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_CELL_DATA_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public void executeSetKeyDateFunction(String keyDate)
            throws SBWODPException {
        SBWODPDataHandler dataHandler = null;

        try {
            // Setting the key date needs no dataset, so no dataset ID check is made.
            dataHandler = new SBWODPDataHandler(connection, client,
                            "BAPI_MDPROVIDER_SET_KEY_DATE");
            addCancelListener(dataHandler);

            dataHandler.setKeyDateParam(keyDate);
            dataHandler.executeFunction();

        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public String executeGetKeyDateFunction() throws SBWODPException {
        SBWODPDataHandler dataHandler = null;

        try {
            dataHandler = new SBWODPDataHandler(connection, client,
                            "BAPI_MDPROVIDER_GET_KEY_DATE");
            addCancelListener(dataHandler);

            dataHandler.executeFunction();
            // The export parameter is cast to String; any other type would throw
            // ClassCastException here.
            return (String) dataHandler.getExportParameter("KEY_DATE");

        }
        catch (JBapiException be) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_KEY_DATE_FAILED, be);
        }
        catch (SBWODPException e) {
            throw new SBWODPException(
                    SBWODPMessageKeys.ERR_GET_KEY_DATE_FAILED, e);
        } finally {
            if (dataHandler != null) {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    /**
     * The key date is sent to SAP only when it differs from the date cached on the connection.
     * When no date is cached, it is first read from SAP and cached. An explicit effective date is
     * handled the same way. With no effective date, today is used and is sent only when it
     * differs from the cached date.
     */
    public void resolveEffectiveDate(String effectiveDate)
            throws SBWODPException {

        String cDate = connection.getEffectiveDate();
        String currentDate = SBWODPUtility.DateUtils.getLocalDateInSAPFormat();
        String date;

        if (effectiveDate != null) {
            date = SBWODPUtility.DateUtils.convertDateToSAPDateFormat(effectiveDate);
        }
        else {
            date = currentDate; //Today's date will be used
        }

        // Example: with an empty cache, SAP key date A and requested date B, the code reads A and
        // caches it, then sends B and caches B, which takes two remote calls; a later call asking
        // for B makes none.
        if (cDate == null) {
            // get effective date setting from SAP
            cDate = executeGetKeyDateFunction();
            connection.setEffectiveDate(cDate);
        }

        // The cached date is updated only after the set call succeeds.
        if (date.compareTo(cDate) != 0) {
            executeSetKeyDateFunction(date);
            connection.setEffectiveDate(date);
        }
    }

    public String getKeyDate() {
        // Returns the date cached on the connection, which is null until resolveEffectiveDate has
        // run.
        return this.connection.getEffectiveDate();
    }

    public Integer getNodeID() {
        return nodeId;
    }

    // need to release the pooled connection
    public void release() {
        // The null check makes repeated calls harmless; since the connection is nulled here, a
        // later call only writes the trace log.
        if (connection != null) {
            connection.setActiveDataQuery(false);
            connection = null;
            cancelManager.removeCancelHandler(this);

            // the connection is broken, invalidate the connection
            if (!client.isValid()) {
                if (SBWODPLog.isOn("Connection", LogLevel.WARN)) {
                    SBWODPLog.getLogger("Connection").
                            log(LogLevel.WARN, "SBWODPMDXHandler: invalidating connection");
                }
                mPooledConnection.setNotReusable();
            }

            mPooledConnection.returnConnection();
        }

        if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
            SBWODPLog.getLogger("DataQuery").
                    log(LogLevel.TRACE, "releasing SBWODPMDXHandler");
        }
    }

}
