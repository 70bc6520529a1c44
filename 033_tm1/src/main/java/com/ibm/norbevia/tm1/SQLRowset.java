/*
 * Mirrors Rowset for SQL results, keeping the forward-only flag, the field array and the count in
 * Java. Unlike Rowset, its navigation and read methods are native themselves, not wrappers that
 * pass a pointer. Date, time and timestamp values come back as Strings, and getFieldNativeType
 * reports a second type beside getFieldType.
 */
package com.ibm.norbevia.tm1;

public class SQLRowset extends Peer
{
	// fields
	private boolean m_bForwardOnly;
	private SQLField[] m_arrFields;
	private long m_nCount;

	// constructors
	protected SQLRowset(long nHandle, boolean bForwardOnly, SQLField[] arrFields, long nCount)
	{
		super(nHandle);
		m_bForwardOnly = bForwardOnly;
		m_arrFields = arrFields;
		m_nCount = nCount;
	}

	// methods
	public boolean isForwardOnly()
	{
		return m_bForwardOnly;
	}

	public SQLField[] getFields()
	{
		// Returns the stored array itself, so changes a caller makes to it stay visible.
		return m_arrFields;
	}

	public long getCount()
	{
		// Fixed at construction; no native call is made.
		return m_nCount;
	}

	public native long getFieldIndex(String s) throws TM1Exception;

	public native void reset() throws TM1Exception;

	public native boolean seek(long nOffset) throws TM1Exception;

	public native boolean getNext() throws TM1Exception;

	public native SQLFieldType getFieldType(long nFieldIndex) throws TM1Exception;

	public native SQLFieldNativeType getFieldNativeType(long nFieldIndex) throws TM1Exception;

	public native String getStringField(long nFieldIndex) throws TM1Exception;

	public native double getDoubleField(long nFieldIndex) throws TM1Exception;

	public native long getIntegerField(long nFieldIndex) throws TM1Exception;

	public native String getDateField(long nFieldIndex) throws TM1Exception;

	public native String getTimeField(long nFieldIndex) throws TM1Exception;

	public native String getTimestampField(long nFieldIndex) throws TM1Exception;
}
