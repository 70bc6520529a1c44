/*
 * Abstract record whose field values sit in a list, with a FieldIndex mapping names to list
 * positions. Passing a FieldIndex to the constructor lets several records share one name layout
 * while each keeps its own values, so getFieldCount counts the index's names, not this record's
 * stored values. Reads by name or index fall back to null or the unknown type for a missing name,
 * a position past the list end, or a null entry. Setting by name creates the index entry first,
 * and the list grows with null padding.
 */
package com.ibm.cognos.aurora.qls.query.provider;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

import java.util.ArrayList;

public abstract class MetadataRecord implements IMetadataRecord {

	private final ArrayList<IValue> mFieldValues;

	// Map of field-name to index in the mFieldValues list
	private final FieldIndex mIndex;

	public MetadataRecord() {
		this(new FieldIndex());
	}

	public MetadataRecord(final FieldIndex index) {
		mIndex = index;
		mFieldValues = new ArrayList<IValue>();
	}

	public int getFieldCount() {
		return mIndex.getFieldCount();
	}

	public boolean containsField(final String name) {
		return mIndex.containsField(name);
	}

	public String[] getFieldNames() {
		return mIndex.getFieldNames();
	}

	public int indexOfField(String name) {
		return mIndex.indexOf(name);
	}

	public void createFieldIfAbsent(String name) {
		// Registers the name without storing a value, so the field is counted but its value reads
		// as null and its type as unknown.
		mIndex.getOrCreateIndex(name);
	}

	public IDataType getFieldType(final String name) {
		int index = indexOfField(name);
		if (-1 == index) {
			return DataTypes.getUnknownType();
		}
		return getFieldType(index);
	}

	public IDataType getFieldType(final int index) {
		// A position past the list end is a field known to the index but never set, for example
		// after createFieldIfAbsent.
		if (index >= mFieldValues.size()) {
			return DataTypes.getUnknownType();
		}
		IValue value = mFieldValues.get(index);
		if (null == value) {
			return DataTypes.getUnknownType();
		}
		return value.getType();
	}

	public IValue getFieldValue(final String name) {
		final int index = indexOfField(name);
		if (-1 == index) {
			return null;
		}
		return getFieldValue(index);
	}

	public IValue getFieldValue(final int index) {
		if (index >= mFieldValues.size()) {
			return null;
		}
		return mFieldValues.get(index);
	}

	public void setFieldValue(final String name, final IValue value) {
		setFieldValue(mIndex.getOrCreateIndex(name), value);
	}

	public void setFieldValue(final int index, final IValue value) {
		// Pads with nulls up to the index: with size 1 and index 3 it adds nulls at 1, 2 and 3,
		// then sets 3.
		while (mFieldValues.size() <= index) {
			mFieldValues.add(null);
		}
		mFieldValues.set(index, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getType()).append('[');
		// Fields print in FieldIndex hash order, and unset fields print as null.
		for (final String key : getFieldNames()) {
			IValue val = getFieldValue(key);
			sb.append("\n").append(key).append('=').append(val);
		}
		sb.append(']');
		return sb.toString();
	}
}
