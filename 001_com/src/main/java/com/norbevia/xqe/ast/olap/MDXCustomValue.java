package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

/**
 * AST representation for the MDX CUSTOMVALUE
 * 
 */
public class MDXCustomValue extends AbstractMDXNumericValueFunction {
    /**
     * Public property name; its use is not shown in this class.
     */
    public static final String CUSTOMVALUE_FACT_DRIVEN = "_FactDrivenMDXCustomValue";
	private final static int TWO = 2; 

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() {
		return OLAPNodeTypeEnum.MDX_CUSTOM_VALUE;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_CUSTOM_VALUE) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren() {
		return TWO;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQENode#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories;

		// Child 0 is the pushdown query reference of category 1190; every later index needs
		// category 1127.
		if (index == 0) {
			categories = new int[] {OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE};
		} else {
			categories = new int[] {OLAPNodeTypeEnum.MDX_STRING_CONSTANT};
		}

		return categories;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.util.IXQEMDXHierarchyInfoProvider#getHierarchyInfo()
	 */
	public MDXHierInfo getHierarchyInfo() {
		// Hierarchy and level info are taken solely from child 0 through a cast to
		// MDXPushdownQueryReference.
		return ((MDXPushdownQueryReference) getChild(0)).getHierarchyInfo();
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.util.IXQEMDXHierarchyInfoProvider#getLevelInfo(IHierarchy)
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		return ((MDXPushdownQueryReference) getChild(0)).getLevelInfo(hierarchy);
	}

	public String getMDXTextName() {
		return "CUSTOMVALUE";//$NON-NLS-1$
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
	 * @return <code>true</code> if this node cannot be processed in all outside contexts of its parent.
	 */
	protected boolean isContextDependent(AbstractMDXNode contextBoundary) {
		// Always dependent on context for every boundary and hierarchy.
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
	 * @return <code>true</code> if this node cannot be processed in all outside contexts of its parent.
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
        // Returns null for every hierarchy; callers must handle a missing level.
        return null;
	}
}
