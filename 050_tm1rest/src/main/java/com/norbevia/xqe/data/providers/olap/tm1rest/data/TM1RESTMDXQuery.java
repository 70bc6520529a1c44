/*
 * Runs an MDX statement through the TM1 REST API and returns the id of the cell set the server
 * creates. execute logs the start and the MDX text, calls executeMDX to post the statement, then
 * checks for cancellation and for an empty id. When a data-view log category is enabled, it reads
 * the new cell set through a BasicTM1RESTResultSet and writes its axes and cells to the log. The
 * connection and execution environment given to the constructor are used on every call.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer.BasicTM1RESTResultSet;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.BIJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientResponse;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.io.IOException;

/**
 * Underlying class to execute the MDX statement.<br>
 * 
 */
public class TM1RESTMDXQuery {

    private final TM1RESTConnection connection;
    /**
     * Supplies the dataset name for logging, the cancel manager, and the environment for the async
     * request and the result viewer.
     */
    private final ExecutionEnvironment execEnvironment;
    private static final IJsonFactory TM1_JSON_FACTORY = BIJsonFactory.getInstance();

    /**
     * Key of the cell set id in the server's reply to the execute request.
     */
    private static final String ID_JSON_KEY = "ID";
    /**
     * The request body is a JSON object holding the statement under this key, e.g. {"MDX": "SELECT
     * ..."}.
     */
    private static final String MDX_JSON_KEY = "MDX";

    /**
     * @param aConnection
     *            The connection to use with TM1 REST API
     */
    public TM1RESTMDXQuery(TM1RESTConnection aConnection, ExecutionEnvironment aEnvironment) {
        this.connection = aConnection;
        this.execEnvironment = aEnvironment;
    }

    /**
     * @param mdx
     *            The MDX statement to execute
     * @param aCube
     *            The cube the query is executed against
     * @return the cell set id resulting from the query execution
     */
    public String execute(String mdx, ICube aCube) {

        // Identity hash of the connection, used only to tie the log lines of one execution
        // together; it is not guaranteed to be unique.
        int connectionId = System.identityHashCode(this.connection);

        String datasetName = null;
        // The dataset name stays null, and is logged as such, when there is no environment or data
        // context.
        if ((this.execEnvironment != null) && (this.execEnvironment.getDataContext() != null)) {
            datasetName = this.execEnvironment.getDataContext().getRsapiDatasetName();
        }

        TM1RESTLog.TM1RESTLogWrapper.log(
                TM1RESTLog.DATA_MDX,
                LogLevel.TRACE,
                "Began query execution [CONNECTION_ID=%d, RsapiDatasetName=%s].",
                connectionId,
                datasetName);
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.DATA_MDX, LogLevel.INFO,
                "MDX query string: \n%s", mdx);

