package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AbstractRowReader;
import com.ibm.ba.flint.util.ReadableRow;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A {@link RowReader} that reads rows from a Thrift-serialized stream.
 */
public class ThriftStreamRowReader extends AbstractRowReader {
    private final PushbackInputStream peekableInput;
    private final TTransport transport;
    private final TProtocol protocol;
    private final ThriftReadableRow readableRow;
    private boolean closed = false;

    /**
     * Creates a reader that reads rows from the given input stream
     *
     * @param schema
     * @param in
     */
    public ThriftStreamRowReader(Schema schema, InputStream in) throws IOException {
        super(schema);
        // A one-byte pushback is enough because hasMore only peeks a single byte.
        this.peekableInput = new PushbackInputStream(in, 1);
        try {
            this.transport = new TIOStreamTransport(peekableInput);
        } catch (TTransportException ex) {
            throw new IOException("Failed to open Thrift transport", ex);
        }
        // The compact protocol must match the protocol the writer used, or rows will not decode.
        this.protocol = new TCompactProtocol(transport);
        this.readableRow = new ThriftReadableRow();
    }

    @Override
    public boolean hasMore() throws IOException {
        expectNotClosed();
        
        // Peek one byte to determine whether the end of the stream is reached.
        // We know we have another row when the next byte read from the stream
        // is not -1 (end of stream).
        int nextByte = peekableInput.read();
        // An empty stream reports no rows rather than failing in readRow.
        if (-1 == nextByte) {
            return false;
        } else {
            peekableInput.unread(nextByte);
            return true;
        }
    }

    @Override
    public ReadableRow readRow() throws IOException {
        expectNotClosed();
        try {
            // The same Row is refilled on every call, so returned rows are only valid until the
            // next readRow.
            readableRow.getThriftRow().read(protocol);
        } catch (TException ex) {
            // Just a repackaging of IOException - unwrap or if it's something else
            // then it's not able to be retried and probably represents a logical problem
            // that cannot be recovered from.
            if (ex.getCause() instanceof IOException) {
                throw (IOException)ex.getCause();
            } else {
                throw new IOException("Failed to read row using Thrift protocol", ex);
            }
        }
        return readableRow;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            // Closing the transport also closes the wrapped input stream.
            transport.close();
        }
    }
    
    private void expectNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Writer closed");
        }
    }
}
