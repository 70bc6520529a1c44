/*
 * Builds the aggregation set for a member detail filter on one hierarchy and appends it to the
 * filter node as a new child. It runs in pass 18 on TNODE_MDF_ON_SINGLE_HIERARCHY nodes, and
 * passesNodeCondition must accept the node first. The other unprocessed filter nodes on the same
 * hierarchy are passed to DFSLAggrUtil.flagNodesWithAggregationApplied once the set is built.
 * passesNodeCondition rejects a node whose AggregationApplied is TRUE or that already has an
 * aggregation set.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

public class BuildAggrForMDF 
           extends Transformation
{ 
	public BuildAggrForMDF()
	{
		mName = "Build Aggregation For Member Detail Filter.";
		mPassNumbers = new int[] { 18 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY };
	}
	
	@Override
	public void apply(IXQEQueryNode invocationNode,
			PlanningEnvironment context)
	{
		IXQENodeFactory factory = context.getNodeFactory();
		
		MDXQuery mdxQuery = (MDXQuery)invocationNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			
		// The filtered hierarchy is taken from the set under the node's first child, using its
		// projected hierarchy 0.
		MDXHierInfo dfHierInfo = ((AbstractMDXSet)invocationNode.getChild(0).getChild(0)).getHierarchyInfo();
		IHierarchy dfHierarchy = dfHierInfo.getProjectedHierarchy(0);
		List<TNodeAbstractMDXNode> tNodes 
		        = DFSLAggrUtil.getUnprocessedMDFsOnHierarchy(mdxQuery, dfHierarchy);
		
		// A level is recorded only when one unprocessed filter is found and the filter set (second
		// grandchild) spans a single level. For example, highest and lowest both at index 2
		// records 2; highest 1 and lowest 3 records nothing.
		if(tNodes.size() == 1)
		{
			AbstractMDXSet dfSet = (AbstractMDXSet)invocationNode.getChild(0).getChild(1);
			MDXLevelInfo dfLevelInfo = dfSet.getLevelInfo();
			ILevel highestLevel = dfLevelInfo.getHighestProjectedLevel(dfHierarchy);
			// This compares the two level objects by reference, not with equals.
			if(highestLevel == dfLevelInfo.getLowestProjectedLevel(dfHierarchy))
			{
				invocationNode.setPropertyValue("HighestAggregationLevel", 
						highestLevel.getIndex());
			}
		}
		
		AbstractMDXSet dfSet 
		       = DFSLAggrUtil.generateSingleMDFAggregationSet(factory, mdxQuery, dfHierarchy, tNodes);
			
		invocationNode.addChild(dfSet);
		
		// This node is removed from the list by identity so only the other filters get flagged;
		// the loop stops at the first match.
		for(Iterator<TNodeAbstractMDXNode> it = tNodes.iterator(); it.hasNext(); )
		{
			if(it.next() == invocationNode)
			{
				it.remove();
				break;
			}
		}
		
		// This call gets the list after this node has been removed.
		DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);
	}
	
	/**
	 * We can apply aggregation to the member detail filter when:
	 * 
	 * 1) It needs aggregation.
	 * 2) The aggregation has not yet been applied to this node.
	 * 3) The aggregation set for the target node has not been built yet.
	 * 4) The child categories of the target node are valid.
	 *
	 * @return true if we can optimize the invocationNode, false otherwise
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode invocationNode,
			PlanningEnvironment context)
	{
		XQETrace trace = context.getTrace();
		
		// A null value means the node has not been assessed yet. Boolean.FALSE means no
		// aggregation is needed. Any other value lets the checks continue.
		if(invocationNode.getPropertyValue("AggregationRequired") == null)
		{
			traceNodeCondition(false, "The target TNodeMDFOnSingleHierarchy node has not yet been flagged "
							         + "as necessitating aggregation in the query.", trace);
		      return false;
		}
		else if(invocationNode.getPropertyValue("AggregationRequired") == Boolean.FALSE)
		{
			traceNodeCondition(false, "The query does not require aggregation for the target "
							         + "TNodeMDFOnSingleHierarchy node.", trace);
			return false;
		}
		
		// The == check counts only the canonical Boolean.TRUE instance as applied.
		if(invocationNode.getPropertyValue("AggregationApplied") == Boolean.TRUE)
		{
			traceNodeCondition(false, "Aggregation has already been applied for the target "
							         + "TNodeMDFOnSingleHierarchy node.", trace);
			return false;
		}
		
		// A non-null result means apply has already attached a set, so running it again would add
		// a second one.
		if(DFSLAggrUtil.getSingleMDFAggregationSet((TNodeMDFOnSingleHierarchy)invocationNode) != null)
		{
			traceNodeCondition(false, "Aggregation set has already been built for the target node.", 
					         trace);
			return false;
		}
		  
		if(!invocationNode.validateChildCategories()) 
	    {
			traceNodeCondition(false, "The child categories of the target TNodeMDFOnSingleHierarchy node are invalid.",
	                    trace);
			return false;
	    }
		
		traceNodeCondition(true, "Aggregatoin for the member detail filter can be built.", trace);
		return true;
	}
}
