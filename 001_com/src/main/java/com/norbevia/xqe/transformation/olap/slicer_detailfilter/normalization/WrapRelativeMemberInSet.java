package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashSet;
import java.util.Set;

/**
    * 
    * Wrap the argument of a relative member function in a set with a placeholder set item if the 
    * relative member function is outside of the detail filter and its hierarchy is one of the 
    * hierarchies affected by the detail filter.
    * 
    * The placeholder set item makes the relative member function "context dependent".
    */
public final class WrapRelativeMemberInSet extends Transformation {

    /**
     * Node types of the relative member functions this transform wraps; apply and
     * passesNodeCondition both search for exactly these.
     */
    private int[] rmFnTypes = new int[] {OLAPNodeTypeEnum.MDX_ANCESTOR, 
                                             OLAPNodeTypeEnum.MDX_ANCESTORS, 
                                             OLAPNodeTypeEnum.MDX_PARENT};
    
    public WrapRelativeMemberInSet() {
        mName = "Wrap Relative Member In Set.";
        mPassNumbers = new int[] {8};
        
        // A relative member function inside one of these nodes is not made context dependent; only 
        // relative member functions outside of them that analyze one of the filtered hierarchies are.
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
                                OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY,
                                OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS,
                                OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER};
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
            throws XQEOlapUnsupportedQueryException {
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Every filter node is expected to sit under an MDXQuery (type 1002); with none, the cast
        // succeeds on null and the next dereference fails.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        Set<IHierarchy> invalidHierarchies = new HashSet<IHierarchy>();
        
        // Add all the projected hierarchies to the list of invalid hierarchies if apply is being run on a
        // Cog-Filter-MDX
        if (node.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) {
            // A 1095 filter affects every projected hierarchy of the query, so every one of them
            // counts as invalid.
            invalidHierarchies.addAll(mdxQuery.getHierarchyInfo().getProjectedHierarchies());
        }
        else {
            // Get the hierarchies of all CogMDXIn nodes that are children of the CogMDX-Detail-Filter
            IXQEQueryNode[] cogMDXInNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, false);
            for (int i=0; i < cogMDXInNodes.length; i++) {
                CogMDXIn cogMDXIn = (CogMDXIn) cogMDXInNodes[i];
                MDXHierInfo hierInfo = ((MDXMembers) cogMDXIn.getChild(0)).getHierarchyInfo();
                // Only the first projected hierarchy of each CogMDXIn set is taken; the set
                // ignores duplicates across several CogMDXIn nodes.
                invalidHierarchies.add(hierInfo.getProjectedHierarchy(0));
            }
        }

