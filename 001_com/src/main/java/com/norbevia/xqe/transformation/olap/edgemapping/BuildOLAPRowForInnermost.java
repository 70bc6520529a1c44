package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;

import java.util.ArrayList;
import java.util.List;

/**
 * <P>
 * This transformation builds a OLAPRow node for an innermost CogMDXGroup.
 * </P>
 */
public class BuildOLAPRowForInnermost extends Transformation
{
	/** Constructor */
	public BuildOLAPRowForInnermost()
	{
		super();
		mName = "This transformation builds an OLAPRow node for an innermost CogMDXGroup.";
		mPassNumbers = new int[] { 35 };
		// CogMDXGroup and CogMDXReportSummary
		mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
	}

	/**
	 * Applies the transformation.
	 * 
	 * @param aNode the target query node.
	 * @param aPlanningEnvironment the planning environment.
	 */
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
	{
		CogMDXGroup targetMDXGroup;
		MDXEdge mdxEdge;
		EdgeElementFactory edgeElementFactory;

		targetMDXGroup = (CogMDXGroup) aNode;
		mdxEdge = (MDXEdge) targetMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		edgeElementFactory = aPlanningEnvironment.getEdgeElementFactory();

		List<RSAPIDataItem> rsapiDataItemList = targetMDXGroup.getRSAPIDataItemList();
		// A null list means the group has no data items of its own; any other such group is an
		// internal error.
		if (rsapiDataItemList == null)
		{
			// without rsapi data items the target must be a hierarchy normalization group or a normalization/filler measure
			if ( (!BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(targetMDXGroup)) &&
				(!BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(targetMDXGroup)) &&
				(!CalcMemberReferencePrefixes.isNormalizationMeasure(targetMDXGroup.getChild(0))) &&
				(!CalcMemberReferencePrefixes.isFillerMeasure(targetMDXGroup.getChild(0))))
			{
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "rsapiDataItemList == null");
			} // if ()

			 // construct an AbstractOLAPColumn for the target set
			 AbstractOLAPColumn abstractOLAPColumn = BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(targetMDXGroup, mdxEdge, edgeElementFactory);

			 // construct a OLAPRow and add the above AbstractOLAPColumn to it
			 OLAPRow abstractOLAPRow = (OLAPRow) edgeElementFactory.createEdgeElementByType(0);
			 abstractOLAPRow.addColumn(abstractOLAPColumn, false);

			 // associate the above OLAPRow to the target CogMDXGroup
			 targetMDXGroup.setAbstractOLAPRow(abstractOLAPRow);

			// a row under a non-detail group body value needs a remove action
			CogMDXGroup ancestorCogMDXGroup = ((CogMDXGroup) targetMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP));
			if ((ancestorCogMDXGroup != null) && (ancestorCogMDXGroup.isNonDetailGroupBodyValue()))
			{
				abstractOLAPRow.addRemoveAction(edgeElementFactory);
			}
		} // if ()
		else
		{
			// iterate over the RSAPIDataItems and construct an AbstractOLAPRow for each
			for (RSAPIDataItem rsapiDataItem : rsapiDataItemList)
			{
				// construct a new OLAPRow
				OLAPRow abstractOLAPRow = (OLAPRow) edgeElementFactory.createEdgeElementByType(0);

				// construct a AbstractOLAPColumn for each rsapiDataItem
				int rsapiDataItemPosition = rsapiDataItemList.indexOf(rsapiDataItem);
				BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(2, targetMDXGroup, mdxEdge, edgeElementFactory, rsapiDataItemPosition, rsapiDataItem,
						abstractOLAPRow);

				// construct a AbstractOLAPColumn for each hierarchy projected by the set alias reference of a report summary
				if ((targetMDXGroup.getNumberChildren() > 1) && (targetMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) &&
					(targetMDXGroup.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE))
				{
					AbstractMDXSet abstractMDXSetSAR = (AbstractMDXSet) targetMDXGroup.getChild(1);
					List<IHierarchy> projectedHierarchies = abstractMDXSetSAR.getHierarchyInfo().getProjectedHierarchies();
					for (IHierarchy iHierarchy : projectedHierarchies)
					{
						// construct a AbstractOLAPColumn for each hierarchy
						AbstractOLAPColumn abstractOLAPColumn = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);
						abstractOLAPColumn.setHierarchy(iHierarchy);
						abstractOLAPColumn.addRule(iHierarchy, 0);

						// the aTuplePosition is the position of the hierarchy within the edge
						int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(iHierarchy);
						abstractOLAPColumn.setTuplePosition(aTuplePosition);

						abstractOLAPColumn.setAbstractMDXSetProperties(abstractMDXSetSAR);

						// add the current AbstractOLAPColumn to the current AbstractOLAPRow
						abstractOLAPRow.addColumn(abstractOLAPColumn, true);
					}
				}

				IXQEQueryNode ancestorMDXSetAliasDefinition = targetMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION);
				// Applies when the target sits inside a set alias definition whose parent is a
				// crossjoin with a default member set as its second child; that set's hierarchy
				// gets a remove column, and the set keeps a back reference to the column.
				if ( (ancestorMDXSetAliasDefinition != null) && (ancestorMDXSetAliasDefinition.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
						&& (BuildXOLAPEdgeMappingUtilities.isDefaultMemberSet((AbstractMDXSet) ancestorMDXSetAliasDefinition.getParent().getChild(1))))
				{
					// the hierarchy for the default member needs to be removed
					AbstractOLAPColumn abstractOLAPColumn = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);
					AbstractMDXSet defaultMemberSet = (AbstractMDXSet) ancestorMDXSetAliasDefinition.getParent().getChild(1);
					IHierarchy iHierarchy = defaultMemberSet.getHierarchyInfo().getProjectedHierarchy(0);

					// Rule 3 marks the column as one whose hierarchy is removed from the row; the
					// remove action is attached to the column, not to the row.
					abstractOLAPColumn.setHierarchy(iHierarchy);
					abstractOLAPColumn.addRule(iHierarchy, 3);
					abstractOLAPColumn.addRemoveAction(edgeElementFactory);

					// the aTuplePosition is the position of the hierarchy within the edge
					int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(iHierarchy);
					abstractOLAPColumn.setTuplePosition(aTuplePosition);

					abstractOLAPColumn.setAbstractMDXSetProperties(defaultMemberSet);
					defaultMemberSet.setAbstractOLAPColumn(abstractOLAPColumn);

					// add the current AbstractOLAPColumn to the current AbstractOLAPRow
					abstractOLAPRow.addColumn(abstractOLAPColumn, true);
				} // if ()
				else
				{
					// Otherwise, a column is built only when the first child of the target's set
					// is a node of type 1069 with exactly two children and a default member as its
					// second child; that member's hierarchy is removed the same way.
					AbstractMDXSet targetMDXSet = (AbstractMDXSet) targetMDXGroup.getChild(0);
					if ( (targetMDXSet.getType() == OLAPNodeTypeEnum.MDX_SET) && 
						(targetMDXSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE) &&
						(targetMDXSet.getChild(0).getNumberChildren() == 2) &&
						(targetMDXSet.getChild(0).getChild(1).getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER))
					{
						// the hierarchy for the default member needs to be removed
						AbstractOLAPColumn abstractOLAPColumn = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);
						MDXDefaultMember mdxDefaultMember = (MDXDefaultMember) targetMDXSet.getChild(0).getChild(1);
						IHierarchy iHierarchy = mdxDefaultMember.getHierarchy();

						abstractOLAPColumn.setHierarchy(iHierarchy);
						abstractOLAPColumn.addRule(iHierarchy, 3);
						abstractOLAPColumn.addRemoveAction(edgeElementFactory);

						// the aTuplePosition is the position of the hierarchy within the edge
						int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(iHierarchy);
						abstractOLAPColumn.setTuplePosition(aTuplePosition);

						abstractOLAPColumn.setAbstractMDXSetProperties(targetMDXSet);

						// add the current AbstractOLAPColumn to the current AbstractOLAPRow
						abstractOLAPRow.addColumn(abstractOLAPColumn, true);
					} // if ()

				} // if ...else ()
			} // for()
		} // if ...else ()
	}

	/**
	 * Tests the query conditions for the target node
	 * 
	 * @param aNode the target query node.
	 * @param aPlanningEnvironment the planning environment.
	 */
	public boolean passesQueryCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
	{
		XQETrace XQETrace = aPlanningEnvironment.getTrace();
		CogMDXGroup targetNode = (CogMDXGroup) aNode;

		MDXEdge mdxEdge = (MDXEdge) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		if (mdxEdge == null)
		{
			traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", XQETrace);
			return false;
		}

		if (mdxEdge.getXOLAPEdgeMapping() == null)
		{
			traceQueryCondition(false, "The target's ancestor MDXEdge has not yet an associated XOLAPEdgeMapping.", XQETrace);
			return false;
		}

		// this function was applied already
		if (targetNode.getAbstractOLAPColumnList() != null)
		{
			traceNodeCondition(false, "This transformation was applied already.", XQETrace);
			return false;
		}

		// the target is the first child of a crossjoin
		if ( (targetNode.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) && (targetNode.getParent().getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_GROUP) &&
				(targetNode.getParent().getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_GROUP))
		{
			traceQueryCondition(false, "The target CogMDXGroup is the first child of an MDXCrossjoin.", XQETrace);
			return false;
		}

		// the target is within an MDXOrder nesting measures
		if (BuildXOLAPEdgeMappingUtilities.isOrderedNestingMeasures(targetNode))
		{
			traceQueryCondition(false, "The target CogMDXGroup is withing an MDXOrder nesting measures.", XQETrace);
			return false;
		}

		// the target is not a simple crossjoin (total or subtotal)
		boolean isSimpleTotalSubtotal = (targetNode.getNumberChildren() > 1) && ((targetNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) && 
				(targetNode.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE));
		if ((targetNode.getNumberChildren() > 1) && (!isSimpleTotalSubtotal))
		{
			traceQueryCondition(false, "The target CogMDXGroup is nesting a set.", XQETrace);
			return false;
		}

		// the target set is not projected by its ancestor MDXEdge
		if ((mdxEdge != null) && (!mdxEdge.isProjectedDescendant(targetNode)))
		{
			traceQueryCondition(false, "The target CogMDXGroup is not projected by its ancestor MDXEdge node.", XQETrace);
			return false;
		}

		// ragged compensation
		if (targetNode.isRaggedCompensation())
		{
			MDXCrossjoin ragCompCrossjoin = (MDXCrossjoin) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);

			if (ragCompCrossjoin != null)
			{
				AbstractMDXSet abstractMDXSet = (AbstractMDXSet) ragCompCrossjoin.getChild(0);
				if (abstractMDXSet.isProjectedDescendant(targetNode))
				{
					traceQueryCondition(false, "The target CogMDXGroup is within a ragged compensation.", XQETrace);
					return false;
				}
			}
		}

		String traceMessage;
		traceMessage = "The detail set for this CogMDXReportSummary has not an AbstractOLAPColumn and an AbstractOLAPRow.";

	   // a report summary needs its detail group to have a column that belongs to a row
	   if (targetNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
	   {
		  CogMDXReportSummary reportSummary = (CogMDXReportSummary)targetNode;
		  IXQEQueryNode detailExprTmp = reportSummary.getDetailExpr();
		  if(
			  (detailExprTmp!=null) &&
			  (detailExprTmp.getType() == OLAPNodeTypeEnum.COGMDX_GROUP )
		   )
		  {
			CogMDXGroup detailExpr = (CogMDXGroup)detailExprTmp;
			 AbstractOLAPColumn abstractOLAPColumn = detailExpr.getFirstAbstractOLAPColumn();
			 // otherwise look for a projected nested group on the same hierarchy that has a background column
			 if ( abstractOLAPColumn == null )
			 {
				IHierarchy tailExprHierarchy = detailExpr.getFirstSetHierarchy();
				List<IXQEQueryNode> descendants = detailExpr.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);
				for (IXQEQueryNode descendant: descendants)
				{
					CogMDXGroup descendantCogMDXGroup = (CogMDXGroup)descendant;
					if (tailExprHierarchy.equals(descendantCogMDXGroup.getFirstSetHierarchy()) &&
						detailExpr.isProjectedDescendant(descendantCogMDXGroup)
						)
					{
						abstractOLAPColumn = descendantCogMDXGroup.getFirstAbstractOLAPColumn();
						if (abstractOLAPColumn != null && abstractOLAPColumn.doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE))
						{
							break;
						}
						abstractOLAPColumn = null;
					}
				}
			 }
														
			 // A column that exists but has no parent row still blocks the summary.
			 if ( abstractOLAPColumn == null || abstractOLAPColumn.getParentRow() == null)
			 {
				traceQueryCondition(false, traceMessage, XQETrace);
				return false;
			 }
		  }
	   }

		if(isSummaryProjectingMultiHierarchyTuple(targetNode))
		{
			traceQueryCondition(false, "Target CogMDXGroup projects a tuple of multiple hierarchies", XQETrace);
			return false;
		}



		traceNodeCondition(true, "This transformation is applicable.", XQETrace);
		return true;
	} // passesQueryCondition()

	/**
	 * True only for a report summary whose first child is a 1039 set made up entirely of 1069
	 * children, at least one of which has more than one child. A mixed child list always gives
	 * false.
	 */
	public static boolean isSummaryProjectingMultiHierarchyTuple(CogMDXGroup targetNode)
	{
		if(targetNode.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) return false;
		boolean ans = false;
		AbstractMDXSet mdxSet = (AbstractMDXSet)targetNode.getChild(0);
		if(mdxSet.getType()==OLAPNodeTypeEnum.MDX_SET)
		{
			IXQEQueryNode[] children = mdxSet.getChildrenOfType(OLAPNodeTypeEnum.MDX_TUPLE);
			if(children.length == mdxSet.getNumberChildren())
			{
				for(IXQEQueryNode child : children)
				{
					if(child.getNumberChildren() > 1) ans=true;
				}
			}
		}
		
		return ans;
	}

	/**
	 * Tests the node conditions for the target node.
	 * 
	 * @param aNode the target query node.
	 * @param aPlanningEnvironment the planning environment.
	 */
	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
	{
		XQETrace XQETrace = aPlanningEnvironment.getTrace();
		CogMDXGroup targetNode = (CogMDXGroup) aNode;
		AbstractMDXSet targetMDXSet = (AbstractMDXSet) targetNode.getChild(0);

		// the target set is an empty set
		if (targetMDXSet.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
		{
			traceNodeCondition(false, "The target CogMDXGroup projects an empty set.", XQETrace);
			return false;
		}

		// do not apply the transformation if there is a nested level calculation
		List<MDXCalculatedMemberReference> nestedLevelCalculations = new ArrayList<MDXCalculatedMemberReference>();

		// compute the target hierarchy; this is the hierarchy whose level will be used for the nested calculations
		 IHierarchy targetHierarchy = targetNode.getHierarchyInfo().getProjectedHierarchy(0);
		int result = BuildXOLAPEdgeMappingUtilities.findNestedLevelCalculations(targetMDXSet, nestedLevelCalculations, targetHierarchy);
		if (result == 1)
		{
			traceNodeCondition(false, "The target CogMDXGroup projects a nested level calculation.", XQETrace);
			return false;
		}

		// The target set is not projected
		String traceMessage;
		if (isNotProjectedWithinHeadSuppression(targetNode))
		{
			traceMessage = "The target CogMDXGroup is not projected.";
			traceNodeCondition(false, traceMessage, XQETrace);
			return false;
		} // if ()

		String msg = "The transformation is applicable.";
		traceNodeCondition(true, msg, XQETrace);
		return true;
	}

	/**
	 * Returns false when there is no head suppression ancestor, or when that ancestor projects the
	 * target. Otherwise it returns false only if some enclosing set alias definition has a
	 * reference projected by the edge that is either outside a report summary or projected by the
	 * summary's first child.
	 */
	public static boolean
	isNotProjectedWithinHeadSuppression(CogMDXGroup targetNode)
	{
	// gather the ancestor TNodeApplyHeadSuppression node corresponding to the target node
		TNodeApplyHeadSuppression applyHeadSuppression = (TNodeApplyHeadSuppression)targetNode.getAncestorOfType(OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION);
		if ((applyHeadSuppression != null) && (!applyHeadSuppression.isProjectedDescendant(targetNode)))
		{
			  // gather the MDXSetAliasDefinition ancestors
			  IXQEQueryNode ancestorMDXSetAliasDefinition[] = targetNode.getAncestorsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION);
			  // Under head suppression, a target that is not projected and has no alias definition
			  // above it is treated as not projected.
			  if ((ancestorMDXSetAliasDefinition == null) || (ancestorMDXSetAliasDefinition.length == 0))
			  {
				  return true;
			  }

			 for (IXQEQueryNode axmdxSetAliasDefinition : ancestorMDXSetAliasDefinition)
			  {
				  // A null entry ends the search with "not projected", even if later definitions
				  // would qualify.
				  if (axmdxSetAliasDefinition == null)
				  {
					  return true;
				  }

				  MDXSetAliasDefinition mdxSetAliasDefinition = (MDXSetAliasDefinition) axmdxSetAliasDefinition;
				  // The edge is not checked for null. A target under head suppression with alias
				  // ancestors is assumed to lie under an edge.
				  MDXEdge mdxEdge = (MDXEdge) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

				  // iterate over the set alias references in search for SARs projected by the edge; if found one, the target is projected
				  List<MDXSetAliasReference> setAliasReferences = mdxSetAliasDefinition.getSetAliasRefs();
				  for (MDXSetAliasReference setAliasReference : setAliasReferences)
				  {
					  // found one projected SAR
					  if (mdxEdge.isProjectedDescendant(setAliasReference))
					  {
						  // gather the CogMDXReportSummary ancestor corresponding to this SAR
						  CogMDXReportSummary cogMDXReportSummary = (CogMDXReportSummary) setAliasReference.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);

						  // if no CogMDXReportSummary could be found or its first child projects the SAR, then the target is projected
						  if ((cogMDXReportSummary == null) || (((AbstractMDXSet) cogMDXReportSummary.getChild(0)).isProjectedDescendant(setAliasReference)))
						  {
							  return false;
						  }

					  } // if ()

				  } // for ()

			  } // for ()

		 return true;
		} // if ()
		return false;
	
	}


}
