package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.List;

/**
 * Implement the basic re-aggregation algorithm.
 * Precondition: the TNodeValueDetailFilter should have the reaggregationHost set to reaggregationHostDimensionLine.
 *               The SetReaggregationHostProperty transformation take care of setting this property.
 *               The same transformation also takes care of setting the needReaggregation property,
 *               and setting the reaggregation expression.
 * 
 * This transformation flags the processed value detail filters as aggregation applied.
 * 
 * This transformation applies to a query with the following characteristic:
 * The scope of the TNodeValueDetailFilter is in the slicer.
 * The MDX query has a DimensionLine with a single MDXTuple that has at least one member.
 * The MDX query has no unprocessed TNodeSlicer nodes.
 * The MDX query has no detail filters whose aggregation is still pending.
 * 
 */
public final class AddAggrForVDFToSlicerUsingSlicerHier extends Transformation {
    /**
     * Constructor.
     */
    public AddAggrForVDFToSlicerUsingSlicerHier()
    {
        // Both this and the unreferenced-hierarchy transformation register for the same pass and
        // node type; their node conditions split the cases, this one taking only a dimension line
        // whose single tuple already holds a member.
        mName = "Add Aggregation For Value Detail Filter To Slicer Using Slicer Hierarchy.";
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
        MDXQuery mdxQuery =
            (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // passesNodeCondition has already required a single tuple with at least one member, so
        // this returns that existing tuple and detachChild(0) below cannot fail on an empty tuple.
        MDXTuple dimLineTuple = DFSLAggrUtil.getCreateDimLineTuple(factory, mdxQuery);

        // get the first member of dimension line tuple.
        AbstractMDXMember dLMember = 
            (AbstractMDXMember)dimLineTuple.detachChild(0);

        // get the hierarchy of that member.
        IHierarchy dLMemberHierarchy = 
            dLMember.getHierarchyInfo().getProjectedHierarchy(0);
        
        // build the MDXIIF(VDFCond AS VDFAGGCond, VDF AS VDFAGGEXpr, [DFSL].currentmember/Default)
        AbstractMDXSet aggrSet =
            (AbstractMDXSet)((TNodeValueDetailFilter)node).getAggregationExpression().detach();
        
        // The condition is detached from the filter node, so after this step the filter no longer
        // owns it and it can be reused inside the calculated member.
        AbstractMDXBooleanExpression vdCond =
        	(AbstractMDXBooleanExpression)((TNodeValueDetailFilter)node).getSingleVDFCondition().detach();

        // when vdCond has @ context, we need to change it to dLMember, 
        // because we move it out of AGGR.
        vdCond.addMemberToContext(factory, dLMember, true);

        MDXNumericIIF iifExpr = null;        
        // Shortcut case: the aggregation set is a single filtered-VDF set, so the condition inside
        // and outside the aggregation is the same and the false branch of the IIF can be null.
        if (aggrSet.getType() == OLAPNodeTypeEnum.MDX_SET &&
            aggrSet.getNumberChildren() == 1 &&
            aggrSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
        {
            // when SlicerHier is used and TNodeFilterSingleVDFExpression is used as AGGR set,
            // it means same vdCond used inside AGGR and outside AGGR.
            // we don't need FD to cover such case, OK to use null.
            iifExpr =
                MDXBuilder.buildMDXNumericIIFExprWithNull(factory,
                    vdCond,
                    (AbstractMDXNumericValueExpression)(MDXBuilder.coerceToValueExpression(dLMember, factory)));
        }
        else
        {
            // General case: build the full re-aggregation IIF over the aggregation set; the
            // detached dimension line member is put back into its context afterwards so the
            // expression still evaluates against it.
            iifExpr = 
                DFSLAggrUtil.buildVDFReaggregationExpression(factory,
                                                             mdxQuery,
                                                             aggrSet,
                                                             vdCond,
                                                             null,
                                                             true);

            // add the dimension line member back into the context.
            iifExpr.addMemberToContext(factory, dLMember, true);
        }
        
        // The calculated member is placed on the hierarchy of the member it replaces, so the tuple
        // keeps projecting the same hierarchy.
        MDXCalculatedMemberReference cm =
            MDXBuilder.buildMDXCalculatedMemberReference(factory,
                                                         mdxQuery,
                                                         dLMemberHierarchy,
                                                         "_VDF",
                                                         iifExpr,
                                                         SolveOrderUtil.getCubeCalcSolveOrder());

        // attach the calculated member into dimension line tuple.
        dimLineTuple.addChild(cm, 0);

        // set the VDF node aggregationApplied property to true
        List<TNodeAbstractMDXNode> tNodes = DFSLAggrUtil.getUnprocessedVDFs(mdxQuery);
        // Every unprocessed VDF in the query is flagged, not only this node, so all of them are
        // treated as handled by this single calculated member.
        DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);
    }
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Guards against running before the aggregation expression and condition have been set on
        // the filter; apply detaches both without checking.
        if(!((TNodeValueDetailFilter)node).isReadyToBeApplied())
        {
            traceNodeCondition(
                    false,
                    "The value detail filter does not have required information. " +
                    "BuildAggrForVDF and SetVDFDestinationProperty need to be applied first.",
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
        
        // Only filters routed to the dimension line are handled; other hosts are left to other
        // transformations.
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
        // throwInternalError is expected to throw, so the code below assumes a non-null query.
        if(mdxQuery==null)
            node.throwInternalError("Internal Error.");
       
        // check if there is other detail filter and TNodeSlicer that has not be processed,
        if(! isReaggregationForOtherDetailFiltersAndSlicersDone(mdxQuery,trace))
            return false;
        
        MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
        // Mirror of the unreferenced-hierarchy condition: the single tuple must be non-empty here,
        // while that transformation requires it to be empty or absent.
        if (dimLine == null ||
            dimLine.getNumberChildren() != 1 ||
            !(dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) ||
            dimLine.getChild(0).getNumberChildren() == 0) // need an existing hierarchy.
        {
            traceNodeCondition(
                    false,
        		"Either the MDXQuery does not have a DimensionLine node, " +
        		"the DimensionLine node does not have a single MDXTuple child node, " +
        		"or the MDXTuple node does not have any child nodes.",
                trace);
            return false;
        }

        traceNodeCondition(true,
    		"The DimensionLine projects a hierarchy that can be used to re-aggregate the " +
    		"values for members in the based on the target TNodeValueDetailFilter node condition.",
    		trace);
        return  true;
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
        // Any remaining slicer node of these types blocks this transformation; slicers must be
        // resolved first.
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
                // A filter passes only if AggregationRequired is exactly FALSE, or TRUE with
                // AggregationApplied TRUE; an unset (null) property counts as pending and blocks.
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
