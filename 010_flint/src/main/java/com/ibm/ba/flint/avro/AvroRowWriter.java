/*
 * Turns rows described by a flint schema into Avro records and appends them to one Avro data file
 * on the given stream. The constructor derives the Avro schema and writes the file header at once.
 * Each writeRow copies the row into one reused value array, then converts it field by field with
 * AvroSchemas.toAvroValue. After close, writeRow and flush throw IOException, while a further
 * close does nothing.
 */
package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ArrayRowAccessor;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowUtils;
import com.ibm.ba.flint.util.RowWriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;

/**
 * Writes rows to an output stream as one Avro data file (the form is told in {@link AvroSchemas}).
 * Closing the writer ends the file and closes the stream.
 */
public class AvroRowWriter implements RowWriter {
    private final Schema flintSchema;
    private final org.apache.avro.Schema avroSchema;
    private final DataFileWriter<GenericRecord> fileWriter;
    private final RowUtils.RowTransfer rowCloner;
    /**
     * Scratch row sized to the schema's field count, refilled by every writeRow, so calls to
     * writeRow must not overlap.
     */
    private final ArrayRowAccessor values;
    private boolean closed = false;

    public AvroRowWriter(Schema schema, OutputStream out) throws IOException {
        this.flintSchema = schema;
        this.avroSchema = AvroSchemas.toAvro(schema);
        this.fileWriter = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(avroSchema));
        // create writes the Avro header carrying the schema onto out; every appended record
        // follows it.
        this.fileWriter.create(avroSchema, out);
        this.rowCloner = RowUtils.createRowCloner(schema);
        this.values = new ArrayRowAccessor(new Object[schema.getFieldsSize()]);
    }

    @Override
    public void writeArray(Object[] source) throws IOException {
        writeRow(new ArrayRowAccessor(source));
    }

    @Override
    public void writeRow(ReadableRow source) throws IOException {
        // The size check runs before the closed check, so a wrong-sized row on a closed writer
        // raises IllegalArgumentException, not IOException.
        if (source.size() != flintSchema.getFieldsSize()) {
            throw new IllegalArgumentException("source size does not match the number of fields in schema");
        }
        expectNotClosed();
        rowCloner.apply(source, values);
        // Values are set by position, which matches toAvro naming the fields f0, f1, ... in schema
        // order.
        GenericRecord record = new GenericData.Record(avroSchema);
        for (int i = 0; i < flintSchema.getFieldsSize(); ++i) {
            record.put(i, AvroSchemas.toAvroValue(flintSchema.getFields().get(i), values.get(i)));
        }
        fileWriter.append(record);
    }

    @Override
    public void flush() throws IOException {
        expectNotClosed();
        fileWriter.flush();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            // The flag is set before closing, so if closing fails the writer still counts as
            // closed and a later close won't retry.
            closed = true;
            fileWriter.close();
        }
    }

    private void expectNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Writer closed");
        }
    }
}
