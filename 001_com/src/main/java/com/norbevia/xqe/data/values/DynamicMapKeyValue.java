/*
 * Holds a dynamic map key as a long and encodes it as exactly eight bytes with writeLong, read
 * back with readLong, so encode and decode must stay paired.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.DynamicMapKeyType;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DynamicMapKeyValue extends LongValue
{
    static final long serialVersionUID = -4231132006736867360L;

    public DynamicMapKeyValue(DynamicMapKeyType aDataType) {
        super(aDataType);
    }

    public void encode(XDataContext context, DataOutput oStream) throws IOException 
    {  
        oStream.writeLong(value);  
    }

    public static int getEncodedSize()
    {
        // Must match the eight bytes writeLong emits in encode, or sized reads drift.
        return 8;
    } 
    
    
    public void decode(XDataContext context, DataInput iStream) throws IOException 
    { 
        set(iStream.readLong()); 
    }         
}
