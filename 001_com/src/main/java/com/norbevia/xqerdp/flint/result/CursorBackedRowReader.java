/*
 * Streams query result rows from an open server-side cursor by fetching them in batches through
 * the facade, either as Avro buffers or as Thrift row lists, and serves reads from the current
 * batch. hasMore drives all fetching: it keeps pulling batches until one reports a row or a fetch
 * comes back empty, closing each finished batch before replacing it. The read methods only
 * delegate to the current batch, so a caller must get true from hasMore before each read. close
 * releases the current batch and then the cursor, at most once.
 */
package com.norbevia.xqerdp.flint.result;

import com.norbevia.xqerdp.flint.FlintApiFacade;
import com.ibm.ba.flint.avro.AvroRowReader;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.NoSuchCursorException;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftIterableRowReader;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowReader;
import com.ibm.ba.flint.util.WritableRow;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CursorBackedRowReader implements RowReader {

    private final FlintApiFacade apiFacade;
    private final String cursorId;
    private final Schema schema;
    private final boolean useAvro;
    private final int batchSize;
    /**
     * Null before the first hasMore call, after close, and after a fetch that returned nothing.
     */
    private RowReader currentBatch;
    /**
     * Latched once a fetch comes back empty, so later hasMore calls return false without asking
     * the server again.
     */
    private boolean endOfStream = false;
    private boolean closed = false;

    /**
     * Constructs with a reference to an open cursor
     *
     * @param apiFacade Instance of {@link FlintApiFacade}
     * @param cursorInfo The open cursor
     * @param fetchWithAvro True to use Avro format to fetch
     * @param maxBatchSize The size of fetchable batches
     */
    public CursorBackedRowReader(FlintApiFacade apiFacade, CursorInfo cursorInfo, boolean fetchWithAvro, int maxBatchSize) {
        this.apiFacade = apiFacade;
        this.cursorId = cursorInfo.getCursorId();
        this.schema = cursorInfo.getSchema();
        this.useAvro = fetchWithAvro;
        this.batchSize = maxBatchSize;
    }

    @Override
    public boolean hasMore() throws IOException {
        if (endOfStream) {
            return false;
        }
        // A fetched batch that reports no rows does not end the stream; the loop fetches again,
        // and only an empty fetch result exits it.
        do {
            if (null != currentBatch && currentBatch.hasMore()) {
                return true;
            }
        } while (fetchNextBatch());
        // no more
        endOfStream = true;
        return false;
    }

    @Override
    public ReadableRow readRow() throws IOException {
        // Precondition: hasMore returned true; otherwise currentBatch may be null and this throws
        // NullPointerException.
        return currentBatch.readRow();
    }

    @Override
    public Object[] readArray(Object[] target) throws IOException {
        return currentBatch.readArray(target);
    }

    @Override
    public void readRow(WritableRow target) throws IOException {
        currentBatch.readRow(target);
    }

    /**
     * Closes the finished batch before fetching so its resources are released even when the fetch
     * fails; returns false only when the server sends nothing.
     */
    private boolean fetchNextBatch() throws IOException {
        if (null != currentBatch) {
            currentBatch.close();
            currentBatch = null;
        }
        if (useAvro) {
            return fetchNextBatchAsAvroFileData();
        } else {
            return fetchNextBatchRowsList();
        }
    }

    private boolean fetchNextBatchAsAvroFileData() throws IOException {
        try {
            final List<ByteBuffer> buffers = apiFacade.fetchCursorRowsAvro(cursorId, batchSize);
            
            // An empty buffer list is the end-of-data signal that stops hasMore's loop.
            if (buffers.isEmpty()) {
                return false;
            }
            currentBatch = new AvroRowReader(schema, buffers);
            return true;
        } catch (NoSuchCursorException ex) {
            throw new IOException(ex);
        }
    }

    private boolean fetchNextBatchRowsList() throws IOException {
        try {
            final List<Row> rows = apiFacade.fetchCursorRowsList(cursorId, batchSize);
            
            if (rows.isEmpty()) {
                return false;
            }
            currentBatch = new ThriftIterableRowReader(schema, rows);
            return true;
        } catch (NoSuchCursorException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void close() throws IOException {
        // Guard makes repeated close calls a no-op, so the cursor close request is sent once.
        if (closed) {
            return;
        }
        closed = true;

        if (null != currentBatch) {
            currentBatch.close();
            currentBatch = null;
        }
        try {
            // A NoSuchCursorException here is ignored, so close still completes normally.
            apiFacade.closeCursor(cursorId);
        } catch (NoSuchCursorException e) {
            // cursor already gone; nothing to close
        }
    }
}
