package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 *  Convert the report summary expression to replaceable calculated members. 
 */ 
public class ConvertReportSummaryExprToCM extends Transformation {

    /**
     * Class Constructor 
     *
     *Set the info for the transformation rule.
     */
    public ConvertReportSummaryExprToCM () {
        mName = "Convert the report summary expressions to a calculated member.";
        // Runs in pass 22, before ConvertReportSummary in pass 37 needs the report summary
        // calculated member this rule creates.
        mPassNumbers = new int[] { 22 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR };
    }
    
    /**
     * Convert the report summary expressions to a calculated members
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment ) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        CogMDXReportSummaryExpr reportSummaryExpr = (CogMDXReportSummaryExpr) node;
        MDXQuery mdQuerySpec = (MDXQuery) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );

        IHierarchy hierarchy = reportSummaryExpr.getHierarchy();
        int solveOrder = reportSummaryExpr.getSolveOrder();
        // A solve order of 0 or below is raised to 1; for example -2 becomes 1.
        solveOrder = Math.max( solveOrder, 1 ); // use a solve order of at least 1.

        // Now substitute the report summary expression with the new calculated member reference.
        // Get the value expression for the corresponding report summary 
        AbstractMDXNode summaryExpr = (AbstractMDXNode) reportSummaryExpr.detachChild( 0 );
        MDXCalculatedMemberReference mdxCalcMemberRef = MDXBuilder.buildMDXCalculatedMemberReference( nodeFactory, mdQuerySpec, hierarchy, "_RS", summaryExpr, solveOrder ); 
        // This flag is what findMDXCalcRefReplaceCogMDXSummary later searches for.
        mdxCalcMemberRef.setIsReportSumary();

        reportSummaryExpr.addChild( mdxCalcMemberRef, 0 ); // insert the calculated member.
        // The new reference is coerced after insertion because the slot expects a value
        // expression.
        MDXBuilder.coerceToValueExpression( reportSummaryExpr.getChild( 0 ), nodeFactory);  // Need to coerce the calculated member into a value expression.
    }
    
    /**
     * Checks to be sure that the summary is not already a calculated member 
     * 
     * @param node the node on which this transformation will be applied.
     * @param environment PlanningEnvironment object.
     * @return true if the node is of the correct type and the transformation can be applied.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment ) {
        XQETrace trace = environment.getTrace();
        
        boolean status = false;
        // Already converted expressions are rejected so the rule cannot loop on its own output.
        status = !((CogMDXReportSummaryExpr)node).isACalculatedMemberReference();
        if( !status ){
            traceNodeCondition( status, "All report expression are Calculated Members.", trace );
            return status;
        }

        // Make sure that inner summary function pushed down to CM first to simplify logic in this transformation
        MDXEdge mdxEdge = (MDXEdge)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_EDGE );
        if ( mdxEdge != null ) {
            // This cast assumes every 1028 node under an edge sits inside a 1080 ancestor.
            CogMDXReportSummary reportSummary = (CogMDXReportSummary)node.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY );
            List<IXQEQueryNode> summaryExprs = mdxEdge.getDescendantsOfTypeOrdered( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false );
            for (IXQEQueryNode summaryExpr : summaryExprs) {
                CogMDXReportSummary currReportSummary = (CogMDXReportSummary)summaryExpr.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY );
                // A summary nested under more groups must be converted before this one, so deeper
                // summaries always go first.
                if ( !((CogMDXReportSummaryExpr)summaryExpr).isACalculatedMemberReference() && currReportSummary.getNumAncestorGroups().intValue() > reportSummary.getNumAncestorGroups().intValue() ) {
                    traceNodeCondition( false, "Inner summaries must be transformed first.", trace );
                    return false;
                }
            }
        }

        // when status is true we have a non calculated member report summary ready to handle
        traceNodeCondition( status, "One report expression is not a Calculated Member yet and the associated set is fully converted.", trace );
        return status;
    }

    
    /**
     * Checks if the set where the summary applies has already been converted to a dimensional set
     * This is required in order to know the dimension of the ValueExpression where the Summary function
     * is wrapping the current axis (edge)
     * 
     * @param node CogMDXReportSummaryExpr
     * @param environment the active planning environment
     * @return true if there is no projected set or the projected set is already an MDX set
     */
    @Override
    public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment environment ) {
        XQETrace trace = environment.getTrace();
        
        boolean status = true;
        CogMDXReportSummaryExpr reportSummaryExpr = (CogMDXReportSummaryExpr) node;
        
        // find the report summary expression to get the set where the summary function is applied to
        CogMDXReportSummary reportSummary = (CogMDXReportSummary)reportSummaryExpr.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY );
        // The detail expression may not be a set node yet; its category is checked below.
        IXQEQueryNode theNodeTheSummaryIsfor = reportSummary.getDetailExpr();

        if ( theNodeTheSummaryIsfor == null ) {
            // there is no set so any dimension for the CM will do
            status = true;
            traceNodeCondition( status, "There is no projected set, the dimension for the CM will be extracted from its expression.", trace );
            return status;
        }
        
        // Category 1021 means the set is already in MDX form, which the calculated member needs to
        // know its dimension.
        status = theNodeTheSummaryIsfor.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET );
        if ( !status ) {
            StringBuilder reason = new StringBuilder("The projected set has not been converted to MDX yet, ");
            reason.append("this transformation needs to wait so that the dimension for CM becomes available.");
            traceNodeCondition( status, reason.toString(), trace );
            return status;
        }
        traceNodeCondition( status, "The dimensionality of the set is available.", trace );

        return status;
    }
}
