package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.IOrderedMap;

import java.util.ArrayList;
import java.util.List;

/**
 * An expanded definition of IMember that provides additional cubics specific
 * behaviour
 */
public interface IMemberCubics extends IMember
{	
	
	/**
	 * Gets the previous sibling of this member at the same level within a hierarchy.
	 * @return 	IMember	- 	the previous member.
	 * @throws MetadataException 
	 */
	IMember getPreviousMember() throws MetadataException; 

	/**
	 * Gets the previous sibling of this member at the same level within a hierarchy.
	 * @param prune		-	a flag indicating whether or not to prune hidden members.
	 * @return 	IMember	- 	the previous member.
	 * @throws MetadataException 
	 */
	IMember getPreviousMember(boolean prune) throws MetadataException;
	
	/**
	 * Gets the next sibling of this member at the same level within a hierarchy.
	 * @return 	IMember	- 	the next member.
	 * @throws MetadataException 
	 */
	IMember getNextMember() throws MetadataException; 
	
	/**
	 * Gets the next sibling of this member at the same level within a hierarchy.
	 * @param prune		-	a flag indicating whether or not to prune hidden members.
	 * @return 	IMember	- 	the next member.
	 * @throws MetadataException 
	 */
	IMember getNextMember(boolean prune) throws MetadataException;
	
	/**
	 * Sets the parent member of this member.
	 * @param m - the parent member
	 */
	void setParentMember(IMember m);

	/**
	 * Gets the parent member of this member (if there is no parent, this member will
	 * be this member).
	 * @return 	IMember	- 	the parent member or one's self.
	 */
	public IMember getParent(boolean allowHidden);

	/**
	 * Creates a child of this member.  For dynamic members, this can only be called
	 * one time (this function invalidates all previously returned members).
	 * For normal members, this function doesn't do anything and returns null.
	 * @return 	IMember	- 	the created child member or null.
	 * @throws MetadataException 
	 */
	public IMember createChild(String name) throws MetadataException; 
	/**
	 * Loads this member's children; findDescendant calls it only while isPopulateChildrenRequired
	 * is true and expects that to become false.
	 */
	public void populateChildren();
	public boolean isPopulateChildrenRequired();
	
	public IMember searchChildrenOrderedMap(String name); 
	
	public void addMemberToChildrenOrderedMap(IMember m);
	
	public void removeMember(IMember member);
	
	public int getChildrenOrderedMapSize();
	
	public IOrderedMap<IMember> getChildrenOrderedMap();

	public IOrderedMap<IMember> getChildrenOrderedMap(int depth);
	
	/**
	 * filterAndSetFlags: 1 returns only non-dummy members, 5 returns all members.
	 */
	public IOrderedMap<IMember> getDescendantsOrderedMap(int levelCount, int filterAndSetFlags);
	
	/**
	 * Gets a list of children for this member (if there are no children, the 
	 * return value will be an empty list).
	 * @return 	List	- 	the children of this member or an empty list
	 */
	public List<IMember> getChildren(boolean withParents);
	
	public List<IMember> getChildren(boolean withParents, int filterAndSetFlags);
	
	public IMember[] getChildMembers(boolean withParents);
	
	public boolean hasGotAllChildren();
	
	public void setGotAllChildren();
	/**
	 * Estimate the number of children, without actually getting any members.
	 */
	public int estimateChildCount();
	
	/**
	 * Gets the zero-based, ordinal index of this member within its level.
	 * If the index is unknown than -1 is returned.
	 * @return 	int	-	the index of this member.
	 */
	public int getIndex();
	
	/**
	 * Gets the zero-based, ordinal index of this member within it's parents children
	 * If the index is unknown than -1 is returned.
	 * @return 	int	-	the index of this member.
	 */
	public int getIndexInParentsChildren();
	
	public void resetIndexInParentsChildren();
	
	public void setIndexInParentsChildren(int n);
	
	/**
	 * Compares this members location within it's hierarchy to another member.
	 * @param m - the member to compare against
	 * @param considerProvider - for option: consider_provider_default_member_nodes_as_root
	 * @return -1, 0, or 1	- less than, same, or greater than
	 * @throws MetadataException 
	 */
	public int hierarchyCompare(IMember m, boolean considerProvider) throws MetadataException;

	/**
	 * Numeric identifier of this member, separate from its index within the level.
	 */
	public long getMemberId();
	
	public void setMemberId(long memberId);
	
	/**
	 * Ids of descendants relative to the given ancestor level.
	 */
	public int[] getDescendantsIds(ILevel ancestorsLevel) throws MetadataException;

	/**
	 * Get the descendant members from this member but does not include the member on this member.
	 * @return - a list of descendants
	 * @throws MetadataException 
	 */
	public ArrayList<IMember> getDescendants() throws MetadataException;

	public ArrayList<IMember> getDescendants(int levelsDown, int filterAndSetFlags) throws MetadataException;
	
	public ArrayList<IMember> getDescendants(ILevel level, int filterAndSetFlags) throws MetadataException;
	
	public ArrayList<IMember> getDescendants(ILevel level, int filterAndSetFlags, boolean allowHidden) throws MetadataException;

	public ArrayList<IMember> getDescendants(ILevel whichLevel) throws MetadataException;

	public ArrayList<IMember> getDescendants(ILevel whichLevel, boolean allowHidden) throws MetadataException;

	public IMember cousin(IMember m);	

	public Object getMetadataProperty(String propertyName);
	
	/**
	 * Returns a MUNProp, if this member has one.
	 */
	public String getMUNPropValue();
	
	/**
	 * Filler members directly below this member.
	 */
	public ArrayList<IMember> getChildFillerMembers();
	
    /**
     * Returns true if this node is a filler node. Filler nodes are Members that 
     * should conceptually be null, but aren't for whatever reason. They are
     * inserted into the hierachy in order to render queries valid.
     * 
     * @return true if this node is a filler node
     */
    public boolean isFillerMember();
    
    /**
     * Returns true if this node is hidden
     * 
     * @return true if this node is hidden
     */
    @Override
    public boolean isHidden();

    /**
     * The node is a dummy node (secondary roots, type or provider nodes)
     * Dummy node are not calculated members
     * Dummy nodes should not be returned from this provider. 
     * XQE uses this method to decide when to suppress members.
     * 
     * @return true if node is dummy.
     */
    public boolean isDummyMember();
    
    /**
	 * @return True if varying attributes is supported by the provider and the current member is a leaf.
	 */
	boolean isLeaf();

	/**
	 * @return the description value for this member, or null.
	 * Calls the provider to determine if the value is supported.
	 */
	public Value getDescriptionValue();
}
