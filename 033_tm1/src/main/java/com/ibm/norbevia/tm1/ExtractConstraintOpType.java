package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>The list of operators used for extraction purposes.</summary>
///
//////////////////////////////////////////////////////////////////

public enum ExtractConstraintOpType
{
	///<value>Undefined Operator.</value>
	None,
	///<value>Equal.</value>
	Equal,
	///<value>Not Equal.</value>
	NotEqual,
	///<value>Greater Than.</value>
	GreaterThan,
	///<value>Greater Than or Equal.</value>
	GreaterThanOrEqual,
	///<value>Less Than.</value>
	LessThan,
	///<value>Less Than or Equal.</value>
	LessThanOrEqual,
	///<value>Between Inclusive.</value>
	BetweenInclusive,
	///<value>Between Exclusive.</value>
	Between
}
