package com.norbevia.xqe.ast.localprocessing;

/**
 * Decoration with no properties of its own; it only declares type 601011 and needs a child.
 */
public class RemoveEdge extends AbstractOLAPDecoration
{
    /**
     * Returns the node type.
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE;
    }

    /**
     * Returns whether this node is of a certain category (which may be equal to
     * the node type or a superset of the node type).
     * @param possibleType The node type to check.
     * @return Whether this node is of the passed category.
     */
    public boolean isOfCategory(int possibleType)
    {
        if (possibleType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE)
            return true;

        return super.isOfCategory(possibleType);
    }

    /**
     * The edge to remove must be present as at least one child.
     */
    public int getMinimumNumberChildren()
    {
        return 1;
    }
}
