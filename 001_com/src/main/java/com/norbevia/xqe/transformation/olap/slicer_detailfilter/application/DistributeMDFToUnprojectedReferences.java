package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleRefHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.ReplaceTNodeTrueFalse;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * Distributes a <code>TNodeMDFOnSingleRefHierarchy</code> to the tuples and sets
 * of the query that project the filtered hierarchy.
 */
public final class DistributeMDFToUnprojectedReferences extends Transformation
{

	/** The <code>String</code> key for the property that will be attached to a distributed <code>TNodeMDFOnSingleRefHierarchy</code> indicating the transformation has been applied. */
	public final static String PROPERTY_TRANSFORMATION_APPLIED = "DistributeMDFToUnprojectedReferences";

	/**
	 * Node types this transformation distributes the filter to; the same list as the sibling ORd
	 * transformation plus 1051, 1074, 1014 and 1148.
	 */
	private int[] targetSetTypes = {OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.MDX_MEMBERS, OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_ANCESTORS, OLAPNodeTypeEnum.MDX_ASCENDANTS, OLAPNodeTypeEnum.MDX_PERIODSTODATE, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_LASTPERIODS, OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, OLAPNodeTypeEnum.MDX_BASE_SET};
	
	public DistributeMDFToUnprojectedReferences()
	{
		mName = "Distribute MDF to Unprojected Referneces.";
		mPassNumbers = new int[]{18};
		mTypes = new int[]{OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY};
	}
	
	/**
	 * Marks the filter node as applied once distribution finishes, so passesNodeCondition refuses
	 * to run it again on the same node.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		TNodeMDFOnSingleRefHierarchy tNodeMDF = (TNodeMDFOnSingleRefHierarchy)node;
		IXQENodeFactory factory = env.getNodeFactory();
		IXQEQueryNode detailFilterNode = tNodeMDF.getChild(0);
		
		// The second child of the detail filter is the filter's own set; its level info drives
		// both the projected hierarchy and the level comparison for tuples.
		AbstractMDXSet targetSet = (AbstractMDXSet)detailFilterNode.getChild(1);
		MDXLevelInfo levelInfo = targetSet.getLevelInfo();
		MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// An empty-set filter (type 1145) selects nothing, so the whole query is cleared and a
		// warning is raised instead of distributing anything.
		if(targetSet.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
		{
			MDXQuery context = (MDXQuery)tNodeMDF.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);			
			ReplaceTNodeTrueFalse.clearQuery(factory, context);
			AddAggrForSLOnProjHierToSlicer.emptySetInFilteringExpressionWarning(env, tNodeMDF.getOriginalExpression());
		}
		else{
			// Only the first projected hierarchy of the filter set is used as the hierarchy to
			// match against tuples and sets.
			IHierarchy hier = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
			IXQEQueryNode[] tuples = query.getDescendantsOfType(OLAPNodeTypeEnum.MDX_TUPLE, false);
			
			// Sets are collected before any tuple is changed; tuples gain calculated members
			// below, which does not alter this list.
			List<AbstractMDXNode> targetSets = query.getDescendantsOfTypes(
					targetSetTypes, true, true, true, true, false);
			
			for(IXQEQueryNode tuple : tuples)
				updateTuple((MDXTuple)tuple, tNodeMDF, levelInfo, hier, factory);
			
			boolean validTargetSet;
	        for(AbstractMDXNode targetSet2 : targetSets)
	        {
	        	// Empty sets are skipped because there is nothing to filter in them.
	        	if(((AbstractMDXSet)targetSet2).isEmpty())
					continue;
	        	
	        	// Named set references are only filtered when they point to a database named set;
	        	// other references are reached through their own definitions.
	        	if(targetSet2.isOfCategory(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) &&
	        		(!(((MDXNamedSetReference)targetSet2).getDefinition().getDBNamedSet())))
        			continue;
        		
        		//Don't apply to sets inside database named set definitions
        		MDXNamedSetDefinition namedSetDefNode = (MDXNamedSetDefinition)targetSet2.getAncestorOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
        		if(namedSetDefNode != null && namedSetDefNode.getDBNamedSet())
        			continue;
        		
        		// The same validity test as the pre-MDX filtering distribution, so both
        		// transformations agree on which sets may carry a filter.
        		validTargetSet = DistributeMDFToPreMDXFilteringSets.isValidTargetSetNode((AbstractMDXSet)targetSet2);
	        	
	        	if(validTargetSet)
	        		updateSet((AbstractMDXSet)targetSet2, tNodeMDF, hier, factory);
	        }
	        
	        node.setPropertyValue(DistributeMDFToUnprojectedReferences.PROPERTY_TRANSFORMATION_APPLIED, java.lang.Boolean.TRUE);
		}
	}
	
	/**
	 * The function that executes modifications on a set node if the filter
	 * hierarchy is on an unprojected hierarchy.
	 * @param set The target set node.
	 * @param tNodeMDF The <code>TNodeMDFOnSingleRefHierarchy</code> node.
	 * @param hier The <code>IHierarchy</code> of the referenced hierarchy.
	 * @param factory The <code>IXQENodeFactory</code>.
	 */
	public void updateSet(AbstractMDXSet set, TNodeMDFOnSingleRefHierarchy tNodeMDF,
			IHierarchy hier, IXQENodeFactory factory)
	{
		MDXHierInfo setHierInfo = set.getHierarchyInfo();
		//If this is true then this set is valid for application of the Member Detail Filter.
		if(!setHierInfo.projectsHierarchy(hier))
			return;
		
		// A set already under an apply node (category 1018) is left alone so it is not wrapped
		// twice.
		if(set.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET) != null)
			return;
			
