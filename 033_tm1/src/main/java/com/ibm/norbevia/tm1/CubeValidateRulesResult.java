/*
 * Carries the error message and line number from a rule validation; the public constructor starts
 * them as an empty message and zero, and within this class only the protected setter changes them.
 */
package com.ibm.norbevia.tm1;

/** Represents the result returned by a call to Cube.validateRules.
 *
 */
public class CubeValidateRulesResult
{
	private String m_strErrorMessage;
	private long m_nErrorLineNumber;
	
	public CubeValidateRulesResult()
	{
		m_strErrorMessage = "";
		m_nErrorLineNumber = 0;
	}
	
	protected void setErrorInformation(String strErrorMessage, long nErrorLineNumber)
	{
		m_strErrorMessage = strErrorMessage;
		m_nErrorLineNumber = nErrorLineNumber;
	}
	
	public String getErrorMessage()
	{
		return m_strErrorMessage;
	}
	
	public long getErrorLineNumber()
	{
		return m_nErrorLineNumber;
	}
}
