package com.ibm.cognos.aurora.api.model;

import java.util.List;

/**
 * A IHierarchy represents a (tree-structured) hierarchical aggregation path over a dimension, along with all of its related metadata (e.g. levels, default member, all member).<br/><br/>
 * The metadata of an object of type IHierarchy does NOT reference the related dimension (as defined within the Aurora Public API)
 * nor does it reference the members of that dimension (though the introspection methods <tt>getMembers</tt> and <tt>getRootMembers</tt> allow the related tree of members 
 * to be examined).
 *
 */
public interface IHierarchy
extends IModelReference
{
	/**
	 * @return  The unique name of this hierarchy (which is of the form <tt>[<em>Hierarchy_ShortName</em>.<em>Hierarchy_Value</em>]</tt>) 
	 */
	String getUniqueName();
	
	/**
	 * A caption associated with this hierarchy
	 * @return (null if caption is not available for any reason)
	 */
	String getCaption();
	
	/**
	 * Returns the levels of this hierarchy.The level at position <tt>getLevels()[ i ]</tt> is the i-th level of the hierarchy, 
	 * where i is in the range <tt>0</tt> up to but not including <tt>getLevels().length()</tt>.
	 * @return  The levels of this hierarchy.
	 */
	List<IAttribute> getLevels();
	
	/**
	 * Returns the default member for this hierarchy
	 * @return the default member (null if no member is marked as default member)
	 */
	IMember getDefaultMember();
	
	/**
	 * ONLY valid if hasAllMemberDefault returns true.
	 *
	 * @return the ALL member (the IMember which is marked as the "All" member)
	 */
	IMember getAllMember();
	
	/**
	 * Returns all (sibling) root members
	 * @return the root members of the hierarchy (in the order specified in the model, where defined)
	 *         (null if root members are not available for any reason)
	 */
	List<IMember> getRootMembers();

	/**
	 * Returns all members
	 * @return members of the hierarchy (in the order specified in the model, where defined)
	 * (null if members are not available for any reason)
	 */
	List<IMember> getMembers();

	/**
	 * Returns all members of the given level
	 * @param level the level for which members are required
	 * @return members of the given level (in the order specified in the model, where defined)
	 *         (null if members are not available for any reason)
	 * @pre "The given level exists on this hierarchy"
	 */
	List<IMember> getMembers(IAttribute level);
	
	/**
	 * Looks for a member with the given unique name within the all members of the hierarchy
	 * @param memberUniqueName    unique name of the member to locate
	 * @return member with the given unique name (which may be null if no such member exists)
	 */
	IMember getMember(String memberUniqueName);
	
	/**
	 * Distinguishes between data and metadata nodes.
	 * @return 	if false, this hierarchy represents a metadata node;<br/>
	 *   		if true, this hierarchy represents a data node
	 */
	boolean isValues();

	/**
	 * Indicates that there is a virtual all member defined as the default member
	 * @return 	true if hierarchy has an all member which is also the default member<br/>
	 * 			false if there is no hierarchy default member or it is NOT the "All" member 
	 */
	boolean hasAllMemberDefault();
}
