package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

/**
 * Get all the data items in v5 query result value sets, 
 * and process t nodes in them:
 * 
 * For those t nodes that haven't been processed before, this transformation will 
 *  1. set the wrap type information on them;
 *  2. wrap them to measure or level.
 *
 */
public final class SetTNodeInformationOnValueSets extends Transformation
{
	public SetTNodeInformationOnValueSets()
	{
		mName = "Set TNode Information on ValueSets.";
		// Runs in pass 17, the first of the t node passes on the query result definition.
		mPassNumbers = new int[] 
		{
			17
		};
		mTypes = new int[]
		{
			V5NodeTypeEnum.QUERYRESULTDEFINITION
		};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{ 
		V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
		V5Query query = qrd.getV5Query();
		MixedDMRRelUtil.MixedDMRRelParam param = MixedDMRRelUtil.createParam();
		param.env = environment;
		param.factory = environment.getNodeFactory();
		param.selection = query.getV5Selection(); 
		// Measures and levels wrapped earlier are collected first so that wrapToNewOrExistLevel
		// can reuse an existing level.
		MixedDMRRelUtil.collectWrappedMeasuresAndLevels(param);
		
		ArrayList<V5DataItem> str = getV5DataItemsWithUnResolvedTNode(node);
		int i;
		for (i=0; i<str.size(); i++)
		{
			V5DataItem item = str.get(i);
			IXQEQueryNode[] tnodes = 
				item.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, 
						false);
			for (IXQEQueryNode tnode : tnodes)
			{
				RelationalOlapDecorationNode relOLAPDeco = 
					(RelationalOlapDecorationNode)tnode;
				Integer tp = relOLAPDeco.getWrapType();
				if (tp != null)
					continue; // this t node has been processed before
				
				String[] aggrRollUp = new String[3];
				tp =  MixedDMRRelUtil.getWrapType(relOLAPDeco, param, aggrRollUp);
	
				// Wrap type 0 means a measure; any other value wraps to a new or existing level
				// using aggrRollUp[2].
				if (tp.intValue() == 0)
					MixedDMRRelUtil.wrapToMeasure(relOLAPDeco, param, aggrRollUp);
				else
					MixedDMRRelUtil.wrapToNewOrExistLevel(
						relOLAPDeco, param, aggrRollUp[2]);
			}
		}
	}
	
	/** 
	 * Get the data items in the V5 query that have un-processed t nodes
	 */
	protected ArrayList<V5DataItem> getV5DataItemsWithUnResolvedTNode(IXQEQueryNode node)
	{
		ArrayList<V5DataItem> r = new ArrayList<V5DataItem>();
		V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
		V5Query query = qrd.getV5Query();
		V5Selection selection = query.getV5Selection(); 
		IXQEQueryNode[] valueSets = 
			node.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
		for(IXQEQueryNode vs: valueSets)
		{
			String refDataItem = ((V5ValueSet)vs).getRefDataItemProperty();
			if (refDataItem == null)
				continue; // has no data item under it
			// Only the data item a value set references directly is checked, not items in its
			// headers, footers or sort.
			V5DataItem v5DataItem = selection.getDataItemByRefName(refDataItem);
			IXQEQueryNode[] tnodes = 
				v5DataItem.getDescendantsOfType(
						LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
			boolean hasUnResolvedTNodes = false;
			for (IXQEQueryNode tnode : tnodes)
			{
				RelationalOlapDecorationNode relOLAPDeco = 
					(RelationalOlapDecorationNode)tnode;
				Integer tp = relOLAPDeco.getWrapType();
				if (tp == null)
				{ // this t node has not been processed yet
					hasUnResolvedTNodes = true;
					break;
				}
			}
			if (hasUnResolvedTNodes)
				r.add(v5DataItem);
		}
		return r;
	}
	
	/** 
	 * Overriding in order to provide the trace information before we do
	 * the transformation.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, 
			PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		Boolean b = ((V5QueryResultDefinition)node).isMixedDMRRelational();
		boolean status = (b != null && b);
		
		if (status)
		{
			ArrayList<V5DataItem> str = 
				getV5DataItemsWithUnResolvedTNode(node);
			
			// No unresolved t nodes means apply would do nothing, so the transformation is
			// skipped.
			status = !str.isEmpty();
		}
		
		if (status)
			traceNodeCondition(status, 
				"need to set TNode information on the value sets.",
				trace);
		else
			traceNodeCondition(status, 
				"don't set TNode information on the value sets.",
				trace);
		return status;
	}
}
