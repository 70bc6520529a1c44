package com.norbevia.xqe.transformation.olap.slicer_detailfilter.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Throw an error if the MDXQuery contains a relative member function outside of the detail filter 
 * whose hierarchy is affected by the detail filter.
 */
public final class ValidateDFsWithRMFunctions extends Transformation {

    /**
     * This list holds different function types from the ones WrapRelativeMemberInSet wraps; any of
     * these found outside a filter on a filtered hierarchy makes the query unsupported.
     */
    private int[] rmFnTypes = new int[] {OLAPNodeTypeEnum.MDX_COUSIN, 
                                             OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD, 
                                             OLAPNodeTypeEnum.MDX_LASTPERIODS,
                                             OLAPNodeTypeEnum.MDX_LINKMEMBER,
                                             OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD,
                                             OLAPNodeTypeEnum.MDX_PARALLELPERIOD,
                                             OLAPNodeTypeEnum.MDX_PERIODSTODATE,
                                             OLAPNodeTypeEnum.MDX_SIBLINGS,
                                             OLAPNodeTypeEnum.MDX_RELATIVEMEMBER,
                                             OLAPNodeTypeEnum.MDX_TIMETODATE,
                                             OLAPNodeTypeEnum.MDX_RANGE_SET
                                             };
    
    
    public ValidateDFsWithRMFunctions() {
        mName = "Validate DFs With Relative Member Functions.";
        mPassNumbers = new int[] {9};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
                                OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY,
                                OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS,
                                OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER
                                };
    }

    
    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
            throws XQEOlapUnsupportedQueryException {

        // Every node of the mTypes kinds is assumed to be a TNodeAbstractDetailFilter.
        TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter) node;
        
        XQEMessage message = null;
        // Master-detail filters are reported by their link description instead of the filter
        // expression, so the message points at the link.
        if (tNode.isMasterDetailFilter()) {
            // Get the master detail link expression
            String masterDetailLinkDescription = 
                                tNode.getMasterDetailLinkDescription();
            
            message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQueryMasterDetailWithRelativeMemberFunction,  
                                          masterDetailLinkDescription, tNode);
        }
        else {
            // Get the expression
            String filterExpr = tNode.getOriginalExpression();
            
            message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQueryDFWithRelativeMemberFunction, 
                                          filterExpr, tNode);
        }
        
        // apply runs only after passesNodeCondition returns true, so reaching this transform
        // always ends the query with an error.
        throw new XQERuntimeException(message);
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        
        if (!node.validateChildCategories()) {
            traceNodeCondition(false, "The target CogMDXDetailFilter node has invalid child nodes.", trace);
            return false;
        }
        
        // Skip filters that duplicate a filter pushed to relational.
        if (node.getPropertyValue("isDMRDuplicateFilterOnHierarchy") != null &&
            node.getPropertyValue("isDMRDuplicateFilterOnHierarchy").equals(Boolean.TRUE)) {
            traceNodeCondition(false, "The target CogMDXDetailFilter is an exact " + 
                                      "duplicate of a filter that is pushed to relational.", trace);
            return false;
        }
        
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Return false if the filter has a post auto-aggregation timing.
        if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY ||
            node.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) {
                
            String timing = ((TNodeAbstractDetailFilter) node).getPostAutoAggregationTiming(mdxQuery);
            // Same timing skip as WrapRelativeMemberInSet: a 'reportDetails' timing is exempt for
            // 1095, and for 1093 only when it is also post auto-aggregation.
            if (timing.equals("reportDetails") && 
                (node.getType() != OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY ||
                 ((TNodeMDFOnSingleHierarchy) node).getPostAutoAggregation() )) {
                    
                traceNodeCondition(false, "The Detail Filter timing is set to 'reportDetails'", trace);
                return false;
            }
        }
        
        // Find the relative member functions in the MDXQuery
        IXQEQueryNode[] rmFns = mdxQuery.getDescendantsOfTypes(rmFnTypes, false);
        if (rmFns.length == 0) {
            traceNodeCondition(false, "The MDXQuery does not contain a relative member function.", trace);
            return false;
        }
                
        // Make a list of all the hierarchies on which a relative member function would be affected by the filter.
        Set<IHierarchy> invalidHierarchies = new HashSet<IHierarchy>();
        
        // Add all the projected hierarchies to the list of invalid hierarchies if the given node is a 
        // Cog-Filter-MDX
        if (node.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) {
            // A 1095 filter makes every projected hierarchy invalid, so any function below outside
            // a filter that analyses a projected hierarchy is rejected.
            invalidHierarchies.addAll(mdxQuery.getHierarchyInfo().getProjectedHierarchies());
        }
        else {
            // Get all the CogMDXIn nodes that are children of the CogMDX-Detail-Filter
            IXQEQueryNode[] cogMDXInNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, false);
            if (cogMDXInNodes.length == 0) {
                traceNodeCondition(false, 
                                   "The target CogMDXDetailFilter node does not have any descendant CogMDXIn nodes.", 
                                   trace);
                return false;
            }
            
            // Iterate through the CogMDXIn nodes and get their set's hierarchy info
            for (int i=0; i < cogMDXInNodes.length; i++) {
                CogMDXIn cogMDXIn = (CogMDXIn) cogMDXInNodes[i];

                MDXHierInfo hierInfo = ((MDXMembers) cogMDXIn.getChild(0)).getHierarchyInfo();
                // Only the first projected hierarchy of each CogMDXIn set counts.
                invalidHierarchies.add(hierInfo.getProjectedHierarchy(0));
            }
        }
        
        // Iterate through the list of relative member functions in the MDXQuery and if we find one that is on
        // an invalid hierarchy, then we need to throw an error.        
        for (IXQEQueryNode rmFn : rmFns) {
            // Verify that this node is not a descendant of one of the filter nodes.
            if (rmFn.getAncestorOfTypes(mTypes) == null) {
                // Get the relative member hierarchy info
                MDXHierInfo rmHierInfo = ((AbstractMDXNode) rmFn).getHierarchyInfo();
                
                // If the relative member function hierarchy is in the list then we use a relative member 
                // function with a detail filter on its hierarchy.
                if (invalidHierarchies.contains(rmHierInfo.getProjectedHierarchy(0))) {
                    traceNodeCondition(true, 
                                       "The MDXQuery uses a relative member function that will be affected by a " +
                                       "detail filter condition.", 
                                       trace);
                    return true;
                }
            }
        }
        traceNodeCondition(false, "The MDXQuery does not use any relative member functions that will be affected by a member detail filter condition.", 
                                   trace);
        return false;
    }
}
