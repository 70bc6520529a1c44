/*
 * Resolves the wrap type of each still-unresolved relational OLAP decoration node under a query's
 * slicers, detail filters and summary filters, for queries flagged as mixed DMR relational.
 * passesNodeCondition and apply share getUnResolvedTNodesInSlicerFilter, so the transformation
 * runs only when that method finds at least one such group, and apply then walks the same groups.
 * Resolution is delegated to MixedDMRRelUtil through one parameter object built per apply call:
 * getWrapType picks the kind, then each node is wrapped either to a measure or to a new or
 * existing level.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class resolves the TNodes in slicer and /or filter.
 */
public final class SetTNodeInformationInSlicerFilter
	extends Transformation	
{

	/**
	 * Registers under pass 22 and for QUERY nodes only, through fields inherited from
	 * Transformation.
	 */
	public SetTNodeInformationInSlicerFilter() 
	{		
		mName = "Set TNode Information in slicer and/or filter.";
		mPassNumbers = new int[]{22};	
		mTypes = new int[]{
			V5NodeTypeEnum.QUERY		
			};			
	}
		
	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{		
		V5Query query = (V5Query) node;	
		
		// init
		MixedDMRRelUtil.MixedDMRRelParam param = MixedDMRRelUtil.createParam();
		param.env = environment;
		param.factory = environment.getNodeFactory();					
				
		param.selection = query.getV5Selection();			
		// The param filled in above is collected once here and then passed to every
		// MixedDMRRelUtil call in the loops below, so all nodes in this query are resolved against
		// the same state.
		MixedDMRRelUtil.collectWrappedMeasuresAndLevels(param);
		
		// A returned group holds at least one unresolved node but may also hold resolved ones,
		// which is why each node is checked for a null wrap type again.
		ArrayList<IXQEQueryNode> nodes = getUnResolvedTNodesInSlicerFilter(node);
		for(Iterator<IXQEQueryNode> itNode = nodes.iterator(); itNode.hasNext();)
		{					
			IXQEQueryNode tmp = itNode.next();			
			IXQEQueryNode[] tnodes = tmp.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
		
			for (int i = 0; i < tnodes.length; i++) 
			{
				RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode) tnodes[i];					
									
				Integer tp = relOLAPDeco.getWrapType();
				if(tp == null)
				{				
					// getWrapType fills this three-slot array; the measure case receives the whole
					// array, the level case only slot 2.
					String[] aggrRollUp = new String[] {null, null, null};
					tp = MixedDMRRelUtil.getWrapType(relOLAPDeco, param, aggrRollUp);
					// Type 0 means wrap to a measure; every other value goes to a new or existing
					// level.
					if(tp.intValue() == 0)
						MixedDMRRelUtil.wrapToMeasure(relOLAPDeco, param, aggrRollUp);
					else
					{					
						MixedDMRRelUtil.wrapToNewOrExistLevel(relOLAPDeco,param, aggrRollUp[2]);
					}						
				}
			}
		}
	}
		
	/**
	 * This method returns a list of IXQEQueryNodes: slicers, detail filters or summary filters.
	 * Each of them has at least one unresolved TNode.
	 */
	protected ArrayList<IXQEQueryNode> getUnResolvedTNodesInSlicerFilter(IXQEQueryNode node)
	{		
		ArrayList<IXQEQueryNode> r = new ArrayList<IXQEQueryNode>();
		
		V5Query query = (V5Query)node;
		
		// Slicers, detail filters and summary filters get the same test, so the result lists
		// slicers first, then detail filters, then summary filters, each in array order.
		IXQEQueryNode[] v5Slicers = query.getV5Slicers();
		for(int j = 0; j < v5Slicers.length; j++)
		{
			IXQEQueryNode slicer = v5Slicers[j];
			IXQEQueryNode[] tnodes = slicer.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
			boolean hasUnResolvedTNodes = false;
			for (int i = 0; i < tnodes.length; i++) 
			{			
				RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode) tnodes[i];
				Integer tp = relOLAPDeco.getWrapType();
				// One null wrap type marks the whole group, so the scan stops at the first one.
				if(tp == null)
				{
					hasUnResolvedTNodes = true;
					break;
				}
			}
			if(hasUnResolvedTNodes)
				r.add(slicer);
		}
			
		IXQEQueryNode[] detailFilters = query.getV5DetailFilters();
		for(int j = 0; j < detailFilters.length; j++)
		{
			IXQEQueryNode aFilter = detailFilters[j];
			IXQEQueryNode[] tnodes = aFilter.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
			boolean hasUnResolvedTNodes = false;
			for (int i = 0; i < tnodes.length; i++) 
			{ 
				RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode) tnodes[i];
				Integer tp = relOLAPDeco.getWrapType();
				if(tp == null)
				{
					hasUnResolvedTNodes = true;
					break;
				}
			}
			if(hasUnResolvedTNodes)
				r.add(aFilter);			
		}
			
			IXQEQueryNode[] summaryFilters = query.getV5SummaryFilters();
			for(int j = 0; j < summaryFilters.length; j++)
			{
				IXQEQueryNode aSumFilter = summaryFilters[j];
				IXQEQueryNode[] tnodes = aSumFilter.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
				boolean hasUnResolvedTNodes = false;
				for (int i = 0; i < tnodes.length; i++) 
				{ 
					RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode) tnodes[i];
					Integer tp = relOLAPDeco.getWrapType();
					if(tp == null)
					{
						hasUnResolvedTNodes = true;
						break;
					}
				}
				if(hasUnResolvedTNodes)
					r.add(aSumFilter);			
			}
						
		return r;
	}
		
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
   	boolean status = false;
   	
   	// check if this is a mixed DMR relational cube
   	Boolean b = ((V5Query)node).isMixedDMRRelational();
   	// A null flag is treated as not mixed, which skips the scan and leaves status false.
   	if(b != null && b.booleanValue())
   	{
   		ArrayList<IXQEQueryNode> tnodes = getUnResolvedTNodesInSlicerFilter(node);	   	
   		status = !tnodes.isEmpty();	  
   	}
		
		if (status) 
		{
			traceNodeCondition(status, "need to set TNode information in slicer and / or filter.", trace);
		} 
		else 
		{
			traceNodeCondition(status, "don't set TNode information in slicer and / or filter.", trace);
		}
		
		return status;	
	}
	
}
