/*
 * Represents the MDX STRTOVALUE function as a numeric value expression with a single
 * value-expression argument; it renders as STRTOVALUE(arg) in text, while its XML dump writes only
 * the argument.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

//STRTOVALUE is a numeric expression that accepts a string expression.
//Example: STRTOVALUE('12.34')
public class MDXStrToValueFunction extends AbstractMDXNumericValueExpression
{

    @Override
    public int getType()
    {
    	return OLAPNodeTypeEnum.MDX_STRTOVALUE;
    }

    @Override
    public boolean isOfCategory(int nodeCategory)
    {
    	return (nodeCategory==OLAPNodeTypeEnum.MDX_STRTOVALUE)
				? true
				: super.isOfCategory(nodeCategory);
    }
    
    @Override
    public int getMinimumNumberChildren()
    {
    	return 1;
    } 
    
    @Override
    public void writeFormattedText(StringBuilder strBuilder)
    {
    	strBuilder.append("STRTOVALUE");
    	strBuilder.append("(");
    	getChild(0).writeFormattedText(strBuilder);
    	strBuilder.append(")");
    }
    
    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
    	// With no children nothing is written, and when a child exists no element for the function
    	// itself is emitted.
    	if(getNumberChildren() > 0)
    		getChild(0).dumpFormattedXMLQuery(trace);	     		
    }

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int idx)
	{
		// For any index other than 0 this returns null, not an empty array.
		int[] condition = null;
		if ( idx == 0 )
			condition = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION };
		return condition;
	}

	@Override
	public boolean isLiteral()
	{
		// Reported as non-literal whatever its argument is.
		return false;
	}
}
