package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Iterator;
import java.util.List;

/**
 * Implement re-aggregation algorithm on unreferenced hierarchy.
 * 
 * Precondition: the TNodeValueDetailFilter should have the reaggregationHost set to reaggregationHostDimensionLine.
 *               The SetReaggregationHostProperty transformation take care of setting this property.
 *               The same transformation also takes care of setting the needReaggregation property,
 *               and setting the reaggregation expression.
 * 
 * This transformation flags the processed value detail filters as aggregation applied.
 * 
 * This transformation applies to a query with the following characteristic:
 * The scope of the TNodeValueDetailFilter is in the slicer.
 * The MDX query has no unprocessed TNodeSlicer nodes.
 * The MDX query has no detail filters whose aggregation is still pending.
 * (1) When dimensionLine exists and is empty, or does not exist, calculated member will be
 *     added to dimensionLine.
 * (2) when dimensionLine exist with some tupel, this transformation is not applied.
 * (3) when there is no unreferenced hierarchy, XQEOlapUnsupportedQueryException is thrown.
 * 
 */
public final class AddAggrForVDFToSlicerUsingUnrefHier extends Transformation
{
    /**
     * Constructor.
     */
    public AddAggrForVDFToSlicerUsingUnrefHier()
    {
        // Shares pass and node type with the slicer-hierarchy variant; passesNodeCondition decides
        // which one applies.
        mName = "Add Aggregation For Value Detail Filter To Slicer Using Unreferenced Hierarchy.";
        mPassNumbers = new int[]{18};
        mTypes= new int[] {OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER};
    }
    
    
    /**
     * Implement the transformation.
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory =  environment.getNodeFactory();
        
        // The query is not null-checked here; passesNodeCondition already rejected or threw for a
        // null query.
        MDXQuery mdxQuery =
            (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // get an unrefereced hierarchy.
        IHierarchy unreferencedHierarchy = mdxQuery.getUnreferencedHierarchy();

        // get an default member.
        MDXDefaultMember mdxDefaultMember =
            MDXBuilder.buildMDXDefaultMemberExpr(factory,unreferencedHierarchy);
        
        // put default member in context independent sets,
        // adjusting vdf aggregation condition if necessary.
        DFSLAggrUtil.addMemberToContextIndependentSets(
            factory,
            mdxQuery,
            node,
            mdxDefaultMember);

        // get the aggregation set, and change it to used in dimensionLine calculated member.
        AbstractMDXSet aggrSet =
            (AbstractMDXSet)((TNodeValueDetailFilter)node).getAggregationExpression().detach();

        // Detached before the loop so the comparison below uses the condition as it stood before
        // the default member is added to its context.
        AbstractMDXBooleanExpression vdCond =
            (AbstractMDXBooleanExpression)((TNodeValueDetailFilter)node).getSingleVDFCondition().detach();

        // get TNodeApplyVDFToSet Ids.
        List<Integer> tnIds = ((TNodeValueDetailFilter)node).getTNodeApplyVDFSetIds();
        
        // put default member for same condition in TNodeApplyVDF set, since it the same aggregation it is used.
        Iterator<Integer> it = tnIds.iterator();
        // Only descendants of each apply-VDF set are searched, not the set node itself.
        boolean includeSelf=false; 
        while(it.hasNext())
        {
            Integer tnId = it.next();
            IXQEQueryNode tNodeApplyVDFToSet = factory.getNodeIndex().getNodeByID(tnId);
            List<IXQEQueryNode> conditions = tNodeApplyVDFToSet.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION, includeSelf);
            Iterator<IXQEQueryNode> itCond = conditions.iterator();
            while(itCond.hasNext())
            {
                AbstractMDXBooleanExpression cond = (AbstractMDXBooleanExpression)itCond.next();
                // The false argument is passed to isSameExpression as is; matching conditions
                // inside the apply-VDF sets get the same default-member context as the outer
                // condition, so both evaluate alike.
                if(cond.isSameExpression(vdCond, false))
                {
                    // put default member by default in condition inside the transform.
                    cond.addMemberToContext(factory, mdxDefaultMember, true);
                }
            }
        }
        
        // put default member in condition outside the transform, by default.
        vdCond.addMemberToContext(factory, mdxDefaultMember, true);
        
        // build the MDXIIF(VDFCond AS VDFAGGCond, VDF AS VDFAGGEXpr, Default)
        MDXNumericIIF iifExpr = null;
        
        // Shortcut case: a single filtered-VDF aggregation set means the same condition appears
        // inside and outside, so the false branch of the IIF can be null.
        if (aggrSet.getType() == OLAPNodeTypeEnum.MDX_SET &&
            aggrSet.getNumberChildren() == 1 &&
            aggrSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
        {
            // when UnrefHier is used and TNodeFilterSingleVDFExpression is used as AGGR set,
            // it means same vdCond used inside AGGR and outside AGGR.
            // we don't need FD to cover such case, OK to use null.
            iifExpr =
                MDXBuilder.buildMDXNumericIIFExprWithNull(factory,
                    vdCond,
                    (AbstractMDXNumericValueExpression)(MDXBuilder.coerceToValueExpression(mdxDefaultMember, factory)));
        }
        else
        {
            // General case: full re-aggregation IIF, after which the default member is put back
            // into its context.
            iifExpr = 
                DFSLAggrUtil.buildVDFReaggregationExpression(factory,
                                                             mdxQuery,
                                                             aggrSet,
                                                             vdCond,
                                                             null,
                                                             true);
            // add the default member back into the context.
            iifExpr.addMemberToContext(factory, mdxDefaultMember, true);
        }
        
        // The calculated member sits on the unreferenced hierarchy, so it does not collide with
        // any hierarchy already projected by the query.
        MDXCalculatedMemberReference cm =
            MDXBuilder.buildMDXCalculatedMemberReference(factory,
                                                         mdxQuery,
                                                         unreferencedHierarchy,
                                                         "_VDF",
                                                         iifExpr,
                                                         SolveOrderUtil.getCubeCalcSolveOrder());

        // get or create dimension line tuple node.
        MDXTuple dimLineTuple = DFSLAggrUtil.getCreateDimLineTuple(factory, mdxQuery);
        
        // Appended rather than inserted at 0; passesNodeCondition ensures the tuple was empty or
        // newly created, so it becomes the only member.
        dimLineTuple.addChild(cm);
       
        // set the VDF node aggregationApplied property to true
        List<TNodeAbstractMDXNode> tNodes = DFSLAggrUtil.getUnprocessedVDFs(mdxQuery);
        // Flags every unprocessed VDF in the query, so they are all considered handled by this
        // calculated member.
        DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);

    }
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        if(!((TNodeValueDetailFilter)node).isReadyToBeApplied())
        {
            traceNodeCondition(
                    false,
                    "The value detail filter does not have required information. " +
                    "BuildAggrForVDF and SetReaggregationHostProperty need to be applied first.",
                    trace);
            return false;
        }

        if(!node.validateChildCategories())
        {
            traceNodeCondition(
                    false,
                    "The child categories of the target TNodeValueDetailFilter node are invalid.",
                    trace);
            return false;
        }

        // Only dimension-line hosted filters qualify.
        if(((TNodeValueDetailFilter)node).getReaggregationHostName().compareTo(
            "reaggregationHostDimensionLine")!=0)
        {
            traceNodeCondition(false,
                               "The value detail filter is not set to be applied to dimension line.",
                               trace);
            return false;
        }
     
        MDXQuery mdxQuery =
            (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // throwInternalError is expected not to return.
        if(mdxQuery==null)
            node.throwInternalError("Internal Error.");
       
        // check if there is other detail filter and TNodeSlicer that has not be processed,
        if(! isReaggregationForOtherDetailFiltersAndSlicersDone(mdxQuery,trace))
            return false;
        
        // if unrefhier does not exist, TransformationFail is thrown. this transformation should not be
        // applied

        MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
        // Rejects only a non-empty dimension line that is not a single empty tuple; an absent or
        // empty line, or one empty tuple, passes.
        if (dimLine != null &&
             dimLine.getNumberChildren()>0
               &&
             (dimLine.getNumberChildren() != 1 ||                  // Dimension line can only contain one child.
              !(dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) ||
               dimLine.getChild(0).getNumberChildren() != 0))   // Child should be empty, because hierarchy can be used to build calculated member.
        {
            traceNodeCondition(
                    false,
                    "The query has a  DimensionLine node that has a single MDXTuple child node " +
                    "with at least one child node.  ApplyAggrForVDFToSlicerUsingSlicerHier should be appplied instead..",
                    trace);
            return false;
        }
        
        // A missing unreferenced hierarchy throws instead of returning false, so the query fails
        // outright rather than waiting for another transformation.
        if(mdxQuery.getUnreferencedHierarchy()==null)
        {
            throw new XQEOlapUnsupportedQueryException(
              XQEMessageKeys.PLN_TransformationFailNoUnrefHier,
              mName,
              XQEIntegerPool.getInteger(node.getId().intValue()).toString());
        }
        
        traceNodeCondition(true,
      		"There is an unreferenced hierarchy available that can be used to create a calculated member on the DimensionLine.",
      		trace);
        return true;
    }

    /**
     * check if there is unprocessed TNodeSlicer and detail filter nodes.
     * 
     * @param mdxQuery the query to inspect
     * @param trace the trace used for node condition messages
     * @return true when nothing is left to process
     */
        public boolean isReaggregationForOtherDetailFiltersAndSlicersDone(
            MDXQuery mdxQuery,
            XQETrace trace)
        {
            // Unresolved slicer nodes of these types block this transformation.
            if(mdxQuery.getDescendantsOfTypes(
                new int[]
                          {OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY,
                           OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY,
                           OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY},
                           false).length>0)
            {
                traceNodeCondition(false, "There are TNodeSlicer nodes in the query that must be processed before this transformation can be applied.", trace);
                return false;
            }
            else// check if reaggregation is done for other detail filters.
            {
                int[] types =
                    {
                        OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
                        OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY,
                        OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY};
                
                IXQEQueryNode[] mDFTNodes = mdxQuery.getDescendantsOfTypes(types,false);
                
                for(int i=0;i<mDFTNodes.length;i++)
                {
                    // A null AggregationRequired counts as pending; a filter passes only when it
                    // is FALSE, or TRUE with AggregationApplied TRUE.
                    if(!(mDFTNodes[i].getPropertyValue("AggregationRequired")==Boolean.FALSE ||  // the filter has no agg.
                         mDFTNodes[i].getPropertyValue("AggregationRequired") == Boolean.TRUE &&    // the filter has agg,
                              mDFTNodes[i].getPropertyValue("AggregationApplied")==Boolean.TRUE))    // and is done.
                    {
                        traceNodeCondition(false, 
                            "There are TNodeMDFOnSingleHierarchy or TNodeMDFOnSingleUnrefHierarchy nodes in the query for which " +
                            "-aggregation has not yet been applied.", trace);
                        return false;                
                    }                                                  
                }
            }
            return true;
        }
}
