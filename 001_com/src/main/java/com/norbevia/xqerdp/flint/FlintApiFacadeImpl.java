/*
 * Implements FlintApiFacade by turning each method into a lambda that the injected
 * ClientRequestExecutor runs against a FlintClient. The lambda looks up the needed Thrift service
 * through client.getService and makes one call with the method's arguments. Methods that return a
 * value use executeWithResponse, and void ones use execute. Any TException goes to
 * handleTException, which always throws XQERuntimeException keyed DAT_DataSourceAdapterError. The
 * exceptions are NoSuchDatasetException, NoSuchRowBufferException and NoSuchCursorException, which
 * are caught first and rethrown unchanged. The executor is the only state, so one instance can
 * serve any sequence of calls.
 */
package com.norbevia.xqerdp.flint;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.ba.flint.client.Services;
import com.ibm.ba.flint.thrift.buffer.NoSuchRowBufferException;
import com.ibm.ba.flint.thrift.buffer.RowBufferService;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.core.CoreService;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetInfo;
import com.ibm.ba.flint.thrift.dataset.DatasetService;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.NoSuchDatasetException;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.query.NoSuchCursorException;
import com.ibm.ba.flint.thrift.query.QueryService;
import com.ibm.ba.flint.thrift.query.SamplingOptions;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.ResultSet;
import com.ibm.ba.flint.thrift.types.Row;

import java.nio.ByteBuffer;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.TException;

/**
 * Facade over Flint Thrift API.
 * Supported Flint API:
 * <ul>
 * <li>CORE_SERVICE</li>
 * <li>DATASET_SERVICE</li>
 * <li>ROW_BUFFER_SERVICE</li>
 * <li>QUERY_SERVICE</li>
 * </ul>
 */
class FlintApiFacadeImpl implements FlintApiFacade {
    /**
     * The facade holds no FlintClient itself; it relies on this executor to supply one to each
     * callback.
     */
    private final ClientRequestExecutor requestExecutor;

    /**
     * Package-private, so facades are built only from within this package; the executor is stored
     * as given, without a null check.
     */
    FlintApiFacadeImpl(final ClientRequestExecutor requestExecutor) {
        this.requestExecutor = requestExecutor;
    }

    // ================================================================================================================
    //  CORE_SERVICE API
    // ================================================================================================================
    @Override
    public ZoneId getServerZoneId() {
        try {
            // The server's zone text, for example "UTC" or "Europe/Paris", becomes the matching
            // ZoneId; a text ZoneId.of cannot parse throws DateTimeException, which is not a
            // TException and so escapes this catch unwrapped.
            return ZoneId.of(requestExecutor.executeWithResponse((client) ->
                    client.getService(Services.CORE_SERVICE).getTimeZoneId()));
        } catch (TException ex) {
            handleTException(ex);
            // Needed only because the compiler cannot see that handleTException never returns; the
            // throw inside it happens first, so this null never reaches a caller.
            return null;
        }
    }

    @Override
    public boolean cancelByClientId(final long clientId) {
        try {
            // The Thrift boolean is boxed to Boolean for the generic R of executeWithResponse and
            // unboxed again on return.
            return requestExecutor.executeWithResponse((client) ->
                    client.getService(Services.CORE_SERVICE).cancelByClientId(clientId));
        } catch (TException ex) {
            handleTException(ex);
            return false;
        }
    }

    // ================================================================================================================
    //  DATASET_SERVICE API
    // ================================================================================================================
    @Override
    public boolean touchDataset(final String datasetName) {
        try {
            // touchDataset declares no not-found exception, so every TException here, whatever its
            // cause, becomes XQERuntimeException.
            return requestExecutor.executeWithResponse((client) ->
                    client.getService(Services.DATASET_SERVICE).touchDataset(datasetName));
        } catch (TException ex) {
            handleTException(ex);
            return false;
        }
    }

    @Override
    public DatasetInfo getDataset(final String datasetId) throws NoSuchDatasetException {
        try {
            return requestExecutor.executeWithResponse((client) ->
                    client.getService(Services.DATASET_SERVICE).getDataset(datasetId));
        } catch (final NoSuchDatasetException ex) {
            // Thrift generates NoSuchDatasetException as a TException subtype, so this catch has
            // to come before the general one; without it the not-found case would be converted
            // into XQERuntimeException.
            throw ex;
        } catch (final TException ex) {
            handleTException(ex);
            return null;
        }
    }

