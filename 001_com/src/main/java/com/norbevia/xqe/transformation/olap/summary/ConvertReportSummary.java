package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.ast.olap.TNodeHeadCount;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.MiscellaneousUtilities;

/**
 * Remove the CogMDXReportSummary from the axes. By one condition it can be replaced
 * for a MDX Node that is CogMDXReportSummaryExpr replacement calculated member.
 */
public final class ConvertReportSummary extends Transformation {
    
    /**
     * Class Constructor
     * Set the info for the transformation rule.
     *
     */
    public ConvertReportSummary () {
        // The rule runs only in pass 37 and only on nodes of type 1080, the CogMDXReportSummary
        // cast in apply.
        mName = "Convert Repost Summary to final set expression when context independent.";
        mPassNumbers = new int[] { 37 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
    }
    
    /**
     * 
     * @param node the node on which this transformation will be applied.  
     * @param environment PlanningEnvironment object. 
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment ) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        // since we know the type 
        CogMDXReportSummary reportSummary = (CogMDXReportSummary) node;
        AbstractMDXSet projectedSet = (AbstractMDXSet) reportSummary.getDetailExpr();
        
        // suppress rows and columns that contain only out of scope values when not (NON) empty is set.
        MDXEdge edge = (MDXEdge) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // Requested exclude-empty suppression forces the suppression branch even when the detail
        // set cannot resolve to empty.
        boolean suppressOnNonEmpty = edge.applyExcludeEmptyHeadSuppression();
        if ( projectedSet != null && 
             ( projectedSet.couldResolveToEmptySet( true, false, true) || suppressOnNonEmpty ) ) {
            // add the constant column/row suppression
            TNodeApplyHeadSuppression tNodeApplyHeadSuppression = (TNodeApplyHeadSuppression) nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION );
            AbstractMDXSet firstChildSet = (AbstractMDXSet) node.getChild(0);
            int numberOfProjectedTuples = firstChildSet.getNumberOfProjectedTuples();
            // With more than one child, the suppression wraps the whole summary only when the
            // first child's hierarchies overlap its context; otherwise it wraps just the first
            // child so the context is left unsuppressed.
            if ( node.getNumberChildren() > 1 ) {
                MDXHierInfo context = firstChildSet.getContextHierarchyInfo();
                if ( firstChildSet.getHierarchyInfo().intersectHierInfo(context).getNumProjectedHierarchies() > 0 ) {
                    // the items and tuples in scope is dictated by the number of projected members in context
                    numberOfProjectedTuples = reportSummary.getNumberOfProjectedTuples();
                    node.insertParent(tNodeApplyHeadSuppression);
                }
                else {
                    // the context of first child should not be suppressed!
                    // We don't support context suppression then the context is missing here
                    firstChildSet.insertParent(tNodeApplyHeadSuppression);
                }
            }
            else {
                node.insertParent(tNodeApplyHeadSuppression);
            }
            
            // for summaries all items except the first one are suppressed
            if ( numberOfProjectedTuples > 0 ) {
                // Doubles the count and drops one so that all items but the first are suppressed;
                // for example 3 projected tuples give 5. Zero or negative counts are left
                // unchanged.
                numberOfProjectedTuples = 2 * numberOfProjectedTuples - 1;
            }
            // create the head count node to suppress 0 to numberOfProjectedTuples + N ...
            TNodeHeadCount tCount = (TNodeHeadCount)nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_HEAD_COUNT );
            tCount.setConstantValue( numberOfProjectedTuples );
            tNodeApplyHeadSuppression.setTNodeHeadCount( tCount );
            
            // the summary was not removed from the tree.
            // we need to add the second set after the CogMDXReportSummaryExpr
            MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
            // The sign of this order picks how the detail set is attached below: zero adds an
            // empty set, positive adds an alias reference, negative moves the definition here and
            // leaves an alias in its old place.
            Integer order = MiscellaneousUtilities.getOrderOfNodesInSubtree( edge, node, projectedSet);
            IXQEQueryNode tNodeUnComp = node.getAncestorOfType( OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION );
            boolean unCompSummaryExist = false;
            if (tNodeUnComp != null) {
                // An enclosing 1113 node that does not contain the detail set means a deep copy is
                // attached instead of an alias or empty set.
                unCompSummaryExist = !tNodeUnComp.isAncestor( projectedSet );
            }
            if ( unCompSummaryExist ) {
                AbstractMDXSet unbalCompDetailSet = (AbstractMDXSet) nodeFactory.deepCopyNode( projectedSet );
                tNodeApplyHeadSuppression.addChild( unbalCompDetailSet );
            }
            else if ( order.intValue() == 0 ) {
                // add an empty set
                AbstractMDXSet set = MDXBuilder.buildEmptySet( nodeFactory, projectedSet );
                tNodeApplyHeadSuppression.addChild( set );
            }
            else if ( order.intValue() > 0 ) {
                // add a reference for the set
                MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias( nodeFactory, mdxQuery, projectedSet );
                tNodeApplyHeadSuppression.addChild( aliasRef );
            }
            else if ( order.intValue() < 0 ) {
                // add the set alias and normalize the edge
                MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias( nodeFactory, mdxQuery, projectedSet );
                // add the alias to the query, replace the def and add a set alias
                IXQEQueryNode aliasDef = projectedSet.getParent();
                // The alias reference takes the definition's old slot before the definition is
                // reattached under the suppression node, so the definition has one parent at a
                // time.
                IXQEQueryNode parentAliasDef = aliasDef.getParent();
                parentAliasDef.exchangeChildNode( aliasDef, aliasRef );
                // Add the explicit set for the CogMDXReportSummary so it can be manipulated
                tNodeApplyHeadSuppression.addChild( aliasDef );
            }
            
            // A lone child means no context remains to keep, so the summary node is simply
            // removed.
            if ( node.getNumberChildren() == 1 ) {
                // remove the CogMDXReportSummary from the tree
                node.extract();
            }
            else {
                // find the output calc function calculated member reference
                // as it is the one we want to preserve here.
                // We need to extract the report summary clause
                CogMDXGroup group = (CogMDXGroup)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
                // The group is created fresh for each call and replaces the summary node once the
                // report summary calculated member is found.
                findMDXCalcRefReplaceCogMDXSummary(node, group);
            }
            
        }
        else {
            // simple case 1 set and its context...
            // remove the CogMDXReportSummary from the tree
            if ( node.getNumberChildren() == 1 ) {
                // just extract the summary, this is a simple case...
                node.extract();
            }
            else {
                // find the output calc function calculated member reference
                // as it is the one we want to preserve here.
                // We need to extract the report summary clause
                CogMDXGroup group = (CogMDXGroup)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
                findMDXCalcRefReplaceCogMDXSummary(node, group);
            } // if else there is context or not
        } // if there is some set to add to the filter 
    }
    
    /**
     * Given the parent node find the MDXCalculatedMemberReference and replace the CogMDXReportSummary
     * @param node
     * @param group
     */
    private void findMDXCalcRefReplaceCogMDXSummary( IXQEQueryNode node, CogMDXGroup group ) {
        IXQEQueryNode[] calcs = null;
        MDXCalculatedMemberReference calcRef = null;
        MDXCalculatedMemberReference currCalc;
        
        // Searches the first child for calculated member references and falls back to the second
        // child only when the first has none; a node with a single child and no matches would fail
        // here.
        calcs = node.getChild(0).getDescendantsOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true);
        if (calcs.length == 0){
            calcs = node.getChild(1).getDescendantsOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true);
        }
        for(IXQEQueryNode calc : calcs){
            currCalc = (MDXCalculatedMemberReference)calc;
            // If several references are report summaries, the last one found is kept; only its
            // presence matters, since the node is exchanged for the group.
            if (currCalc.isReportSummary()){
                calcRef = (MDXCalculatedMemberReference)calc;
            }
        }
        if (calcRef != null ){
            node.exchange(group, true);
        }
        else {
            // Reaching here means no report summary calculated member exists, which the conversion
            // to a calculated member should have produced first.
            node.throwInternalError("calcRef == null");
        }
    }
    
    /**
     * Check to be sure that the category or the node with the matching type is not present.
     * @param node the node on which this transformation will be applied.  
     * @param environment PlanningEnvironment object.  
     * @return true if the node is of the correct type and the transformation can be applied.  
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment ) {
        XQETrace trace = environment.getTrace();
        
        // Children of category 1068 must be wrapped in sets before this rule can run.
        boolean status = node.getChildrenOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE ).length == 0;
        if ( !status ) {
            traceNodeCondition( status, "tuple children not wrapped in set yet.", trace );
            return status;
        }
        
        // Status set to the existence of SUMMARY_EXPR when it exist status is false.
        IXQEQueryNode[] summaryExpr = node.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false);
        status = summaryExpr.length == 0;
        if ( !status ){
            traceNodeCondition( status, "The report summary is not ready to be added to the final edge set expression.", trace );
            return status;
        }
        traceNodeCondition( status, "The report summary is ready to be added to the final edge set expression...", trace );
        return status;
    }
}
