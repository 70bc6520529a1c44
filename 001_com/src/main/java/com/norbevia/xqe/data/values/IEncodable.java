package com.norbevia.xqe.data.values;

import com.norbevia.xqe.runtree.XDataContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Binary stream form of a value; decode must read back exactly what encode wrote, in the same
 * order.
 */
public interface IEncodable
{
    void encode(XDataContext xDataContext, DataOutput oStream) throws IOException;

    void decode(XDataContext xDataContext, DataInput iStream) throws IOException;

    /**
     * Size of object in bytes.
     * 
     * @return size of object
     */
    public int sizeOf();
}
