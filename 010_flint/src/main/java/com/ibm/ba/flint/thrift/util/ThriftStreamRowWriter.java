/*
 * Serializes rows one after another to an output stream in Thrift compact protocol. Each incoming
 * row, whether an Object[] or a ReadableRow, is copied by a schema-built row cloner into a single
 * reused ThriftWritableRow, and that object's Thrift Row struct is then written through the
 * protocol onto the stream transport. flush passes through to the transport, and close closes it
 * only once. After close, both writeRow and flush throw IOException.
 */
package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ArrayRowAccessor;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowUtils;
import com.ibm.ba.flint.util.RowWriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class ThriftStreamRowWriter implements RowWriter {
  private final Schema flintSchema;
  private final TTransport transport;
  private final TProtocol protocol;
  private final ThriftWritableRow writableRow;
  private final RowUtils.RowTransfer rowCloner;
  /**
   * Set only by close and read by expectNotClosed, so writeRow and flush fail with IOException
   * once the writer has been closed.
   */
  private boolean closed = false;
  
  public ThriftStreamRowWriter(Schema schema, OutputStream out) throws IOException {
    this.flintSchema = schema;
    try {
      this.transport = new TIOStreamTransport(out);
    } catch (TTransportException ex) {
      throw new IOException("Failed to open Thrift transport", ex);
    }
    this.protocol = new TCompactProtocol(this.transport);
    // Built once with one null value per schema field and reused for every row, so each writeRow
    // overwrites the same Thrift Row in place just before it is serialized.
    this.writableRow = new ThriftWritableRow(this.flintSchema);
    this.rowCloner = RowUtils.createRowCloner(this.flintSchema);
  }

  @Override
  public void writeArray(Object[] source) throws IOException {
    this.writeRow(new ArrayRowAccessor(source));
  }

  @Override
  public void writeRow(ReadableRow source) throws IOException {
    // The row must have exactly as many values as the schema has fields; a mismatch raises
    // IllegalArgumentException rather than IOException.
    if (source.size() != this.flintSchema.getFieldsSize()) {
      throw new IllegalArgumentException("source size does not match the number of fields in schema");
    }
    
    this.expectNotClosed();
    this.rowCloner.apply(source, this.writableRow);
    
    try {
      this.writableRow.getThriftRow().write(this.protocol);
    } catch (TException ex) {
      // Stream failures reach Thrift wrapped in a TException, so the cause is unwrapped to give
      // callers the original I/O error.
      if (ex.getCause() instanceof IOException) {
        throw (IOException) ex.getCause();
      }
      
      throw new IOException("Failed to write row using Thrift protocol", ex);
    }
  }

  @Override
  public void flush() throws IOException {
    this.expectNotClosed();
    
    try {
      this.transport.flush();
    } catch (TException ex) {
      if (ex.getCause() instanceof IOException) {
        throw (IOException) ex.getCause();
      }
      
      throw new IOException("Failed to flush Thrift transport", ex);
    }
    
  }

  @Override
  public void close() {
    if (!this.closed) {
      // The flag is set before the transport is closed, so any later close call does nothing.
      this.closed = true;
      this.transport.close();
    }
  }
  
  private void expectNotClosed() throws IOException {
    if (this.closed) {
      throw new IOException("Reader closed");
    }
  }

}
