/*
 * Runs one MDX statement against a remote server through a pooled connection, then serves the axis
 * and cell fetches for its result. executeMDX first resolves the key date. It then makes four
 * remote function calls in order: create the data set, check syntax, select data and read axis
 * info. Each call is wrapped in its own data handler, which is registered for cancel requests
 * while it runs. The data set ID lives on the shared connection object, so every step after the
 * create step reads it from there, and checkDataSetID guards those steps. The handlers for axis
 * info, axis data and cell data stay open after their calls return and are freed only in
 * release(), which also gives the pooled connection back.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles the calls and communication for executing MDX.
 */
public class SNWODPMDXHandler implements ICancelable
{
    /**
     * Holds the data set ID and the cached key date used by every execute method. release() sets
     * it to null after returning the pooled connection.
     */
    private SNWODPConnection connection = null;
    private final IPooledConnection mPooledConnection;
    private final MDXQueryArguments mQueryArgs;
    private final String mdx;
    /**
     * Stored only so that getNodeID can return it.
     */
    private Integer nodeId = 0;
    /**
     * Set by cancel(); in this class it is read only by isCanceled.
     */
    private boolean canceled = false;
    private CancelManager cancelManager;
    /**
     * Kept after executeGetAxisInfoFunction returns and released in release(), unlike the
     * short-lived handlers in the other execute methods.
     */
    private SNWODPDataHandler getAxisInfoFunction = null;
    /**
     * Grows by one handler on every executeGetAxisDataFunction call, and release() frees every
     * entry.
     */
    private List<SNWODPDataHandler> getAxisDataFunction = new ArrayList<SNWODPDataHandler>();
    private SNWODPDataHandler getCellDataFunction = null;

