package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a within detail V5 summary function into an MDXSummaryFunction computed
 * over the detail members of the referenced group.
 */
public final class ConvertV5WithinDetailSummaryFunctionToMDXSummaryFunction extends Transformation
{
    public ConvertV5WithinDetailSummaryFunctionToMDXSummaryFunction()    
    {
        this.mName = "ConvertV5WithinDetailSummaryFunctionToMDXSummaryFunction";

        // The transformation runs only in planning pass 3 and is offered only nodes of this one
        // type.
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
        
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
        messageContext.add(oNodeToTransform);
        
        // get the referenced group to use in the summary replacement
        V5ValueSet v5ValueSet = (V5ValueSet) oNodeToTransform.getAncestorOfType( V5NodeTypeEnum.VALUESET ); 
        
        // Child 1 is the within clause. passesNodeCondition has already checked its type and that
        // it is a within detail clause.
        V5AggregateWithinClause v5WithinClause = (V5AggregateWithinClause)oNodeToTransform.getChild( 1 );

        String refDataItemName = (String)v5WithinClause.getPropertyValue("refDataItemName");
        
        // This is never null here, because passesNodeCondition only passes when the same lookup
        // finds a group.
        CogMDXGroup refGroup = 
                (CogMDXGroup)V5ToCogMDXUtilities.getReferencedSiblingOfType(OLAPNodeTypeEnum.COGMDX_GROUP, v5ValueSet, refDataItemName, true);

        messageContext.add(refGroup);

        // check if within detail expression
        boolean isDetailItemMeasure = false;
        
        // Only within detail clauses can reject a measure item. For any other clause type the flag
        // stays false and only the detail group check below applies.
        if ( v5WithinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL )
        {
            AbstractMDXNode detailsClauseExpr = (AbstractMDXNode)v5WithinClause.getChild(0);
            MDXHierInfo detailExprHierInfo = null;
            
            // if its a details clause representation of the within details, get the actual expression instead
            if ( detailsClauseExpr.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION )
                && ( !isSummaryExpression( (AbstractMDXValueExpression)detailsClauseExpr ) ) )
            {
                // use resolved hierarchy info instead - detailsClauseExpr could be a calcMemberRef
                detailExprHierInfo =
                    ((AbstractMDXValueExpression)detailsClauseExpr).getResolvedHierarchyInfo( detailsClauseExpr );
            }
            else
            {
                detailExprHierInfo = detailsClauseExpr.getHierarchyInfo();
            }
            
            // check if measures are projected by the expression
            isDetailItemMeasure = detailExprHierInfo.projectsMeasures();
        }
        
        // The measure check runs first, so an item that projects measures reports that error even
        // when the group is also not a detail group.
        if (isDetailItemMeasure) 
        {
            String refPropertyName = (String)v5ValueSet.getPropertyValue("refDataItem");
            
            // trying to aggregate within detail a measure expression; create error
            XQEMessage msg = new XQEMessage(
                XQEMessageKeys.PLN_UnsupportedWithinDetailReferenceMeasure,
                refPropertyName,
                refDataItemName,
                messageContext);
            throw new XQEOlapUnsupportedQueryException(msg);
        } 
        else if (!refGroup.getDetailProperty().equals("true")) 
        {
            // within detail group is not a detail group; create error
            XQEMessage msg = new XQEMessage(
                XQEMessageKeys.PLN_AggregateWithinNonDetail,
                refDataItemName,
                messageContext);
            throw new XQEOlapUnsupportedQueryException(msg);
        }

        // make sure to set the summary name
        v5ValueSet.setIsReportSummary(refDataItemName);

        // create the summary expression with the summary on the copied referenced group
        refGroup = (CogMDXGroup)nodeFactory.deepCopyNode( refGroup );
        
        V5ToCogMDXUtilities.removeGroupBodyMeasureGroupsFromDescendant( refGroup ); 
 
