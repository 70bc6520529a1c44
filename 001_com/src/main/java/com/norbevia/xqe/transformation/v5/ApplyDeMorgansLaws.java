package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Apply De Morgan's Law to push down negation.
 * applies the following rules. !( expr1 and expr2 ) = !( expr1 ) or !( expr2) !( expr1 or expr2) = !( expr1 ) and !( expr2)
 */
public final class ApplyDeMorgansLaws extends Transformation {

  /**
   * Creates the transformation for the given passes.
   */
  public ApplyDeMorgansLaws( int[] pass ) {
    this.mName = "Apply DeMorgan's Laws.";
    this.mPassNumbers = pass;
    this.mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP };
    this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
  }

  public void apply( final IXQEQueryNode query, PlanningEnvironment penv ) {
    // The query is the original NOT operator
    // Swap the operator of the child ( AND < - > OR )
    V5LogicalExpression logicalOperator = ( V5LogicalExpression ) query.getChild( 0 );
    // Any subtype other than 0 becomes 0. That is correct only because passesNodeCondition admits
    // AND and OR only.
    if ( logicalOperator.getSubType() == V5LogicalExpression.SUBTYPE_AND )
      logicalOperator.setSubType( V5LogicalExpression.SUBTYPE_OR );
    else logicalOperator.setSubType( V5LogicalExpression.SUBTYPE_AND );

    // Push two nots down
    IXQENodeFactory cf = penv.getNodeFactory();
    V5LogicalExpression expr = ( V5LogicalExpression ) cf.createNode( V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP );
    expr.setSubType( V5LogicalExpression.SUBTYPE_NOT );
    // Each operand gets its own new NOT parent, which flips the meaning back to the negated form.
    logicalOperator.getChild( 0 ).insertParent( expr );
    expr = ( V5LogicalExpression ) cf.createNode( V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP );
    expr.setSubType( V5LogicalExpression.SUBTYPE_NOT );
    logicalOperator.getChild( 1 ).insertParent( expr );

    // Remove original node
    query.extract();
  }

  public boolean passesNodeCondition( IXQEQueryNode query, PlanningEnvironment penv ) {
    XQETrace mTrace = penv.getTrace();
    String message = " ";
    if ( ( ( V5LogicalExpression ) query ).getSubType() != V5LogicalExpression.SUBTYPE_NOT ) {
      message = "The V5LogicalExpression node is not a NOT operator.";
      traceNodeCondition( false, message, mTrace );
      return false;
    }

    // Check to see if the child of the not is and AND or an OR
    query = query.getChild( 0 );
    if ( query.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP ) {
      int operatorType = ( ( V5LogicalExpression ) query ).getSubType();
      // All valid cases
      if ( operatorType == V5LogicalExpression.SUBTYPE_AND
        || operatorType == V5LogicalExpression.SUBTYPE_OR ) {
        message = "The child node is an AND or OR operator.";
        traceNodeCondition( true, message, mTrace );
        return true;
      }
      message = "The child node is not an AND or OR operator.";
    } else message = "The child node is not an AND or OR operator.";

    // The trace reports true even though the condition failed; the return value is false.
    traceNodeCondition( true, message, mTrace );
    return false;
  }
}
