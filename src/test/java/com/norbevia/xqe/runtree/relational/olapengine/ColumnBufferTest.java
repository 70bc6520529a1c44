/*
 * Two ColumnBuffers share one BufferedTemporaryFileStorage. The first column's reader is drained
 * to end of file, then both columns write, and the reader must next see its own column's byte 2,
 * not the other column's byte 9.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Columns of the OLAP engine sharing one page storage.
 */
class ColumnBufferTest
{
    @Test
    void aColumnReadToItsEndKeepsItsOwnPageWhenWrittenAgain() throws IOException
    {
        BufferedTemporaryFileStorage storage = new BufferedTemporaryFileStorage(null, 4);
        ColumnBuffer first = new ColumnBuffer(storage);
        ColumnBuffer second = new ColumnBuffer(storage);
        DataInputStream in = first.getDataInputStream();

        first.getDataOutputStream().writeByte(1);
        assertEquals(1, in.readByte());
        // The only byte written so far has been read; the later read shows that the stream can
        // still be read after this end of file.
        assertThrows(EOFException.class, in::readByte);

        first.getDataOutputStream().writeByte(2);
        second.getDataOutputStream().writeByte(9);

        assertEquals(2, in.readByte());
        storage.release();
    }
}
