package com.ibm.cognos.aurora.api.model;

import java.util.Comparator;
import java.util.List;

/**
 * A IMember represents values within a hierarchy's level
 */
public interface IMember 
extends IModelReference
{
	/**
	 * @return  The unique name of this member (which is of the form <tt>[<em>Hierarchy_ShortName</em>.<em>Hierarchy_Value</em>].[<em>Level_ShortName</em>].[<em>Member_Value</em>]</tt>)
	 */
	String getUniqueName();
	
	/**
	 * A caption associated with this member
	 * @return  the caption from the Associative Model (null if caption is not available for any reason)
	 */
	String getCaption();

	/**
	 * @return The parent member of this member (or null if this member does NOT have a parent)
	 */
	IMember getParentMember();
	
	/**
	 * Returns the child members of this member
	 * @return the child members of this member (null if member children are not available for any reason)
	 */
	List<IMember> getChildMembers();
	
	/**
	 * Returns the hierarchy that contains this member
	 * @return the hierarchy that contains this member
	 */
	IHierarchy getHierarchy();
	
	/**
	 * Returns the attribute (level/values) that this member belongs to
	 */
	IAttribute getAttribute();
	
	/**
	 * @return The depth of this member within its tree-structured hierarchy - the root has depth 0; 
	 *         depth 1 is composed of the children of the root (if any), etc.
	 */
	int getMemberDepth();

	/**
	 * @return The number of immediate children of this member
	 */
	long getChildrenCardinality();
	
	/**
	 * Creates a member comparator based on a Member sorting specification.
	 * @param sortSpecification	member sort specification containing the parameters of the comparation
	 * @return member comparator 
	 */
	Comparator<IMember> createComparator(IMemberSortSpec sortSpecification);
	
	/**
	 * Same feature names as IQualityOfService.QOS_FEATURE, but a separate type, so values of one
	 * cannot be passed where the other is expected.
	 */
	static enum QOS_FEATURE {
		INSTANT_HIERARCHY_SUPPORT, // means the model does not (really) store the tree structure; any access to the parent node, or the children nodes, must be "recomputed" each time; nodes with children = leaf nodes
		OVERLAPPING_HIERARCHY_SUPPORT // means the model can return more than one parent per node (e.g. gets all parents when identifying parent of a child node)
	}
}
