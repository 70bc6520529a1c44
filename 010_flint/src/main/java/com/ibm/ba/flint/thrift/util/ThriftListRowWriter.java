package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ArrayRowAccessor;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowUtils;
import com.ibm.ba.flint.util.RowWriter;

import java.io.IOException;
import java.util.List;

/**
 * A {@link RowWriter} that writes rows to a {@link java.util.List}.
 * This writer is useful for testing integrations that produce a
 * stream of rows, and for gathering results in a collection.
 *
 */
public class ThriftListRowWriter implements RowWriter {
    private final Schema flintSchema;
    private final List<Row> outputList;
    private final ThriftWritableRow writableRow;
    private final RowUtils.RowTransfer rowCloner;
    private boolean closed = false;
    
    /**
     * Creates a row writer that deposits rows into the given output list.
     *
     * @param flintSchema the schema for the rows
     * @param outputList the list to receive rows as they are written.
     */
    public ThriftListRowWriter(Schema flintSchema, List<Row> outputList) {
        this.flintSchema = flintSchema;
        this.outputList = outputList;
        this.writableRow = new ThriftWritableRow(flintSchema);
        this.rowCloner = RowUtils.createRowCloner(flintSchema);
    }
    
    @Override
    public void writeArray(Object[] source) throws IOException {
        writeRow(new ArrayRowAccessor(source));
    }

    @Override
    public void writeRow(ReadableRow source) throws IOException {
        // The size check runs before the closed check, so a mismatched row reports
        // IllegalArgumentException even on a closed writer.
        if (source.size() != flintSchema.getFieldsSize()) {
            throw new IllegalArgumentException("source size does not match the number of fields in schema");
        }
        expectNotClosed();
        
        // A fresh Row is created each time because the list keeps the reference; reusing one would
        // make every entry the same row.
        Row thriftRow = new Row();
        writableRow.setThriftRow(thriftRow);
        // The row is sized to the schema before the cloner writes each field by index.
        writableRow.resizeThriftRow();
        rowCloner.apply(source, writableRow);
        outputList.add(thriftRow);
    }

    @Override
    public void flush() throws IOException {
        expectNotClosed();
        
        // Do nothing: no state maintained
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
        }
    }
    
    private void expectNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Writer closed");
        }
    }

}
