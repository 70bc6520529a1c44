package com.ibm.cubeservices.mdx.api;

/**
 * The result of an MDX DDL statement (CREATE/DROP MEMBER or SET): which object it concerned.
 */
public interface IDDLResult extends IResultSet {

	public int getDDLType();
	/**
	 * The cube in which the member or set was created or dropped.
	 */
	public String getCubeName();
	/** The calculated member's name, or null when the statement concerned a set. */
	public String getMemberName();
	/** The named set's name, or null when the statement concerned a member. */
	public String getSetName();
}
