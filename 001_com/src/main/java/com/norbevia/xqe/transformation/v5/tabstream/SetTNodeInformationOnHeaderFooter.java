/*
 * Wraps the still-unwrapped relational OLAP decoration (t) nodes in data items that group headers
 * and footers reference, for a query result flagged as mixed DMR/relational. passesNodeCondition
 * and apply both use getDataItemsInV5HeaderFooterWithUnResolvedTNode, which returns each
 * referenced data item holding at least one t node without a wrap type. apply asks MixedDMRRelUtil
 * for each such t node's wrap type, wraps type 0 as a measure and any other type as a new or
 * existing level, and for some measures sets an RSAPI data item tied to the enclosing value set
 * and to header versus footer.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

/**
 * Get all the data items in v5 query result header footer, 
 * and process t nodes in them:
 * 
 * For those t nodes that haven't been processed before, this transformation will 
 *  1. set the wrap type information on them;
 *  2. wrap them to measure or level;
 *  3. set the RSAPI data item on measure t nodes where required.
 *
 */
public final class SetTNodeInformationOnHeaderFooter extends Transformation
{
	/**
	 * Runs in pass 20 and is offered only query result definition nodes.
	 */
	public SetTNodeInformationOnHeaderFooter()
	{
		mName = "Set TNode Information on header footer.";
		mPassNumbers = new int[] 
		{
			20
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
		// One param object carries the environment, node factory and selection into every
		// MixedDMRRelUtil call below, once collectWrappedMeasuresAndLevels has run on it.
		MixedDMRRelUtil.MixedDMRRelParam param = MixedDMRRelUtil.createParam();
		param.env = environment;
		param.factory = environment.getNodeFactory();
		param.selection = query.getV5Selection(); 
		MixedDMRRelUtil.collectWrappedMeasuresAndLevels(param);
		
		// Filled in step with str: headerfooter.get(i) is the header or footer whose reference
		// produced str.get(i), so a data item referenced from two headers or footers appears
		// twice.
		ArrayList<IXQEQueryNode> headerfooter = new ArrayList<IXQEQueryNode>();
		ArrayList<V5DataItem> str = getDataItemsInV5HeaderFooterWithUnResolvedTNode(
				qrd, headerfooter);
		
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
				// A t node already wrapped, for example on an earlier visit of the same data item
				// from another header or footer, still gets an RSAPI data item for this header or
				// footer when its type is 0 and it carries multiRsapiItems.
				if (tp != null)
				{ // this t node has been processed before
					if (tp.intValue() == 0 && relOLAPDeco.getPropertyValue("multiRsapiItems") != null)
					{
						int t = 0;
						 
						// 101052 is a header, anything else a footer
						if (headerfooter.get(i).getType() == V5NodeTypeEnum.GROUPFOOTER)
							t = 1;
						V5ValueSet vs = 
							(V5ValueSet)
							headerfooter.get(i).getAncestorOfType(V5NodeTypeEnum.VALUESET);
						MixedDMRRelUtil.setRSAPIDataItem(relOLAPDeco,
							qrd, vs, item.getNameProperty(),t);							
					}
				}
				else
				{
					String[] aggrRollUp = new String[3];
					tp = MixedDMRRelUtil.getWrapType(relOLAPDeco, param, 
							aggrRollUp);
					// Type 0 goes to wrapToMeasure with aggrRollUp as getWrapType filled it; any
					// other type goes to wrapToNewOrExistLevel with aggrRollUp[2].
					if (tp.intValue() == 0)
					{
						// The RSAPI data item is set only when the wrapped child has
						// wrapValueSummary equal to Boolean.TRUE and the t node sits directly
						// under the data item, and this happens before wrapToMeasure runs.
						if (relOLAPDeco.getChild(0).getPropertyValue("wrapValueSummary") == Boolean.TRUE
								&& relOLAPDeco.getParent() == item)
						{
							int t = 0;
							 
							// t is 1 for a group footer and 0 for a group header, and is passed to
							// setRSAPIDataItem together with the enclosing value set.
							if (headerfooter.get(i).getType() == V5NodeTypeEnum.GROUPFOOTER)
								t = 1;
							V5ValueSet vs = 
								(V5ValueSet)
								headerfooter.get(i).getAncestorOfType(V5NodeTypeEnum.VALUESET);
							MixedDMRRelUtil.setRSAPIDataItem(relOLAPDeco,
									qrd, vs, item.getNameProperty(),t);							
						}
					
						MixedDMRRelUtil.wrapToMeasure(relOLAPDeco, param, aggrRollUp);
					}
					else
						MixedDMRRelUtil.wrapToNewOrExistLevel(
							relOLAPDeco, param, aggrRollUp[2]);
				}
			}
		}
	}

	/** 
	 * Get the data items in the V5 query that have un-processed t nodes
	 */
	protected ArrayList<V5DataItem> getDataItemsInV5HeaderFooterWithUnResolvedTNode(
			IXQEQueryNode node, ArrayList<IXQEQueryNode> headerfooter)
	{
		ArrayList<V5DataItem> r = new ArrayList<V5DataItem>();
		V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
		V5Query query = qrd.getV5Query();
		V5Selection selection = query.getV5Selection(); 
		int[] types = new int[]
		{                      
		V5NodeTypeEnum.GROUPFOOTER,
		V5NodeTypeEnum.GROUPHEADER };
		// Both group header and group footer nodes are collected; only their direct data item
		// reference children are followed.
		IXQEQueryNode[] headerFooters = node.getDescendantsOfTypes(types, false);
	
		for(IXQEQueryNode hf: headerFooters)
		{
			IXQEQueryNode[] refs = hf.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
			for(IXQEQueryNode ref : refs)
			{
				V5DataItemRef v5DataItemRef = (V5DataItemRef)ref;
				V5DataItem v5DataItem = selection.getDataItemByRefName(v5DataItemRef.getDataItemRefProperty());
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
				{
					r.add(v5DataItem);
					// passesNodeCondition passes null here because it needs only the data items.
					if (headerfooter != null)
						headerfooter.add(hf);
				}
			}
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
		// A missing mixed flag counts as false, and then the header and footer scan is skipped.
		boolean status = (b != null && b);
		
		if (status)
		{
			ArrayList<V5DataItem> str = 
				getDataItemsInV5HeaderFooterWithUnResolvedTNode(node, null);
			status = !str.isEmpty();
		}
		if (status)
			traceNodeCondition(status, 
					"need to set TNode information on the headers footers.",
					trace);
		else
			traceNodeCondition(status, 
				"don't set TNode information on the headers footers.",
				trace);
		return status;
	}
}