        String cellSetID = null;
        long startTime = System.currentTimeMillis();
        // Provider exceptions pass through unchanged, I/O failures keep their message under the
        // TM1 error key, and all other runtime failures become an unknown error.
        try {
            cellSetID = executeMDX(this.connection.getServer(), mdx);
        } catch (TM1RESTODPException e) {
            throw e;
        } catch (IOException e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE,
                    e.getLocalizedMessage());
        } catch (RuntimeException e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR,
                    e.getLocalizedMessage());
        }

        // Checked after the server has replied, so a cancelled request throws
        // OperationCanceledException instead of returning the cell set id.
        if (this.execEnvironment.getCancelManager().isRequestCancelled()) {
            TM1RESTLog.TM1RESTLogWrapper.log(
                    TM1RESTLog.DATA_MDX_CANCEL,
                    LogLevel.TRACE,
                    "The server successfully cancelled the current query [CONNECTION_ID=%d] - query completed.",
                    connectionId);
            throw new OperationCanceledException();
        }

        // A null or empty id is only logged at ERROR and is still returned to the caller.
        if ((cellSetID == null) || (cellSetID.isEmpty())) {
            TM1RESTLog.TM1RESTLogWrapper.log(
                    TM1RESTLog.DATA_MDX,
                    LogLevel.ERROR,
                    "Query execution [CONNECTION_ID=%d, RsapiDatasetName=%s] failed returning an invalid cellCetID.",
                    connectionId,
                    datasetName);
        } else {
            // The time covers only the execute request, not the result logging below.
            long elapsedTime = System.currentTimeMillis() - startTime;
            TM1RESTLog.TM1RESTLogWrapper.log(
                    TM1RESTLog.DATA_MDX,
                    LogLevel.TRACE,
                    "Finished query execution [CONNECTION_ID=%d, RsapiDatasetName=%s] in %d milliseconds.",
                    connectionId,
                    datasetName,
                    elapsedTime);

            // The viewer is built only when the full view is at TRACE or the axes or cells view is
            // at INFO.
            if (TM1RESTLog.DATA_VIEW.isOn(LogLevel.TRACE)
                    || TM1RESTLog.DATA_VIEW_AXES.isOn(LogLevel.INFO)
                    || TM1RESTLog.DATA_VIEW_CELLS.isOn(LogLevel.INFO)) {
                BasicTM1RESTResultSet basicTM1RESTResultSet =
                        new BasicTM1RESTResultSet(cellSetID, this.connection.getServer(),
                                this.execEnvironment);
                LogLevel logLevel = TM1RESTLog.DATA_VIEW.getLogLevel();
                LogLevel axeslogLevel = TM1RESTLog.DATA_VIEW_AXES.getLogLevel();
                LogLevel celllogLevel = TM1RESTLog.DATA_VIEW_CELLS.getLogLevel();
                // A TRACE full view forces TRACE detail for axes and cells; otherwise logLevel
                // takes whichever of the axes and cells levels has the smaller ordinal.
                if (logLevel == LogLevel.TRACE) {
                    axeslogLevel = logLevel;
                    celllogLevel = logLevel;

                } else {
                    if (TM1RESTLog.DATA_VIEW_AXES.getLogLevel().ordinal() < TM1RESTLog.DATA_VIEW_CELLS
                            .getLogLevel().ordinal()) {
                        logLevel = TM1RESTLog.DATA_VIEW_AXES.getLogLevel();
                    } else {
                        logLevel = TM1RESTLog.DATA_VIEW_CELLS.getLogLevel();
                    }
                }

                basicTM1RESTResultSet.initialize(axeslogLevel, celllogLevel);
                // The complete result set dump is written only when the full view is exactly at
                // TRACE.
                if (LogLevel.TRACE == TM1RESTLog.DATA_VIEW.getLogLevel()) {
                    TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.DATA_VIEW, logLevel,
                            basicTM1RESTResultSet.toString());
                }
                if (LogLevel.INFO == TM1RESTLog.DATA_VIEW_AXES.getLogLevel()) {
                    int axesNum = basicTM1RESTResultSet.getAxisArray().length;
                    for (int i = 0; i < axesNum; i++) {
                        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.DATA_VIEW_AXES, LogLevel.INFO,
                                basicTM1RESTResultSet.axesToString(LogLevel.INFO));
                    }
                }
                // Cells are dumped at INFO only when the cells category is set to exactly INFO.
                if (LogLevel.INFO == TM1RESTLog.DATA_VIEW_CELLS.getLogLevel()) {
                    TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.DATA_VIEW_CELLS, LogLevel.INFO,
                            basicTM1RESTResultSet.cellsToString(LogLevel.INFO));
                }

            }
        }
        return cellSetID;
    }

    /**
     * @param restClient
     *            The connection used to execute the MDX
     * @param mdxText
     *            The MDX string to execute
     * @return String represents cell set id, resulting from the invocation.
     * @throws IOException
     */
    private String executeMDX(RESTClient restClient, String mdxText) throws IOException {

        IJsonObject mdxJsonObj = TM1_JSON_FACTORY.createObject();
        mdxJsonObj.put(MDX_JSON_KEY, mdxText);

        // contact server and ask to create resource
        IJsonObject jsonResponse =
                restClient.createResourceAsync(restClient.getExecuteMDXUri(),
                        "application/json", mdxJsonObj, this.execEnvironment);

        // Checked before the id is read, so a failed reply surfaces as an MDX execution failure
        // that carries the statement text.
        RESTClientResponse.validateAndThrow(jsonResponse, mdxText,
                TM1RESTMessageKeys.ERR_MDX_EXECUTION_FAILURE);

        return jsonResponse.getStringValue(ID_JSON_KEY);
    }

}
