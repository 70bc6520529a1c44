package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;

/**
 * OLAP query nested hierarchy decoration, used to represent the overall structure of an OLAP query.
 */
public class OLAPNestedHierarchyDecoration extends OLAPEdgeDecoration
{
    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE;
    }

    public boolean isOfCategory(int category)
    {
        if (category == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Adds a chain of nestings to the translation node and builds the rules of every child after the first one into its own nesting.
     */
    public void buildDecorationRules(XOLAPSetsDecoration xNode)
    {
        // Add a series of nested translation nodes with the appropriate sequence.
        Nesting nest = null;
        int numberChildren = getNumberChildren();
        for (int idx = 1; idx < numberChildren; idx++)
        {
            if (nest == null)
            {
                nest = xNode.addNesting();
            }
            else
            {
                nest = nest.addNesting();
            }

            // Gather the common rules for this decoration query node.
            ((OLAPEdgeDecoration) this.getChild(idx)).buildRules(nest);
        }
    }

    /**
     * Every child gets rules, child 0 in the given nesting and each later child one nesting
     * deeper; no extra nesting is opened after the last child.
     */
    public void buildRules(Nesting nest)
    {
        // Gather the common rules for this decoration query node.
        int numberChildren = getNumberChildren();
        for (int idx = 0; idx < numberChildren; idx++)
        {
            ((OLAPEdgeDecoration) this.getChild(idx)).buildRules(nest);
            if (idx < numberChildren - 1)
            {
                nest = nest.addNesting();
            }
        }
    }

    /**
     * Follows the same nesting chain as buildRules, but builds measure decoration rules.
     */
    public void buildOLAPMeasureDecorationRules(Nesting nesting)
    {
        // Gather the common rules for this decoration query node.
        int numberChildren = getNumberChildren();
        for (int idx = 0; idx < numberChildren; idx++)
        {
            ((OLAPEdgeDecoration) this.getChild(idx)).buildOLAPMeasureDecorationRules(nesting);
            if (idx < numberChildren - 1)
            {
                nesting = nesting.addNesting();
            }
        }
    }

    /**
     * @see IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 2;
    }

    /**
     * @see IXQEQueryNode#getMaximumNumberChildren()
     */
    public int getMaximumNumberChildren()
    {
        return 3;
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#hasValidChildren()
     */
    public boolean hasValidChildren()
    {

        // Beyond the generic child checks, the edge decoration children (category 601008) must
        // pass the same rules as sibling decorations.
        if (!super.hasValidChildren())
        {
            return false;
        }
        IXQEQueryNode[] edgeDecos = getChildrenOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE);

        // the edge decoration children are checked with the same rules as for sibling decorations
        return OLAPSiblingHierarchyDecoration.hasValidChildrenForSiblingAndNested(edgeDecos);

    }
}
