package com.norbevia.xqe.transformation.olap.tagging;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Collects the tagging information of the CogMDXGroup nodes of an MDXEdge.
 */
public final class CollectTaggingInfoForEgde extends Transformation
{
	// Constants
	public static final String PROPERTY_TAGGING_LAST_GROUP_PROCESSED = "TaggingLastGroupProcessed";
	public static final String PROPERTY_TAGGING_INFO_BY_GROUP = "TaggingInfoByGroup";
	public static final String PROPERTY_TAGGING_INFO_BY_GROUP_ORDER = "TaggingInfoByGroupOrder";
	public static final String PROPERTY_TAGGING_INFO_BY_GROUP_DEPTH = "TaggingInfoByGroupDepth";
	public static final String PROPERTY_GROUP_NON_EMPTY_CMS_ONLY = "GroupNonEmptyCMsOnly";
	/**
	 * Sentinel stored on an edge after collection. Any non-null value blocks a second run.
	 */
	public static final Integer NO_GROUP_PROCESSED = XQEIntegerPool.getInteger( -1 );

	/**
	 * Constructor.
	 */
	public CollectTaggingInfoForEgde()
	{
		mName = "Collect tagging information for egde.";
		mPassNumbers = new int[] { 14 };
		// MDXEdge node type
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_EDGE };
	}

	/**
	 * Walks the CogMDXGroup nodes under the target MDXEdge node, discards the groups which cannot be tagged and
	 * records order, level info, hierarchy and depth for the remaining ones.
	 * 
	 * @param aNode the target MDXEdge node.
	 * @param aPlanEnv the planning environment.
	 */

	@Override
	public void apply( IXQEQueryNode aNode, PlanningEnvironment aPlanEnv )
	{
		// Groups come in document order, so an ancestor group is seen and recorded before its
		// descendants.
		List<IXQEQueryNode> groupNodes = aNode.getDescendantsOfCategoryOrdered( OLAPNodeTypeEnum.COGMDX_GROUP, false );
		List<CogMDXGroup> discardedGroups = new ArrayList<CogMDXGroup>();
		Map<CogMDXGroup, CogMDXGroupTagInfo> taggingInfoByGroup = new HashMap<CogMDXGroup, CogMDXGroupTagInfo>();
		ListIterator<IXQEQueryNode> it = groupNodes.listIterator();
		int order = -1;
		int depth = -1;
		while( it.hasNext() ){
			CogMDXGroup group =(CogMDXGroup)it.next();
			
			// make sure the group is projected under the edge
			if( !((MDXEdge)aNode).isProjectedDescendant( group ) ) 
			{
				discardedGroups.add( group );
				it.remove();
				continue;
			}
			
			// Only exact CogMDXGroup nodes go through the normalization and list-detail checks;
			// other nodes of the same category skip them.
			if( group.getType()== OLAPNodeTypeEnum.COGMDX_GROUP ){
			
				// - don't add the MDXGroup which corresponds to normalization 
				// 1) is the inner most normalization group
				boolean isInnerMostHierNormalization = group.isNormalizationGroup();
				// Follows child 1 down through nested normalization groups. The group counts as
				// innermost only if the chain ends at a normalization group that has one child.
				if( isInnerMostHierNormalization && group.getNumberChildren() > 1){
					IXQEQueryNode nestedNode =  group.getChild(1);
					
					while(nestedNode != null){
						if( nestedNode.getType() == OLAPNodeTypeEnum.COGMDX_GROUP && ((CogMDXGroup)nestedNode).isNormalizationGroup() && nestedNode.getNumberChildren() > 1){
							nestedNode = nestedNode.getChild(1);
						} else if( nestedNode.getType() == OLAPNodeTypeEnum.COGMDX_GROUP && ((CogMDXGroup)nestedNode).isNormalizationGroup() && nestedNode.getNumberChildren() == 1){
							break;
						} else {
							isInnerMostHierNormalization = false;
							break;
						}
					}
				}
				// 2) is listdetails (grouping)
				boolean isListDetailGroup = group.getRSAPIEdgeRowset() == null && group.getNumberChildren() > 1 && group.getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_NEST;
				
				// 3) has an ancestor of type 1080
				boolean doDiscardGroup =  isInnerMostHierNormalization || isListDetailGroup || group.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) != null;
									

				if( doDiscardGroup ){
					discardedGroups.add( group );
					it.remove();
					continue;
				}
			}
			
			// find the closest ancestor group (may not be the direct parent)
			CogMDXGroup ancestorGroup = (CogMDXGroup)group.getAncestorOfCategory( OLAPNodeTypeEnum.COGMDX_GROUP );
		 
				
			// Top-level groups get depth 0.
			if( ancestorGroup == null ){
				depth = 0;
			}
			else{
				// groups nested on the same hierarchy are nested levels
				if( ancestorGroup.getFirstSetHierarchy().equals( group.getFirstSetHierarchy() ) ){
					ancestorGroup.setIsNestedLevels( true );
					group.setIsNestedLevels( true );
				}
				
				// Depth is the ancestor's recorded depth plus one. If the ancestor was discarded,
				// depth falls back to the count of all ancestor groups.
				CogMDXGroupTagInfo ancestorTaggingInfo = taggingInfoByGroup.get( ancestorGroup );
				if( ancestorTaggingInfo != null  ){
					depth = ancestorTaggingInfo.getDepth();
					depth++;
				}
				else {
					depth = group.getAncestorsOfCategory( OLAPNodeTypeEnum.COGMDX_GROUP ).length;
				}
			}
			
			Integer iDepth = XQEIntegerPool.getInteger(depth);
			// The depth is stored on the group even when the group is discarded later.
			group.setNumAncestorGroups(iDepth);

			IHierarchy hierarchy = null;
			AbstractMDXNode groupFirstChild = (AbstractMDXNode)group.getChild( 0 );
			MDXLevelInfo groupLevelInfo = groupFirstChild.getLevelInfo();
			if( groupLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() > 0 ){
				hierarchy = groupLevelInfo.getHierarchyInfo().getProjectedHierarchy( 0 );
			}	
			
			// add the group to tagging info if the groupLevelInfo has a hierarchy and levels
			if( hierarchy == null 
							|| groupLevelInfo.getNumProjectedLevels( hierarchy ) == 0 )
			{
				// cannot handle the case when the group hierarchy info not valid
				discardedGroups.add( group );
				// This branch does not continue, so it falls to the end of the loop without
				// assigning an order.
				it.remove();
			}
			else
			{
				// Descendants of a discarded group are also discarded, so a kept group never has a
				// discarded ancestor.
				if( !discardedGroups.isEmpty() )
				{
					ListIterator<CogMDXGroup> itDiscardedGroup = discardedGroups.listIterator();
					boolean discard=false;
					while( itDiscardedGroup.hasNext() )
					{

						CogMDXGroup discardedGroup =itDiscardedGroup.next();
						if( group.isAncestor( discardedGroup ) )
						{
							discard=true;
							break;	
						}
					}
					if( discard )
					{
						discardedGroups.add( group );
						it.remove();
						continue;		  
					}
				}

				// Order only grows for kept groups, so keys stay contiguous: 0, 1, 2, and so on.
				order++;
				Integer orderKey = XQEIntegerPool.getInteger( order );				 
				// add group to tag map.
				CogMDXGroupTagInfo groupTagInfo = new CogMDXGroupTagInfo(group, orderKey, groupLevelInfo, hierarchy, depth);
				
				taggingInfoByGroup.put(group, groupTagInfo);
			}

		}
		
		// The tag rules read the collected information from the edge, by group, by order and by
		// depth, and the kept groups that project calculated members only.
		Map<Integer, CogMDXGroupTagInfo> taggingInfoByGroupOrder = new HashMap<Integer, CogMDXGroupTagInfo>();
		Map<Integer, List<CogMDXGroupTagInfo>> taggingInfoByGroupDepth = new HashMap<Integer, List<CogMDXGroupTagInfo>>();
		List<CogMDXGroup> groupNonEmptyCMsOnly = new ArrayList<CogMDXGroup>();
		for( IXQEQueryNode node : groupNodes ){
			CogMDXGroup group = (CogMDXGroup)node;
			CogMDXGroupTagInfo info = taggingInfoByGroup.get( group );
			taggingInfoByGroupOrder.put( info.getOrder(), info );
			Integer depthKey = XQEIntegerPool.getInteger( info.getDepth() );
			List<CogMDXGroupTagInfo> atDepth = taggingInfoByGroupDepth.get( depthKey );
			if( atDepth == null ){
				atDepth = new ArrayList<CogMDXGroupTagInfo>();
				taggingInfoByGroupDepth.put( depthKey, atDepth );
			}
			atDepth.add( info );
			IXQEQueryNode set = group.getChild( 0 );
			if( set.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) && ((AbstractMDXSet)set).projectsCalculatedMember()
					&& !((AbstractMDXSet)set).projectsNonCalculatedMember() ){
				groupNonEmptyCMsOnly.add( group );
			}
		}
		aNode.setPropertyValue( PROPERTY_TAGGING_INFO_BY_GROUP, taggingInfoByGroup );
		aNode.setPropertyValue( PROPERTY_TAGGING_INFO_BY_GROUP_ORDER, taggingInfoByGroupOrder );
		aNode.setPropertyValue( PROPERTY_TAGGING_INFO_BY_GROUP_DEPTH, taggingInfoByGroupDepth );
		aNode.setPropertyValue( PROPERTY_GROUP_NON_EMPTY_CMS_ONLY, groupNonEmptyCMsOnly );

		// mark the edge as processed
		aNode.setPropertyValue( PROPERTY_TAGGING_LAST_GROUP_PROCESSED, NO_GROUP_PROCESSED );
	}

	/**
	 * @return the tagging information of the kept groups of the edge, null before this
	 *         transformation ran or once the tag rules removed it.
	 */
	@SuppressWarnings("unchecked")
	public static Map<CogMDXGroup, CogMDXGroupTagInfo> getTaggingInfoByGroup( MDXEdge edge )
	{
		return (Map<CogMDXGroup, CogMDXGroupTagInfo>)edge.getPropertyValue( PROPERTY_TAGGING_INFO_BY_GROUP );
	}

	/**
	 * @return the tagging information of the kept groups by their order (0, 1, 2, ...) on the edge.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Integer, CogMDXGroupTagInfo> getTaggingInfoByGroupOrder( MDXEdge edge )
	{
		return (Map<Integer, CogMDXGroupTagInfo>)edge.getPropertyValue( PROPERTY_TAGGING_INFO_BY_GROUP_ORDER );
	}

	/**
	 * @return the tagging information of the kept groups by depth, each list in edge order.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Integer, List<CogMDXGroupTagInfo>> getTaggingInfoByGroupDepth( MDXEdge edge )
	{
		return (Map<Integer, List<CogMDXGroupTagInfo>>)edge.getPropertyValue( PROPERTY_TAGGING_INFO_BY_GROUP_DEPTH );
	}

	/**
	 * @return the kept groups whose set projects calculated members only; empty when there is
	 *         none.
	 */
	@SuppressWarnings("unchecked")
	public static List<CogMDXGroup> getGroupNonEmptyCMsOnlyList( MDXEdge edge )
	{
		List<CogMDXGroup> groups = (List<CogMDXGroup>)edge.getPropertyValue( PROPERTY_GROUP_NON_EMPTY_CMS_ONLY );
		return groups == null ? new ArrayList<CogMDXGroup>() : groups;
	}

	/**
	 * Only applied once.
	 */

	@Override
	public boolean passesNodeCondition( IXQEQueryNode aNode, PlanningEnvironment aPlanEnv )
	{
		XQETrace trace = aPlanEnv.getTrace();
		
		// The property is set only at the end of apply, so this transformation runs once per edge.
		if( aNode.getPropertyValue( PROPERTY_TAGGING_LAST_GROUP_PROCESSED ) == null ){	
			if( aNode.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, false ).length == 0 ){
				traceNodeCondition( false, "The target MDXEdge node does not contain any CogMDXGroup nodes.", trace );
				return false;
			}
			
			traceNodeCondition( true, "The target MDXEdge node contains at least one CogMDXGroup node.", trace );
			return true;
		}
		
		traceNodeCondition( false, "The transformation was already applied.", trace );
		return false;
	}
}
