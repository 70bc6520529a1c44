package com.norbevia.xqe.transformation.v5.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Find any comparison functions where the left hand side and right hand side operand data types are not equal and
 * not comparable.
*/
public final class ValidateComparisonFunctionDataTypes extends Transformation
{  
	private static final String DASH = "-";
	private static final String UNKNOWN_DATA_TYPE = "unknown";
		
  /**
   * Constructor
   */
  public ValidateComparisonFunctionDataTypes()
  {
    // Runs only in planning pass 8 and only on nodes of type 201013, so apply can assume node is a
    // V5SimpleNode with child data types.
    mName = "Validate data types of the operands in a comparison function.";
    mPassNumbers = new int[] {8};
    mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP};
  }
  
  /**
   * apply()
   * 
   * @param node
   * @param environment
   */
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // throw an error since the datatypes of the operands are bad
  	List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
  	// The comparison node itself is the context reported with the error message.
  	messageContext.add(node);
  	String slhParam = null;
  	String srhParam = null;
  	FDSDataTypeEnum lhParam = null;
  	FDSDataTypeEnum rhParam = null;
  	// Each side is described only if the child exists; a missing child leaves its parameter null
  	// in the message, while a present child with no known type gets "unknown".
  	if (node.getNumberChildren() > 0 && node.getChild(0) != null)
  	{
  		// An FDS keyword is preferred; the type-name/subtype-name pair is the fallback, e.g.
  		// "integer-int32" style text joined by DASH.
  		lhParam = V5ExpressionCheck.getFDSDataTypeForV5Expression(node.getChild(0));
  		if (lhParam == null)
  		{
  			IDataType lhsDataType = ((V5SimpleNode) node).getChildDataTypes()[0];
  			if (lhsDataType != null)
  			{
  				StringBuilder sb = new StringBuilder(lhsDataType.getTypeName());
  				sb.append(DASH);
  				sb.append(lhsDataType.getSubTypeName());
  				slhParam = sb.toString();
  			}  			
  		}
  		else
  			slhParam = lhParam.toFDSKeyword();
  		if (slhParam == null)
  			slhParam = UNKNOWN_DATA_TYPE;
		}
  	if (node.getNumberChildren() > 1 && node.getChild(1) != null)
  	{
			rhParam = V5ExpressionCheck.getFDSDataTypeForV5Expression(node.getChild(1));
  		if (rhParam == null)
  		{
  			IDataType rhsDataType = ((V5SimpleNode) node).getChildDataTypes()[1];
  			if (rhsDataType != null)
  			{
  				StringBuilder sb = new StringBuilder(rhsDataType.getTypeName());
  				sb.append(DASH);
  				sb.append(rhsDataType.getSubTypeName());
  				srhParam = sb.toString();
  			}  			
  		}
  		else
  			srhParam = rhParam.toFDSKeyword();
  		if (srhParam == null)
  			srhParam = UNKNOWN_DATA_TYPE;
		}
  		
		// apply never returns normally: reaching it means passesNodeCondition found the operands
		// not comparable, so the query is always rejected here.
		XQEMessage message = new XQEMessage(XQEMessageKeys.EXE_InvalidComparison, slhParam, srhParam, messageContext); //$NON-NLS-1$
		throw new XQERuntimeException(message);
  }                                                            

  /**
   * passesNodeCondition()
   * Check a comparison function (left hand side operand data type and right hand side operand data type is equal
   * or comparable.)
   * 
   * @param  node Current node in query tree that is being considered for transformation.
   * @return boolean True indicates that the node passes all the conditions for transformation.
   *                    
   */
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
        
    // relational queries are not checked
    V5Query v5query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
    // Tabular or relational-style queries skip this check entirely, so only dimensional-style
    // queries can fail on operand types.
    if ((v5query != null) && (v5query.isTabular() || v5query.isRelStyle()))
    {
      traceQueryCondition(false, "This is a relational query.", trace); //$NON-NLS-1$
      return false;
    }
    
    // Both child data types are read unconditionally, so a comparison node here is expected to
    // have at least two typed children.
    IDataType lhsDataType = ((V5SimpleNode)node).getChildDataTypes()[0];
    IDataType rhsDataType = ((V5SimpleNode)node).getChildDataTypes()[1];
    
    // A business key type on either side is not judged here; the node is passed over rather than
    // reported.
    if (isInvalidDataType(lhsDataType) || isInvalidDataType(rhsDataType))
    {
      traceQueryCondition(false, "Invalid data type.", trace); //$NON-NLS-1$
      return false;
    }
    
    // Compatibility is tested before the count override below, so compatible original types pass
    // without any substitution.
    if (DataTypeComparator.areCompatibleDataTypes(lhsDataType, rhsDataType))
    {
      traceQueryCondition(false, "The data types are compatible.", trace); //$NON-NLS-1$             
      return false;
    }
    
    // if the lhs (or rhs) is a data item aggregated by 'count' or 'countDistinct' and the comparison
    //  lies within a break clause, then the lhs (rhs) data type is taken to be Integer
    //  (irrespective of the data type of the child)
    
    if ((node.getChild(0).getType() == V5NodeTypeEnum.DATAITEM) && isRollupAggregateCountOrCountDistinct(node.getChild(0)) )
    		if ((node.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER)) != null)
    			lhsDataType = IntegerType.INTEGERTYPE;
	// Same override for the right side: a count or countDistinct data item inside a break clause
	// (ancestor 101011) is treated as Integer whatever its own type.
	if ((node.getChild(1).getType() == V5NodeTypeEnum.DATAITEM) && isRollupAggregateCountOrCountDistinct(node.getChild(1)))
		if ((node.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER)) != null)
			rhsDataType = IntegerType.INTEGERTYPE;    	
    
    // Only after the possible Integer substitution is comparability decided.
    if(DataTypeComparator.isComparableTo(lhsDataType, rhsDataType))
    {
      traceQueryCondition(false, "The data types are comparable.", trace); //$NON-NLS-1$
      return false;         
    }
    else if(lhsDataType != VariantType.VARIANT && rhsDataType != VariantType.VARIANT)
    {
      traceQueryCondition(true, "The data types are not comparable or compatible.", trace); //$NON-NLS-1$
      return true;
    }  
    else
    {
      traceQueryCondition(false, "Variant data type is comparable.", trace); //$NON-NLS-1$
      return false;
    }         
  }
  
  /**
   * isInvalidDataType()
   * Check whether data type is invalid. Only the business key data type is reported as invalid.
   * 
   * @param dataType
   * @return boolean True if business key data type is an invalid data type.
   */
  private boolean isInvalidDataType(IDataType dataType)
  {
    // The identity check matches only the shared DEFAULTBUSINESSKEYTYPE instance; other business
    // key instances are not flagged.
    if ((dataType != null) && (dataType == BusinessKeyType.DEFAULTBUSINESSKEYTYPE))
      return true;
    
    return false;
  }
  
  
  /**
   * isRollupAggregateCountOrCountDistinct()
   * Check whether node has an aggregation property 'count' or 'countDistinct' 
   * 
   * @param node
   * @return boolean True if aggregation property is 'count' or 'countDistinct'
   */
  private boolean isRollupAggregateCountOrCountDistinct (IXQEQueryNode node)
  {
  	// The match ignores case, so "COUNT" or "countdistinct" also qualify; the node is assumed to
  	// be a V5DataItem.
  	if( (((V5DataItem) node).getRollupAggregateProperty().equalsIgnoreCase("count")) 
  		||  (((V5DataItem) node).getRollupAggregateProperty().equalsIgnoreCase("countDistinct")) )
  		return true;
  	
  	return false;
  }
}
