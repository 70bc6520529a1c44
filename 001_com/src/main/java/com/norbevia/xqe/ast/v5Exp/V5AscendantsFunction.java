package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

/**
 *
 * This class represents an ascendants function.
 *
 */
public class V5AscendantsFunction extends AbstractV5Set
{

    /**
     *
     * This is the regular version of this class's node type.
     *
     */
    @SuppressWarnings("hiding")
    public static final String NODE_TYPE_NAME = "V5AscendantsFunction"; //$NON-NLS-1$

    /**
     *
     * returns whether this class implements a specific category type
     *
     * @param nodeCategory The requested nodeCategory
     *
     * @return boolean true if this object implements the needed category
     *
     */
    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        // The number serves as both the category and the type code of this node, so it must match
        // getType.
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_ASCENDANTS_FCN)
        {
            return true;
        }

        // Any other category is answered by the set superclass.
        return super.isOfCategory(nodeCategory);
    }

    /**
     * Gets the type.
     *
     * @return the inherited class type of an object.
     *
     */
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_ASCENDANTS_FCN;
    }

    /**
     * Gets the node type name.
     *
     * @return This node's type name
     *
     */
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     *
     * Returns the hierarchy information for this ascendants node.
     *
     * @return MDXHierInfo of the first child
     */
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        return getFirstChildHierarchyInfo();
    }

    /**
     * Returning false for every index, including 0, marks none of the arguments as projected
     * through this function.
     */
    @Override
    public boolean isChildAtIndexProjected(int index)
    {
        // No children are projected.
        return false;
    }

    /**
     *
     * Returns the level information of the first child, adjusted to the ascendants of its first projected hierarchy.
     *
     * @param forHierarchy the level information being requested
     * @param fncs the list of functions collected while walking the children
     * @return the level information used in this node
     */
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        MDXLevelInfo memberInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        // An empty level info is passed back unchanged, so no projected hierarchy is read from it.
        if (memberInfo.isEmpty())
        {
            return memberInfo;
        }
        // Only the first projected hierarchy of the member is kept; any others are dropped by the
        // adjustment below.
        IHierarchy memberHierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);

        // Fix the level info to match only the single hierarchy
        memberInfo.adjustProjectedLevelsToAscendants(memberHierarchy);
        return memberInfo;
    }
}