        // The search covers the whole query, not just the filter, because the functions to wrap
        // lie outside the filter.
        IXQEQueryNode[] rmFns = mdxQuery.getDescendantsOfTypes(rmFnTypes, false);
        for (IXQEQueryNode rmFn : rmFns) {

            // Verify that this node is not a descendant of one of the filter nodes.
            if (rmFn.getAncestorOfTypes(mTypes) == null) {
                // This cast assumes every node of the rmFnTypes kinds is an AbstractMDXNode.
                MDXHierInfo rmHierInfo = ((AbstractMDXNode) rmFn).getHierarchyInfo();
                
                // If the relative member function hierarchy is in the list, and the relative member is not 
                // already context dependent, wrap it in a set with a placeholder member
                if (invalidHierarchies.contains(rmHierInfo.getProjectedHierarchy(0)) 
                    && !((AbstractMDXNode) rmFn).isContextDependent(rmHierInfo.getProjectedHierarchy(0))) {

                    // If the argument is already wrapped, skip this relative member function.
                    IXQEQueryNode memberNode = rmFn.getChild(0);
                    // A child of type 1055 whose own first child is 1054 is the shape this method
                    // builds, so seeing it means the argument is already wrapped; skipping it
                    // keeps repeated passes from nesting wrappers.
                    if (memberNode.getType() == OLAPNodeTypeEnum.MDX_TUPLEITEM) {
                        IXQEQueryNode tupleNode = memberNode.getChild(0);
                        if (tupleNode.getType() == OLAPNodeTypeEnum.MDX_SETITEM) {
                            continue;
                        }
                    }

                    // Create a set with a place holder member
                    IXQEQueryNode mdxSet = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
                    // The order matters: the set goes above the original argument first, then the
                    // set item above the set, then the tuple item above that, giving rmFn -> 1055
                    // -> 1054 -> 1039 -> argument, the shape the check above looks for.
                    memberNode.insertParent(mdxSet);
                    IXQEQueryNode mdxSetItem = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SETITEM);
                    mdxSet.insertParent(mdxSetItem);
                    MDXNumericConstant mdxNumericValue = (MDXNumericConstant) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
                    // The constant 0 added next to the set is the placeholder item that makes the
                    // function context dependent.
                    mdxNumericValue.setConstantValue(XQEIntegerPool.getInteger(0));
                    mdxSetItem.addChild(mdxNumericValue);
                    IXQEQueryNode mdxTupleItem = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLEITEM);
                    mdxSetItem.insertParent(mdxTupleItem);
                    // A deep copy is used because the first constant is already a child of the set
                    // item, so each parent gets its own node instead of the two sharing one.
                    mdxNumericValue = (MDXNumericConstant) nodeFactory.deepCopyNode(mdxNumericValue);
                    mdxTupleItem.addChild(mdxNumericValue);
                }
            }
        }
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        // Malformed filters are rejected up front so the casts and child lookups below can rely on
        // the expected structure.
        if (!node.validateChildCategories()) {
            traceNodeCondition(false, "The target CogMDXDetailFilter node has invalid child nodes.", trace);
            return false;
        }
        
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Return false if the filter has a post auto-aggregation timing.
        if (node.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY ||
            node.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) {
                
            // Both this and apply assume the timing string is never null, since equals is called
            // on it directly.
            String timing = ((TNodeAbstractDetailFilter) node).getPostAutoAggregationTiming(mdxQuery);
            // A 1095 filter with 'reportDetails' timing is always skipped; a 1093 filter is
            // skipped only when it is also set to apply post auto-aggregation.
            if (timing.equals("reportDetails") && 
                (node.getType() != OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY ||
                 ((TNodeMDFOnSingleHierarchy) node).getPostAutoAggregation() )) {
                    
                traceNodeCondition(false, "The Detail Filter timing is set to 'reportDetails'", trace);
                return false;
            }
        }
        
        IXQEQueryNode[] rmFns = mdxQuery.getDescendantsOfTypes(rmFnTypes, false);
        if (rmFns.length == 0) {
            traceNodeCondition(false, 
                    "The MDXQuery does not contain a relative member function which can be wrapped in a set.", 
                    trace);
            return false;
        }
        
        // Make a list of all the hierarchies which would have a relative member function that would have to be 
        // wrapped in a set.
        Set<IHierarchy> invalidHierarchies = new HashSet<IHierarchy>();
        
        // Add all the projected hierarchies to the list of invalid hierarchies if the given node is a 
        // Cog-Filter-MDX.
        if (node.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) {
            invalidHierarchies.addAll(mdxQuery.getHierarchyInfo().getProjectedHierarchies());
        }
        else {
            // Get all the CogMDXIn nodes that are children of the CogMDX-Detail-Filter
            IXQEQueryNode[] cogMDXInNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, false);
            // A filter with no CogMDXIn gives no invalid hierarchies, so nothing could match;
            // returning early avoids the scan.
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
                invalidHierarchies.add(hierInfo.getProjectedHierarchy(0));
            }
        }
        
        // Iterate through the list of relative member functions in the MDXQuery and find one in an invalid hier
        // info
        for (IXQEQueryNode rmFn : rmFns) {
            // Verify that this node is not a descendant of one of the filter nodes.
            if (rmFn.getAncestorOfTypes(mTypes) == null) {
                // Get the relative member hierarchy info
                MDXHierInfo rmHierInfo = ((AbstractMDXNode) rmFn).getHierarchyInfo();
                
                // If the relative member function hierarchy is in the list, and the relative member is not 
                // already context dependent
                if (invalidHierarchies.contains(rmHierInfo.getProjectedHierarchy(0)) 
                    && !((AbstractMDXNode) rmFn).isContextDependent(rmHierInfo.getProjectedHierarchy(0))) {

                    // If the argument is already wrapped, then prevent this 
                    // transform from running again on this function.
                    IXQEQueryNode memberNode = rmFn.getChild(0);
                    // Must stay the same as the already-wrapped test in apply; otherwise this
                    // condition could keep passing on a function apply will never change.
                    if (memberNode.getType() == OLAPNodeTypeEnum.MDX_TUPLEITEM) {
                        IXQEQueryNode tupleNode = memberNode.getChild(0);
                        if (tupleNode.getType() == OLAPNodeTypeEnum.MDX_SETITEM) {
                            continue;
                        }
                    }
                    
                    traceNodeCondition(true, 
                        "The MDXQuery uses a relative member function that will be affected by a detail filter condition.", 
                        trace);
                    // One matching function is enough to run apply, which then wraps every
                    // matching function in the query.
                    return true;
                }
            }
        }
        traceNodeCondition(false, "The MDXQuery does not use any relative member functions that will be affected by a member detail filter condition.", 
                                   trace);
        return false;
    }

}
