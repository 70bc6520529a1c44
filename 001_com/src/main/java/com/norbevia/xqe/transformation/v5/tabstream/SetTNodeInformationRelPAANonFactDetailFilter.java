/*
 * Resolves the unwrapped t nodes of a detail filter flagged as mixed DMR/relational. apply clears
 * the flag, then sorts each unwrapped t node into a fact (wrap type 0), a non-fact matched by
 * getExistingLevelOrProperty, or an unmatched non-fact. With no facts and no matched non-facts,
 * the filter drops post auto aggregation, becomes a DMR slicer, warns about any unmatched non-fact
 * and extracts the unwrapped t nodes. An unmatched non-fact beside facts or matched non-facts
 * raises an exception. Otherwise each matched non-fact is pointed at the matched property or at
 * its level's LEVELKEY property, and unsupported expressions in the filter are converted.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;

/**
 * Process the relationalOlapDecoration nodes in the detail filter of 
 * a relational PAA source. 
 * Non-facts that match an existing level or property are wrapped to that
 * property (or to the level's LEVELKEY property).
 * If there are neither facts nor projected non-facts, the filter is made
 * non PAA and the unprocessed t nodes are extracted.
 *
 */
public final class SetTNodeInformationRelPAANonFactDetailFilter extends Transformation
{
	public SetTNodeInformationRelPAANonFactDetailFilter()
	{
		mName = "Set TNode Information in relational PAA detail filter using non fact item.";
		mPassNumbers = new int[] 
		                {
                            22
		                };
		mTypes = new int[]
		{
			V5NodeTypeEnum.DETAILFILTER
		};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5DetailFilter detailFilter = (V5DetailFilter) node;
		// Cleared first, so passesNodeCondition returns false for this filter after apply, even
		// when apply returns early or throws.
		detailFilter.setMixedDMRRelational(null);
		MixedDMRRelUtil.MixedDMRRelParam param = MixedDMRRelUtil.createParam();
		param.env = environment;
		param.factory = environment.getNodeFactory();
		// The filter's parent must be a V5Query; its selection goes into param for every
		// MixedDMRRelUtil call below.
		param.selection = ((V5Query)node.getParent()).getV5Selection();
		MixedDMRRelUtil.collectWrappedMeasuresAndLevels(param);
		
		IXQEQueryNode[] tnodes = 
			node.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
		ArrayList<RelationalOlapDecorationNode> facts = new ArrayList<RelationalOlapDecorationNode>();
		ArrayList<RelationalOlapDecorationNode> projectedNonFacts = new ArrayList<RelationalOlapDecorationNode>();
		// Kept parallel to projectedNonFacts: entry i is the level or property matched by
		// projectedNonFacts.get(i).
		ArrayList<RelationalOlapDecorationNode> projectedLevelOrProp = new ArrayList<RelationalOlapDecorationNode>();
		ArrayList<RelationalOlapDecorationNode> nonProjectedNonFacts = new ArrayList<RelationalOlapDecorationNode>();
		
		for (IXQEQueryNode tnode : tnodes)
		{
			RelationalOlapDecorationNode relOLAPDeco = 
				(RelationalOlapDecorationNode)tnode;
			Integer tp = relOLAPDeco.getWrapType();
			if (tp != null)
				continue; // this t node has been processed before
			
			String[] aggrRollUp = new String[3];
			tp = MixedDMRRelUtil.getWrapType(relOLAPDeco, param, aggrRollUp);

			// Facts are only collected for the decisions below; nothing in this method wraps them.
			if (tp.intValue() == 0)
				facts.add(relOLAPDeco);
			else
			{
				RelationalOlapDecorationNode levelOrProperty = 
					MixedDMRRelUtil.getExistingLevelOrProperty(param, relOLAPDeco);
				if (levelOrProperty != null)
				{
					projectedNonFacts.add(relOLAPDeco);
					projectedLevelOrProp.add(levelOrProperty);
				}
				else
					nonProjectedNonFacts.add(relOLAPDeco);
			}
		}
		// For example, a filter whose only unwrapped t nodes have no matching level or property
		// lands here, and so does one with no unwrapped t nodes at all.
		if (projectedNonFacts.isEmpty() && facts.isEmpty())
		{
			// we will convert the detail filter to be non PAA.
		    V5DetailFilter filter = (V5DetailFilter)node;
			filter.setPropertyValue("postAutoAggregation", Boolean.FALSE);
			filter.setPropertyValue("dmrSlicer", Boolean.TRUE);

			// The warning shows the formatted text of the first unmatched non-fact's child only.
			if (!nonProjectedNonFacts.isEmpty())
			{
				StringBuilder expStr = new StringBuilder();
				nonProjectedNonFacts.get(0).getChild(0).writeFormattedText(expStr);
				int aSeverity = 1;
				environment.getResponseMessageFolder().appendPlanningResponseMessage(
						new ResponseMessage (aSeverity, 
						ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
						XQEMessageKeys.WRN_PAADetailFilterNonFactNonProj, expStr.toString()));				
			}
			for (IXQEQueryNode tnode : tnodes)
			{
				RelationalOlapDecorationNode relOLAPDeco = 
					(RelationalOlapDecorationNode)tnode;
				Integer tp = relOLAPDeco.getWrapType();
				// Only t nodes still without a wrap type are extracted; ones wrapped by earlier
				// passes stay.
				if (tp == null)
					tnode.extract();
			}
			return; // there is no fact and no projected non fact
		}
		// Past the early return, facts or matched non-facts are always present, so any unmatched
		// non-fact ends in this exception.
		if (!nonProjectedNonFacts.isEmpty() && 
			(!projectedNonFacts.isEmpty() || !facts.isEmpty()))
		{
			StringBuilder expStr = new StringBuilder();
			nonProjectedNonFacts.get(0).getChild(0).writeFormattedText(expStr);
			throw new XQEOlapUnsupportedQueryException
				(XQEMessageKeys.PLN_PAADetailFilterNonFactNonProjAndFact, 
						expStr.toString());
		}
		for (int i = 0; i<projectedNonFacts.size(); i++)
		{
			RelationalOlapDecorationNode nonFact = projectedNonFacts.get(i);
			RelationalOlapDecorationNode levelOrProperty = projectedLevelOrProp.get(i);
			Integer tp = levelOrProperty.getWrapType();
			// Every matched non-fact gets wrap type 2, whatever the type of its match.
			nonFact.setWrapType(new Integer(2));
			// A match of type 2 lends its wrap name and owner directly, and the non-fact's own
			// children are detached.
			if (tp.intValue() == 2)
			{
				// we just reuse the same level or level property name
				nonFact.setWrapRefObjectName(levelOrProperty.getWrapName());
				nonFact.setWrapOwnerName(levelOrProperty.getWrapOwnerName());
				nonFact.detachChildren();
			}
			else 
			{ // it is a level, use its LEVELKEY property
				String levelName = levelOrProperty.getWrapName();
				RelationalOlapDecorationNode prop = 
					MixedDMRRelUtil.getLevelProperty(param, levelName, "LEVELKEY");
				// When no LEVELKEY property is wrapped for the level yet, the non-fact itself is
				// wrapped as that level's LEVELKEY property.
				if (prop == null)
					MixedDMRRelUtil.wrapToLevelProperty(nonFact, param, levelName, "LEVELKEY", "LEVELKEY");
				else
				{
					nonFact.setWrapRefObjectName(prop.getWrapName());
					nonFact.setWrapOwnerName(prop.getWrapOwnerName());
					nonFact.detachChildren();
				}
			}
		} 
		// Reached only on the wrapping path, after every matched non-fact is resolved.
		MixedDMRRelUtil.convertOLAPUnsupportedExpr(param.factory, node);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, 
			PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		Boolean b = ((V5DetailFilter)node).isMixedDMRRelational();
		// The condition rests only on the filter's mixed flag, which apply clears.
		status = (b != null && b);
		
		if (status)
			traceNodeCondition(status, 
				"need to set TNode information in relational PAA detail filter.",
				trace);
		else
			traceNodeCondition(status, 
				"don't set TNode information in relational PAA detail filter.",
				trace);
		return status;
	}

}
