package com.ibm.cognos.aurora.api.model;

/**
 * Each member record defines a member and its related parent member. It provides all the basic information desired for querying a hierarchical structure.
 *
 */
public class MemberRecord 
{
	/** Unique name of the member */
	private String memberUniqueName;
	
	/** Unique name of the parent of the member */
	private String parentUniqueName;
	
	/** The caption to display for this member */
	private String caption;
	
	/** The depth of the member in the hierarchy (first level is zero) */
	private int depth = 0;
	
	/** The total number of children for the member in the hierarchy;  positive values indicate the exact number of children, whereas negative values indicate estimates */
	private long childrenCardinality = -1L;
	
	/** The ordinal of this member in the base of the hierarchical structure (e.g. [Date]) */
	private long ordinal = -1L;
	
	/**
	 * Plain mutable record with no validation; any field may be left at its default.
	 */
	public String getMemberUniqueName() { return memberUniqueName; }
	public void setMemberUniqueName(String memberUniqueName) { this.memberUniqueName = memberUniqueName; }
	
	public String getParentUniqueName() { return parentUniqueName; }
	public void setParentUniqueName(String parentUniqueName) { this.parentUniqueName = parentUniqueName; }
	
	public String getCaption() { return caption; }
	public void setCaption(String caption) { this.caption = caption; }
	
	public int getDepth() { return depth; }
	public void setDepth(int depth) { this.depth = depth; }
	
	/**
	 * A value of -1 means the count is still unknown; other negative values are estimates, and
	 * non-negative values are exact.
	 */
	public long getChildrenCardinality() { return childrenCardinality; }
	public void setChildrenCardinality(long childrenCardinality) { this.childrenCardinality = childrenCardinality; }
	
	/**
	 * A value of -1 means no ordinal has been set.
	 */
	public long getOrdinal() { return ordinal; }
	public void setOrdinal(long ordinal) { this.ordinal = ordinal; }
}