        // replace the within clause \w the wrapped group expr
        AbstractMDXSet wrappedRefGroup = (AbstractMDXSet) nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS );

        // Child 0 of the within clause is replaced by the new wrapper before the clause is
        // extracted. The old details expression is dropped from the tree.
        v5WithinClause.exchangeChildNode( v5WithinClause.getChild(0), wrappedRefGroup );

        // The clause leaves its parent, so the value expression now sits at child index 1 and the
        // extracted clause at index 0 is not seen below.
        v5WithinClause.extract();
        
        // The copied group is added after the exchange, so the wrapper already has its place in
        // the clause.
        wrappedRefGroup.addChild( refGroup );

        MDXSummaryFunction mdxSummaryFunction = null;

        int v5SummaryFunctionType = ((V5MemberSummaryFunction)oNodeToTransform).getSubType();
        
        MDXSummaryFunctionTypeEnum mdxSummaryFunctionType = 
            MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryFunctionType);
        
        // Create a MDX Aggregate function according to the aggregate type
        if ( mdxSummaryFunctionType != MDXSummaryFunctionTypeEnum.AGGREGATE)
        {
            // Create and set the value expression and summary type
            mdxSummaryFunction = (MDXSummaryFunction) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION );
            mdxSummaryFunction.setSummaryType(mdxSummaryFunctionType);
        }
        else
        {
            mdxSummaryFunction = (MDXSummaryFunction) nodeFactory.createNode( OLAPNodeTypeEnum.COGMDX_AGGREGATE );            
        }
        
        // set within details
        mdxSummaryFunction.setIsWithinDetailCalc( true );
  
        // Move value expression to new summary function
        oNodeToTransform.getChild( 1 ).move( mdxSummaryFunction );
        oNodeToTransform.getChild( 0 ).move( mdxSummaryFunction );
        
        // propogate the rollup aggregate stuff if it's there
        mdxSummaryFunction.setRollupAggregate(((V5SimpleNode) oNodeToTransform).getRollupAggregate());
        
        // The original node is swapped out only after its children have moved, so nothing is lost
        // with it.
        oNodeToTransform.getParent().exchangeChildNode( oNodeToTransform, mdxSummaryFunction, false );

        // reset project detail only on the group
        IXQEQueryNode[] groups = mdxSummaryFunction.getChild( 0 ).getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, true );
        
        for ( int i= 0; i < groups.length; i ++)
        {
            ((CogMDXGroup)groups[i]).setProjectDetailsOnly();
        }
    }
    
    /*
     * Helper method to recursively walk the expression and return true if it is all summarys. 
     */
    private boolean isSummaryExpression (AbstractMDXValueExpression oValueExpr)
    {
        IXQEQueryNode[] childNodes = oValueExpr.getChildren();
        
        switch ( oValueExpr.getType() )
        {
            case OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION:
            {
                return true;
            } 

            // For this operator type, every child must be a summary. With no children it returns
            // true.
            case OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR:
            {
                for (IXQEQueryNode child : childNodes)
                {    
                    if ( !isSummaryExpression( (AbstractMDXValueExpression)child ) )
                    {
                        return false;
                    }
                }
                
                return true;
            }
            
            // For this operator type, the first operand is exempt from the check. Only the
            // operands after it are checked.
            case OLAPNodeTypeEnum.MDX_NUMERIC_IIF:
            {
                for (IXQEQueryNode child : childNodes)
                {    
                    // The first operand need not be a summary.
                    if (( child != childNodes[0] ) 
                            && ( !isSummaryExpression( (AbstractMDXValueExpression)child )))
                    {
                        return false;
                    }
                }
                
                return true;
            }
            default:
            {
                return false;
            }
        } // switch
    }

    
    /**
     * Test if the use of node is applicable to the v5 exp to MDX exp transformation.
     * 
     * @param oNodeToTest node to test
     * @param oEnv planning environment containing objects necessary for planning
     * @return boolean true if node can be transformed.
     */
    public boolean passesQueryCondition(
        IXQEQueryNode oNodeToTest,
        PlanningEnvironment oEnv)
    {
        XQETrace trace = oEnv.getTrace();
        
        boolean passesTest = false;
        String reason = "";

        V5ValueSet v5ValueSet = (V5ValueSet) oNodeToTest.getAncestorOfType( V5NodeTypeEnum.VALUESET );
        
        // Both ancestors are required, because apply reads properties from the value set and would
        // fail without it.
        if (oNodeToTest.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null
            && v5ValueSet != null)
        {
            passesTest = true;
            reason = "The V5 Value Expression is within a CogMDX query and a V5ValueSet.";
        }
        else
        {
            reason = "The V5 Value Expression is not within a CogMDX query or a V5ValueSet.";
        }

        // trace the results
        traceQueryCondition(passesTest, reason, trace);

        return passesTest;
    }

    
    /**
     * Tests for V5MemberSummaryFunction with a within clause referencing a group from the same query
     * 
     * @param oNodeToTest node to test
     * @param oEnv planning environment containing objects necessary for planning
     * @return boolean true if node can be transformed.
     */
    public boolean passesNodeCondition(IXQEQueryNode oNodeToTest, PlanningEnvironment oEnv)
    {
        XQETrace trace = oEnv.getTrace();
        boolean passesTest = false;
        String reason = "";

        int v5SummaryFunctionType = ((V5MemberSummaryFunction)oNodeToTest).getSubType();
        
        // map V5MemberSummaryFunction to MDXSummaryFunction
        MDXSummaryFunctionTypeEnum mdxSummaryFunctionType = 
            MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryFunctionType);
        
        // Check if this is an invalid or unsupported summary type (not a v5 summary)
        if ( mdxSummaryFunctionType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE )
        {
            traceNodeCondition(false, "The V5MemberSummaryFunction node type is either invalid or " +
            		"cannot be" + "converted to an MDXSummaryFunction type.", trace);
            return false;
        }
        
        // only a numeric value expression with a within detail clause is transformed
        if ( V5ToCogMDXUtilities.isCoercableToNumericValueExpression( oNodeToTest.getChild( 0 ) )
            && ( oNodeToTest.getChild( 1 ).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE )
            && ( ((V5AggregateWithinClause)oNodeToTest.getChild( 1 )).getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL ) )
        {
            // its a within detail summary function
            V5AggregateWithinClause v5AggrWithinClause = (V5AggregateWithinClause)oNodeToTest.getChild( 1 );
            V5ValueSet v5ValueSet = (V5ValueSet) oNodeToTest.getAncestorOfType( V5NodeTypeEnum.VALUESET );
            
            // don't support within detail usage within a group body
            IXQEQueryNode groupBodyAncestor = oNodeToTest.getAncestorOfType( V5NodeTypeEnum.GROUPBODY );
            // A within detail summary inside a group body raises an error rather than returning
            // false. Returning false would leave a node that later fails in the planner.
            if ( groupBodyAncestor != null )
            {
                // throw since this statement cannot be properly transformed and causes planner error if not filtered out
                String refDataItemName = (String)v5AggrWithinClause.getPropertyValue("refDataItemName");
                List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
                messageContext.add(groupBodyAncestor);
        
                // within detail summary inside a group body; create error
                XQEMessage msg = new XQEMessage(
                    XQEMessageKeys.PLN_UnsupportedUseOfWithinDetailSummary,
                    refDataItemName,
                    groupBodyAncestor);
                throw new XQERuntimeException(msg);
            }
 
            String refDataItemName = (String)v5AggrWithinClause.getPropertyValue("refDataItemName");

            // The node passes only when the referenced item resolves to a sibling group. Apply
            // relies on this lookup returning non-null.
            if ( V5ToCogMDXUtilities.getReferencedSiblingOfType(OLAPNodeTypeEnum.COGMDX_GROUP, v5ValueSet, refDataItemName, true) != null )
            {
                passesTest = true;
                reason = "The expression is a within detail expression.";
            }
        }

        if (!passesTest)
        {
            reason = "It is not a supported within detail expression.";
        }
        
        // trace the results
        traceNodeCondition(passesTest, reason, trace);
        return passesTest;
        
    }

} // class
