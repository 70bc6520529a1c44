/*
 * Base for cacheable objects that write themselves into a ByteBuffer and read themselves back.
 * deflateObject writes this object through ByteBufferSerializer. inflateObject reads a separate
 * object and passes it to copy, which the subclass implements to take over that object's state.
 * Checked failures are rethrown as unchecked XQERuntimeException.
 */
package com.norbevia.xqe.cache;

import com.norbevia.xqe.cache.util.ByteBufferDeSerializer;
import com.norbevia.xqe.cache.util.ByteBufferSerializer;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class CachedSerializableObject implements ICacheableObject
{

    public void deflateObject(ByteBuffer bbf)
    {
    	ByteBufferSerializer ser;
		try {
			ser = new ByteBufferSerializer(bbf);
			ser.writeObject(this);			
		} catch (SecurityException e) {
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}    	
    }
    
    public void inflateObject(ByteBuffer bbf)
    {
    	ByteBufferDeSerializer deser;
		try {
			deser = new ByteBufferDeSerializer(bbf);
			// If the object read does not implement ICacheableObject, the cast throws
			// ClassCastException, which is not wrapped.
			copy ((ICacheableObject)deser.readObject());
		} catch (SecurityException e) {
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new XQERuntimeException(e);
		}    	
    }
    
    // copies the state of the read object into this one
    abstract protected void copy(ICacheableObject obj);
}
