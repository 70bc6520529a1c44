package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * Rewrites a V5 summary with a single within set clause into an MDX summary function. Detail paths
 * set on the clause are copied onto the new function.
 */
public final class ConvertV5WithinSetSummaryFunctionToMDXSummaryFunction extends Transformation 
{
    
    public ConvertV5WithinSetSummaryFunctionToMDXSummaryFunction()
    {
        this.mName = "Convert V5MemberSummaryFunction with 'within set' to MDXSummaryFunction.";

        this.mPassNumbers = new int[] {3};
        this.mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN};
    }

    
    /**
     * Converts the V5MemberSummaryFunction into an MDXSummaryFunction.
     * 
     * @param oNodeToTransform node to transform
     * @param oEnv planning environment containing objects necessary for planning
     */
    public void apply(
        IXQEQueryNode oNodeToTransform,
        PlanningEnvironment oEnv)
    {
        IXQENodeFactory nodeFactory = oEnv.getNodeFactory();
        
        // check if there are detailed paths set - will apply to MDXSummaryFunction
        V5AggregateWithinClause v5WithinClause = (V5AggregateWithinClause)oNodeToTransform.getChild( 1 );
        // The property is read before the clause is extracted. Once extracted, the clause is no
        // longer reachable as child 1.
        Object detailPaths = v5WithinClause.getPropertyValue("detailPaths");
        
        // extract within set expression and replace with the appropiate summary function type
        oNodeToTransform.getChild(1).extract();

        MDXSummaryFunction mdxSummaryFunction = null;

        int v5SummaryFunctionType = ((V5MemberSummaryFunction)oNodeToTransform).getSubType();
        
        // map V5MemberSummaryFunction to MDXSummaryFunction
        MDXSummaryFunctionTypeEnum mdxSummaryFunctionType = 
            MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryFunctionType);
        
        // non-aggregate summaries get a summary function with their type
        if ( mdxSummaryFunctionType != MDXSummaryFunctionTypeEnum.AGGREGATE )
        {
            // Create and set the value expression and summary type
            mdxSummaryFunction = (MDXSummaryFunction) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION );
            mdxSummaryFunction.setSummaryType(mdxSummaryFunctionType);
        }
        else
        {
            // an aggregate summary uses the aggregate function
            mdxSummaryFunction = (MDXSummaryFunction) nodeFactory.createNode( OLAPNodeTypeEnum.COGMDX_AGGREGATE );    
        }
    
        // apply any detail paths if set
        if ( detailPaths != null )
        {
            mdxSummaryFunction.setPropertyValue("detailPaths", detailPaths);    
        }

        // Move value expression to new summary function
        oNodeToTransform.getChild(1).move( mdxSummaryFunction );
        oNodeToTransform.getChild(0).move( mdxSummaryFunction );
 
        // propagate the rollup aggregate stuff if its there
        mdxSummaryFunction.setRollupAggregate(((V5SimpleNode) oNodeToTransform).getRollupAggregate());

        oNodeToTransform.getParent().exchangeChildNode( oNodeToTransform, mdxSummaryFunction, false );
    } // apply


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
     * Check if the expression uses the a within set expression.
     *
     * @param oNodeToTest node to test
     * @param oEnv planning environment containing objects necessary for planning
     * @return boolean true if node can be transformed.
     */
    public boolean passesNodeCondition(IXQEQueryNode oNodeToTest, PlanningEnvironment oEnv)
    {
        XQETrace trace = oEnv.getTrace();
     
        String reason;
        
        // We should only have two children in the V5 tree
        if ( oNodeToTest.getNumberChildren() != 2 )
        {
            reason = "Invalid number of children for the member function.";
            traceNodeCondition(false, reason, trace); 
            return false;
        }

        // check that the value expression is numeric
        if ( !V5ToCogMDXUtilities.isCoercableToNumericValueExpression( oNodeToTest.getChild( 0 ) ) )
        {
            reason = "Invalid first argument expression type.";
            traceNodeCondition( false, reason, trace ); 
            return false;
        }

        // The first child is a value expression; the second is a within set expression.
        // But for this transformation, the second arg has to be a within SET
        V5AggregateWithinClause v5DefinedWithins = ( oNodeToTest.getChild( 1 ).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE )
                ? (V5AggregateWithinClause) oNodeToTest.getChild( 1 ) : null;
        
        if ( ( oNodeToTest.getChild( 1 ).getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE )
                || ( v5DefinedWithins.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_SET ) )
        {
                reason = "The second child of the member function is not within set.";
                traceNodeCondition(false, reason, trace); 
                return false;
        }

        // Only one set is accepted. Clauses with several sets are left for another transformation
        // to split first.
        if ( v5DefinedWithins.getNumberChildren() != 1 )
        {
            reason = "The within set summary function has more than one specified set, " +
                        "which must be handled by another transformation first.";
            
            traceNodeCondition(false, reason, trace);
            return false;
        }

        if ( !v5DefinedWithins.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
        {
            reason = "Invalid argument expression type.";
            traceNodeCondition(false, reason, trace); 
            return false;
        }
        
        // check for supported summary function w/in set 
        int v5SummaryType = ((V5MemberSummaryFunction)oNodeToTest).getSubType();
        
        // map V5MemberSummaryFunction to MDXSummaryFunction
        MDXSummaryFunctionTypeEnum mdxSummaryFunctionType = 
            MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryType);
        
        // Check if this is an invalid or unsupported summary type
        if ( mdxSummaryFunctionType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE )
        {
            reason = "The type of the V5MemberSummaryFunction is unsupported or invalid.";
            traceNodeCondition(false, reason, trace); 
            return false;
        }
        
        
        reason = "The within set summary function can be replaced.";
        traceNodeCondition(true, reason, trace); 
        return true;

        

    }

} // class
