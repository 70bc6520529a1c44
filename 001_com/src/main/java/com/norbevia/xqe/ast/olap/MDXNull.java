package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

/**
 * Null value literal that reports itself as numeric, string and date-time so it fits any value
 * context.
 */
public class MDXNull extends AbstractMDXValueExpression
{	
	private static final String PROP_NULLVALUESYNTAX = "nullValueSyntax";
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_NULL;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) 
	{
		if(category == OLAPNodeTypeEnum.MDX_NULL)
		{
			return true;
		}
		return super.isOfCategory(category);
	}

	/**
	 * @see com.norbevia.xqe.ast.AbstractXQEQueryNode#isValidPlannedQuery()
	 */
	public int isValidPlannedQuery()
	{
		int status = getId();
        
		// A null value has no children, so any child count of zero is valid (-1); otherwise its id
		// is returned as the offender.
		if (getNumberChildren() == 0) 
		{
			return -1;
		}

		return status;
	}
	
	/**
	 * Null value expressions may not have any children.
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren() 
	{
		return 0;
	}
	
    /**
     * Return an array of categories, each entry indicates to allowed node-category  
     * for the corresponding child of this node.
     * MDXNull requires no categories for its children.
     * 
     * @param index the index of the child for which to get the required categories.
     * @return an empty array
     */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		return new int[0];
	}
	
	public void writeFormattedText(StringBuilder buffer) 
	{
		// Custom syntax set through setNullValue replaces the default NULL keyword in text output
		// only; the XML dump always writes qs:null.
		String s = (String) getPropertyValue(PROP_NULLVALUESYNTAX);
		if (s == null)
		{
			buffer.append("NULL");
		}
		else
		{
			buffer.append(s);
		}
	}	

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		//<cn type="qs:null"/>
		trace.beginElement("cn", -1);
		trace.attribute("type", "qs:null");
		trace.endElement();
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQENode#isLiteral()
	 */
	public boolean isLiteral()
	{
		return true;
	}
	
	/**
	 * Sets the syntax used to write this null value in the formatted text.
	 * 
	 * @param nullValue the text to use when the value expression is null 
	 */
	public void setNullValue(String nullValue)
	{
		setPropertyValue(PROP_NULLVALUESYNTAX, nullValue);
	}

	/**
	 * @return the text representing any null value.
	 */
	public String getNullValue()
	{
		return (String) getPropertyValue(PROP_NULLVALUESYNTAX);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#isDateTime()
	 */
	public boolean isDateTime()
	{
		return true;
	}
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#isNumeric()
	 */
	public boolean isNumeric()
	{
		return true;
	}
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#isString()
	 */
	public boolean isString()
	{
		return true;
	}
}
