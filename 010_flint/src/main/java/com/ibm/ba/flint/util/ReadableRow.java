/*
 * Read-only, index-addressed view of one row of typed column values. RowUtils cloners read it by
 * column index, after checking isNull for nullable fields.
 */
package com.ibm.ba.flint.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

public interface ReadableRow {

	int size();

	boolean isNull(int index);

	Object get(int index);

	<T> T getAs(int index);

	boolean getBoolean(int index);

	/**
	 * Binary data is returned as a ByteBuffer, which the matching WritableRow.setBinary overload
	 * accepts.
	 */
	ByteBuffer getBinary(int index);

	byte getByte(int index);

	Date getDate(int index);

	BigDecimal getDecimal(int index);

	double getDouble(int index);

	float getFloat(int index);

	int getInt(int index);

	long getLong(int index);

	short getShort(int index);

	String getString(int index);

	Timestamp getTimestamp(int index);

}
