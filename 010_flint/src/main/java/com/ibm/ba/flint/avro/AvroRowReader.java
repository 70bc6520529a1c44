package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AbstractRowReader;
import com.ibm.ba.flint.util.ArrayRowAccessor;
import com.ibm.ba.flint.util.ReadableRow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.ByteBufferInputStream;

/**
 * Reads the rows of one Avro data file written by {@link AvroRowWriter} (or by the server in the
 * same form), from a stream or from the buffers a cursor fetch returns.
 */
public class AvroRowReader extends AbstractRowReader {
    private final DataFileStream<GenericRecord> fileStream;
    private final ArrayRowAccessor row;
    private GenericRecord record;
    private boolean closed = false;

    public AvroRowReader(Schema schema, InputStream in) throws IOException {
        super(schema);
        // The Avro schema is read from the file header, so none is passed. Values are then matched
        // to the flint schema by position.
        this.fileStream = new DataFileStream<GenericRecord>(in, new GenericDatumReader<GenericRecord>());
        // One array is reused for every row and sized to the flint schema.
        this.row = new ArrayRowAccessor(new Object[schema.getFieldsSize()]);
    }

    public AvroRowReader(Schema schema, List<ByteBuffer> buffers) throws IOException {
        // The buffers are read in list order as one stream, so together they must hold one whole
        // file from end to end.
        this(schema, new ByteBufferInputStream(buffers));
    }

    @Override
    public boolean hasMore() throws IOException {
        expectNotClosed();
        return fileStream.hasNext();
    }

    /**
     * The same row object is refilled on every call, so its values are only valid until the next
     * readRow.
     */
    @Override
    public ReadableRow readRow() throws IOException {
        expectNotClosed();
        // Passing the previous record back lets Avro refill it instead of allocating a new one per
        // row.
        record = fileStream.next(record);
        // Fields are read by position, so the file needs at least as many fields as the flint
        // schema, in the same order.
        for (int i = 0; i < flintSchema.getFieldsSize(); ++i) {
            row.getArray()[i] = AvroSchemas.fromAvroValue(flintSchema.getFields().get(i), record.get(i));
        }
        return row;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (!closed) {
            closed = true;
            fileStream.close();
        }
    }

    private void expectNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Reader closed");
        }
    }
}
