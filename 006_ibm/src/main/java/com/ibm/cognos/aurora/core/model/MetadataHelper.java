package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;

public class MetadataHelper {
	
	public static IDataItem getDefaultDataItem(INode aNode)
	{
		IDataItem dataItem = null;
		if (aNode.isMetric() || aNode.isAttribute()) {
			dataItem = aNode.getDataItem();
			assert dataItem != null;
		}
		else
		{
			assert aNode.isCategory();
			// Categories resolve through their default attribute; assertions only check this when
			// enabled.
			INode attribute = NavigationHelper.getDefaultAttributeNode(aNode);
			dataItem = attribute.getDataItem();
			assert dataItem != null;
		}
		return dataItem;
	}
	
	public static INode getDateHierarchyRoot(INode aNode)
	{
		// A root needs both concept "cDate" and the "__isDateHierarchy" property set to TRUE;
		// otherwise only direct parents are checked, one level up.
		if ("cDate".equals(aNode.getConcept().getName()) &&
			Boolean.TRUE.equals(aNode.getProperty("__isDateHierarchy"))) {
			return aNode;
		}
		
		// go up and find the right root
		for (IEdge e : aNode.getInEdges()) {
			INode start = e.getStart();
			if ("cDate".equals(start.getConcept().getName()) && 
					Boolean.TRUE.equals(start.getProperty("__isDateHierarchy"))) {
				return start;
			}
		}
		
		return null;
	}
	
	public static boolean isSynthetic(INode aNode)
	{
		INode dateHierarchyRoot = getDateHierarchyRoot(aNode);
		// True only for nodes hanging below a date root, not for the root itself.
		return (null != dateHierarchyRoot) 
			&& (aNode != dateHierarchyRoot);
	}
	
	public static INode getHierarchyRoot(INode aNode)
	{
		// follows the first incoming edge upwards
		for (IEdge inEdge : aNode.getInEdges()) {
			INode parent = inEdge.getStart();
			return getHierarchyRoot(parent);
		}
		return aNode;
	}
	
	public static boolean belongsToWholePartHierarchy(INode aNode)
	{
		for (IEdge e : aNode.getInEdges()) {
			if (e.isWholePart()) {
				return true;
			}
		}
		for (IEdge e : aNode.getOutEdges()) {
			if (e.isWholePart()) {
				return true;
			}
		}
		return false;
	}
	
	public static INode getWholePartHierarchyRoot(INode aNode) {
		if (belongsToWholePartHierarchy(aNode)) {
			return getWholePartHierarchyRootOrThis(aNode);
		}
		return null;
	}
	
	public static INode getWholePartHierarchyRootOrThis(INode aNode)
	{
		INode root = aNode;
		
		// Roots from every whole-part parent must be the same node; diverging parents throw
		// RuntimeException.
		for (IEdge e : aNode.getInEdges()) {
			if (e.isWholePart()) {
				// getWholePartHierarchyRoot returns the parent itself when it has no whole-part
				// edges upward, so the top node of the chain becomes the root.
				INode parent = getWholePartHierarchyRoot(e.getStart());
				if (root == aNode) {
					root = parent;
				} else if (parent != root) {
					throw new RuntimeException("Got more than one root for " + aNode);
				}
			}
		}
		return root;
	}
	
	// Returns true for ancestors reachable via whole part edges
	// The hierarchy nodes will usually be the heads of whole/part
	// edges with attributes as the tails.  This function will return
	// true of the (or, most) head of a whole-part edge that has "child"
	// as a descendent (recursively) via the part of a whole-part edge.
	public static boolean isWholePartHierarchyAncestor(INode ancestor, INode child)
	{
		// Only whole-part in-edges are followed, so ancestors reached through other edge types
		// return false.
		for (IEdge e : child.getInEdges()) {
			if (e.isWholePart()) {
				if (ancestor == e.getStart()) {
					return true;
				} else if (isWholePartHierarchyAncestor(ancestor, e.getStart())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** 
	 * Traverses the graph across any type of edge
	 * and returns the first target node with the given
	 * conceptName if recursive is true, follows any-
	 * edge down until it finds a node with the right
	 * concept or null when there are no more nodes to traverse, 
	 * otherwise, the method only goes one level deep
	 */
	public static INode getRelatedNodeWithConcept(INode aNode, String conceptName, boolean recursive)
	{
		// traverse the direct successors to see they contain the conceptName
		// if yes, return that node
		// otherwise traverse the part edges until you find it, if you find it
		// return it
		// return null

		if (null != aNode) {
			for (IEdge e : aNode.getOutEdges()) {
				INode n = e.getEnd();
				if (conceptName.equals(n.getConcept().getName())) {
					return n;			
				}
				if (recursive) {
					// After a direct child fails to match, recursion descends only through
					// whole-part edges below it, depth first in out-edge order.
					n = getPartNodeWithConcept(n, conceptName, recursive);
					if (null != n) return n;
				}
			}
		}
		return null;
	}
	
	/**
	 * Traverses the graph across part edges
	 * and returns the first node with the given
	 * conceptName if recursive is true, follows 
	 * down until it finds a node with the right
	 * concept
	 * 
	 * Null when there are no more nodes to traverse and 
	 * nothing is found, otherwise, the
	 * method only goes one level deep
	 */
	public static INode getPartNodeWithConcept(INode aNode, String conceptName, boolean recursive)
	{
		// Unlike getRelatedNodeWithConcept, a null aNode throws NullPointerException here.
		for (IEdge e : aNode.getOutEdges()) {
			if (e.isWholePart()) {
				INode n = e.getEnd();
				if (conceptName.equals(n.getConcept().getName())) {
					return n;			
				}
				if (recursive) {
					n = getPartNodeWithConcept(n, conceptName, recursive);
					if (null != n) return n;
				}
			}
		}
		return null;
	}
	
	// Returns the default aggregate property on the metric, or the default
	// aggregate property from its concept
	public static String getMetricAggregate(INode aNode)
	{
		String regAggr = null;
		if (aNode.isMetric()) {
			// A metric's own "defAggregate" wins; a missing one, or any non-metric, falls back to
			// the concept's value, which may also be null.
			regAggr = (String)aNode.getProperty("defAggregate");
		}
		if (regAggr == null) {
			regAggr = aNode.getConcept().getProperty("defAggregate");
		}
		return regAggr;
	}
}
