package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;

import java.util.Comparator;

/**
 * A Comparator that sorts according to solve order.
 */
public class SolveOrderComparator implements Comparator<Object>
{
	ICube contextCube;
	
	public SolveOrderComparator()
	{
		this.contextCube = null;
	}

	public SolveOrderComparator(ICube cube)
	{
		this.contextCube = cube;
	}

	/**
	 * A method to compare the two objects.
	 * 
	 * @param o1 The first object
	 * @param o2 The second object
	 * 
	 * @return -1 if o1 has the higher solve order; 1 if o2 has the higher
	 * solve order; for equal solve orders, the difference of the dimension
	 * indexes, or 0 if either index is unknown.
	 */
	public int compare(Object o1, Object o2)
	{
		CalculatedMember cm1 = (CalculatedMember) o1;
		CalculatedMember cm2 = (CalculatedMember) o2;
		
		// Higher solve order sorts first. Ties fall back to ascending dimension index, and to 0
		// when either index is unknown. Without a contextCube (no-argument constructor), both
		// indexes are unknown.
		if (cm1.getSolveOrder() == cm2.getSolveOrder())
		{
			Object dimIdx1 = contextCube == null ? null : contextCube.getDimensionIndex(cm1.getDimension());
			Object dimIdx2 = contextCube == null ? null : contextCube.getDimensionIndex(cm2.getDimension());
			
			if (dimIdx1 != null && dimIdx2 != null)
			{
				int dimIdxValue1 = ((Integer) dimIdx1).intValue();
				int dimIdxValue2 = ((Integer) dimIdx2).intValue();
				
				return dimIdxValue1 - dimIdxValue2;
			}
			else
			{
				return 0;
			}
		}
		else if (cm1.getSolveOrder() > cm2.getSolveOrder())
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}
}
