package com.norbevia.xqerdp.flint.result;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowReader;
import com.ibm.ba.flint.util.WritableRow;

import java.io.IOException;

/**
 * Container for a query result, which is a Schema for the fields and a RowReader to parse
 * result rows.
 *
 */
public class QueryResultReader implements RowReader {

    /**
     * Pairs a result schema with the reader that yields its rows; every read call goes straight to
     * the wrapped reader.
     */
    private final Schema schema;
    private final RowReader rowReader;
    private boolean closed = false;

    /**
     * Constructs with a Schema and RowReader
     *
     * @param schema The schema that defines the structure of the result rows
     * @param rowReader The reader that parses the result rows
     */
    public QueryResultReader(Schema schema, RowReader rowReader) {
        this.schema = schema;
        this.rowReader = rowReader;
    }

    /**
     * @return The schema that defines the structure of the result rows
     */
    public Schema getSchema() {
        return schema;
    }

    @Override
    public boolean hasMore() throws IOException {
        return rowReader.hasMore();
    }

    @Override
    public Object[] readArray(Object[] target) throws IOException {
        return rowReader.readArray(target);
    }

    @Override
    public ReadableRow readRow() throws IOException {
        return rowReader.readRow();
    }

    @Override
    public void readRow(WritableRow target) throws IOException {
        rowReader.readRow(target);
    }

    /**
     * @return Whether this instance has had `close()` called on it
     */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws IOException {
        // Repeated close() calls are ignored, so the wrapped reader is closed at most once and
        // isClosed() stays true.
        if (closed) {
            return;
        }
        closed = true;
        rowReader.close();
    }
    
}
