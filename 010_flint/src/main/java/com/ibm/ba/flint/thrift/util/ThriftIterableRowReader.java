package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AbstractRowReader;
import com.ibm.ba.flint.util.ReadableRow;

import java.io.IOException;
import java.util.Iterator;

/**
 * A {@link RowReader} that reads rows from an {@link Iterable} of {@link Row}s.
 * This reader is useful for testing integrations that use a {@link RowReader};
 * rows can be sourced from a list, a row generator, etc.
 *
 */
public class ThriftIterableRowReader extends AbstractRowReader {
    private final Iterator<Row> iter;
    /**
     * One row object is reused for every read, so callers must copy values before the next
     * readRow.
     */
    private final ThriftReadableRow readableRow;
    private boolean closed = false;
    
    /**
     * Creates an {@link Iterable} row reader.
     *
     * @param schema the schema for the rows
     * @param iterable the row source
     */
    public ThriftIterableRowReader(Schema schema, Iterable<Row> iterable) {
        super(schema);
        this.iter = iterable.iterator();
        this.readableRow = new ThriftReadableRow();
    }

    @Override
    public boolean hasMore() throws IOException {
        expectNotClosed();
        
        return iter.hasNext();
    }

    @Override
    public ReadableRow readRow() throws IOException {
        expectNotClosed();
        
        // Throws NoSuchElementException when called past the end; hasMore must be checked first.
        readableRow.setThriftRow(iter.next());
        return readableRow;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
        }
    }
    
    private void expectNotClosed() throws IOException {
        if (closed) {
            // The message says Writer even though this is a reader.
            throw new IOException("Writer closed");
        }
    }
}
