/*
 * Builds, for a schema, one RowTransfer that copies every field of a ReadableRow into a
 * WritableRow at the same column index. A per-field cloner is first chosen from the field's
 * DataType and then wrapped with the field's null rule. The per-field cloners are combined into
 * fixed, unrolled lambdas of up to ten calls each. All type dispatch happens once, when the cloner
 * is built. Copying a row then only runs the prebuilt lambdas in field order.
 */
package com.ibm.ba.flint.util;

import com.ibm.ba.flint.thrift.types.DataType;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;

public final class RowUtils {
	
	private RowUtils() {}
	
	public static RowTransfer createRowCloner(Schema schema) {
		RowTransfer[] fieldCloners = new RowTransfer[schema.getFieldsSize()];
		for (int i =0; i < fieldCloners.length; i++) {
			// Field i of the schema is copied from column i of the source into column i of the
			// target.
			fieldCloners[i] = createFieldCloner(i, schema.getFields().get(i));
		}
		return createRowCloner(fieldCloners, 0, fieldCloners.length);
	}
	
	/*
	 * Combines up to 10 field cloners into a single unrolled cloner. Longer ranges
	 * are split into groups of 10 (plus a remainder group) that are applied in a loop.
	 */
	private static RowTransfer createRowCloner(RowTransfer[] fieldCloners, int start, int length) {
		// These checks keep every start+k index in the lambdas below inside the array.
		if (start < 0) throw new IllegalArgumentException("start < 0");
		if (length < 0) throw new IllegalArgumentException("length < 0");
		if (start+length > fieldCloners.length) {
			throw new IndexOutOfBoundsException("start + length > fieldCloners.length");
		}
		switch (length) {
		case 0:
			// Used for an empty schema and for the empty remainder group when the length is a
			// multiple of ten.
			return (source, target) -> {
				// no-op
			};
		case 1:
			// A single cloner is returned as it is, without an extra wrapping lambda.
			return fieldCloners[start];
		case 2:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
			};
		case 3:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
			};
		case 4:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
				fieldCloners[start+3].apply(source, target);
			};
		case 5:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
				fieldCloners[start+3].apply(source, target);
				fieldCloners[start+4].apply(source, target);
			};
		case 6:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
				fieldCloners[start+3].apply(source, target);
				fieldCloners[start+4].apply(source, target);
				fieldCloners[start+5].apply(source, target);
			};
		case 7:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
				fieldCloners[start+3].apply(source, target);
				fieldCloners[start+4].apply(source, target);
				fieldCloners[start+5].apply(source, target);
				fieldCloners[start+6].apply(source, target);
			};
		case 8:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
				fieldCloners[start+3].apply(source, target);
				fieldCloners[start+4].apply(source, target);
				fieldCloners[start+5].apply(source, target);
				fieldCloners[start+6].apply(source, target);
				fieldCloners[start+7].apply(source, target);
			};
		case 9:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
				fieldCloners[start+3].apply(source, target);
				fieldCloners[start+4].apply(source, target);
				fieldCloners[start+5].apply(source, target);
				fieldCloners[start+6].apply(source, target);
				fieldCloners[start+7].apply(source, target);
				fieldCloners[start+8].apply(source, target);
			};
		case 10:
			return (source, target) -> {
				fieldCloners[start].apply(source, target);
				fieldCloners[start+1].apply(source, target);
				fieldCloners[start+2].apply(source, target);
				fieldCloners[start+3].apply(source, target);
				fieldCloners[start+4].apply(source, target);
				fieldCloners[start+5].apply(source, target);
				fieldCloners[start+6].apply(source, target);
				fieldCloners[start+7].apply(source, target);
				fieldCloners[start+8].apply(source, target);
				fieldCloners[start+9].apply(source, target);
			};
		default:
			// split into groups of 10 plus one group for the remainder
			int div10 = length / 10;
			// Example: length 23 gives div10 = 2 and mod10 = 3. The groups then cover
			// start..start+9, start+10..start+19 and the last three fields. The group sizes are 10
			// or mod10 < 10, so each recursive call hits a fixed case and recursion goes only one
			// level deep.
			int mod10 = length % 10;
			// There is always one slot for the remainder, even when mod10 is 0. In that case it
			// holds the no-op cloner.
			RowTransfer[] groups = new RowTransfer[div10+1];
			for (int i =0; i < div10; i++) {
				groups[i] = createRowCloner(fieldCloners, start+10*i, 10);
			}
			groups[div10] = createRowCloner(fieldCloners, start+10*div10, mod10);
			return (source, target) -> {
				// Groups run in array order, so fields are still copied in ascending index order.
				for (RowTransfer c : groups) {
					c.apply(source, target);
				}
			};
		}
	}

	
	
	private static RowTransfer createFieldCloner(int index, SchemaField field) {
		RowTransfer nonNullCloner = createNonNullFieldCloner(index, field.getType());
		// For a nullable field, a null source column becomes setNull on the target, and the typed
		// cloner is skipped.
		if (field.isNullable()) {
			return (source, target) -> {
				if (source.isNull(index)) {
					target.setNull(index);
				} else {
					nonNullCloner.apply(source, target);
				}
			};
		} else if (field.getType()==DataType.UNKNOWN) {
			return nonNullCloner;
		} else {
			// For a non-nullable field, a null source column throws IllegalArgumentException
			// naming the field, and nothing is written for that column.
			return (source, target) -> {
				if (source.isNull(index)) {
					throw new IllegalArgumentException("Cannot set null value for non-nullable field: " + field.toString());
				} else {
					nonNullCloner.apply(source, target);
				}
			};
		}
	}
	
	

	/**
	 * Pairs each DataType with its matching typed getter and setter on the same index. Values are
	 * passed straight through, with no conversion.
	 */
	private static RowTransfer createNonNullFieldCloner(int index, DataType type) {
		switch (type) {
		case BINARY:
			// ReadableRow gives binary data as a ByteBuffer, so the ByteBuffer overload of
			// setBinary is the one used here.
			return (source, target) -> target.setBinary(index, source.getBinary(index));
		case BOOLEAN:
			return (source, target) -> target.setBoolean(index, source.getBoolean(index));
		case BYTE:
			return (source, target) -> target.setByte(index, source.getByte(index));
		case DATE:
			return (source, target) -> target.setDate(index, source.getDate(index));
		case DECIMAL:
			return (source, target) -> target.setDecimal(index, source.getDecimal(index));
		case DOUBLE:
			return (source, target) -> target.setDouble(index, source.getDouble(index));
		case FLOAT:
			return (source, target) -> target.setFloat(index, source.getFloat(index));
		case INT:
			return (source, target) -> target.setInt(index, source.getInt(index));
		case LONG:
			return (source, target) -> target.setLong(index, source.getLong(index));
		case SHORT:
			return (source, target) -> target.setShort(index, source.getShort(index));
		case STRING:
			return (source, target) -> target.setString(index, source.getString(index));
		case TIMESTAMP:
			return (source, target) -> target.setTimestamp(index, source.getTimestamp(index));
		case UNKNOWN:
			// The target column is not touched.
			return (source, target) -> {
				// no-op
			};
		default:
			// Any DataType not listed fails here, while the cloner is being built, not later while
			// rows are copied.
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}
	
	
	
	/**
	 * Copies some or all columns from source into target. Implementations here only write the
	 * target and do not change the source.
	 */
	@FunctionalInterface
	public static interface RowTransfer {
		void apply(ReadableRow source, WritableRow target);
	}
	
}
