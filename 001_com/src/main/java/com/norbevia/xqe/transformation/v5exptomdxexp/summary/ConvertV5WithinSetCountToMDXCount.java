package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rewrites a V5 count with a single within set clause into an MDX count over that set. Unless a
 * special case applies, the set is crossjoined with the counted member.
 */
public final class ConvertV5WithinSetCountToMDXCount extends Transformation 
{
    
    public ConvertV5WithinSetCountToMDXCount()
    {
        this.mName = "Convert V5Count with 'within set' to MDXCount.";

        this.mPassNumbers = new int[] {3};
        this.mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN};
    }

    
    /**
     * Converts the V5MemberSummaryFunction into a MDXCount if
     * it is a count.
     * 
     * @param oNodeToTransform node to transform
     * @param oEnv planning environment containing objects necessary for planning
     */
    public void apply(
        IXQEQueryNode oNodeToTransform,
        PlanningEnvironment oEnv)
    {
        IXQENodeFactory nodeFactory = oEnv.getNodeFactory();
        
        // extract within set expression and replace with MDXCount
        oNodeToTransform.getChild(1).extract();

        MDXCount mdxCount = (MDXCount) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_COUNT);
        
        // don't include empty cells
        mdxCount.setIncludeEmpty( false );
  
        // Move the within set expression to the new count function
        IXQEQueryNode oWithinSetExpr = oNodeToTransform.getChild(1);
        oWithinSetExpr.move( mdxCount );
        
        IXQEQueryNode oValueExpressionParent = oNodeToTransform;
        // When the first child is the wrapper type, the member sits two levels down. The wrapper
        // is detached from the node, and the member is taken from inside it.
        if ( oValueExpressionParent.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_VALUE )
        {
            oValueExpressionParent = oValueExpressionParent.getChild( 0 ).getChild( 0 );
            oNodeToTransform.detachFirstChild();
        }
        
        IXQEQueryNode value_exp = oValueExpressionParent.detachChild( 0 );
        
        boolean dropTheFirstChild = false;
        
        // A calculated member whose definition starts with a literal would give the same value in
        // every cell. So it is not crossjoined, and the count includes empty cells.
        if ( ( value_exp.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE )
                && ( ((AbstractMDXValueExpression)((MDXCalculatedMemberReference)value_exp).getDefinition().getChild( 0 )).isLiteral() ) )
        {
            // A calculated member over a literal is not crossjoined; the count then includes empty cells.
            dropTheFirstChild = true;
            mdxCount.setIncludeEmpty( dropTheFirstChild );
        }

        if ( !dropTheFirstChild )
        {
            // A value of this type is left out of the crossjoin. The count then covers the within
            // set alone.
            if ( value_exp.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER )
            {
                // Crossjoin the value expression with the within set
                MDXCrossjoin crossJoin = (MDXCrossjoin) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_CROSSJOIN);
                
                // Add crossjoin to tree
                oWithinSetExpr.insertParent( crossJoin );
                
                // add set node for first arg, the value expression
                IXQEQueryNode firstSetNode = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );
                
                firstSetNode.addChild( value_exp );
                crossJoin.addChild( firstSetNode );
            }
        }

        mdxCount.setRollupAggregate(((V5SimpleNode) oNodeToTransform).getRollupAggregate());
               
        oNodeToTransform.getParent().exchangeChildNode( oNodeToTransform, mdxCount, false );
    }

    /**
     * Test if the node is a descendant of an MDX query node. 
     * 
     * @param oNodeToTest node to test
     * @param oEnv planning environment containing objects necessary for planning
     * @return boolean true - if the node can be transformed.
     */
    public boolean passesQueryCondition(
        IXQEQueryNode oNodeToTest,
        PlanningEnvironment oEnv)
    {

        if (oNodeToTest.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null)
        {
            traceQueryCondition( true, "The node is a descendant of an MDXQuery node.", oEnv.getTrace() );
            return true;
        }

        traceQueryCondition( false, "The node is a not a descendant of an MDXQuery node.", oEnv.getTrace());
        return false;
    }
    
    
    /**
     * Check if the expression uses the count and a within set expression.
     *
     * @param oNodeToTest node to test
     * @param oEnv planning environment containing objects necessary for planning
     * @return boolean true if node can be transformed.
     */
    public boolean passesNodeCondition(IXQEQueryNode oNodeToTest, PlanningEnvironment oEnv)
    {
        XQETrace trace = oEnv.getTrace();
        
        String reason;
        int v5SummaryType = ((V5MemberSummaryFunction)oNodeToTest).getSubType();
        // Subtype 2 is the only subtype this transformation accepts. Other summaries go to
        // ConvertV5WithinSetSummaryFunctionToMDXSummaryFunction.
        if ( v5SummaryType !=  V5AggregateFunctionSubtype.SUBTYPE_COUNT )
        {   
            reason = "The type of the V5MemberSummaryFunction is not count.";
            traceNodeCondition(false, reason, trace); 
            return false;
        }

        // The member function must have exactly two children
        if ( oNodeToTest.getNumberChildren() != 2 )
        {
            reason = "Invalid number of children for the member function.";
            traceNodeCondition(false, reason, trace); 
            return false;
        }

        IXQEQueryNode memberNode = oNodeToTest.getChild( 0 );

        // This mirrors the unwrapping in apply. A wrapper counts only when its inner node has
        // exactly one child.
        if ( ( memberNode.getType() == OLAPNodeTypeEnum.MDX_VALUE )
                && memberNode.getChild(0).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE )
                && ( memberNode.getChild(0).getNumberChildren() == 1 ) )
        {
            memberNode = memberNode.getChild( 0 ).getChild( 0 );
        }
    
        // The first child is a member expression.
        if ( !memberNode.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER ) )
        {
            reason = "First child of the count expression is not an AbstractMDXMember.";
            traceNodeCondition(false, reason, trace);
            return false;
        }

        // Check for a within set expression as the second child
        IXQEQueryNode withinSet = oNodeToTest.getChild(1);
        if ( ( withinSet.getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE )
            || ( ((V5AggregateWithinClause)withinSet).getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_SET ) )
        {
            reason = "The second child of the member function is not within set.";
            traceNodeCondition(false, reason, trace); 
            return false;
        }

        V5AggregateWithinClause v5DefinedWithins = (V5AggregateWithinClause) oNodeToTest.getChild( 1 );
        
        // Only one within set is allowed. Clauses with several sets are rejected here, so the loop
        // below checks just one child.
        if ( v5DefinedWithins.getNumberChildren() != 1 )
        {
            reason = "The within set summary function has more than one specified set, " +
            		"which must be handled by another transformation first.";
            
            traceNodeCondition(false, reason, trace);
            return false;
        }

        // check the type of each within set argument
        for ( int i = 0; i < v5DefinedWithins.getNumberChildren(); i ++ )
        {
            if ( !v5DefinedWithins.getChild( i ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
            {
                reason = "Invalid argument expression type.";
                traceNodeCondition(false, reason, trace); 
                return false;
            }
        }
        
        reason = "The within set summary function can be replaced.";
        traceNodeCondition(true, reason, trace); 
        return true;
    }

} // class
