/*
 * Serializes a String key with writeObject. A list of metadata records is written as a count
 * followed by each record as its RecordType ordinal and its own externalized form. Reading
 * reverses this: the ordinal selects the concrete record class to instantiate, and that record's
 * deexternalize reads the rest. Writer and reader must agree on the RecordType constant order,
 * because only the ordinal is stored. I/O failures become XQERuntimeException.
 */
package com.norbevia.xqe.cache.transformer;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.metadata.record.VariableRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringToMetadataRecordListTransformer 
implements Transformer<String, List<? extends MetadataRecord>>{

	public String inflateKey(ObjectInputStream stream) {
		String answer = null;
		try {
			// A stream object that is not a String fails the cast with a ClassCastException, which
			// is not wrapped.
			answer = (String)stream.readObject();
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		catch (ClassNotFoundException e) {
			throw new XQERuntimeException(e);
		}
		return answer;
	}

	public List<? extends MetadataRecord> inflateValue(ObjectInputStream stream) {
		List<MetadataRecord> answer = Collections.emptyList();
		try {
			// This count comes from serializeValue, so a 3 means three type-plus-body entries
			// follow. A negative count makes the ArrayList constructor throw
			// IllegalArgumentException.
			int size = stream.readInt();
			answer = new ArrayList<MetadataRecord>(size);
			for (int i=0; i<size; i++){
				answer.add(inflateMetadataRecordValue(stream));
			}
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return answer;
	}

	protected MetadataRecord inflateMetadataRecordValue(ObjectInputStream stream){
		MetadataRecord record = null;
		
		try {
			// An ordinal outside the enum range throws ArrayIndexOutOfBoundsException, which is
			// not caught here. Reordering RecordType constants changes the ordinals, so data
			// written before would inflate as the wrong record class.
			RecordType type = RecordType.values()[stream.readInt()];

			switch(type) {
				case CATALOG: 
					record = new CatalogRecord();
					break;
				case CUBE: 
					record = new CubeRecord();
					break;
				case DIMENSION: 
					record = new DimensionRecord();
					break;
				case HIERARCHY: 
					record = new HierarchyRecord();
					break;
				case LEVEL: 
					record = new LevelRecord();
					break;
				case MEMBER: 
					record = new MemberRecord();
					break;
				case MEASURE: 
					record = new MeasureRecord();
					break;
				case PROPERTY: 
					record = new PropertyRecord();
					break;
				case MACRO: 
					record = new MacroRecord();
					break;
				case NAMEDSET: 
					record = new NamedSetRecord();
					break;
				case ALIAS: 
					record = new AliasRecord();
					break;
				case ACTION: 
					record = new ActionRecord();
					break;
				case VARIABLE: 
					record = new VariableRecord();
					break;
				// Reached for any RecordType constant not listed above. Its RuntimeException is
				// not wrapped as XQERuntimeException.
				default:
					throw new RuntimeException("Don't know how to inflate a " + type);
			}
			
			// The record reads its own fields, so deexternalize must consume exactly what
			// externalize wrote, or the next record in a list is read from the wrong position.
			record.deexternalize(stream);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return record;
	}

	public void serializeKey(String key, ObjectOutputStream stream) {
		try {
			stream.writeObject(key);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}

	public void serializeValue(List<? extends MetadataRecord> value, ObjectOutputStream stream) {
		try {
			// The count goes first so inflateValue knows how many records to read. An empty list
			// writes only 0.
			stream.writeInt(value.size());
			
			for (MetadataRecord record : value) {
				serializeMetadataRecordValue(record, stream);
			}
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}

	protected void serializeMetadataRecordValue(MetadataRecord value, ObjectOutputStream stream) {
		try {
			// The ordinal is written before the body, the order inflateMetadataRecordValue reads
			// them in.
			stream.writeInt(value.getRecordType().ordinal());
			value.externalize(stream);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}
}
