/*
 * Reads a result set through a native cursor. The constructor stores the forward-only flag, the
 * field list and the row count in Java. Each navigation or read method hands the inherited
 * m_nPointer to a private native twin. Callers move with reset, seek or getNext and read fields by
 * index, using getFieldIndex to map a name to an index and getFieldType to choose among the
 * string, double, integer and boolean readers.
 */
package com.ibm.norbevia.tm1;

public class Rowset extends Peer
{
	// fields
	private boolean m_bForwardOnly;
	private Field[] m_arrFields;
	/**
	 * Fixed at construction; getCount never queries native code.
	 */
	private long m_nCount;

	// constructors
	protected Rowset(long nHandle, boolean bForwardOnly, Field[] arrFields, long nCount)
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
	public Field[] getFields()
	{
		// Returns the stored array itself, so changes a caller makes to it show up in later
		// getFields calls.
		return m_arrFields;
	}
	public long getCount()
	{
		return m_nCount;
	}
	public long getFieldIndex(String name) throws TM1Exception
	{
		// The pointer is passed as an explicit first argument instead of being read on the native
		// side.
		return getFieldIndexInternal(m_nPointer, name);
	}
	private native long getFieldIndexInternal(long Pointer, String name) throws TM1Exception;
	public void reset() throws TM1Exception
	{
		resetInternal(m_nPointer);
	}
	private native void resetInternal(long Pointer) throws TM1Exception;
	public boolean seek(long nPosition) throws TM1Exception
	{
		// The boolean result comes straight from native code.
		return seekInternal(m_nPointer, nPosition);
	}
	private native boolean seekInternal(long Pointer, long nPosition) throws TM1Exception;
	public boolean getNext() throws TM1Exception
	{
		return getNextInternal(m_nPointer);
	}
	private native boolean getNextInternal(long Pointer) throws TM1Exception;
	public FieldType getFieldType(long nFieldIndex) throws TM1Exception
	{
		return getFieldTypeInternal(m_nPointer, nFieldIndex);
	}
	private native FieldType getFieldTypeInternal(long Pointer, long nFieldIndex) throws TM1Exception;
	public String getStringField(long nFieldIndex) throws TM1Exception
	{
		return getStringFieldInternal(m_nPointer, nFieldIndex);
	}
	private native String getStringFieldInternal(long Pointer, long nFieldIndex) throws TM1Exception;
	public double getDoubleField(long nFieldIndex) throws TM1Exception
	{
		return getDoubleFieldInternal(m_nPointer, nFieldIndex);
	}
	private native double getDoubleFieldInternal(long Pointer, long nFieldIndex) throws TM1Exception;
	public long getIntegerField(long nFieldIndex) throws TM1Exception
	{
		return getIntegerFieldInternal(m_nPointer, nFieldIndex);
	}
	private native long getIntegerFieldInternal(long Pointer, long nFieldIndex) throws TM1Exception;
	public boolean getBooleanField(long nFieldIndex) throws TM1Exception
	{
		return getBooleanFieldInternal(m_nPointer, nFieldIndex);
	}
	private native boolean getBooleanFieldInternal(long Pointer, long nFieldIndex) throws TM1Exception;
}
