/*
 * Declares a member's place in the cube, linking up to its cube, dimension, hierarchy, level and
 * parent. It also gives the member's properties and flags marking it as calculated, as a measure
 * or as a non-null leaf. Display information is the only writable value, held as a long and shared
 * by getDisplayInfo and setDisplayInfo.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;
import java.util.ArrayList;

/**
 * A member of a level, as the MDX client API sees it (calculated members and measures are members too).
 */
public interface IMember {

	public int getChildrenCount() throws MDXException;
	public ICube getCube() throws MDXException;
	public IDimension getDimension() throws MDXException;
	public long getDisplayInfo() throws MDXException;
	public IHierarchy getHierarchy() throws MDXException;
	public ILevel getLevel() throws MDXException;
	public String getName() throws MDXException;
	public int getOrdinal() throws MDXException;
	public IMember getParent() throws MDXException;
	public int getParentCount() throws MDXException;
	public String getParentUniqueName() throws MDXException;
	public Object getPropertyValue(String propertyName) throws MDXException;
	public Object[] getPropertyValues() throws MDXException;
	/**
	 * Returns nothing: results go into the caller-supplied list, so the caller creates the
	 * ArrayList. The raw type leaves the element type unfixed.
	 */
	public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList relationList) throws MDXException;
	public int getType() throws MDXException;
	public String getUniqueName() throws MDXException;
	public boolean isCalculatedMember() throws MDXException;
	public boolean isMeasure() throws MDXException;
	public boolean isNonNullLeaf() throws MDXException;
	public void setDisplayInfo(long df) throws MDXException;
	/**
	 * This overload adds a flag for user-defined properties to the single-argument lookup by
	 * property name.
	 */
	public Object getPropertyValue(String propName, boolean isUserDefined) throws MDXException;
}