    @Override
    public void prepareDataset(final DatasetSpec datasetSpec, final CacheOptions cacheOptions) {
        try {
            // Void calls go through execute with a ClientRequest lambda; nothing comes back, so
            // success is shown only by the absence of an exception.
            requestExecutor.execute((client) -> {
                // The service is resolved on the client passed in for this call, not cached on the
                // facade, so each request uses whichever client the executor provides.
                final DatasetService.Iface datasetService = client.getService(Services.DATASET_SERVICE);
                datasetService.prepareDataset(datasetSpec, cacheOptions);
            });
        } catch (TException ex) {
            handleTException(ex);
        }
    }

    @Override
    public void removeDataset(final String datasetId) throws NoSuchDatasetException {
        try {
            requestExecutor.execute((client) -> {
                final DatasetService.Iface datasetService = client.getService(Services.DATASET_SERVICE);
                datasetService.removeDataset(datasetId);
            });
        } catch (final NoSuchDatasetException ex) {
            // Same ordering rule as in getDataset: the not-found exception is rethrown before the
            // general TException catch can wrap it.
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
        }

    }

    // ================================================================================================================
    //  ROW_BUFFER_SERVICE API
    // ================================================================================================================
    @Override
    public String createRowBuffer(final RowBufferSpec rowBufferSpec) {
        try {
            // The server's String result is returned unchanged; the other row buffer methods take
            // such a string as rowBufferId.
            return requestExecutor.executeWithResponse((client) ->
                    client.getService(Services.ROW_BUFFER_SERVICE).createRowBuffer(rowBufferSpec));
        } catch (TException ex) {
            handleTException(ex);
            return null;
        }
    }

    @Override
    public void putRowBufferAvro(final String rowBufferId, final int arrayVectorId, final List<ByteBuffer> rowsAvro) throws NoSuchRowBufferException {
        try {
            requestExecutor.execute((client) -> {
                final RowBufferService.Iface rowBufferService = client.getService(Services.ROW_BUFFER_SERVICE);
                // arrayVectorId is the interface's vectorId under another name and is forwarded
                // unchanged; this method does not read or copy rowsAvro before the call.
                rowBufferService.putRowBufferAvro(rowBufferId, arrayVectorId, rowsAvro);
            });
        } catch (final NoSuchRowBufferException ex) {
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
        }
    }

    @Override
    public void putRowBufferList(final String rowBufferId, final int arrayVectorId, final List<Row> rows) throws NoSuchRowBufferException {
        try {
            requestExecutor.execute((client) -> {
                final RowBufferService.Iface rowBufferService = client.getService(Services.ROW_BUFFER_SERVICE);
                // Identical in shape to putRowBufferAvro except for the row type and the service
                // call.
                rowBufferService.putRowBufferList(rowBufferId, arrayVectorId, rows);
            });
        } catch (final NoSuchRowBufferException ex) {
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
        }
    }

    @Override
    public void saveRowBuffer(final String rowBufferId, final AnySink sink, final SaveOptions saveOptions) throws NoSuchRowBufferException {
        try {
            requestExecutor.execute((client) -> {
                final RowBufferService.Iface rowBufferService = client.getService(Services.ROW_BUFFER_SERVICE);
                // Sink and save options pass through without any check on this side; their meaning
                // is decided by the row buffer service.
                rowBufferService.saveRowBuffer(rowBufferId, sink, saveOptions);
            });
        } catch (final NoSuchRowBufferException ex) {
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
        }
    }

    @Override
    public void removeRowBuffer(final String rowBufferId) throws NoSuchRowBufferException {
        try {
            requestExecutor.execute((client) -> {
                final RowBufferService.Iface rowBufferService = client.getService(Services.ROW_BUFFER_SERVICE);
                // Only NoSuchRowBufferException escapes as a checked exception; every other
                // TException is wrapped.
                rowBufferService.removeRowBuffer(rowBufferId);
            });
        } catch (final NoSuchRowBufferException ex) {
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
        }
    }

