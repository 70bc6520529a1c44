/*
 * Stores named field values compactly as two parallel arrays: field ids kept sorted, and the value
 * for each id at the same index. Names map to ids through static maps shared by every instance in
 * the JVM; ids are given out in first-seen order and never removed. Lookups binary-search the id
 * array, and updates either overwrite a value or rebuild both arrays with the new id in sorted
 * position. externalize and deexternalize write and read the count, then the raw ids, then each
 * value tagged by type, so a stream's ids resolve to names only through the reading JVM's maps.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.ExternalizeUtil;
import com.norbevia.xqe.metadata.record.IDynamicField;
import com.norbevia.xqe.metadata.record.IExternalizable;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SALDynamicFieldsList implements Serializable,
		IExternalizable
{
	private static final long serialVersionUID = -2646146274923548396L;

	// shared mapping between field names and integer ids, so that each list
	// stores ids instead of the field names
	private static ConcurrentHashMap<String, Integer> propToIdMap = new ConcurrentHashMap<String, Integer>();
	private static ConcurrentHashMap<Integer, String> idToPropMap = new ConcurrentHashMap<Integer, String>();
	private static AtomicInteger maxPropId = new AtomicInteger(0);

	private static final int SERIALIZED_OBJECT_ID = 1;
	private static final int STRING_ID = 2;
	private static final int NULL_OBJECT_ID = 3;
	private static final int VALUE_OBJECT_ID = 4;

	/**
	 * Two threads may both take a fresh id for the same name; putIfAbsent picks the winner and the
	 * loser's id is dropped, leaving a gap in the id sequence. Any name passed in, even only for a
	 * lookup, gets registered here.
	 */
	private static Integer nameToId(String name) {
		Integer propId = propToIdMap.get(name);
		if (propId == null) {
			propId = maxPropId.getAndIncrement();
			Integer otherPropId = propToIdMap.putIfAbsent(name, propId);
			if (otherPropId != null) {
				propId = otherPropId;
			} else {
				String otherName = idToPropMap.put(propId, name);
				if (otherName != null) {
					throw new XQERuntimeException();
				}
			}
		}
		return propId;
	}

	/**
	 * Returns null for an id that was never assigned.
	 */
	private static String idToName(Integer id) {
		return idToPropMap.get(id);
	}

	/**
	 * Both arrays stay null after the no-arg constructor until deexternalize fills them;
	 * externalize writes a count of 0 in that case.
	 */
	private int[] idArray = null;
	private Object[] valueArray = null;

	public SALDynamicFieldsList() {
	}

	/**
	 * Example: fields "b" (id 5) and "a" (id 2) give idArray [2, 5] and valueArray [value of a,
	 * value of b]. If a name appears twice, both slots get the same id and the first matching
	 * field's value.
	 */
	public SALDynamicFieldsList(List<IDynamicField> dynamicFields) {
		// use two arrays with parallel indexes to store field ids and values,
		// the ids kept sorted

		idArray = new int[dynamicFields.size()];
		valueArray = new Object[dynamicFields.size()];

		ListIterator<IDynamicField> dynamicFieldsIter = dynamicFields
				.listIterator();
		int i = 0;
		while (dynamicFieldsIter.hasNext()) {
			idArray[i++] = nameToId(dynamicFieldsIter.next().getName());
		}
		// The sort must happen before values are placed, because every lookup relies on
		// binarySearch over a sorted idArray.
		Arrays.sort(idArray);
		for (i = 0; i < idArray.length; i++) {
			IDynamicField field = this.findDynamicField(
					dynamicFields, idToName(idArray[i]));
			if (field != null)
				valueArray[i] = field.objectValue();
			else
				valueArray[i] = null;
		}
	}

	/**
	 * Find dynamic field in list by exact name compare.
	 * 
	 * @param dynamicFields
	 *            the list of dynamic fields
	 * @param fieldName
	 *            the name to find
	 * @return the field if found else null
	 */
	private IDynamicField findDynamicField(List<IDynamicField> dynamicFields,
			String fieldName) {
		if (null == dynamicFields)
			return null;
		Iterator<IDynamicField> fieldIter = dynamicFields.listIterator();
		while (fieldIter.hasNext()) {
			IDynamicField field = fieldIter.next();
			// Compares by reference first, then by equals; the first match in list order wins.
			if (field.getName() == fieldName || field.getName().equals(fieldName))
				return field;
		}
		return null;
	}

	protected synchronized void setDynamicFieldsInMemberRecord(
			MemberRecord memberRecord) {

		// Pushes every stored entry into the record under its name, nulls included.
		for (int i = 0; i < idArray.length; i++) {
			memberRecord.setDynamicField(idToName(idArray[i]), valueArray[i]);
		}
	}

	public synchronized int size() {
		return this.idArray.length;
	}

	/**
	 * Reads the layout written by externalize. The cast requires an ObjectInputStream, and an
	 * unknown type tag surfaces as an XQERuntimeException wrapping CacheException.
	 */
	public synchronized void deexternalize(DataInput input) throws IOException {

		try {
			int size = input.readInt();
			this.idArray = new int[size];
			this.valueArray = new Object[size];

			for (int i = 0; i < size; i++) {
				idArray[i] = input.readInt();
			}

			for (int i = 0; i < size; i++) {
				valueArray[i] = readObjectFromStream((ObjectInputStream) input);
			}
		} catch (ClassNotFoundException e) {
			throw new XQERuntimeException(e);
		} catch (CacheException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * The cast requires an ObjectOutputStream; a plain DataOutput fails with ClassCastException.
	 */
	public synchronized void externalize(DataOutput output) throws IOException {
		if (this.idArray == null) {
			output.writeInt(0);
		} else {
			output.writeInt(this.idArray.length);
			for (int id : idArray) {
				output.writeInt(id);
			}

			for (Object value : this.valueArray) {
				SALDynamicFieldsList.writeObjectToStream(value,
						(ObjectOutputStream) output);
			}
		}
	}

	private static void writeObjectToStream(Object value, ObjectOutputStream out)
			throws IOException {
		// Strings are written as tag, char count, then two bytes per char. For example, "ab"
		// becomes ints 2 and 2 followed by 4 bytes, matching the readChar loop below.
		if (value instanceof String) {
			out.writeInt(STRING_ID);
			out.writeInt(((String) value).length());
			out.writeChars((String) value);
		} else if (value instanceof Value) {
			out.writeInt(VALUE_OBJECT_ID);
			ExternalizeUtil.externalizeValue(out, (Value) value);
		} else {
			// Null is tested only here, because instanceof is false for null and so falls through
			// the earlier branches.
			if (value == null) {
				out.writeInt(NULL_OBJECT_ID);
			} else {
				out.writeInt(SERIALIZED_OBJECT_ID);
				out.writeObject(value);
			}
		}
	}

	private static Object readObjectFromStream(ObjectInputStream in)
			throws IOException, ClassNotFoundException, CacheException {
		int objectType = in.readInt();
		int j, len = 0;
		switch (objectType) {
		case STRING_ID:
			len = in.readInt();
			StringBuffer value = new StringBuffer(len);
			for (j = 0; j < len; j++) {
				value.append(in.readChar());
			}
			return value.toString();

		case VALUE_OBJECT_ID: {
			return ExternalizeUtil.deexternalizeValue(in);
		}
		case NULL_OBJECT_ID:
			return (Object) null;
		case SERIALIZED_OBJECT_ID:
			return in.readObject();
		default:
			// Any tag outside the four written by writeObjectToStream is rejected.
			throw new CacheException.InternalError();
		}
	}

	/**
	 * Returns null both for an absent name and for a stored null; containsFieldName tells them
	 * apart.
	 */
	protected synchronized Object getFieldValue(String fieldName) {
		int index = Arrays.binarySearch(idArray, nameToId(fieldName)
				.intValue());
		if (index < 0) {
			// no entry
			return null;
		}
		return this.valueArray[index];
	}

	protected synchronized boolean containsFieldName(String fieldName) {
		return Arrays.binarySearch(idArray, nameToId(fieldName).intValue()) > -1;
	}

	protected synchronized void updateDynamicField(String fieldName,
			Object value) {
		Integer id = nameToId(fieldName);
		int index = Arrays.binarySearch(idArray, id.intValue());
		if (index >= 0) {
			valueArray[index] = value;
		} else {

			// create a new parallel array set
			int[] newIdArray = new int[idArray.length + 1];
			System.arraycopy(idArray, 0, newIdArray, 0, idArray.length);
			newIdArray[idArray.length] = id.intValue();
			Arrays.sort(newIdArray);
			Object[] newValueArray = new Object[idArray.length + 1];
			// increment original array on copies
			int oldIndex = 0;
			int newIndex = 0;
			for (int keyId : newIdArray) {
				// The new id is absent from the old array, so it matches exactly one slot and
				// every other slot consumes one old value in order.
				if (keyId == id.intValue()) {
					newValueArray[newIndex++] = value;
				} else {
					newValueArray[newIndex++] = valueArray[oldIndex++];
				}
			}
			idArray = newIdArray;
			valueArray = newValueArray;
		}
	}

	/**
	 * Returns null when nothing matches. Without unqualified names, only an exact match counts.
	 * With them, only names containing "[" are parsed, and the first one in id order whose last
	 * part equals propName wins.
	 */
	protected synchronized MemberStorage.CachedProperty checkForDynamicField(
			String propName, Boolean allowUnqualifiedPropNames) {
		MemberStorage.CachedProperty cachedProperty = null;
		if (!allowUnqualifiedPropNames) {
			if (this.containsFieldName(propName)) {
				cachedProperty = new MemberStorage.CachedProperty();
				cachedProperty.setPropertyValue(getFieldValue(propName));
			}
		} else {
			// match the property name against the last part of qualified field names
			for (int i = 0; i < idArray.length; i++) {
				String name = idToName(idArray[i]);
				// In this mode a plain name without brackets is skipped, even if it equals
				// propName exactly.
				if (name.contains("[")) {
					try {
						String[] parts = UniqueNameParser.parse(name);
						if (parts.length > 0
								&& parts[parts.length - 1].equals(propName)) {
							cachedProperty = new MemberStorage.CachedProperty();
							cachedProperty.setPropertyValue(valueArray[i]);
							return cachedProperty;
						}
					} catch (UniqueNameParserException e) {
						throw new XQERuntimeException(e);
					}
				}
			}
		}
		return cachedProperty;
	}
}
