/*
 * Packs a set of tree operators into a single integer bitmask, using one bit per operator from 0x1
 * to 0x20.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.metadata.TreeOperatorEnum;

import java.util.EnumSet;

public final class MSASCommonTreeOp
{
	private final static int TREEOP_MASK_CHILDREN     = 0x1;
	private final static int TREEOP_MASK_SIBLINGS     = 0x2;
	private final static int TREEOP_MASK_PARENT       = 0x4;
	private final static int TREEOP_MASK_SELF         = 0x8;
	private final static int TREEOP_MASK_DESCENDANTS  = 0x10;
	private final static int TREEOP_MASK_ANCESTORS    = 0x20;

	private MSASCommonTreeOp()
	{
	}
	
    /**
     * @param treeOpSet operations to be applied to set before calculation
     * @return          the corresponding bitmask, as integer
     */
	public static int convertTreeOperatorEnumSetToInt(
			EnumSet<TreeOperatorEnum> treeOpSet)
    {
    	// An empty set yields 0; a null set throws NullPointerException when the loop starts.
    	int answer = 0;
    	
    	// Each operator ORs in its own bit; for example, {CHILDREN, SELF} gives 0x1 | 0x8 = 0x9.
    	for (TreeOperatorEnum treeOp : treeOpSet)
    	{
			switch (treeOp)
			{
			case CHILDREN:
				answer |= TREEOP_MASK_CHILDREN;
				break;
			case SIBLINGS:
				answer |= TREEOP_MASK_SIBLINGS;
				break;
			case PARENT:
				answer |= TREEOP_MASK_PARENT;
				break;
			case SELF:
				answer |= TREEOP_MASK_SELF;
				break;
			case DESCENDANTS:
				answer |= TREEOP_MASK_DESCENDANTS;
				break;
			case ANCESTORS:
				answer |= TREEOP_MASK_ANCESTORS;
				break;
			// An enum constant that has no mask here causes the whole conversion to fail instead
			// of being silently dropped.
			default:
				throw new IllegalArgumentException(
						"Unsupported tree operator value: " + treeOp);
			}
    	}
    	
    	return answer;
    }
}