		// Plain MDXSet nodes may hold set expressions mixed with members, so they are split by the
		// helper rather than wrapped whole.
		if(set.getType() == OLAPNodeTypeEnum.MDX_SET)
		{
			DistributeMDFToPreMDXFilteringSets.addTNodeToMDXSet(factory,
					(MDXSet)set, tNodeMDF.getId());
		}
		else{
				TNodeApplyMDFOnSingleHierarchyToSet tNode = (TNodeApplyMDFOnSingleHierarchyToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET);
				tNode.addDetailFilterId(tNodeMDF.getId());

				set.insertParent(tNode);
		}
	}
	
	/**
	 * The function that executes modifications on a tuple node if the filter
	 * hierarchy is on an unprojected hierarchy.
	 * @param tuple The target tuple node.
	 * @param tNodeMDF The <code>TNodeMDFOnSingleRefHierarchy</code> node.
	 * @param levelInfo The <code>MDXLevelInfo</code> of the filter detail reference.
	 * @param hier The <code>IHierarchy</code> of the referenced hierarchy.
	 * @param factory The <code>IXQENodeFactory</code>.
	 */
	public void updateTuple(MDXTuple tuple, TNodeMDFOnSingleRefHierarchy tNodeMDF, MDXLevelInfo levelInfo,
			IHierarchy hier, IXQENodeFactory factory)
	{
		//If this is not true, then this tuple is not valid for addition.
		if(!tuple.isValueExpressionOperand())
			return;

		MDXLevelInfo subLevelInfo = tuple.getLevelInfo();
		MDXHierInfo subHierInfo = subLevelInfo.getHierarchyInfo();
		//If this is not true the the tuple will not need to be modified
		if(!subHierInfo.projectsHierarchy(hier))
			return;
		
		// Tuples already under an apply node are skipped to avoid filtering them twice.
		if(tuple.getAncestorOfCategory(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET) != null)
			return;
		
		IXQEQueryNode[] children = tuple.getChildren();
		
		AbstractMDXSet slicerSet = (AbstractMDXSet)tNodeMDF.getChild(0).getChild(1);
		boolean sameExpr = false;
		
		AbstractMDXMember member;
		for(IXQEQueryNode child : children)
		{
			// Children of type 1076 are not members and are skipped; every other child is cast to
			// a member.
			if(child.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
				continue;
			member = (AbstractMDXMember)child;
			
			//This is how we know if a tuple references the hierarchy that
			//the slicer references.
			if(member.getHierarchy().equals(hier))
			{
				// When the filter is a single-element set equal to the tuple's member, the tuple
				// already holds exactly the filtered value and needs no change.
				if((slicerSet.getType() == OLAPNodeTypeEnum.MDX_SET) &&
						(slicerSet.getNumberChildren() == 1))
				{
					sameExpr = slicerSet.getChild(0).isSameExpression(member, false);
					if(sameExpr)
						return;
				}
				
				// A deep copy is used so the filter's own set stays intact for every other tuple
				// it is applied to.
				AbstractMDXSet newSet = (AbstractMDXSet)factory.deepCopyNode(tNodeMDF.getChild(0).getChild(1));
				MDXQuery context = (MDXQuery)tNodeMDF.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

				//Use the level with the greater index of these two.
				ILevel tupleLevel = subLevelInfo.getLowestProjectedLevel(hier);
				ILevel dfLevel = levelInfo.getLowestProjectedLevel(hier);
				
				ILevel refLevel = null;
				// The deeper level wins; on equal indexes the filter's level is used. For example,
				// tuple level index 3 and filter level index 2 give the tuple's level.
				if(tupleLevel.getIndex() > dfLevel.getIndex())
					refLevel = tupleLevel;
				else
					refLevel = dfLevel;
				
				newSet = MDXBuilder.generateLeafMembersToLevel(factory, context, newSet, refLevel);
				
				MDXCalculatedMemberReference calcMem = AddAggrForSLOnProjHierToSlicer.buildCalculation(newSet, subLevelInfo,
						refLevel, context, tNodeMDF, factory);

				MDXHierInfo hierInfo = tuple.getHierarchyInfo();
				// If the tuple already projects the calculated member's hierarchy, adding it would
				// give the tuple two members of one hierarchy, so it is left unchanged.
				if(hierInfo.projectsHierarchy(calcMem.getHierarchy()))
					return;
				
				tuple.addChild(calcMem);
				// Only the first member on the filtered hierarchy gets a calculated member.
				break;
			}
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trc = env.getTrace();

		TNodeMDFOnSingleRefHierarchy tNodeMDF = (TNodeMDFOnSingleRefHierarchy)node;
		// Throws if the child categories are invalid, before the children are cast in apply.
		tNodeMDF.throwOnInvalidChildCategories();

		Object test  = tNodeMDF.getPropertyValue(PROPERTY_TRANSFORMATION_APPLIED);
		if(test == Boolean.TRUE)
		{
			traceNodeCondition(false, "The transformation was already applied to this node.", trc);
			return false;
		}

		String reaggregateHost = DFSLAggrUtil.getReaggregationHostName(tNodeMDF);
		// Only filters re-aggregated on the dimension line are handled here; a missing host name
		// also fails.
		if(reaggregateHost == null ||
				reaggregateHost.compareTo("reaggregationHostDimensionLine") != 0)
		{
			traceNodeCondition(false, "The MDF is not set to be applied to dimension line.", trc);
			return false;
		}

		MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Uncategorized detail filters (1010) must be resolved first, since they may turn into the
		// filter nodes this pass relies on.
		IXQEQueryNode[] prunableNodes = query.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);
		if(prunableNodes.length > 0)
		{
			traceNodeCondition(false, "The query contains CogMDXDetailFilter nodes that have not yet been categorized.", trc);
			return false;
		}
		
		//Verify that no slicers remain to be handled in the query
		IXQEQueryNode[] tNodeList = query.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, false);
		if(tNodeList.length > 0)
		{
			traceNodeCondition(false, "The query contains slicers on unreferenced hierarchies.", trc);
			return false;
		}
		
		tNodeList = query.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY, false);
		if(tNodeList.length > 0)
		{
			traceNodeCondition(false, "The query contains slicers on projected hierarchies.", trc);
			return false;
		}

		traceNodeCondition(true, "The transformation has not yet been applied to this node.", trc);
		return true;
	}
}
