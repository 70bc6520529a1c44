/*
 * Adapts the generic calculated member to the server member interfaces. The three expression
 * getters return the calculation string. Parent lookup, cube-specific properties and relations are
 * delegated to CSMemberOperations. Structural queries return fixed values, such as a zero child
 * count and empty property and calculated-member lists. setCMProperties copies another calculated
 * member's state into this one field by field.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;

public class CSCalculatedMember extends CalculatedMember implements IServerMember, IServerCalcMember
{
	public CSCalculatedMember(String name, ILevel level, String calculationString,
							  String[] identifiers)
	{
		super(name, level, calculationString, identifiers);
	}

	public CSCalculatedMember(String name, ILevel level, String calculationString)
	{
		super(name, level, calculationString);
	}

	public String getCSExpression()
	{
		return this.getCalculationString();
	}

	public String getCSMemberExpression()
	{
		return this.getCalculationString();
	}

	public String getCSWithSpec()
	{
		return this.getCalculationString();
	}

	public boolean hasCSTupleValueExpression()
	{
		return false;
	}

	public int getCSChildrenCount()
	{
		return 0;
	}

	public ICSCube getCSCube()
	{
		return (ICSCube)getDimension().getCube();
	}

	public IServerDimension getCSDimension()
	{
		return (IServerDimension)getDimension();
	}

	/**
	 * @return display information such as uniqueness, and sort order
	 */
	public long getDisplayInfo()
	{
		return 0;
	}

	/**
	 * Returns the hierarchy directly when it already implements the server interface. Otherwise it
	 * builds a new CSHierarchy with the same name and dimension on each call and copies the levels
	 * by index.
	 */
	public IServerHierarchy getCSHierarchy()
	{
		if (getHierarchy() instanceof IServerHierarchy)
			return (IServerHierarchy) getHierarchy();
		else if (getHierarchy() instanceof IHierarchy)
		{
			IHierarchy innerHier = getHierarchy();
			CSHierarchy hier = null;
			hier = new CSHierarchy(innerHier.getName(), (Dimension) innerHier.getDimension(), null);
			for (int j = 0; j < innerHier.getLevelCount(); j++)
				hier.setLevel(innerHier.getLevel(j));
			return hier;
		}
		// Reached only when getHierarchy returns null; with assertions disabled the method returns
		// null.
		assert false;
		return null;
	}

	public IServerLevel getCSLevel()
	{
		return (IServerLevel)getLevel();
	}

	public int getCSOrdinal()
	{
		return getIndex();
	}

	public IServerMember getCSParent()
	{
		return CSMemberOperations.getCSParent(this);
	}

	/**
	 * Calls getCSParent and reports 1 or 0 depending on whether a parent exists.
	 */
	public int getCSParentCount()
	{
		if ( getCSParent() != null )
			return 1;
		else
			return 0;
	}

	/**
	 * Requires a parent; getCSParentCount shows whether one exists.
	 */
	public String getCSParentUniqueName()
	{
		return getCSParent().getUniqueName();
	}

	@Override
	public Object getProperty( String propertyName )
	{
		// Property names that CSMemberOperations treats as cube-specific are answered there; all
		// others fall back to the base class.
		if (CSMemberOperations.isCSSpecificProperty(propertyName))
		{
			return CSMemberOperations.getCSSpecificProperty(this, propertyName);
		}
		return super.getProperty(propertyName);
	}

	public Object[] getProperties()
	{
		// A new empty array is returned on each call.
		Object[] props = new Object[0];
		return props;
	}

	public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList relationList)
	throws Exception
	{
		CSMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
	}

	@Override
	public boolean isCalculatedMember()
	{
		return true;
	}

	public boolean isNonNullLeaf()
	{
		return true;
	}

	public void setDisplayInfo(long displayInfo)
	{
	}

	public int getCSAggrType()
	{
		return -1;
	}

	public int getCSType()
	{
		return 4;
	}

	public Object getBusinessKey()
	{
		return null;
	}

	/**
	 * Adopts the other member's children map and marks the children as fully loaded. It also
	 * copies the parent, level number, solve order, names, id, caption, calculation string and
	 * measure flag.
	 */
	public void setCMProperties(CalculatedMember cm)
	{
		setCaption(cm.getCaption());
		super.setChildren((OrderedMap<IMember>) cm.getChildrenOrderedMap());
		super.setGotAllChildren();
		super.setSolveOrder(cm.getSolveOrder());
		super.setParentMember(cm.getParent());
		super.setParentLevelNumber(cm.getParentLevelNumber());
		super.setUniqueName(cm.getUniqueName());
		super.setName(cm.getName());
		super.setMemberId(cm.getMemberId());
		super.setCaption(cm.getCaption());
		super.setCalculationString(cm.getCalculationString());
		super.setName(cm.getName());
		super.setIsMeasure(cm.isMeasure());
	}

	public ArrayList getCSCalculatedMembers(boolean includeSessionScoped)
	{
		return new ArrayList();
	}

	/**
	 * A calculated member is its own only source member.
	 */
	public IMember[] getSourceMembers()
	{
		IMember[] result = new IMember[1];
		result[0] = this;
		return result;
	}
}
