package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Get all the group body sort items in v5 query result, 
 * and process t nodes in them:
 * 
 * For those t nodes that haven't been processed before, this transformation will 
 *  1. set the wrap type information on them;
 *  2. wrap them to measure or level;
 * 
 * For the non detail body sort, the transformation will wrap old level 
 * or property, or a new property to the t node.
 *
 */
public final class SetTNodeInformationOnNonDetailGroupBodySort extends Transformation
{
	public SetTNodeInformationOnNonDetailGroupBodySort()
	{
		mName = "Set TNode Information on non detail gorup body sort.";
		// Runs in pass 18, after the value set pass (17) and before the header footer pass (20).
		mPassNumbers = new int[] 
		{
			18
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
		MixedDMRRelUtil.collectWrappedMeasuresAndLevels(param);
	
		ArrayList<V5ValueSet> vs = getV5ValueSetsWithUnResolvedTNodeInGroupBodySort(node);
		
		for(V5ValueSet v: vs)
		{
			// A TreeSet gives the body sort items in sorted, duplicate-free order, so the pos
			// numbers given to new properties are stable between runs.
			TreeSet<String> itemsInBodySort = new TreeSet<String>();
			TabStreamUtil.collectItemsInGroupBodySort(v, itemsInBodySort);
			// pos counts only the t nodes wrapped to a level property, across all items of this
			// value set, e.g. the first two such t nodes get properties "0" and "1".
			int pos = 0;
			for(Iterator<String> iter = itemsInBodySort.iterator();iter.hasNext();)
			{
				String prop = iter.next();
				V5DataItem v5DataItem = param.selection.getDataItemByRefName(prop);
				IXQEQueryNode[] tnodes = 
					v5DataItem.getDescendantsOfType(
							LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
				for (IXQEQueryNode tnode : tnodes)
				{
					RelationalOlapDecorationNode relOLAPDeco = 
						(RelationalOlapDecorationNode)tnode;
					Integer tp = relOLAPDeco.getWrapType();
					if (tp != null)
						continue; // this t node has been processed before
			
					String[] aggrRollUp = new String[3];
					tp = MixedDMRRelUtil.getWrapType(relOLAPDeco, param, aggrRollUp);
					if (tp.intValue() == 0)
						MixedDMRRelUtil.wrapToMeasure(relOLAPDeco, param, aggrRollUp);
					else
					{
						boolean toProperty = false;
						String topTp = v.getMixedDMRRelational();
						// Only value sets marked with a TBlevel_ prefix can have their body sort
						// items wrapped to properties of that level.
						if (topTp.startsWith("TBlevel_"))
							toProperty = checkTNodeForProperty(relOLAPDeco);
	
						if (toProperty)
						{
							// The first underscore ends the prefix, so "TBlevel_a_b" yields level
							// name "a_b".
							int idx = topTp.indexOf("_"); // there are other '_' in the string
							MixedDMRRelUtil.wrapToLevelProperty(relOLAPDeco, param, 
									topTp.substring(idx+1), 
									Integer.toString(pos), prop);
							pos++;
							
							// An RSAPI item is attached only when the group body also uses this
							// item, not just its sort.
							if (TabStreamUtil.itemUsedByGroupBody(v, prop))
								setRSAPI(relOLAPDeco, param, qrd, v, prop);
						}
						else 
							MixedDMRRelUtil.wrapToNewOrExistLevel(
								relOLAPDeco, param, aggrRollUp[2]);
					}
				}
			}
		}
	}
	
	/**
	 * Set the RSAPI information for a body item
	 */
	protected void setRSAPI(IXQEQueryNode tnode, MixedDMRRelUtil.MixedDMRRelParam param, 
			V5QueryResultDefinition qrd, V5ValueSet valueSet, String itemName)
	{
		// The RSAPI node is the 401005 ancestor of the query result definition; the edge and row
		// set names locate the item within it.
		IXQEQueryNode rsapiNode = 
			qrd.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		V5Edge edge = (V5Edge)valueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
		String edgeName = (String)edge.getPropertyValue("name");
		String rowsetName = valueSet.getNameProperty();
		RSAPIDataItem item = TabStreamUtil.getRSAPIDataItemByName(
				rsapiNode, edgeName, rowsetName, itemName);
		// No RSAPI item found leaves the t node unchanged.
		if (item != null)
			tnode.setPropertyValue("rsapiItem", item);
	}
	
	/**
	 * Check whether the relationalOlapDecoration node can be wrapped to a property.
	 * This is done by checking the node types of its parent and grandparent.
	 */
	protected boolean checkTNodeForProperty(IXQEQueryNode tnode)
	{
		// A t node qualifies for a property only when its parent has type 101003 and its
		// grandparent 101009.
		IXQEQueryNode parent = tnode.getParent();
		if (parent.getType() != V5NodeTypeEnum.DATAITEM)
			return false;
		parent = parent.getParent();
		if (parent.getType() != V5NodeTypeEnum.SELECTION)
			return false;
		return true;
	}
	
	/** Get the value sets in the V5 query that have un-processed t nodes
	 *  in the body sort
	 */
	protected ArrayList<V5ValueSet> getV5ValueSetsWithUnResolvedTNodeInGroupBodySort(
			IXQEQueryNode node)
	{
		ArrayList<V5ValueSet> r = new ArrayList<V5ValueSet>();
		V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
		V5Query query = qrd.getV5Query();
		V5Selection selection = query.getV5Selection(); 
		IXQEQueryNode[] valueSets = 
			node.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
		for(IXQEQueryNode vs: valueSets)
		{
			String refDataItem = ((V5ValueSet)vs).getRefDataItemProperty();
			// Value sets with no referenced data item have no body sort to check.
			if (refDataItem == null)
				continue; // has no data item under it
			TreeSet<String> itemsInBodySort = new TreeSet<String>();
			TabStreamUtil.collectItemsInGroupBodySort((V5ValueSet)vs, itemsInBodySort);
			
			boolean hasUnResolvedTNodes = false;
			for(Iterator<String> iter = itemsInBodySort.iterator();iter.hasNext();)
			{
				String prop = iter.next();
				V5DataItem v5DataItem = selection.getDataItemByRefName(prop);
				IXQEQueryNode[] tnodes = 
					v5DataItem.getDescendantsOfType(
							LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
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
				// One unresolved t node is enough to select this value set.
				if (hasUnResolvedTNodes)
					// if a value set has one data item that has t node that is not resolved
					// then break.
					break;
			}
			if (hasUnResolvedTNodes)
				r.add((V5ValueSet)vs);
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
			ArrayList<V5ValueSet> vs = 
				getV5ValueSetsWithUnResolvedTNodeInGroupBodySort(node);
			status = !vs.isEmpty();
		}
		if (status)
			traceNodeCondition(status, 
					"need to set TNode information on the group body sort.",
					trace);
		else
			traceNodeCondition(status, 
				"don't set TNode information on the group body sort.",
				trace);
		return status;
	}
	
}
