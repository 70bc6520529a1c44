package com.norbevia.xqe.ast.localprocessing;

/**
 * Cell ordinal decoration that must have at least one child.
 */
public class OLAPComputeCellOrdinalDecoration extends AbstractOLAPDecoration
{
	
    public OLAPComputeCellOrdinalDecoration()
    {
    }

    /**  Get node type. */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL;
    }

    public boolean isOfCategory(int category)
    {
        if (category == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
        {
            return true;
        }

        return super.isOfCategory(category);
    }


    /**
     * This method retrieves the minimum number of children this decoration may have.
     * @return The minimum number of children
     */
    public int getMinimumNumberChildren()
    {
        return NUM_OF_CHILDREN_1;
    }



}
