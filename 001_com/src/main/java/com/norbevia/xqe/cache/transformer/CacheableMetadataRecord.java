/*
 * Wraps a MetadataRecord with its cache key so the record can be held by a cache. Stream reads and
 * writes delegate to StringToMetadataRecordListTransformer's single-record format, which is the
 * record type's ordinal followed by the record's externalized body.
 */
package com.norbevia.xqe.cache.transformer;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.metadata.record.MetadataRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public class CacheableMetadataRecord 
implements ICacheableObject {

	public CacheableMetadataRecord(ICacheKey key, MetadataRecord rec){
		recordKey = key;
		record = rec;
	}
	
	private MetadataRecord record = null;
	private ICacheKey recordKey = null;
	
	/**
	 * Each instance builds its own transformer, which holds no fields, and uses it in both
	 * directions.
	 */
	StringToMetadataRecordListTransformer transformer = new StringToMetadataRecordListTransformer();
	
	public CacheableMetadataRecord() {
	}
	
	@Override
	public ICacheableObject cloneObj() {
		return null;
	}

	public void deflateObject(ByteBuffer bbf) throws CacheException {
	}

	public void inflateObject(ByteBuffer bbf) throws CacheException {
	}

	public ICacheKey getCacheKey() {
		return recordKey;
	}

	/**
	 * The size is found by externalizing the whole record into an in-memory buffer and counting
	 * the bytes, so every call repeats the serialization. The count covers only the record body,
	 * not the type int that writeToStream adds.
	 */
	public int getSize() throws CacheException {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(os);
			record.externalize(out);
			return os.size();
		}
		catch (IOException e){
			throw new CacheException.ObjectSerializationException(e);
		}
	}

	public void readFromStream(ObjectInputStream in) throws IOException,
	ClassNotFoundException, CacheException {
		// Reads the type int, constructs the matching record class and fills it. The key is not in
		// the stream, so it has to be set afterwards through setKey.
		record = transformer.inflateMetadataRecordValue(in);
		
	}

	public void setKey(ICacheKey key){
		recordKey = key;
	}
	
	public MetadataRecord getRecord(){
		return record;
	}

	public void writeToStream(ObjectOutputStream out) throws IOException,
			CacheException {
		transformer.serializeMetadataRecordValue(record, out);
	}

}
