/*
 * Turns a childless V5 literal into the matching MDX constant node in pass 3. A null value becomes
 * an MDX null, text becomes a string constant and a number becomes a numeric constant. A date
 * becomes a datetime constant, except in a BW query, where it becomes a year-month-day digit
 * string. The V5 node's rollup aggregate is copied onto the new node before that node takes the
 * literal's place in the parent. passesQueryCondition skips literals inside a detail filter pushed
 * to a relational provider. passesNodeCondition accepts only text, datetime and five numeric type
 * codes.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BigDecimalValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.SmallintValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5LiteralValueToMDXConstant 
	extends AbstractV5ToCogMDXTransformation 
{
	/**
	 * Month and day values below this get a leading zero, so month 3 is written as 03 and day 7 as
	 * 07.
	 */
	public static final int TEN = 10;
	
	public ConvertV5LiteralValueToMDXConstant()
	{
		mName = "Convert a V5 Value Expression to MDX Constant."; //$NON-NLS-1$

        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE };
	}
	
	@Override
	public void apply(
		IXQEQueryNode node,
		PlanningEnvironment env)
	{
		IXQENodeFactory nodeFactory = env.getNodeFactory();

        IDataType dataType = ((V5LiteralValue) node).getDataType();
        
		IXQEQueryNode newNode = null;
		
		Value value = ((V5LiteralValue)node).getValue();

		// Null is checked before the subtype, so a null literal of any type becomes an MDX null
		// node.
		if (value.isNull())
		{
			newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
		}
		else
		{
			DataSubType subType = dataType.getSubType();

			switch(subType)
			{
				case DATETIMETYPE :
					
					// For BW data sources a date is passed as a string in the format 'YYYYMMdd'
					
					MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
					
					String dataSourceType = query.getDataSourceType(); 
					
					// Only a DateValue in a BW query becomes a string. Any other datetime value,
					// or any other source, gets a datetime constant that holds the original Value.
					if (dataSourceType.equals("BW") && //$NON-NLS-1$
						value instanceof DateValue)
					{
						StringBuilder builder = new StringBuilder();
						
						DateValue dtv = (DateValue)value;
						
						// The year is appended unpadded, then the month and day are each padded to
						// two digits. Month 3 and day 14 therefore append 0314 after the year.
						builder.append(dtv.getYear());

						if (dtv.getMonth() < TEN)
						{
							builder.append(0);
						}
						
						builder.append(dtv.getMonth());

						if (dtv.getDay() < TEN)
						{
							builder.append(0);
						}
						
						builder.append(dtv.getDay());
						
						newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_STRING_CONSTANT);
						
						((MDXStringConstant)newNode).setConstantValue(builder.toString());
					}
					else
					{
						newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT);
						
						((MDXDateTimeConstant)newNode).setConstantValue(value);
					}
					
					break;
				case TEXTTYPE :
					
					newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_STRING_CONSTANT);
					
					((MDXStringConstant)newNode).setConstantValue(value.getString());
					
					break;
				case NUMERICTYPE :
					
					newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
					
					// The constant receives a BigDecimal for decimal values, an int for smallint
					// values, and the raw object otherwise.
					if (value instanceof BigDecimalValue)
					{
						((MDXNumericConstant)newNode).setConstantValue(((BigDecimalValue)value).getBigDecimal());
					}
					else if (value instanceof SmallintValue)
					{
					    ((MDXNumericConstant)newNode).setConstantValue((int)value.getShort());                       
					}
					else
					{
						((MDXNumericConstant)newNode).setConstantValue(value.getObject());
					}
					break;
				default :
					break;
			} 
		}
		
		((AbstractMDXNode)newNode).setRollupAggregate(((V5SimpleNode)node).getRollupAggregate());
			
		// The constant takes the literal's place in its parent.
		node.getParent().exchangeChildNode(node, newNode, true); 
	}

    @Override
    public boolean passesQueryCondition(
    	IXQEQueryNode node, 
    	PlanningEnvironment env)
    {
        boolean status = super.passesQueryCondition(node, env);

        if (!status)
        {
        	return false;
        }
        
		// A literal inside a detail filter that is pushed to a relational provider stays a V5
		// literal. Literals with no such ancestor pass.
		CogMDXDetailFilter detailFilterNode = (CogMDXDetailFilter)node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
		
		if (detailFilterNode != null && detailFilterNode.pushDetailFilterToRelationalProvider())
		{
			XQETrace trace = env.getTrace();

			traceNodeCondition(false, "The node is for a relational construct.", trace); //$NON-NLS-1$

			return false;
		}
        
        return true;
    }
    
	@Override
	public boolean passesNodeCondition(
		IXQEQueryNode node,
		PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

        boolean status = false;        

        // Only leaf literals qualify. A literal with children returns false and writes no trace.
        if (node.getNumberChildren() == 0)
        {
            IDataType dataType = ((V5LiteralValue)node).getDataType();
			
			switch(dataType.getSubType())
			{
				case TEXTTYPE :
					
					status = true;
					traceNodeCondition(status, "It is a supported string type.", trace); //$NON-NLS-1$
					break;
				case DATETIMETYPE :
					
					status = true;
					traceNodeCondition(status, "It is a supported datetime type.", trace); //$NON-NLS-1$
					break;
				case NUMERICTYPE :
					
				    int cclTypeCode = dataType.getCCLTypeCode();
				    
                    // Numeric literals pass only for the INT32, DOUBLE, INT16, INT64 and DECIMAL
                    // codes. Any other numeric code leaves status false and writes no trace.
                    switch (cclTypeCode)
                    {
		                case DataTypeCode.CCLDTYPEINT32 : 
		                case DataTypeCode.CCLDTYPEDOUBLE :
		                case DataTypeCode.CCLDTYPEINT16:
		                case DataTypeCode.CCLDTYPEINT64:
		                case DataTypeCode.CCLDTYPEDECIMAL:
                            status = true;
                            traceNodeCondition(status, "It is a supported numeric type.", trace); //$NON-NLS-1$
                            break;
                    }                    
                    break;
                // Subtypes other than text, datetime and numeric are rejected with a trace
                // message.
                default :                 
                    status = false;
                    traceNodeCondition(status, "It is not a supported constant type.", trace); //$NON-NLS-1$
			}
        }

        return status;
	}
}
