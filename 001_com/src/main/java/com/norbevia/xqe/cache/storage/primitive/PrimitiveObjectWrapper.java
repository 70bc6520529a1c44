/*
 * Holds one long and its cache key as a cacheable object. The byte-buffer form and the
 * object-stream form both carry only the 8-byte long, so after reading, the key has to be supplied
 * through setKey or the constructor.
 */
package com.norbevia.xqe.cache.storage.primitive;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

//Wrapper that stores a primitive long value as a cacheable object
public class PrimitiveObjectWrapper 
implements ICacheableObject {

	private static final long serialVersionUID = -5301850706423028703L;
	/**
	 * -1 remains for a wrapper whose value was never set or read.
	 */
	long value = -1;
	ICacheKey key = null;
	
	public PrimitiveObjectWrapper(){
		
	}
	
	public PrimitiveObjectWrapper(ICacheKey keyValue, long longValue){
		key = keyValue;
		value = longValue;
	}
	
	public ICacheableObject cloneObj() {
		PrimitiveObjectWrapper obj = new PrimitiveObjectWrapper();
		obj.value = this.value;
		// The key reference is shared with the clone, not copied.
		obj.key = this.key;
		return obj;
	}

	public void deflateObject(ByteBuffer bbf){
		bbf.putLong(value);
	}

	public void inflateObject(ByteBuffer bbf){
		value = bbf.getLong();
	}

	public ICacheKey getCacheKey() {
		return key;
	}

	public int getSize() {
		// Matches the single long that deflateObject and writeToStream write.
		return 8;
	}

	public void readFromStream(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.value = in.readLong();
	}

	public void writeToStream(ObjectOutputStream out) throws IOException {
		out.writeLong(value);
	}

	public void setKey(ICacheKey itemKey) {
		key = itemKey;
	}

}
