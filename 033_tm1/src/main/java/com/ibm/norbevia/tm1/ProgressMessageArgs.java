/*
 * Bundles one progress report for listeners: its phase, action, object name and a value, with no
 * setters after construction.
 */
package com.ibm.norbevia.tm1;

public class ProgressMessageArgs
{
	// fields
	private ProgressMessage m_eMessage;
	private ProgressAction m_eAction;
	private String m_strObjectName;
	private ProgressType m_eType;
	/**
	 * The same number means different things by type; a Percent report of 40 and a Counter report
	 * of 40 are told apart only by getProgressType.
	 */
	private long m_nValue;

	// constructors
	public ProgressMessageArgs(ProgressMessage eMessage, ProgressAction eAction, String strObjectName, ProgressType eType, long nValue)
	{
		m_eMessage = eMessage;
		m_eAction = eAction;
		m_strObjectName = strObjectName;
		m_eType = eType;
		m_nValue = nValue;
	}

	// methods
	public ProgressMessage getMessage()
	{
		return m_eMessage;
	}
	public ProgressAction getAction()
	{
		return m_eAction;
	}
	public String getObjectName()
	{
		return m_strObjectName;
	}
	public ProgressType getProgressType()
	{
		return m_eType;
	}
	public long getProgressValue()
	{
		return m_nValue;
	}
}
