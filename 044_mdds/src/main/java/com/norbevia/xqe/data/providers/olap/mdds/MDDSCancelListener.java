package com.norbevia.xqe.data.providers.olap.mdds;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.qfwbridge.QFWConnection;
import com.norbevia.xqe.data.providers.qfwbridge.QFWException;
import com.norbevia.xqe.data.providers.qfwbridge.QFWQuery;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Cancel callback for a PowerCube (MDDS) request. Builds a formatted cancel
 * query for the request ID of the running request and sends it over the QFW
 * connection.
 */
public class MDDSCancelListener implements ICancelable {

    private static final String QFW_CANCEL_BEGIN = "<cancel>";
    private static final String QFW_CANCEL_END = "</cancel>";

    private static final XQELogger LOGGER = MDDSLogger
            .getLogger("DataQuery.Cancel",
                    LogLevel.TRACE);

    private final QFWConnection qfwConn;
    private final String cancelRequest;
    private final ConnectionParameters resolvedParams;

    /**
     * Constructs a {@code MDDSCancelListener} instance.
     *
     * @param theQueryArgument
     *            The arguments of a query execution call.
     * @param params
     *            The connection parameter.
     * @param connObject
     *            The connection object, {@link QFWConnection}.
     * @param executionEnvironment
     *            The execution environment holding the request environment.
     */
    public MDDSCancelListener(QFWConnection connObject,
            ExecutionEnvironment executionEnvironment,
            QueryArguments theQueryArgument, ConnectionParameters params) {
        this.qfwConn = connObject;
        this.resolvedParams = params;
        // The cancel query is built once, here, so a missing request ID fails construction rather
        // than the later cancel call.
        this.cancelRequest = getCancelQueryString(executionEnvironment,
                theQueryArgument);
    }

    @Override
    public void cancel() throws CancelUnsuccessfulException {
        try {
            // Creating the query can throw LogonFailureException, which is turned into a
            // CancelUnsuccessfulException with no cause at the outer catch.
            QFWQuery query = qfwConn.createQuery(qfwConn.getErrorLocale());
            try {
                // passing the cancel query to the QFW connection using execute
                // call
                LOGGER.log(cancelRequest);
                try {
                    // Every failure of the cancel query is logged and rethrown as
                    // CancelUnsuccessfulException, so callers see one exception type.
                    query.execute(cancelRequest);
                } catch (QFWException ex) {
                    LOGGER.log(ex.getLogString());
                    throw new CancelUnsuccessfulException(ex);
                } catch (Throwable ex) {
                    LOGGER.log(ex.toString());
                    throw new CancelUnsuccessfulException(ex);
                }
            } finally {
                // Runs whether execute succeeded or threw, so the query is released on every path
                // once it was created.
                query.release();
            }
        } catch (LogonFailureException e) {
            throw new CancelUnsuccessfulException();
        }

    }

    @Override
    public synchronized void cancel(CancelRequestSourceEnum cancelSource)
            throws CancelUnsuccessfulException {
        // Cancelling by source is always refused; only the no-argument cancel sends a cancel
        // query.
        throw new CancelUnsuccessfulException();
    }

    /*
     * Formats and returns the query string for cancel requests
     */
    private String getCancelQueryString(ExecutionEnvironment execEnv,
            QueryArguments queryArguments) {

        StringBuilder content = new StringBuilder(QFW_CANCEL_BEGIN);
        RequestEnvironment reqEnv = execEnv
                .getRequestEnvironment();
        // Without a request ID the server cannot tell which request to cancel, so this fails with
        // GEN_RequestIdMissing instead of sending an empty cancel.
        if (null != reqEnv.getRequestID()) {
            QFWQuery.appendRequestID(content, reqEnv.getRequestID());
            // The closing tag goes on only after the request ID, so the body reads begin tag,
            // request ID, end tag before the query spec wraps it.
            content.append(QFW_CANCEL_END);

            return MDDSDataProvider.generateMDQuerySpec(execEnv, resolvedParams,
                    reqEnv.getRequestID(), content, false);
        } else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_RequestIdMissing);
        }
    }
}
