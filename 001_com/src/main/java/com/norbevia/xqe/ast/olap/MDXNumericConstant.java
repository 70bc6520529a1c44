package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;
import java.util.List;

public class MDXNumericConstant extends AbstractMDXNumericValueExpression 
{

	/*
	 * Property supported directly
	 */
	public static final String PROPERTY_VALUE="value";

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) 
	{
		if(category == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)
		{
			return true;
		}
		return super.isOfCategory(category);
	}

    public void setConstantValue(Object value)
    {
        setPropertyValue(PROPERTY_VALUE,value);
    }

    public Object getConstantValue()
    {
        return getPropertyValue(PROPERTY_VALUE);
    }
    
	/**
	 * @see com.norbevia.xqe.ast.AbstractXQEQueryNode#isValidPlannedQuery()
	 */
	public int isValidPlannedQuery()
	{
		int status = this.getId(); 
		
		// A constant has no children, so zero children means valid (-1); any child makes its id
		// the status.
		if (this.getNumberChildren() == 0)
		{
			status = -1;
		}
		
		return status;
	}
	
	/**
	 * Value expressions may not have any children.
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren() 
	{
		return 0;
	}


	/**
	 * MDXNumericConstant requires no categories for its children.
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		return new int[0];
	}
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression#writeFormattedText(StringBuilder)
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{
		// Throws NullPointerException if no value has been set.
		buffer.append(getPropertyValue(PROPERTY_VALUE).toString());
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		Object o = getPropertyValue(PROPERTY_VALUE);
		String type = null;

		// Write CN node with data
		// example: <cn type="xsd:double">3.14</cn>
		trace.beginElement("cn", -1);

		// Only Double, Integer, BigDecimal and Long values can be dumped; BigDecimal is written as
		// xsd:integer even when it has a fraction.
		if (o instanceof Double) {
			type = "xsd:double";
		} else if (o instanceof Integer || o instanceof BigDecimal) {
			type = "xsd:integer";
		} else if (o instanceof Long) {
			type = "xsd:long";
		} else {
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		trace.attribute("type", type);
		
		//write the value expression for the constant
		trace.data(o.toString());
		
		//</cn>
		trace.endElement();
	}
	
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isSameExpression(IXQEQueryNode, boolean)
	 */
	public boolean isSameExpression(IXQEQueryNode expr, boolean compareCalcDefinition)
	{
		if(this.getType()!=expr.getType())
			return false;
		// Values are compared with equals, so Integer 1 and Long 1 differ; a null value here
		// throws.
		if(!this.getConstantValue().equals(((MDXNumericConstant)expr).getConstantValue()))
			return false;
		return super.isSameExpression(expr, compareCalcDefinition);
	}
	

	public String[] getSyntaxProperties()
	{
		return new String[]{PROPERTY_VALUE};			
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression#couldResolveToZero()
	 * @return false if the value is a positive Integer or Double, true otherwise
	 */
 	public boolean couldResolveToZero()
	{
  		// Only a positive Integer or Double is known to be non-zero; null, Long, BigDecimal, zero
  		// and negatives all return true.
  		if (this.getConstantValue() != null) 
  		{
 			if (this.getConstantValue() instanceof Integer)
 			{
 				if (((Integer)(this.getConstantValue())).intValue() > 0)
 				{
 					return false;
 				}
 			}
 			else
 			{
 				if (this.getConstantValue() instanceof Double)
 				{
 					if (((Double)(this.getConstantValue())).doubleValue() > 0.0d)
 					{
 						return false;
 					}
 				}
 			}
  		}

        return true;
	}
    
	/**
	 * Because the constant is not affected by summarizing at a minimal scope the
	 * same constant can be passed back as cube expression. This method returns a
	 * deep copy of this node.
	 * @return the cube node for this constant for the specified context
	 * 
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#distributeCogMDXAggregate(CogMDXAggregate,int,List,IXQENodeFactory)
	 */
	public AbstractMDXNumericValueExpression distributeCogMDXAggregate(CogMDXAggregate cogMDXAggregate, int aggrSolveOrder, List<AbstractMDXMember> context, IXQENodeFactory factory)
	{
       	// A copy is returned so the new cube expression shares no nodes with this tree.
       	return (AbstractMDXNumericValueExpression)factory.deepCopyNode(this);
	}
    
    
	/**
	 * @see com.norbevia.xqe.ast.IXQENode#isLiteral()
	 */
	public boolean isLiteral()
	{
		return true;
	}
    
}
