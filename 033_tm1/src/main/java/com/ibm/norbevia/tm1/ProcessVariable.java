/*
 * Describes one process variable by its name, ProcessParameterType, position, start byte and end
 * byte. The native create factory builds it, and the getters return the stored values unchanged.
 */
package com.ibm.norbevia.tm1;

public class ProcessVariable extends Peer
{
	// fields
	private String m_strName;
	private ProcessParameterType m_eType;
	private long m_nPosition;
	/**
	 * The position and the byte range are stored as given; nothing in this class compares
	 * nStartByte with nEndByte.
	 */
	private long m_nStartByte;
	private long m_nEndByte;

	// constructors
	static public native ProcessVariable create(String strName, ProcessParameterType eType, long nPosition, long nStartByte, long nEndByte);
	protected ProcessVariable(long nHandle, String strName, ProcessParameterType eType, long nPosition, long nStartByte, long nEndByte)
	{
		super(nHandle);
		m_strName = strName;
		m_eType = eType;
		m_nPosition = nPosition;
		m_nStartByte = nStartByte;
		m_nEndByte = nEndByte;
	}

	// methods
	public String getName()
	{
		return m_strName;
	}
	public ProcessParameterType getType()
	{
		return m_eType;
	}
	public long getPosition()
	{
		return m_nPosition;
	}
	public long getStartByte()
	{
		return m_nStartByte;
	}
	public long getEndByte()
	{
		return m_nEndByte;
	}
}
