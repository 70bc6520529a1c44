package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

/**
 * AST representation for the MDX CUSTOMSET
 * 
 */
public class MDXCustomSet extends AbstractMDXSetOperator {
    /**
     * Children: 0 is the pushdown query reference, 1 is category 1127, 2 and later are category
     * 1065.
     */
    private final static int THREE = 3; 
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() {
		return OLAPNodeTypeEnum.MDX_CUSTOM_SET;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_CUSTOM_SET) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren() {
		return THREE;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories;

        // Every index from 2 upward needs category 1065, so the list of trailing children may run
        // as long as needed.
        if (index == 0) {
			categories = new int[] {OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE};
		} else if (index == 1) {
			categories = new int[] {OLAPNodeTypeEnum.MDX_STRING_CONSTANT};
		} else {
			categories = new int[] {OLAPNodeTypeEnum.MDX_BASE_LEVEL};
		}

		return categories;
	}

	/**
	 * Returns whether subquery yields empty set or not.
	 * 
	 * @param ignoreTags
     *            Ignore unknown tag values, thus assume things match.
     * @param ignoreRaggedUnbalanced
     *            Ignore ragged/unbalanced hierarchies, thus assume all levels
     *            are in use.     
     * @param ignoreNonEmpty
     *            Ignore the non empty attribute, thus assume we actually get items.
     *            
	 * @return <code>false</code> is subquery is guaranteed to yield 1 or more items, otherwise <code>true</code>.
	 */
	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		// Emptiness is decided solely by the query reference at child 0; the other children are
		// not consulted.
		return ((MDXPushdownQueryReference) getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced,
		        ignoreNonEmpty);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.util.IXQEMDXHierarchyInfoProvider#getHierarchyInfo()
	 */
	public MDXHierInfo getHierarchyInfo() {
		// Hierarchy and level info both come from child 0, which must be an
		// MDXPushdownQueryReference or the cast fails.
		return ((MDXPushdownQueryReference) getChild(0)).getHierarchyInfo();
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.util.IXQEMDXHierarchyInfoProvider#getLevelInfo(IHierarchy)
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		return ((MDXPushdownQueryReference) getChild(0)).getLevelInfo(hierarchy);
	}

	public String getMDXTextName() {
		return "CUSTOMSET";//$NON-NLS-1$
	}

	/**
	 * Returns whether this node or any of it's descendants contain references that would make the processing of this
	 * node dependent of some outside context.
	 * 
	 * <B>Note:</B> In most cases the result from this implementation is stored in a property of the node for later
	 * retrieval.
	 * 
	 * @param contextBoundary
	 *            node that we should treat as our contribution to our parent's context. If <code>null</code> then we
	 *            should treat all of our children nodes as part of whatever context our parent has, and not only our
	 *            own. In particular, a query node is always expected to have <code>null</code> for its query as its
	 *            context boundary.
	 * @return <code>true</code>
	 */
	protected boolean isContextDependent(AbstractMDXNode contextBoundary) {
		// Always dependent on context, whatever the boundary or hierarchy, so planners never treat
		// a custom set as context-free.
		return true;
	}

	/**
	 * Returns whether this node, it's descendants, or it's current context contains references that would make the
	 * processing of this node dependent of some outside context.
	 * 
	 * <B>Note:</B> In most cases we would rather defer to the simpler signature of <code>isContextDependent</code>
	 * above.
	 * 
	 * @param hierarchy
	 *            required to be projected by this node. This node and sub-nodes need to be independent of any context
	 *            changes for this hierarchy.
	 * @param contextBoundary
	 *            node that we should treat as our contribution to our parent's context. If <code>null</code> then we
	 *            should treat all of our children nodes as part of whatever context our parent has, and not only our
	 *            own. In particular, a query node is always expected to have <code>null</code> for its query as its
	 *            context boundary.
	 * @return <code>true</code>
	 */
	protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary) {
		return true;
	}

	/**
	 * Returns level for member that corresponds to the given hierarchy. Not supported for this node.
	 * 
	 * @param hierarchy required hierarchy
	 * @return always null
	 * 
	 * @see #getLevelInfo
	 */
	public ILevel getLowestReferencedLevel(IHierarchy hierarchy) {
	    // Returns null for every hierarchy, so callers must handle a missing lowest level.
	    return null;
	}
}