    /**
     * Registers itself with the cancel manager before taking the connection. The pooled
     * connection's raw connection must be an SNWODPConnection, or the cast throws
     * ClassCastException.
     */
    public SNWODPMDXHandler(IPooledConnection pooledConnection, MDXQueryArguments queryArgs, String sapMDX,
            Integer ndID, CancelManager cancelMgr) throws SNWODPException, LogonFailureException
    {
        mdx = sapMDX;
        nodeId = ndID;
        mPooledConnection = pooledConnection;
        mQueryArgs = queryArgs;
        cancelManager = cancelMgr;
        cancelManager.addCancelHandler(this);
        connection = (SNWODPConnection) mPooledConnection.getConnection();
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE))
        {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Constructing SNWODPMDXHandler");
        }
    }

    /**
     * Each execute method registers its handler here just before the remote call and removes it in
     * its finally block, so a handler receives cancel requests only while it is in use.
     */
    public synchronized void addCancelListener(ICancelable aCl)
    {
        cancelManager.addCancelHandler(aCl);
    }

    public synchronized void removeCancelListener(ICancelable aCl)
    {
        cancelManager.removeCancelHandler(aCl);
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Only flips the flag and logs, and only the first time; repeated calls change nothing. No
     * remote call is interrupted here.
     */
    @Override
    public void cancel() throws CancelUnsuccessfulException
    {
        // If this query has already been cancelled, don't do anything
        if (!canceled)
        {
            canceled = true;
            SNWODPGlobal.writeBAPILog(4, "SNWODPMDXHandler", "Cancel request received!");
        }
    }

    @Override
    public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException
    {
        // The source-specific cancel always reports failure for this handler.
        throw new CancelUnsuccessfulException();
    }

    /**
     * Executes the MDX and returns a result set over the axis info.
     */
    public SNWODPResultSet executeMDX(SNWODPDataProvider provider, XDataContext xDataContext, String effectiveDate)
            throws SNWODPException
    {

        // An empty statement is rejected before the key date is touched or any remote call is
        // made.
        if (mdx.equals(""))
            throw new SNWODPException(SNWODPMessageKeys.ERR_EMPTY_MDX);

        SNWODPSAPData axisData = null;

        try
        {
            SNWODPGlobal.writeBAPILog(4, "executeMDX", mdx);
            if (SNWODPLog.isOn("DataQuery", LogLevel.INFO))
            {
                SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO, "MDX Trace: " + StringUtils.replace(mdx, "\n", ""));
            }

            // The key date is settled on the connection before the data set is created.
            resolveEffectiveDate(effectiveDate);

            // the functions are called in sequence: create object (with the MDX string),
            // check syntax, select data, then get axis info
            executeCreateObjectFunction();
            executeCheckSyntaxFunction();
            executeSelectDataFunction();
            axisData = executeGetAxisInfoFunction();
        }
        catch (JBapiException be)
        {
            if (SNWODPLog.isOn("MDXEngine", LogLevel.ERROR))
            {
                SNWODPLog.getLogger("MDXEngine").log(LogLevel.ERROR, "ERR_EXECUTE_MDX_FAILED");
            }
            // Only logged here and rethrown unchanged. SNWODPExceptions from the steps pass
            // through without this log.
            throw be;
        }

        // The result set receives this handler along with the axis info. The later fetch methods
        // and release() work on the state this method leaves on the connection and in the handler
        // fields.
        return new SNWODPResultSet(provider, xDataContext, mQueryArgs, this, axisData);
    }

    public void checkDataSetID() throws SNWODPException
    {
        if (connection.getDataSetID() == null)
            throw new SNWODPException(SNWODPMessageKeys.ERR_INVALID_DATASETID);
    }

    /**
     * The connection tracks one data set ID at a time, so any earlier data set is deleted and the
     * ID cleared before a new one is created. A failed delete propagates with the delete error
     * key, and creation is then never attempted.
     */
    public void executeCreateObjectFunction() throws SNWODPException
    {
        // if dataSetID was not null, delete it
        if (connection.getDataSetID() != null)
        {
            executeDeleteObjectFunction();
            connection.setDataSetID(null);
        }

        // create the object if the deleteObject call was successful
        SNWODPDataHandler dataHandler = null;
        try
        {
            // The configuration flag selects the RSR_ function names over the BAPI_ ones. That
            // choice applies only to create, axis info, axis data and cell data; syntax check,
            // select, delete and the key date calls always use BAPI names.
            if (SNWODPConfig.instance().getUseRSOB())
                dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "RSR_MDX_CREATE_OBJECT");
            else
                dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "BAPI_MDDATASET_CREATE_OBJECT");
            addCancelListener(dataHandler);
            dataHandler.createObject(mdx);
            dataHandler.executeFunction();
            dataHandler.extractDataSetID();
            // Storing the ID on the connection is what lets the check-syntax, select and fetch
            // steps find the data set.
            connection.setDataSetID(dataHandler.getDataSetID());
        }
        catch (JBapiException be)
        {
            // Both exception types end up under the same create-failed key, with the original as
            // the cause.
            throw new SNWODPException(SNWODPMessageKeys.ERR_CREATE_OBJECT_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_CREATE_OBJECT_FAILED, e);
        }
        finally
        {
            // The handler is null only if its constructor threw; otherwise it is unregistered and
            // released whether or not the call succeeded.
            if (dataHandler != null)
            {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public void executeCheckSyntaxFunction() throws SNWODPException
    {
        SNWODPDataHandler dataHandler = null;
        try
        {
            // This check runs inside the try, so a missing data set ID is also reported as a
            // syntax-check failure.
            checkDataSetID();
            dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "BAPI_MDDATASET_CHECK_SYNTAX");
            addCancelListener(dataHandler);
            dataHandler.setDataSetID(connection.getDataSetID());
            dataHandler.executeFunction();
        }
        catch (JBapiException be)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_CHECK_SYNTAX_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_CHECK_SYNTAX_FAILED, e);
        }
        finally
        {
            if (dataHandler != null)
            {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public void executeSelectDataFunction() throws SNWODPException
    {
        SNWODPDataHandler dataHandler = null;
        try
        {
            // Same pattern as the syntax check: a missing ID or a failed call is wrapped as
            // ERR_EXECUTE_MDX_FAILED.
            checkDataSetID();
            dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "BAPI_MDDATASET_SELECT_DATA");
            addCancelListener(dataHandler);
            dataHandler.setDataSetID(connection.getDataSetID());
            dataHandler.executeFunction();
        }
        catch (JBapiException be)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_EXECUTE_MDX_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_EXECUTE_MDX_FAILED, e);
        }
        finally
        {
            if (dataHandler != null)
            {
                removeCancelListener(dataHandler);
                dataHandler.release();
            }
        }
    }

    public SNWODPSAPData executeGetAxisInfoFunction() throws SNWODPException
    {
        try
        {
            checkDataSetID();

            if (SNWODPConfig.instance().getUseRSOB())
                getAxisInfoFunction = new SNWODPDataHandler(connection, connection.getConnect(), "RSR_MDX_GET_AXIS_INFO");
            else
                getAxisInfoFunction = new SNWODPDataHandler(connection, connection.getConnect(),
                        "BAPI_MDDATASET_GET_AXIS_INFO");
            // The handler is stored in a field rather than a local variable, so release() can free
            // it after the result set has used it.
            addCancelListener(getAxisInfoFunction);

            getAxisInfoFunction.setDataSetID(connection.getDataSetID());
            getAxisInfoFunction.executeFunction();
            SNWODPSAPData axisInfo = new SNWODPSAPData();
            return getAxisInfoFunction.getAxisTables(axisInfo);
        }
        catch (JBapiException se)
        {
            // These two server error keys are reported as access denied, naming the cube's
            // caption. All other keys are wrapped as an axis-info failure.
            if ("804".equals(se.getErrorKey()) || "813".equals(se.getErrorKey()))
                throw new SNWODPException(SNWODPMessageKeys.ERR_ACCESS_DENIED, mQueryArgs.getCube().getCaption());
            else
                throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_INFO_FAILED, se);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_INFO_FAILED, e);
        }
        finally
        {
            if (getAxisInfoFunction != null)
                removeCancelListener(getAxisInfoFunction);
            // do not release the function here; it is released in release()
        }
    }

    /**
     * No cancel listener is registered here. The caller, not this method, clears the data set ID
     * on the connection afterwards.
     */
    public void executeDeleteObjectFunction() throws SNWODPException
    {
        SNWODPDataHandler dataHandler = null;
        try
        {
            checkDataSetID();
            dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "BAPI_MDDATASET_DELETE_OBJECT");
            dataHandler.setDataSetID(connection.getDataSetID());
            dataHandler.executeFunction();
        }
        catch (JBapiException be)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_DELETE_OBJECT_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_DELETE_OBJECT_FAILED, e);
        }
        finally
        {
            if (dataHandler != null)
                dataHandler.release();
        }
    }

    /**
     * The axis index and the start and end tuple range go to the server unchanged. Every call adds
     * a new handler to the list, even when it fails, so release() can free it.
     */
    public SNWODPSAPData executeGetAxisDataFunction(int axis, int iStartTuple, int iEndTuple) throws SNWODPException
    {
        // generic function which can be used to extract axis data on any axis
        SNWODPDataHandler dataHandler = null;
        try
        {
            checkDataSetID();
            if (SNWODPConfig.instance().getUseRSOB())
                dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "RSR_MDX_GET_AXIS_DATA");
            else
                dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "BAPI_MDDATASET_GET_AXIS_DATA");

            // keep a list of the handlers so that release() can free them
            getAxisDataFunction.add(dataHandler);
            
            addCancelListener(dataHandler);

            dataHandler.setAxisDataParams(connection.getDataSetID(), axis, iStartTuple, iEndTuple);
            dataHandler.executeFunction();
            SNWODPSAPData axisData = new SNWODPSAPData();
            return dataHandler.getAxisDataTables(axisData);
        }
        catch (JBapiException be)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_DATA_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_DATA_FAILED, e);
        }
        finally
        {
            if (dataHandler != null)
                removeCancelListener(dataHandler);
            // do not release the function here; it is released in release()
        }
    }

    /**
     * The cell range goes to the server unchanged. Each call replaces the stored handler, and
     * release() frees whichever one is stored last.
     */
    public SNWODPSAPData executeGetCellDataFunction(int iStartCell, int iEndCell) throws SNWODPException
    {
        try
        {
            checkDataSetID();

            if (SNWODPConfig.instance().getUseRSOB())
                getCellDataFunction = new SNWODPDataHandler(connection, connection.getConnect(),
                        "RSR_MDX_GET_CELL_DATA");
            else
                getCellDataFunction = new SNWODPDataHandler(connection, connection.getConnect(),
                        "BAPI_MDDATASET_GET_CELL_DATA");

            addCancelListener(getCellDataFunction);
            getCellDataFunction.setCellDataParams(connection.getDataSetID(), iStartCell, iEndCell);
            getCellDataFunction.executeFunction();
            SNWODPSAPData cellData = new SNWODPSAPData();
            return getCellDataFunction.getCellTables(cellData);
        }
        catch (JBapiException be)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_GET_CELL_DATA_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_GET_CELL_DATA_FAILED, e);
        }
        finally
        {
            if (getCellDataFunction != null)
                removeCancelListener(getCellDataFunction);
            // do not release the function here; it is released in release()
        }
    }

    /**
     * Needs no data set ID, so it can run before a data set exists, as resolveEffectiveDate does.
     */
    public void executeSetKeyDateFunction(String keyDate) throws SNWODPException
    {
        SNWODPDataHandler dataHandler = null;
        try
        {
            dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "BAPI_MDPROVIDER_SET_KEY_DATE");
            dataHandler.setKeyDateParam(keyDate);
            dataHandler.executeFunction();
        }
        catch (JBapiException be)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, e);
        }
        finally
        {
            if (dataHandler != null)
                dataHandler.release();
        }
    }

    public String executeGetKeyDateFunction() throws SNWODPException
    {
        SNWODPDataHandler dataHandler = null;
        try
        {
            dataHandler = new SNWODPDataHandler(connection, connection.getConnect(), "BAPI_MDPROVIDER_GET_KEY_DATE");
            dataHandler.executeFunction();
            // The KEY_DATE export parameter is cast directly to String.
            return (String) dataHandler.getExportParameter("KEY_DATE");
        }
        catch (JBapiException be)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, be);
        }
        catch (SNWODPException e)
        {
            throw new SNWODPException(SNWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, e);
        }
        finally
        {
            if (dataHandler != null)
                dataHandler.release();
        }
    }

    /**
     * Works out the key date the query should use, caching it on the connection to save remote
     * calls. Example: if effectiveDate is null, date is today's local date in server format. If
     * the cache is empty, the server's key date is fetched and cached. If that date equals today,
     * no set call is made; otherwise the date is set and cached.
     */
    public void resolveEffectiveDate(String effectiveDate) throws SNWODPException
    {

        String cDate = connection.getEffectiveDate();
        String currentDate = SNWODPUtility.DateUtils.getLocalDateInSAPFormat();
        String date;

        // check for effective date parameter
        if (effectiveDate != null)
        {
            date = SNWODPUtility.DateUtils.convertDateToSAPDateFormat(effectiveDate);
        }
        else
        {
            date = currentDate;
        }

        // if no key date is known yet
        if (cDate == null)
        {
            // get key date and save it
            cDate = executeGetKeyDateFunction();
            connection.setEffectiveDate(cDate);
        }
        // compare two dates
        if (date.compareTo(cDate) != 0)
        {
            // The converted date is sent and, once the set call succeeds, cached on the
            // connection.
            executeSetKeyDateFunction(date);
            // The cache is updated only after the set call succeeds; if it throws, the old date
            // stays cached.
            connection.setEffectiveDate(date);
        }
    }

    public String getKeyDate()
    {
        return connection.getEffectiveDate();
    }

    public Integer getNodeID()
    {
        return nodeId;
    }

    /**
     * Frees the handlers first, then marks the connection inactive and hands it back. A second
     * call still releases the handlers again, but it skips the connection block because connection
     * is null by then.
     */
    public void release()
    {
        if (getAxisInfoFunction != null)
            getAxisInfoFunction.release();
        if (getCellDataFunction != null)
            getCellDataFunction.release();
        for (SNWODPDataHandler dh : getAxisDataFunction)
            dh.release();

        if (connection != null)
        {
            connection.setActiveDataQuery(false);
            cancelManager.removeCancelHandler(this);
            // A connection that fails the validity check is marked not reusable before it is
            // returned, so the pool does not hand it out again.
            if (!connection.getConnect().isValid(false))
            {
                if (SNWODPLog.isOn("Connection", LogLevel.WARN))
                {
                    SNWODPLog.getLogger("Connection").log(LogLevel.WARN,
                        "SNWODPMDXHandler: invalidating connection");
                }
                mPooledConnection.setNotReusable();
            }
            connection = null;
            mPooledConnection.returnConnection();
        }
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE))
        {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "releasing SNWODPMDXHandler");
        }
    }

}
