/*
 * Holds one named process parameter. The native create factories build it through the protected
 * constructor, which stores the name, the type, both value slots and the prompt. No setters exist,
 * so the getters always return what the constructor stored.
 */
package com.ibm.norbevia.tm1;

public class ProcessParameter extends Peer
{
	// fields
	private String m_strName;
	/**
	 * There are two value slots for the two ProcessParameterType kinds; read the slot that matches
	 * getType.
	 */
	private double m_dValue;
	private String m_strValue;
	private String m_strPrompt;
	private ProcessParameterType m_eType;

	// constructors
	static public native ProcessParameter create(String strName, String strValue);
	/**
	 * The overloads that take a prompt add the text that getPrompt later returns.
	 */
	static public native ProcessParameter create(String strName, String strValue, String strPrompt);
	static public native ProcessParameter create(String strName, double dValue);
	static public native ProcessParameter create(String strName, double dValue, String strPrompt);
	protected ProcessParameter(long nHandle, String strName, ProcessParameterType eType, String strValue, double dValue, String strPrompt)
	{
		super(nHandle);
		m_strName = strName;
		m_eType = eType;
		m_strValue = strValue;
		m_dValue = dValue;
		m_strPrompt = strPrompt;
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
	public double getDoubleValue()
	{
		return m_dValue;
	}
	public String getStringValue()
	{
		return m_strValue;
	}
	public String getPrompt()
	{
		return m_strPrompt;
	}
}
