package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;

import java.util.List;

/**
 * Interface representing a member object in the metadata
 */
public interface IMember extends IMetadata, IValue {
    
    /**
     * Gets the uniqueName of this member as it would be specified in a query.  This is the unique name
     * of the member PREFIXED with the uniqueName of each of its parents
     * @return
     */
    @Override
	String getUniqueName();

    /** Gets the member to be used for querying the data values for this member.
     * @return - a measure.  Never returns null.
     *    getDataMember may return a MESSAGE_MEASURE in the event where the
     *    data member for this member has not yet been determined
     */
    IMember getDataMember();

    /**
     * Fetches the unique name (without business key) of this member's parent.
     * 
     * @return uniqueName of parent member
     **/
    String getParentUniqueName();

    /**
     * Fetches an integer indicating what level number the parent object is defined at in the 
     * tree.
     * 
     * @return int indicating level number of parent member's level in the tree (zero-based)
     */
    int getParentLevelNumber();

    /**
     * Fetches the unique name of the object that represents this member's parent, which can either
     * be a member, level or hierarchy depending on the value of the int returned by 
     * {@link #getParentLevelNumber()} 
     * 
     * @return the uniqueName of the tree object that are parenting this member
     */
    String getParentObjectUniqueName();

    /**
     * Returns the business key of this member.
     */
    Object getBusinessKey();

    /**
     * Returns the value of the business key of this member.
     */
	Value getBusinessKeyValue();

    /**
     * Gets the parent of this member.  If this member has no parent, this will
     * return null.
     * @return IMember - the parent member for this member
     */
    IMember getParent();

    /**
     * Returns the level this member resides on in the metadata tree
     * 
     */
    ILevel getLevel();

    /**
     * Caption as a display string; getCaptionValue returns the same caption as a typed Value.
     */
    @Override
	String getCaption();
    
	Value getCaptionValue();

    /**
     * Gets a collection of the children of this member.  If this member has no
     * children, this will return an EMPTY list.
     * @return List - the children of this member
     */
    List<IMember> getChildren();

    /**
     * Gets the number of immediate children this member has
     * 
     * @return int indicating the number of children this member has
     */
    int getChildrenCardinality();

    /**
     * Returns true if this member is really a measure
     */
    boolean isMeasure();

    /**
     * Is this member a calculated member defined within the metadata
     */
    boolean isCalculatedMember();
    
    /**
     * Extended calculated members are split by how they are defined: as a child reference or with
     * a formula.
     */
    boolean isExtendedCalculatedMember();
    
    boolean isExtendedCalculatedMemberTypeChildRef();
    
    boolean isExtendedCalculatedMemberWithFormula();
    
    /**
     * True when the database itself computes the member.
     */
    boolean isDataBaseCalculation();

    /**
     * Is this member a member that was cloaked as a calculated member for benefit of a MDX query
     */
    boolean isContextMember();

    /**
     * Indicates if this member is an 'all' member.  Though similar to 
     * isProviderCalculatedMember(), an 'all' member is not necessarily a calc member, and further
     * down in the tree, so the 'all' terminology isn't used.  'all' members also apply to
     * SAP connections, which do NOT have a calculated member layer.
     */
    boolean isProviderDefaultMember();

    /**
     * Returns the index of the child member that matches the specified IMember
     * @param child is the object to locate within the list.
     * @return the index of this object
     */
    int getChildIndex(IMember child);

    /**
     * Gets the children for the specified member
     * @return An array containing zero or more members
     */
    public IMember[] getChildMembers ();

    /**
     * Get the 'peer' members of this member, optionally including this member 'self'
     * @return
     */
    IMember[] getSiblings(boolean includeSelf) ;

    /**
     * Get a child member by name
     * @return the child IMember with the given member name.  null if that child does not exist.
     */
    IMember getChildMember(String childName);

    /** 
     * Get the dimension that this member is defined within
     * @return
     */
    IDimension getDimension();

    /**
     * Get the hierarchy that this member is defined within
     * @return
     */
    IHierarchy getHierarchy();
    
    /**
     * Get the Aggregate Usage ( regular aggregate ) of this member
     * @return aggregate rule
     */
    AggregateTypeEnum getRegularAggregate();
    
    /**
     * Get the Semi-Aggregate usage of this member
     * @return aggregate rule
     */
    AggregateTypeEnum getSemiAggregate();

    /**
     * Gets the collection of attribute rules
     */
    IAggregateRule[] getAggregateRules();

    /**
     * Returns the number of parents this member has -- really this should NOT be ever be greater than 1!
     */
    int getNumberOfParents();
    
    /**
     * Get the type of this member
     * @return member type
     */
    MemberTypeEnum getType();
    
    /**
     * Gets the roll-up type for this metadata.
     * 
     */
    RollupTypeEnum getRollupType();

    /** 
     * returns true if this member is suppressed 
     **/
    boolean isSuppressed(); 
    
    /**
     * Returns true if this member maps to a physical database table
     * @return True if this member maps to a physical database table
     */
    boolean isRelational(); 
    
    /**
     * Returns the V5MUN of this member -- computed when the member is copied into a MDID while building a MDDS set (ex. 
     * generating a TM1 dimension), otherwise it is a NULL. 
     * @return null if we have not yet generated the V5MUN
     */
    String getV5MUN();
}
