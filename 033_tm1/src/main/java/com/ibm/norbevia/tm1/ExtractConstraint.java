package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides extraction constraints.</summary>
///
//////////////////////////////////////////////////////////////////

public class ExtractConstraint
{

	/// <value>
	/// Exclude consolidations from data extracts.
	/// </value>

	public boolean
		m_bSkipConsolidatedValues;

	/// <value>
	/// Exclude rules from data extracts.
	/// </value>

	public boolean
		m_bSkipRuleValues;

	/// <value>
	/// Exclude zero values from extracts.
	/// </value>
	///
	/// <remarks>
	/// Skips cells from the extracted data if they evaluate to zero.
	/// </remarks>

	public boolean
		m_bSkipZeroes;

	/// <value>
	/// Operator applied to the limits.
	/// </value>

	public ExtractConstraintOpType
		m_eOperator;

	/// <value>
	/// Lower limit to extract values.
	/// </value>

	public String
		m_strLowerLimit;

	/// <value>
	/// Upper limit to extract values.
	/// </value>

	public String
		m_strUpperLimit;

	/// <value>
	/// Upper limit value.
	/// </value>

	public double
		m_nUpperLimit;

	/// <value>
	/// Lower limit value.
	/// </value>

	public double
		m_nLowerLimit;

}
