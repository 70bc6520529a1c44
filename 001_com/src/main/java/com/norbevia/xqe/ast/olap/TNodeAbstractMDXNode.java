package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

/**
 * Abstract tree node for all {@code AbstractMDXNode} types, that specify
 * module level tree transformations that apply to this type of node.
 */
public abstract class TNodeAbstractMDXNode extends AbstractMDXNode
{
    @Override
    public int getType ()
    {
        return OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_NODE;
    }

    @Override
    public boolean isOfCategory (int theCategory)
    {
        if (theCategory == OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_NODE)
        {
            return true;
        }
        return super.isOfCategory (theCategory);
    }

    @Override
    public int isValidPlannedQuery ()
    {
        int status = getId ();
        return status;
    }

    // Data Access
    @Override
    public MDXHierInfo getHierarchyInfo ()
    {
        // Checks the children first, then delegates to the first child.
        throwOnInvalidChildCategories ();

        return ((AbstractMDXNode) getChild (0)).getHierarchyInfo ();
    }

    /**
     * @return  the level info of the first child, or an empty level info
     *          when this node has no children
     */
    @Override
    protected MDXLevelInfo getLevelInfo (IHierarchy hier)
    {
        throwOnInvalidChildCategories ();

        // A childless node returns empty level info instead of failing on getChild(0).
        if (getNumberChildren() == 0)
        {
            return new MDXLevelInfo();
        }

        return ((AbstractMDXNode) getChild (0)).getLevelInfo (hier);
    }

    @Override
    protected boolean isContextDependent (AbstractMDXNode boundary)
    {
        // No zero-child guard here. This call needs child 0 to exist and to be an AbstractMDXNode.
        return ((AbstractMDXNode) getChild (0)).isContextDependent (boundary);
    }

    @Override
    protected boolean isContextDependent (
        IHierarchy hier, AbstractMDXNode boundary)
    {
        return ((AbstractMDXNode) getChild (0)).isContextDependent (hier,
                                                                    boundary);
    }

    /**
     * @return  true if this node is a transformation, false if this
     *          node is a root module level transformation.
     */
    @Override
    public boolean isTransformationNode ()
    {
        // Always true for this class unless a subclass overrides it.
        return true;
    }
}