    // ================================================================================================================
    //  QUERY_SERVICE API
    // ================================================================================================================
    @Override
    public SerializedResultInfo executeSqlToSerializedFile(
            final String sqlText,
            final int queryTimeoutSec,
            final SamplingOptions samplingOptions) {
        try {
            // The query methods differ only in which QueryService call the lambda makes and the
            // result type; SQL text, timeout and sampling options are passed straight through.
            return requestExecutor.executeWithResponse((client) -> {
                final QueryService.Iface queryService = client.getService(Services.QUERY_SERVICE);
                return queryService.executeSqlToSerializedFile(sqlText, queryTimeoutSec, samplingOptions);
            });
        } catch (TException ex) {
            handleTException(ex);
            return null;
        }
    }

    @Override
    public ResultSet executeSqlToResultSet(
            final String sqlText,
            final int queryTimeoutSec,
            final SamplingOptions samplingOptions) {
        try {
            return requestExecutor.executeWithResponse((client) -> {
                final QueryService.Iface queryService = client.getService(Services.QUERY_SERVICE);
                return queryService.executeSqlToResultSet(sqlText, queryTimeoutSec, samplingOptions);
            });
        } catch (TException ex) {
            handleTException(ex);
            return null;
        }
    }

    @Override
    public ResultSet executeSqlToResultSetCacheOFF(
            final String sqlText,
            final int queryTimeoutSec,
            final SamplingOptions samplingOptions) {
        try {
            return requestExecutor.executeWithResponse((client) -> {
                final QueryService.Iface queryService = client.getService(Services.QUERY_SERVICE);
                // Routed to the server's separate CacheOFF entry point; choosing it over
                // executeSqlToResultSet is left entirely to the caller.
                return queryService.executeSqlToResultSetCacheOFF(sqlText, queryTimeoutSec, samplingOptions);
            });
        } catch (TException ex) {
            handleTException(ex);
            return null;
        }
    }

    @Override
    public CursorInfo executeSqlToCursor(
            final String sqlText,
            final int queryTimeoutSec,
            final CursorOptions cursorOptions,
            final SamplingOptions samplingOptions) {
        try {
            return requestExecutor.executeWithResponse((client) -> {
                final QueryService.Iface queryService = client.getService(Services.QUERY_SERVICE);
                // cursorOptions go only to this call; later fetches and the close address the
                // cursor by its id alone.
                return queryService.executeSqlToCursor(sqlText, queryTimeoutSec, cursorOptions, samplingOptions);
            });
        } catch (TException ex) {
            handleTException(ex);
            return null;
        }
    }

    @Override
    public List<Row> fetchCursorRowsList(final String cursorId, final int maximumRows) throws NoSuchCursorException {
        try {
            return requestExecutor.executeWithResponse((client) -> {
                final QueryService.Iface queryService = client.getService(Services.QUERY_SERVICE);
                return queryService.fetchCursorRowsList(cursorId, maximumRows);
            });
        } catch (final NoSuchCursorException ex) {
            // NoSuchCursorException is a TException subtype and must stay ahead of the general
            // catch to reach the caller unwrapped.
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
            // Unlike the other fallbacks this is an empty immutable list rather than null, but as
            // elsewhere handleTException throws before it is reached.
            return Collections.emptyList();
        }
    }

    @Override
    public List<ByteBuffer> fetchCursorRowsAvro(final String cursorId, final int maximumRows) throws NoSuchCursorException {
        try {
            return requestExecutor.executeWithResponse((client) -> {
                final QueryService.Iface queryService = client.getService(Services.QUERY_SERVICE);
                return queryService.fetchCursorRowsAvro(cursorId, maximumRows);
            });
        } catch (final NoSuchCursorException ex) {
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
            return Collections.emptyList();
        }
    }

    @Override
    public void closeCursor(final String cursorId) throws NoSuchCursorException {
        try {
            requestExecutor.execute((client) -> {
                final QueryService.Iface queryService = client.getService(Services.QUERY_SERVICE);
                // A failed close other than an unknown cursor is wrapped like every other
                // TException.
                queryService.closeCursor(cursorId);
            });
        } catch (final NoSuchCursorException ex) {
            throw ex;
        } catch (TException ex) {
            handleTException(ex);
        }
    }

    /**
     * Declared void yet always throws, which is why each caller still follows it with a return.
     * The thrown exception carries DAT_DataSourceAdapterError as message key, the original
     * TException as cause, and that exception's toString text (class name and message) as the
     * message argument.
     */
    private static void handleTException(TException e) {
        throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e, e.toString());
    }
}
