/*
 * Eliminates a NOT that directly wraps a comparison by inverting the comparison's operator and
 * removing the NOT. passesNodeCondition accepts only a NOT whose child is a comparison with one of
 * the six relational subtypes. apply then calls invertSubType on that child and extracts the NOT
 * node, so the inverted comparison takes its place.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Removes negation by swapping all symbolic operators.  
 */
public final class ApplyNegationLaws extends Transformation {

    /**
     * Default constructor.
     */
    public ApplyNegationLaws() {
	mName = "Apply Boolean negation Laws.";
	// Runs in pass 11 on logical-expression nodes.
	mPassNumbers = new int[] {11};
	mTypes = new int [] {V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP};
    }

  public void apply( final IXQEQueryNode query, PlanningEnvironment penv )
  {
      ( ( V5ComparisonExpression )query.getChild(0) ).invertSubType();
      query.extract();
  }
  
  public boolean passesNodeCondition( IXQEQueryNode query, PlanningEnvironment penv )
  {
      boolean result = false;
      String message = " ";
      XQETrace mTrace = penv.getTrace();
      if ( ( ( V5LogicalExpression )query ).getSubType() != V5LogicalExpression.SUBTYPE_NOT )
      {
          message = "The V5LogicalExpression is not a NOT operator.";
          traceNodeCondition( false, message, mTrace );
          return false;
      }
      
      // Check to see if the child of the not is a comparison expression.
      if ( query.getChild( 0 ).getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP )
      {
          // Valid condition
          int subtype = ( (V5ComparisonExpression)query.getChild( 0 ) ).getSubType();
          // Comparison subtypes outside these six leave result false, so invertSubType is only
          // reached for the listed relational operators.
          switch(subtype)
          {
              case V5ComparisonExpression.SUBTYPE_EQUAL:
              case V5ComparisonExpression.SUBTYPE_NOTEQUAL:
              case V5ComparisonExpression.SUBTYPE_GREATER:
              case V5ComparisonExpression.SUBTYPE_LESS:
              case V5ComparisonExpression.SUBTYPE_GREATEREQUAL:
              case V5ComparisonExpression.SUBTYPE_LESSEQUAL:
                  message = "The child of the V5LogicalExpression node is a V5ComparisonExpression node.";
                  result = true;
                  break;
          }
                  
          // A comparison with an unlisted subtype gets the same rejection message as a child that
          // is not a comparison at all.
          if (result == false)
          {
              message = "The child of the V5LogicalExpression node is not an V5ComparisonExpression node.";
          }
      }
      else
          message = "The child of the V5LogicalExpression node is not an V5ComparisonExpression node.";
      
      traceNodeCondition( result, message, mTrace );

      return result;
  }
}
