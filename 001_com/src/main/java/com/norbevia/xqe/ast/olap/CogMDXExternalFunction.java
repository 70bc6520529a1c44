package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * This class formats the value of its child through the VBA Format function.
 *
 */
public class CogMDXExternalFunction extends AbstractMDXDateTimeValueExpression 
{

	public CogMDXExternalFunction() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_MS_VBA_FORMAT;
	}
	
	public boolean isOfCategory(final int category)
	{
		if (category == OLAPNodeTypeEnum.MDX_MS_VBA_FORMAT)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}

	public int getMinimumNumberChildren() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#writeFormattedText(java.lang.StringBuilder)
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{
		// Output is VBA!Format(<child>, "yyyy-MM-dd HH:mm:ss"), formatting the child's value as a
		// date-time string.
		buffer.append("VBA!Format");
		
		buffer.append("(");

		// the child supplies the value, followed by the format string
		getChild(0).writeFormattedText(buffer);
		buffer.append(", ");
		buffer.append("\"");
		buffer.append("yyyy-MM-dd HH:mm:ss");
		buffer.append("\"");
		buffer.append(")");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#dumpFormattedXMLQuery(com.norbevia.xqe.trace.XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		// Only the child is dumped, with no element for the format call itself; with no child
		// nothing is written.
		if (getNumberChildren() > 0)
		{
			getChild(0).dumpFormattedXMLQuery(trace);
		}
}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		int[] reqCategories = null;
		
		// Indexes other than 0 return null instead of an empty array.
		if (index == 0)
			reqCategories = new int[]{OLAPNodeTypeEnum.COGMDX_PROPERTIES, OLAPNodeTypeEnum.MDX_VALUE};
		
		return reqCategories;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#isLiteral()
	 */
	public boolean isLiteral() 
	{
            return false;
	}
}
