/*
 * Declares client-side operations on four Flint Thrift services: core (server time zone and
 * cancellation), datasets, row buffers and SQL queries. No method declares TException. In
 * FlintApiFacadeImpl every failure becomes XQERuntimeException, except the checked
 * NoSuchDatasetException, NoSuchRowBufferException and NoSuchCursorException, which reach callers
 * unchanged. Row buffers and cursors are server-side objects addressed by string id: buffers are
 * created, filled, saved and removed, and cursors are opened by executeSqlToCursor, fetched from
 * and closed.
 */
package com.norbevia.xqerdp.flint;

import com.ibm.ba.flint.thrift.buffer.NoSuchRowBufferException;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetInfo;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.NoSuchDatasetException;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.query.NoSuchCursorException;
import com.ibm.ba.flint.thrift.query.SamplingOptions;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.ResultSet;
import com.ibm.ba.flint.thrift.types.Row;

import java.nio.ByteBuffer;
import java.time.ZoneId;
import java.util.List;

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
public interface FlintApiFacade {
    // ========================================================================================================
    //  CORE_SERVICE API
    // ========================================================================================================
    ZoneId getServerZoneId();

    /**
     * Returns the core service's boolean reply unchanged; the facade does not interpret it.
     */
    boolean cancelByClientId(long clientId);

    // ========================================================================================================
    //  DATASET_SERVICE API
    // ========================================================================================================
    boolean touchDataset(String datasetId);

    /**
     * Together with removeDataset, the only dataset method whose not-found case is a checked
     * exception; touchDataset and prepareDataset report every failure as XQERuntimeException.
     */
    DatasetInfo getDataset(String datasetId) throws NoSuchDatasetException;

    void prepareDataset(DatasetSpec datasetSpec, CacheOptions cacheOptions);

    void removeDataset(String datasetId) throws NoSuchDatasetException;

    // ========================================================================================================
    //  ROW_BUFFER_SERVICE API
    // ========================================================================================================
    String createRowBuffer(RowBufferSpec rowBufferSpec);

    /**
     * Avro form of the put: rows arrive already serialized as ByteBuffers, whereas
     * putRowBufferList sends Thrift Row objects; both forward vectorId unchanged.
     */
    void putRowBufferAvro(String rowBufferId, int vectorId, List<ByteBuffer> rowsAvro) throws NoSuchRowBufferException;

    void putRowBufferList(String rowBufferId, int vectorId, List<Row> rows) throws NoSuchRowBufferException;

    void saveRowBuffer(String rowBufferId, AnySink sink, SaveOptions saveOptions) throws NoSuchRowBufferException;

    void removeRowBuffer(String rowBufferId) throws NoSuchRowBufferException;

    // ========================================================================================================
    //  QUERY_SERVICE API
    // ========================================================================================================
    SerializedResultInfo executeSqlToSerializedFile(
            String sql,
            int queryTimeoutSec,
            SamplingOptions samplingOptions);

    /**
     * The three SQL methods take the same SQL text, timeout in seconds and sampling options, and
     * differ only in how the result comes back.
     */
    ResultSet executeSqlToResultSet(
            String sql,
            int queryTimeoutSec,
            SamplingOptions samplingOptions);

    /**
     * Same arguments as executeSqlToResultSet but routed to the server's separate CacheOFF call;
     * the facade keeps no cache of its own.
     */
    ResultSet executeSqlToResultSetCacheOFF(
            String sql,
            int queryTimeoutSec,
            SamplingOptions samplingOptions);

    CursorInfo executeSqlToCursor(
            String sql,
            int queryTimeoutSec,
            CursorOptions cursorOptions,
            SamplingOptions samplingOptions);

    /**
     * maximumRows is forwarded as is; this side neither checks nor trims the returned list.
     */
    List<Row> fetchCursorRowsList(String cursorId, int maximumRows) throws NoSuchCursorException;

    List<ByteBuffer> fetchCursorRowsAvro(String cursorId, int maximumRows) throws NoSuchCursorException;

    /**
     * Like the fetch methods, lets NoSuchCursorException through to the caller instead of wrapping
     * it.
     */
    void closeCursor(String cursorId) throws NoSuchCursorException;
}
