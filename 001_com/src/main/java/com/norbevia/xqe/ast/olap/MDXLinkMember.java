package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

/**
 * MDX function LINKMEMBER.
 */
public final class MDXLinkMember extends AbstractMDXMember {

    /**
     * Default (no-arg) constructor for MDXLinkMember.
     */
    public MDXLinkMember() {
    }

    /**
     * Returns the type of the node.
     *
     * @return Always returns 1157.
     */
    public int getType() {
        return OLAPNodeTypeEnum.MDX_LINKMEMBER;
    }

    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_LINKMEMBER) {
            return true;
        } else {
            return super.isOfCategory(category);
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXMember#getMDXTextName()
     */
    public String getMDXTextName() {
        return "LINKMEMBER";
    }

    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement("apply", -1);
        trace.beginElement("linkMember", -1);
        trace.endElement();

        // Every child is dumped, not only the two required ones, so the trace reflects the tree as
        // built.
        int size = getNumberChildren();

        for (int i = 0; i < size; i++) {
            getChild(i).dumpFormattedXMLQuery(trace);
        }

        trace.endElement();
    }

    /**
     * Returns the categories required for the child at the specified
     * index.
     * <p>
     * If an empty array is returned no further children
     * are expected.
     *
     * @param index Index of the child.
     * @return An array of the required categories or
     * an empty array if no further children are expected.
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        int[] categories = null;

        switch (index) {
            case 0: {
                // Child 0 is the member being linked, and child 1 is the target whose hierarchy
                // and levels this node projects.
                categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
                break;
            }

            case 1: {
                categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL, OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY};
                break;
            }

            default: {
                categories = new int[0];
                break;
            }
        }

        return categories;
    }

    /**
     * Returns the hierarchy info projected by the second child.
     *
     * @return An <em>MDXHierInfo</em> object representing the hierarchies
     * projected by the second child.
     */
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();

        // Hierarchy info comes from the second child, never from the member in child 0.
        return ((AbstractMDXNode)getChild(1)).getHierarchyInfo();
    }

    /**
     * Returns the level info projected by the second child.
     *
     * @param hierarchy <em>IHierarchy</em> for which to return level info.
     *
     * @return A <em>MDXLevelInfo</em> describing the levels projected by the second child.
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        return ((AbstractMDXNode)getChild(1)).getLevelInfo(hierarchy);
    }

    /**
     * Returns the minimum number of child nodes.
     *
     * @return The minimum number of children for the current node.
     */
    public int getMinimumNumberChildren() {
        return 2;
    }

    /**
     * Returns the lowest level from the specified hierarchy that is referenced by the
     * first child, or, if there is none, the lowest level projected by this node.
     *
     * @param hierarchy Hierarchy for which to compute lowest referenced level.
     * @return The lowest <em>ILevel</em> of <em>hierarchy</em> referenced.
     */
    public ILevel getLowestReferencedLevel(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        // A level referenced by the source member takes precedence; the projected level of the
        // target is used only when child 0 references none in this hierarchy.
        ILevel level = ((AbstractMDXNode)getChild(0)).
            getLowestReferencedLevel(hierarchy);

        if (level == null) {
            level = getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
        }

        return level;
    }

    /**
     * Returns the highest level from the specified hierarchy that is referenced by the
     * first child, or, if there is none, the highest level projected by this node.
     *
     * @param hierarchy Hierarchy for which to compute highest referenced level.
     * @return The highest <em>ILevel</em> of <em>hierarchy</em> referenced.
     */
    public ILevel getHighestReferencedLevel(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        // Same precedence as the lowest-level lookup: child 0 first, then the projected highest
        // level of the target.
        ILevel level = ((AbstractMDXNode)getChild(0)).
            getHighestReferencedLevel(hierarchy);

        if (level == null) {
            level = getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
        }

        return level;
    }
}
