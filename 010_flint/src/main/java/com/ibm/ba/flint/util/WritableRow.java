/*
 * Writable, index-addressed counterpart of ReadableRow, with typed setters, a generic set, and
 * setNull. RowUtils cloners write into it at the same column index as the source row. Binary data
 * can be given as either a byte array or a ByteBuffer.
 */
package com.ibm.ba.flint.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

public interface WritableRow {

	int size();
	
	void setNull(int index);

	void set(int index, Object value);

	void setBoolean(int index, boolean value);

	void setBinary(int index, byte[] value);
	
	void setBinary(int index, ByteBuffer value);

	void setByte(int index, byte value);

	void setDate(int index, Date value);

	void setDecimal(int index, BigDecimal value);

	void setDouble(int index, double value);

	void setFloat(int index, float value);

	void setInt(int index, int value);

	void setLong(int index, long value);

	void setShort(int index, short value);

	void setString(int index, String value);

	void setTimestamp(int index, Timestamp value);

}
