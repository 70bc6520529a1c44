/*
 * Removes a whole detail filter when its condition has the form A OR NOT A, which the
 * complementarity law treats as always true. passesNodeCondition accepts an OR node whose right
 * operand is a NOT of an expression matching the left operand, and only when the OR is the direct
 * child of a detail filter. apply then detaches that parent filter.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *  Removes a detail filter whose condition is of the form a OR NOT (a).
 *
 */

public final class ApplyComplementarityLaws extends Transformation {


/**
 * Default constructor.
 */
    public ApplyComplementarityLaws() {
	mName = "Apply Boolean Complementarity Law.";
	mPassNumbers = new int[] {9};
	mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP};
    }

  public void apply( final IXQEQueryNode query, PlanningEnvironment penv )
  {
      // The condition guaranteed that the parent is the detail filter, so detaching it discards
      // the filter and its tautology together.
      final IXQEQueryNode dFilter = query.getParent();
      dFilter.detach();
  }


  public boolean passesNodeCondition( final IXQEQueryNode query, PlanningEnvironment penv )
  {
      boolean result = true;
      String message;
      XQETrace mTrace = penv.getTrace();
      final int type = ( ( V5LogicalExpression )query ).getSubType();
      if ( type == V5LogicalExpression.SUBTYPE_OR )
      {

          // Only an OR is matched, and only with the NOT on the right, so NOT A OR A and every AND
          // form fail this check.
          if ( query.getChild( 1 ).getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP
            && ( ( V5SimpleNode )query.getChild( 1 ) ).getSubType()
                           == V5LogicalExpression.SUBTYPE_NOT )
          {
              if ( query.getChild( 0 ).isSameExpression( query.getChild( 1 ).getChild( 0 ), false ) == false )
                  result = false;
          }
          else
              result = false;

      }
      else
          result = false;

      // The pattern alone is not enough: nested inside a larger expression, the OR could not be
      // removed by detaching its parent, so the rule is limited to a direct detail-filter child.
      if ( result  && query.getParent().getType() != V5NodeTypeEnum.DETAILFILTER)
      {
          String msg = "The logical expression is not a child of a detail filter.";
          traceNodeCondition( false, msg, mTrace );
          return false;
      }


      if ( result == false )
      {
          message = "The logical expression is not of the form A AND NOT A or A OR NOT A.";
          traceNodeCondition( false, message, mTrace );
      }
      else
      {
          message = "The logical expression is of the form A AND NOT A or A OR NOT A.";
          traceNodeCondition( true, message, mTrace );
      }

      return result;
  }
}
