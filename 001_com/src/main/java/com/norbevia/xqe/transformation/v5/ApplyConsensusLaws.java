/*
 * Drops the redundant consensus term from a right-nested three-term expression. It turns (A AND B)
 * OR ((NOT A AND C) OR (B AND C)) into (A AND B) OR (NOT A AND C), and does the same with AND and
 * OR exchanged. passesNodeCondition tries the disjunctive shape through isConsensus and then the
 * conjunctive one through isConsensusConjunctive. Both rely on isAND, isOR and isNOT, which check
 * the node type before casting. apply then replaces the right operand with its own first child.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Replaces the following patterns for logical expressions:
 *   (a AND b) OR (!a AND c) OR (b AND c)  =>  (a AND b) OR (!a AND c)
 *   (a OR b) AND (!a OR c) AND (b OR c)  =>  (a OR b) AND (!a OR c)
 */
public final class ApplyConsensusLaws extends Transformation {

/**
 * Default constructor.
 */
    public ApplyConsensusLaws() {
	mName = "Apply Boolean Consensus Laws.";
	mPassNumbers = new int [] {9};
	mTypes = new int [] {V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP};
  mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

  public void apply( final IXQEQueryNode query, PlanningEnvironment penv )
  {
      // The right operand is the inner connective holding two terms. Its child 0 is the NOT A
      // term, which is kept; child 1 is the consensus term, which is dropped with the detached
      // inner node.
      query.exchangeChildNode( query.getChild(1), query.getChild(1).detachChild(0), false);
  }

  public boolean passesNodeCondition( IXQEQueryNode query, PlanningEnvironment penv )
  {
    XQETrace mTrace = penv.getTrace();
    // The conjunctive form is tried only when the disjunctive one fails. Both cannot match the
    // same node, since one requires an OR root and the other an AND root.
    boolean status = isConsensus( query );
    if( !status )
    {
      status = isConsensusConjunctive( query );
    }

    String message;
    if ( !status )
    {
    	message = "The logical expression is not of the form(A AND B) OR (NOT A AND C) OR (B AND C) or (A OR B) AND (NOT A OR C) AND (B OR C).";
        traceNodeCondition( false, message, mTrace );
    }
    else
    {
      	message = "The logical expression is of the form (A AND B) OR (NOT A AND C) OR (B AND C) or (A OR B) AND (NOT A OR C) AND (B OR C).";
        traceNodeCondition( false, message, mTrace );
    }
    
    return status;
  }

    protected boolean isConsensus( IXQEQueryNode query )
    {
        if( !isOR( query ) ) return false;

        IXQEQueryNode lChild = ((V5LogicalExpression)query).getChild(0);
        IXQEQueryNode rChild = ((V5LogicalExpression)query).getChild(1);

        if( !isAND( lChild ) ) return false;
        if( !isOR( rChild ) ) return false;
        // Both inner operands must be ANDs before their children are read, so the getChild calls
        // below only run on nodes of the expected shape.
        if( !( isAND(rChild.getChild(0)) && isAND(rChild.getChild(1)) ) ) return false;

        // The NOT is expected as the first operand of the first inner term, so (C AND NOT A) in
        // that position does not match.
        IXQEQueryNode notX = rChild.getChild(0).getChild(0);
        if( !isNOT(notX) ) return false;
        
        // Three matches tie the terms together: A in the first term equals the negated operand, B
        // equals the first operand of the consensus term, and the two C operands equal each other.
        return lChild.getChild(0).isSameExpression( notX.getChild(0), false )
            && lChild.getChild(1).isSameExpression( rChild.getChild(1).getChild(0), false )
            && rChild.getChild(0).getChild(1).isSameExpression( rChild.getChild(1).getChild(1), false );
    }
    
    protected boolean isConsensusConjunctive( IXQEQueryNode query )
    {
        if( !isAND( query ) ) return false;

        IXQEQueryNode lChild = ((V5LogicalExpression)query).getChild(0);
        IXQEQueryNode rChild = ((V5LogicalExpression)query).getChild(1);

        if( !isOR( lChild ) ) return false;
        if( !isAND( rChild ) ) return false;
        if( !( isOR(rChild.getChild(0)) && isOR(rChild.getChild(1)) ) ) return false;

        IXQEQueryNode notX = rChild.getChild(0).getChild(0);
        if( !isNOT(notX) ) return false;
        
        // Same three matches as the disjunctive test, applied to (A OR B) AND ((NOT A OR C) AND (B
        // OR C)).
        return lChild.getChild(0).isSameExpression( notX.getChild(0), false )
            && lChild.getChild(1).isSameExpression( rChild.getChild(1).getChild(0), false )
            && rChild.getChild(0).getChild(1).isSameExpression( rChild.getChild(1).getChild(1), false );
    }

    private boolean isAND( IXQEQueryNode expr )
    {
        if( expr.getType() != V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP ) return false;

        int subType = ((V5LogicalExpression)expr).getSubType();
        return subType == V5LogicalExpression.SUBTYPE_AND;
    }

    private boolean isOR( IXQEQueryNode expr )
    {
        if( expr.getType() != V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP ) return false;

        int subType = ((V5LogicalExpression)expr).getSubType();
        return subType == V5LogicalExpression.SUBTYPE_OR;
    }

    private boolean isNOT( IXQEQueryNode expr )
    {
        if( expr.getType() != V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP ) return false;

        int subType = ((V5LogicalExpression)expr).getSubType();
        return subType == V5LogicalExpression.SUBTYPE_NOT;
    }
}
