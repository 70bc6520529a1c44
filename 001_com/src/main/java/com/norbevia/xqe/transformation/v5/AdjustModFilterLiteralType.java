/*
 * Retypes the literal values in detail filters flagged convertedFromModFilter so that they fit the
 * data type of the column each condition filters. passesNodeCondition scans the IN, comparison and
 * BETWEEN conditions under the filter. It accepts the filter as soon as one condition has a column
 * of unknown type, or a numeric or datetime column compared with a literal of another kind. apply
 * then reparses the literals of every such condition with the request's expression locale and
 * swaps in the reparsed node when its type fits. Clearing the flag at the end makes the condition
 * reject the same filter on later visits.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Inspect the datatypes in a detail filter converted from a ModFilter node.
 * Adjust the literal values in the DFilter to correspond to the data type of the dataitem being filtered.
 */
public final class AdjustModFilterLiteralType extends Transformation {

/**
 * Default constructor.
 */
    public AdjustModFilterLiteralType() {
	// Runs in pass 12 on detail-filter nodes only, which lets passesNodeCondition cast its node to
	// V5DetailFilter.
	mName = "Adjust the V5Literal Value according to the datatype of the data item being filtered.";
	mPassNumbers = new int[] {12};
	mTypes = new int[] {V5NodeTypeEnum.DETAILFILTER};
    }

  public void apply( final IXQEQueryNode node, PlanningEnvironment penv )
  {
      // Get all filter conditions
      final IXQEQueryNode[] literals
      = node.getDescendantsOfTypes( new int[] {V5ExpNodeTypeEnum.V5_EXP_IN_EXP,
	                                       V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP,
	                                       V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP },
                                      false );
      for ( final IXQEQueryNode literal : literals )
      {
          // check for Column reference
            final IXQEQueryNode col = literal.getChild( 0 );
            IDataType type = null;
            String colName = null;
            if ( col.getType() == V5NodeTypeEnum.DATAITEM )
              {
                
                type = ( (V5DataItem) col ).getDataType();
                colName = ( ( V5DataItem )col ).getFullName();
                
              }
              else if ( col.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER )
              {
                type = ( (V5BoundModelIdentifier) col ).getDataType();
                colName = ( ( V5BoundModelIdentifier )col ).getExpression();
              }

              // Adjust values for unknown, numeric and datetime columns
              if ( null == type || type.isNumeric() || type.isDatetime() )
              {
                // Only the direct literal children of the condition are reparsed.
                final IXQEQueryNode[] values = literal.getChildrenOfType( V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE );
                for ( final IXQEQueryNode lit : values)
                {
                    final V5LiteralValue curVal = ( V5LiteralValue )lit;
                    // reparse the literal to determine its type
                    IXQEQueryNode enode = null;
                    boolean bIsValidLiteral = true;
                    try
                    {
                        // Reparsing the literal's text lets the expression processor infer a type
                        // from it. A parse failure is caught here and reported through the error
                        // below instead.
                        enode = V5ExpressionProcessor.process(curVal.getValue().getString(), penv, penv.getRequestEnvironment().getExpressionLocale());
                    } catch(final XQERuntimeException xre) {
                      bIsValidLiteral = false;
                    }
                    
                    // Any result other than a typed literal value means the text cannot serve as a
                    // value for this column, so a runtime exception propagates out of apply.
                    if(!bIsValidLiteral || enode == null || enode.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE || ((V5LiteralValue)enode).getDataType() == null)
                    {
                      String errorMessage = "Invalid filter condition. The type of the filtered data item '"+colName+" can not be determined or filter value type '" + curVal.getValue().getString() + "' is incorrect.";
                      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,errorMessage);
                    }
                    
                    final IDataType dt = ((V5LiteralValue)enode).getDataType();
                    // The reparsed literal replaces the original when the column type is unknown,
                    // when both types are numeric, or when the types are equal. For example, a
                    // datetime column whose text reparses to a numeric literal keeps its original
                    // literal.
                    if(type == null || (type.isNumeric() && dt.isNumeric()) || type.equals(dt))
                    {
                      curVal.exchange(enode);
                    }
                }

              }
      }
      // Once the flag is removed, getBooleanPropertyValue falls back to FALSE, so this filter is
      // not adjusted again.
      node.removeProperty("convertedFromModFilter");
  }

  public boolean passesNodeCondition( IXQEQueryNode dfilter, PlanningEnvironment penv )
  {

    
    XQETrace mTrace = penv.getTrace();

    String message = "This V5DetailFilter node was not converted from a ModFilter.";
    V5DetailFilter v5dfilter = (V5DetailFilter) dfilter;
    // A missing property counts as FALSE, so only filters explicitly flagged as converted are
    // examined.
    if ( v5dfilter.getBooleanPropertyValue( "convertedFromModFilter", Boolean.FALSE ).booleanValue() == false)
    {
        traceNodeCondition( false, message, mTrace );
      return false;
    }
    
    // Get all filter conditions
      final IXQEQueryNode[] literals
      = dfilter.getDescendantsOfTypes( new int[] {V5ExpNodeTypeEnum.V5_EXP_IN_EXP,
	                                       V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP,
	                                       V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP },
                                      false );
      for ( final IXQEQueryNode literal : literals )
      {
          // check for Column reference
            final IXQEQueryNode col = literal.getChild( 0 );
            IDataType type = null;
            if ( col.getType() == V5NodeTypeEnum.DATAITEM )
            {
                
                type = ( (V5DataItem) col ).getDataType();
                
            }
            else if ( col.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER )
            {
              type = ( (V5BoundModelIdentifier) col ).getDataType();
            }
            
            // An unknown column type always needs adjusting
            if ( null == type )
            {
            	message = "Column has data type null, need to adjust literal values.";
            	traceNodeCondition( true, message, mTrace );
                return true;
            }
        	else if(type.isNumeric()){
            	// For a numeric column, a single non-numeric direct literal child is enough to
            	// accept the filter; all-numeric literals fall through to the next condition.
            	final IXQEQueryNode[] values = literal.getChildrenOfType( V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE );
            	for ( final IXQEQueryNode lit : values){
            		final V5LiteralValue curVal = ( V5LiteralValue )lit;
            		if(!curVal.getDataType().isNumeric()){
                    	message = "This V5DetailFilter is Filtering a numeric column.";
                    	traceNodeCondition( true, message, mTrace );
                        return true;         			
            		}           			
            	}
            }
            else if (type.isDatetime()){
            	
            	// Datetime columns follow the same rule with datetime literals. Columns of any
            	// other known type never trigger the adjustment.
            	final IXQEQueryNode[] values = literal.getChildrenOfType( V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE );
            	for ( final IXQEQueryNode lit : values){
            		final V5LiteralValue curVal = ( V5LiteralValue )lit;
            		if(!curVal.getDataType().isDatetime()){
                    	message = "This V5DetailFilter is Filtering a datetime column.";
                    	traceNodeCondition( true, message, mTrace );
                        return true;         			
            		}           			
            	}
        	}

      }
    
    // Reached only when every condition had a known column type whose literals already matched it,
    // or a type other than numeric or datetime.
    message = "This filter does not need to adjust literal types.";
    traceNodeCondition( false, message, mTrace );
    return false;
  }
}
