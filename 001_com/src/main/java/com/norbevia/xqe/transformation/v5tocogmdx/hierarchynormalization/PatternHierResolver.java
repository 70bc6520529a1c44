/*
 * Turns the nested edge groups of one V5 edge into a tree of PatternHierInfoNode objects, one node
 * per run of nested groups that share a hierarchy, and then normalizes that tree. buildTree walks
 * the groups depth first from the root node and fills two shared fields: the distinct hierarchies
 * in first-seen order and, for each non-shell hierarchy, the nodes created for it. Along the way
 * it rejects detail groups whose items cannot be placed under an enclosing grouping. refineTree
 * reads those fields, so it must run after buildTree; it merges repeated non-shell hierarchies
 * into one node, then renames shell nodes by depth and folds duplicate shells together.
 * getPatternHierarchiesAtDepths then reports the hierarchies depth by depth, advancing a
 * caller-held list of nodes.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class PatternHierResolver
{
	/**
	 * Edge whose groups are resolved; resetDepth uses it to name shell hierarchies and to reach
	 * the enclosing MDX query.
	 */
	V5Edge mOwner;
	/**
	 * Root of the tree; it never gets a hierarchy, and the code elsewhere treats a node with a
	 * null hierarchy as the root.
	 */
	PatternHierInfoNode mPatternHierInfoRoot = null;
	/**
	 * Only non-shell hierarchies are registered, and a list is created together with its first
	 * node, so a list here is never empty.
	 */
	private HashMap<IHierarchy, ArrayList<PatternHierInfoNode>> mHierToNodes = new HashMap<IHierarchy, ArrayList<PatternHierInfoNode>>();
	/**
	 * Distinct hierarchies in the order buildTree first meets them, across all subtrees;
	 * refineTree iterates in this order, so it decides which equally deep hierarchy is merged
	 * first.
	 */
	private List<IHierarchy> mProjectedHierarchies = new ArrayList<IHierarchy>();

	public PatternHierInfoNode getPatternHierInfoRoot()
	{
	    return mPatternHierInfoRoot;
	}

	public PatternHierResolver(V5Edge edge)
	{
		mOwner = edge;

		// Root of the pattern hierarchy tree
		mPatternHierInfoRoot = new PatternHierInfoNode();
		mPatternHierInfoRoot.setParent(null);
	}

	/**
	 * Processes the edge-group children of node in order, with parentTreeNode as the tree node
	 * they belong to and parentHier as its hierarchy (null for the root). A group whose hierarchy
	 * equals parentHier joins parentTreeNode; any other hierarchy starts a child node, so a run of
	 * nested groups on hierarchy H followed by a group on K gives node H with child node K.
	 */
	public void buildTree(IXQEQueryNode node, PatternHierInfoNode parentTreeNode, IHierarchy parentHier)
	{
		IXQEQueryNode[] v5EdgeGroups = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
		// Local to this call, so its contents describe only the direct child groups of node.
		Map<IHierarchy, List<V5SimpleNode>> hierarchyToExprssionMap = new HashMap<IHierarchy, List<V5SimpleNode>>();
		for (int i = 0; i < v5EdgeGroups.length; i++)
		{
			V5EdgeGroup v5Grp = (V5EdgeGroup) v5EdgeGroups[i];

			// Detail groups are validated but never become tree nodes, and their children are not
			// visited.
			if (v5Grp.isDetailGroup()) {
			    /* Verifies that detail hierarchies where a grouping already exists is not being nested inside a group of a different hierarchy */
				checkUnsupportedGroupingOnDetailHierarchy(hierarchyToExprssionMap, v5Grp, parentHier);
				continue;
			}

			IHierarchy hier = v5Grp.getPropertyHierarchy();
			// A group with no hierarchy is skipped together with everything nested inside it.
			if (hier == null) continue;

			// Records the hierarchy the first time it is seen anywhere in the edge;
			// checkUnsupportedGroupingOnDetailHierarchy relies on this to tell which hierarchies
			// were grouped earlier in the walk.
			if (!mProjectedHierarchies.contains(hier)) 
			{
				Boolean add = true;
				for (IHierarchy h : mProjectedHierarchies) {
					if (h.equals(hier)) 
					{
						add = false;
						break;
					}
				}
				if (add) 
				{
					mProjectedHierarchies.add(hier);
					V5SimpleNode[] projectedExpressions = v5Grp.getProjectedExpressions(1);
					List<V5SimpleNode> expressions = hierarchyToExprssionMap.get(hier);
					if (expressions == null) 
					{
						expressions = new ArrayList<V5SimpleNode>();
					}
					expressions.add(projectedExpressions[0]);
					hierarchyToExprssionMap.put(hier, expressions);
				}
			}

			if (hier.equals(parentHier))
			{                    
				// Same hierarchy as the enclosing node: the group is folded into that node and its
				// children are walked with the same node as their parent.
				parentTreeNode.addV5EdgeGroup(v5Grp);
				buildTree(v5Grp, parentTreeNode, parentHier);
			}
			else
			{
				PatternHierInfoNode aTreeNode = new PatternHierInfoNode();
				aTreeNode.setHierarchy(hier);                                           
				aTreeNode.addV5EdgeGroup(v5Grp);
				parentTreeNode.addChild(aTreeNode);
				// The recursion finishes before the node is registered below, so nodes created
				// deeper in the subtree are registered ahead of this one.
				buildTree(v5Grp, aTreeNode, hier);

				// Shell hierarchies are kept out of mHierToNodes; refineTree handles them by depth
				// instead.
				if(!aTreeNode.getHierarchy().isShell())
				{
					ArrayList<PatternHierInfoNode> ls = null;

					if (mHierToNodes.containsKey(aTreeNode.getHierarchy()))
					{
						ls = mHierToNodes.get(aTreeNode.getHierarchy()); 
					}
					else
					{
						ls = new ArrayList<PatternHierInfoNode>();
						mHierToNodes.put(aTreeNode.getHierarchy(), ls);
					}

					ls.add(aTreeNode);
				}
			}
		}
	}

	/**
	 * Throws PLN_InvalidHierarchyDistributionOnEdge when a data item in a detail group belongs to
	 * a hierarchy that was already grouped earlier in the edge, differs from the enclosing group's
	 * hierarchy, and matches no enclosing grouping expression under canAssociateMetadata. For
	 * example, a detail item on level Month of hierarchy Time, nested in a Product group after
	 * Time was grouped elsewhere, fails unless some enclosing group's first value-set expression
	 * sits at the Month level.
	 */
	private void checkUnsupportedGroupingOnDetailHierarchy(Map<IHierarchy, List<V5SimpleNode>> hierarchyToExprssionMap,
            V5EdgeGroup v5Grp, IHierarchy parentHier) {
        
	    // A detail group that is not nested inside any hierarchy group has nothing to conflict
	    // with.
	    if(parentHier == null) {
	        return;
	    }
	    IXQEQueryNode[] detailDataItemRefs = v5Grp.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
	    List<IHierarchy> detailDataItemHierarchies = new ArrayList<>();

	    for(IXQEQueryNode currDetail : detailDataItemRefs) {
	        V5DataItemRef detailDataItemRef = (V5DataItemRef)currDetail;
	        MDXHierInfo currDetailHierInfo = ((V5SimpleNode)detailDataItemRef.getChild(0)).getHierarchyInfo();
            // Items with no projected hierarchy are skipped, and only the first projected
            // hierarchy of each item is checked.
            if(!currDetailHierInfo.getProjectedHierarchies().isEmpty()) {
                IHierarchy currDetailHier = currDetailHierInfo.getProjectedHierarchies().get(0);
    	        // Each hierarchy is checked once per detail group, using the first data item met
    	        // for it.
    	        if(!detailDataItemHierarchies.contains(currDetailHier)) {
    	            detailDataItemHierarchies.add(currDetailHier);
    	            // Hierarchies are compared by unique name here, not by equals.
    	            if(!parentHier.getUniqueName().equals(currDetailHier.getUniqueName()) && mProjectedHierarchies.contains(currDetailHier)) {
    	                V5SimpleNode detailDataItemRefExpression = (V5SimpleNode)detailDataItemRef.getChild(0);
    	                IMetadata detailDataItemRefMetadata = detailDataItemRefExpression.getMetadata();
    	                MetadataType detailDataItemRefMetadataType = detailDataItemRefMetadata.getObjectType();
    	                // Every enclosing edge group is tried; the first whose value set starts
    	                // with a simple expression that can be associated stops the search.
    	                IXQEQueryNode[] ancestorV5EdgeGroups = detailDataItemRef.getParent().getAncestorsOfType(V5NodeTypeEnum.EDGEGROUP);
    	                boolean canAssociateMetadata = false;
                        for(IXQEQueryNode ancestorV5EdgeGroup : ancestorV5EdgeGroups) {
    	                    V5EdgeGroup ancestorGroup = (V5EdgeGroup)ancestorV5EdgeGroup;
    	                    V5ValueSet ancestorValueSet = (V5ValueSet)ancestorGroup.getChild(0);
    	                    if(ancestorValueSet.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
    	                        V5SimpleNode ancestorValueSetExpression = (V5SimpleNode)ancestorValueSet.getChild(0);
    	                        IMetadata ancestorValueSetMetadata = ancestorValueSetExpression.getMetadata();
    	                        MetadataType ancestorValueSetMetadataType = ancestorValueSetMetadata.getObjectType();
                    	        canAssociateMetadata = canAssociateMetadata(detailDataItemRefExpression,
                                        detailDataItemRefMetadata, detailDataItemRefMetadataType,
                                        ancestorValueSetExpression, ancestorValueSetMetadata,
                                        ancestorValueSetMetadataType);
                    	        if(canAssociateMetadata) {
                    	            break;
                    	        }
                    	    }
                    }
    	            // No enclosing group matched, so the error is built from the hierarchy name,
    	            // the grouping item's name, the detail item's name and the query's name.
    	            if(!canAssociateMetadata) {
    	                MDXQuery mdxQuery = (MDXQuery)v5Grp.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                        String dataItemName = detailDataItemRef.getDataItemRefProperty();
        	            V5EdgeGroup parentGroup = (V5EdgeGroup)v5Grp.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);                
                        // Walks up the enclosing groups to the one that groups on the detail
                        // item's hierarchy, so the error can name that grouping item. When the
                        // hierarchy was grouped outside the enclosing groups, no match is found.
                        while(parentGroup != null && !currDetailHier.equals(parentGroup.getPropertyHierarchy()) ) {
                            parentGroup = (V5EdgeGroup)parentGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                        }
	                    // Falls back to the hierarchy name for the message when no enclosing group
	                    // groups on this hierarchy.
	                    V5ValueSet ancestorVS = parentGroup != null ? (V5ValueSet)parentGroup.getFirstChildByType(V5NodeTypeEnum.VALUESET) : null;
	                    String ancestorDataItemName = ancestorVS != null ? ancestorVS.getRefDataItemProperty() : currDetailHier.getName();
	                    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchyDistributionOnEdge, currDetailHier.getName(),  ancestorDataItemName, dataItemName, mdxQuery.getRefQueryProperty());
    	            }
    	        }
    	    }
    	}
	    }
	}

    /*
     * Returns true if the detail expression can be associated with (located in
     * the same position in the hierarchy as) the ancestor grouping expression.
     *
     * A level matches the same level expression. A property or attribute
     * matches when its level equals the other side's level.
     */
	private boolean canAssociateMetadata(V5SimpleNode detailDataItemRefExpression, IMetadata detailDataItemRefMetadata, MetadataType detailDataItemRefMetadataType, V5SimpleNode ancestorValueSetExpression, IMetadata ancestorValueSetMetadata, MetadataType ancestorValueSetMetadataType) {
        // Two items of the same kind, property with property or attribute with attribute, must be
        // the same metadata, not merely share a level; query items are cast to IProperty to read
        // their level. Any pairing not listed, such as a detail query item with identifier usage,
        // leaves the result false.
        boolean canAssociateMetadatas = false;
        if (detailDataItemRefMetadataType == MetadataType.PROPERTY) {
            if (ancestorValueSetMetadataType == MetadataType.PROPERTY) {
                canAssociateMetadatas = ancestorValueSetMetadata.equals(detailDataItemRefMetadata);
            } else if (ancestorValueSetMetadataType == MetadataType.LEVEL) {
                canAssociateMetadatas = ((IProperty) detailDataItemRefMetadata).getLevel().equals(ancestorValueSetMetadata);
            } else if (ancestorValueSetMetadataType == MetadataType.QUERY_ITEM && "attribute".equals(((IQueryItem) ancestorValueSetMetadata).getUsage())) {
                canAssociateMetadatas = ((IProperty) detailDataItemRefMetadata).getLevel().equals(((IProperty) ancestorValueSetMetadata).getLevel());
            } else if (ancestorValueSetMetadataType == MetadataType.QUERY_ITEM && "identifier".equals(((IQueryItem) ancestorValueSetMetadata).getUsage())) {
                canAssociateMetadatas = ((IProperty) detailDataItemRefMetadata).getLevel().equals(((IProperty) ancestorValueSetMetadata).getLevel());
            }
        } else if (detailDataItemRefMetadataType == MetadataType.QUERY_ITEM && "attribute".equals(((IQueryItem) detailDataItemRefMetadata).getUsage())) {
            if (ancestorValueSetMetadataType == MetadataType.QUERY_ITEM && "attribute".equals(((IQueryItem) ancestorValueSetMetadata).getUsage())) {
                canAssociateMetadatas = ancestorValueSetMetadata.equals(detailDataItemRefMetadata);
            } else if (ancestorValueSetMetadataType == MetadataType.QUERY_ITEM && "identifier".equals(((IQueryItem) ancestorValueSetMetadata).getUsage())) {
                canAssociateMetadatas = ((IProperty) detailDataItemRefMetadata).getLevel().equals(((IProperty) ancestorValueSetMetadata).getLevel());
            } else if (ancestorValueSetMetadataType == MetadataType.LEVEL) {
                canAssociateMetadatas = ((IProperty) detailDataItemRefMetadata).getLevel().equals(ancestorValueSetMetadata);
            } else if (ancestorValueSetMetadataType == MetadataType.PROPERTY) {
                canAssociateMetadatas = ((IProperty) detailDataItemRefMetadata).getLevel().equals(((IProperty) ancestorValueSetMetadata).getLevel());
            }
        } else if (detailDataItemRefMetadataType == MetadataType.LEVEL) {
            if (ancestorValueSetMetadataType == MetadataType.QUERY_ITEM && "attribute".equals(((IQueryItem) ancestorValueSetMetadata).getUsage())) {
                canAssociateMetadatas = ((IProperty) ancestorValueSetMetadata).getLevel().equals(detailDataItemRefMetadata);
            } else if (ancestorValueSetMetadataType == MetadataType.QUERY_ITEM && "identifier".equals(((IQueryItem) ancestorValueSetMetadata).getUsage())) {
                canAssociateMetadatas = ((IProperty) ancestorValueSetMetadata).getLevel().equals(detailDataItemRefMetadata);
            } else if (ancestorValueSetMetadataType == MetadataType.PROPERTY) {
                canAssociateMetadatas = ((IProperty) ancestorValueSetMetadata).getLevel().equals(detailDataItemRefMetadata);
            } else if (ancestorValueSetMetadataType == MetadataType.LEVEL) {
                canAssociateMetadatas = ancestorValueSetExpression.isSameExpression(detailDataItemRefExpression, false);
            }
        }
        return canAssociateMetadatas;
    }

	/**
	 * Runs in two phases on the finished tree: first it merges repeated non-shell hierarchies,
	 * then it walks the tree depth by depth to normalize shell nodes. v5Edge is passed to each
	 * merge and supplies the edge id for errors.
	 */
	public void refineTree(V5Edge v5Edge)
	{
		ArrayList<ArrayList<PatternHierInfoNode>> patternHierInfoPerHier = new ArrayList<ArrayList<PatternHierInfoNode>>();

		for (IHierarchy hierarchy : mProjectedHierarchies)
		{  
			if(!hierarchy.isShell()) {
				ArrayList<PatternHierInfoNode> patternHierInfos = mHierToNodes.get(hierarchy);
				// Only hierarchies that ended up in more than one node need merging.
				if (patternHierInfos.size() > 1) {
					patternHierInfoPerHier.add(patternHierInfos);
				}
			}
		}

		// Handles the deepest remaining hierarchy first. Each list is removed as it is picked, so
		// the loop ends after one pass per collected hierarchy.
		while (!patternHierInfoPerHier.isEmpty())
		{
			ArrayList<PatternHierInfoNode> patternHierInfos = getPatternHierInfosForMaxDepth(patternHierInfoPerHier);

			int[] maxDepthIdx = new int[1];
			getMaxDepth(patternHierInfos, maxDepthIdx);

			// Every other node of that hierarchy is merged into the chosen target, which is the
			// deepest node, ties broken by getMaxDepth.
			PatternHierInfoNode target = patternHierInfos.get(maxDepthIdx[0]);

			for (PatternHierInfoNode curr : patternHierInfos)
			{
				if(curr != target)
					target.merge(curr, v5Edge);
			}            
		}

		ArrayList<PatternHierInfoNode> rootNodes = new ArrayList<PatternHierInfoNode>();
		rootNodes.add(getPatternHierInfoRoot());
		int currDepth = 1;
		// Breadth-wise walk: each round gathers from the previous round's nodes those at
		// currDepth, starting from the root at depth 1, and stops at the first depth that yields
		// no nodes.
		while(true)
		{            
			ArrayList<PatternHierInfoNode> nodesForCurrDepth = new ArrayList<PatternHierInfoNode>();
			for(PatternHierInfoNode currRootNode : rootNodes)
			{
				nodesForCurrDepth.addAll(currRootNode.getPatternHierInfoNodesAtDepth(currDepth));
			}
			if(nodesForCurrDepth.isEmpty())
			{
				break;
			}
			handleShellHierarchyAtDepth(currDepth, nodesForCurrDepth, v5Edge);
			rootNodes.clear();
			rootNodes.addAll(nodesForCurrDepth);
			currDepth++;                
		}
	}        

	/**
	 * Renames each shell node at this depth to the shell hierarchy for the depth. A shell that
	 * follows another shell under the same parent, or any later shell directly under the root, is
	 * removed. If the removed node has at least one non-shell child, it is merged into the bottom
	 * of the previously kept shell's subtree.
	 */
	private void handleShellHierarchyAtDepth(Integer depth, ArrayList<PatternHierInfoNode> patternHierInfoForDepth, V5Edge v5Edge)
	{
		ArrayList<PatternHierInfoNode> forDelete = new ArrayList<PatternHierInfoNode>();

		PatternHierInfoNode previousParent = null;
		PatternHierInfoNode previousShell = null;                                
		for(PatternHierInfoNode currPatternHierInfo : patternHierInfoForDepth)
		{
			boolean needsMerging = false;
			if (currPatternHierInfo.getHierarchy().isShell()) {
				resetDepth(currPatternHierInfo, depth);
				// previousParent changes only on shell nodes, so non-shell siblings between two
				// shells do not split them into separate parents.
				if(previousParent != currPatternHierInfo.getParent())
				{
					previousParent = currPatternHierInfo.getParent();
					// A new parent starts a fresh run, so the first shell under it is kept; only
					// under the root is a later shell still folded into the earlier one.
					if(previousShell != null && (currPatternHierInfo.getParent().getHierarchy() == null))
					{                            
						forDelete.add(currPatternHierInfo);
						// A node whose children are all shells, or that has no children, is
						// removed without merging.
						needsMerging = (currPatternHierInfo.getNumChildren() > 0) && (currPatternHierInfo.getNumChildren() != currPatternHierInfo.getNumShellChildren());                            
					}
				}
				else
				{
					forDelete.add(currPatternHierInfo);
					needsMerging = (currPatternHierInfo.getNumChildren() > 0) && (currPatternHierInfo.getNumChildren() != currPatternHierInfo.getNumShellChildren());                                                    
				}

				if(needsMerging)
				{
					// previousShell is always set by this point, because the first shell under any
					// parent is kept. The walk follows single-child links down to a leaf. A node
					// with several children is accepted as the target only if all of those
					// children are leaves; otherwise the edge is rejected.
					PatternHierInfoNode targetNode = previousShell;

					while(targetNode.getNumChildren() != 0)
					{
						if(targetNode.getNumChildren() > 1)
						{
							for(PatternHierInfoNode currChild : targetNode.getChildren()) {
								if (currChild.getNumChildren() != 0){
									Integer edgeId = v5Edge.getEdgeID();
									throw new XQERuntimeException(XQEMessageKeys.PLN_FailToCreateV5EdgePatternHierInfo, edgeId.toString());
								}
							}
							break;
						}

						targetNode = targetNode.getChildren().get(0);
					}
					targetNode.merge(currPatternHierInfo, v5Edge);
				}

				// Only kept shells become the merge target for later shells.
				if(!forDelete.contains(currPatternHierInfo))
				{
					previousShell = currPatternHierInfo;
				}
			}
		}            
		// Removal happens after the scan, so parent comparisons during the scan see the tree as it
		// was at the start of this depth.
		for(PatternHierInfoNode currNode : forDelete)
		{
			PatternHierInfoNode parentNode = currNode.getParent();
			if(parentNode != null)
			{
				parentNode.removeChild(currNode);
			}
		}
	}

	/**
	 * Removes and returns the list whose greatest node depth is largest; on a tie the earliest
	 * list wins. The caller must pass a non-empty list, since an index of -1 would fail.
	 */
	private ArrayList<PatternHierInfoNode> getPatternHierInfosForMaxDepth(ArrayList<ArrayList<PatternHierInfoNode>> patternHierInfoPerHier)
	{
		int maxDepths = -1;
		int maxDepthIdx = -1;

		for (int i = 0; i < patternHierInfoPerHier.size(); i++) {
			int depth = getMaxDepth(patternHierInfoPerHier.get(i), null);
			if (depth > maxDepths)
			{
				maxDepths = depth;
				maxDepthIdx = i;
			}
		}

		ArrayList<PatternHierInfoNode> ls = patternHierInfoPerHier.get(maxDepthIdx);
		patternHierInfoPerHier.remove(maxDepthIdx);
		return ls;
	}

	/**
	 * Returns the greatest getDepth in the list, or -1 when it is empty. When maxDepthIdx is
	 * supplied, its first element is set to the index of the node to keep, chosen among the nodes
	 * at that depth.
	 */
	private int getMaxDepth(ArrayList<PatternHierInfoNode> patternHierInfos, int[] maxDepthIdx)
	{
		int maxDepths = -1;
		int i = 0, d = 0;
		for(i = 0; i < patternHierInfos.size(); i++)
		{
			d = patternHierInfos.get(i).getDepth();
			if (d > maxDepths)
			{
				maxDepths = d;
			}
		}

		// Tie break: each node at the greatest depth is scored by walking up to the root and
		// adding, for every non-shell ancestor hierarchy, the greatest depth among that
		// hierarchy's nodes. For example, two H nodes at depth 3, one under a hierarchy whose
		// deepest node is at 2 and one under a hierarchy whose deepest node is at 4, score 2 and
		// 4, so the second is kept.
		if (maxDepthIdx != null)
		{
			int maxParentDepths = -1;
			for (i = 0; i < patternHierInfos.size(); i++)
			{
				d = patternHierInfos.get(i).getDepth();
				if (d == maxDepths)
				{
					int parenDepths = 0;
					PatternHierInfoNode parent = patternHierInfos.get(i).getParent();
					while (parent != null && parent.getHierarchy() != null)
					{
						IHierarchy hier = parent.getHierarchy();
						if (mHierToNodes.containsKey(hier)) 
						{
							ArrayList<PatternHierInfoNode> nodes = mHierToNodes.get(parent.getHierarchy());
							int hierarchyDepth = -1;
							// Leaves hierarchyDepth at the greatest depth in the list.
							for (PatternHierInfoNode node : nodes) 
							{
								if (hierarchyDepth != -1 && node.getDepth() <= hierarchyDepth ) 
									continue;
								hierarchyDepth = node.getDepth();
							}
							parenDepths += hierarchyDepth;
						}
						parent = parent.getParent();
					}
					// Strict comparison keeps the first node with the highest score.
					if (maxParentDepths == -1 || maxParentDepths < parenDepths)
					{
						maxParentDepths = parenDepths;
						maxDepthIdx[0] = i;
					}
				}
			}            
		}

		return maxDepths;
	}

	/**
	 * Gathers, below each node in the given list, the nodes and hierarchies at depth, then decides
	 * which of those hierarchies to report. The list is an in/out parameter: on return it holds
	 * the nodes at depth, so successive calls step down the tree.
	 */
	public List<IHierarchy> getPatternHierarchiesAtDepths(int depth, List<PatternHierInfoNode> patternHierInfoNodesAboveDepth)
	{
		List<IHierarchy> patternHierarchies = new ArrayList<IHierarchy>();
		List<IHierarchy> hierarchiesAboveDepth = new ArrayList<IHierarchy>();
		List<IHierarchy> hierarchiesAtDepth = new ArrayList<IHierarchy>(); 
		List<PatternHierInfoNode> nodesAtDepth = new ArrayList<PatternHierInfoNode>();

		for(PatternHierInfoNode currNodeAboveDepth : patternHierInfoNodesAboveDepth)
		{
			if(currNodeAboveDepth.getHierarchy() != null)
			{
				hierarchiesAboveDepth.add(currNodeAboveDepth.getHierarchy());
			}
			currNodeAboveDepth.getPatternHierInfoNodesAtDepth(depth, nodesAtDepth, hierarchiesAtDepth);
		}                        

		// Non-shell hierarchies are always reported. A shell is reported only when it is the sole
		// hierarchy at this depth.
		for(IHierarchy currHierAtDepth1 : hierarchiesAtDepth)
		{
			if(!currHierAtDepth1.isShell())
			{
				patternHierarchies.add(currHierAtDepth1);
			}
			else
			{
				boolean justShellAtDepth = true;
				for(IHierarchy currHierAtDepth2 : hierarchiesAtDepth)
				{
					if(!currHierAtDepth2.equals(currHierAtDepth1))
					{
						justShellAtDepth = false;
						break;
					}
				}

				// Every node above has exactly one shell below it, so all the shell entries are
				// reported together, duplicates included, and the scan ends. For example, a list
				// holding only the root with a single shell below returns that shell.
				if(justShellAtDepth && hierarchiesAtDepth.size() == patternHierInfoNodesAboveDepth.size())
				{                        
					patternHierarchies.addAll(hierarchiesAtDepth);
					break;
				}

				if(justShellAtDepth)
				{
					int numShell = 0;
					int numNonShell = 0;

					// Otherwise the shell is reported only if at least one non-null hierarchy
					// above is non-shell; the two branches below both fire on the first non-shell
					// one met. This check runs once for each time the shell occurs at this depth.
					for(IHierarchy currHierAboveDepth : hierarchiesAboveDepth)
					{
						if(currHierAboveDepth.isShell())
						{
							numShell++;
						}
						else
						{
							numNonShell++;
						}

						if (numShell > 0 && numNonShell > 0)
						{
							patternHierarchies.add(currHierAtDepth1);
							break;
						}
						else if (numShell == 0 && numNonShell > 0)
						{
							patternHierarchies.add(currHierAtDepth1);
							break;
						}
					}
				}
			}            
		}

		// Advances the caller's list to the nodes at this depth.
		patternHierInfoNodesAboveDepth.clear();
		patternHierInfoNodesAboveDepth.addAll(nodesAtDepth);

		return patternHierarchies;
	}

	/**
	 * Moves a shell node onto the shell hierarchy the enclosing MDX query provides for depth, and
	 * updates the node's depth and every edge group it holds. If the node's hierarchy already
	 * carries the name for that depth, nothing changes, including the depth.
	 */
	private void resetDepth(PatternHierInfoNode node, Integer depth) 
	{
		// Set new shell hierarchy named after the depth.
		String oldName = node.getHierarchy().getName();
		String newName = MDXQuery.getShellHierarchyName(mOwner, depth);

		// Names are compared rather than hierarchy objects, so a node already on this depth's
		// shell is left as it is.
		if (!oldName.equals(newName)) {
			MDXQuery mdxQuery = (MDXQuery)mOwner.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			IHierarchy newHier = mdxQuery.getShellHierarchy(newName, depth);
			node.setHierarchy(newHier);
			node.setDepth(depth);

			// Point the edge groups at the new shell hierarchy
			for(int i = 0; i < node.getNumV5EdgeGroups(); i++){
				node.getV5EdgeGroup(i).setPropertyHierarchy(newHier);
			}
		}                
	}
}
