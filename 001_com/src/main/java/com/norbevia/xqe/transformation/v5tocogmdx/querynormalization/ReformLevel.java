/*
 * Holds a level range (MDXLevelInfo) plus the context-dependent nodes found while computing it,
 * and reduces it to two numbers, the highest and lowest projected level index, or -1 when no
 * single usable hierarchy is projected. Equality, ordering and hashing are all derived from those
 * two indices alone.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

import java.util.ArrayList;

public class ReformLevel implements Comparable<Object>
	{
	protected MDXLevelInfo mLevelInfo = null;
	protected ArrayList<V5SimpleNode> mContextDependentSet = null;		//if the level has context dependent quantity or database reference
	
	public ReformLevel(MDXLevelInfo levelInfo, ArrayList<V5SimpleNode> fncs)
		{
		mLevelInfo = levelInfo;
		mContextDependentSet = fncs;
		}
	
	/**
	 * Returns -1 unless level info exists, is non-empty and projects exactly one non-null,
	 * non-shell hierarchy that has a highest level.
	 */
	public int getHighestLevelIndex()
		{
		if (mLevelInfo == null || mLevelInfo.isEmpty() || mLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
			{
			return -1;
			}
		IHierarchy hierarchy = mLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		if (hierarchy == null || hierarchy.isShell())
			{
			return -1;
			}
			
		ILevel highLevel = mLevelInfo.getHighestProjectedLevel(hierarchy);
		if (highLevel == null)
			{
			return -1;
			}
		return highLevel.getIndex();
		}
		
	
	/**
	 * Same guards as getHighestLevelIndex, but reads the lowest projected level.
	 */
	public int getLowestLevelIndex()	
		{
		if (mLevelInfo == null || mLevelInfo.isEmpty() || mLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
			{
			return -1;
			}
		IHierarchy hierarchy = mLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		if (hierarchy == null || hierarchy.isShell())
			{
			return -1;
			}
			
		ILevel lowLevel = mLevelInfo.getLowestProjectedLevel(hierarchy);
		if (lowLevel == null)
			{
			return -1;
			}
		return lowLevel.getIndex();
		}
		
	
	@Override
	public boolean equals(Object obj)
		{
		if (!(obj instanceof ReformLevel))
			{
			return false;
			}
		ReformLevel p = (ReformLevel)obj;
		// Two instances with no usable info both yield -1/-1 and so compare equal.
		return (p.getHighestLevelIndex() == getHighestLevelIndex() && p.getLowestLevelIndex() == getLowestLevelIndex());
		}
		
	@Override
	public int compareTo(Object obj)
		{
		if (!(obj instanceof ReformLevel))
			{
			// Other types are ordered by hash code, with ties giving -1.
			if (hashCode() <= obj.hashCode())
				{
				return -1;
				}
			else
				{
				return 1;
				}
			}
		ReformLevel p = (ReformLevel)obj;
		if (p.getHighestLevelIndex() == getHighestLevelIndex() && p.getLowestLevelIndex() == getLowestLevelIndex())
			{
			return 0;
			}
		// Deeper lowest level sorts first: low 3 vs low 2 gives -1; for equal lows, high 0 vs high
		// 1 gives -1.
		if (getLowestLevelIndex() > p.getLowestLevelIndex()
			||  (getLowestLevelIndex() == p.getLowestLevelIndex() && getHighestLevelIndex() < p.getHighestLevelIndex()))
			{
			return -1;
			}
		else
			{
			return 1;
			}			
		}
		
	
	@Override
	public int hashCode()
		{
		// Equal index pairs give equal sums, matching equals.
		return (getLowestLevelIndex() + getHighestLevelIndex());
		}
		

	}
