/*
 * Describes a set node with its own type code that takes one child set. The child rules need at
 * least one child, with index 0 restricted to ABSTRACT_MDX_SET. The category test matches the
 * node's own code, then falls back on TNodeAbstractMDXSet, so the node also passes as a generic
 * set.
 */
package com.norbevia.xqe.ast.olap;

// ====================================================================
// TNodeRemoveTagTuples                                                                                
// RemoveTagTuples (Set)
//	Expression
//
public class TNodeRemoveTagTuples extends TNodeAbstractMDXSet {
	// ====================================================================
	// Public
	public TNodeRemoveTagTuples()
	{
		super();
	}
	
	@Override
	public int getType() {
		return OLAPNodeTypeEnum.TNODE_REMOVE_TAG_TUPLES;
	}
	
    @Override
	public boolean isOfCategory(int category) {
		// The node's own code is matched before anything else. Any other value is passed to the
		// superclass check.
		if (category == OLAPNodeTypeEnum.TNODE_REMOVE_TAG_TUPLES) {
			return true;
		}
		return super.isOfCategory(category);
	}

	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		if (index == 0) {
			return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
		}
		// For example, index 1 returns an empty array, so a second child, if present, can be any
		// category.
		return new int[] { };
    }
}
