package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Move the layout sort details item from detail value set to corresponding
 * projected data item value set
 */
public class MoveLayoutSortItemToProperRowset extends Transformation
{

    /**
     * Initializes a new instance of the
     * {@code MoveLayoutSortItemToProperRowset} class.
     */
    public MoveLayoutSortItemToProperRowset()
    {
        mName = "Move the layout sort item from detail valueset to corresponding projected data item valueset.";
        mPassNumbers = new int[] { 1 };
        // V5ValueSet nodes
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * @return {@code true} if the tree has one or more value sets with sort
     *         details and the not all of it's value set sort details are
     *         projected in side of their valuesets. {@code false} otherwise.
     *
     * @see Transformation#passesNodeCondition(IXQEQueryNode,
     *      PlanningEnvironment)
     *
     */
    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Only value sets inside a list V5QueryResultDefinition are handled
        IXQEQueryNode v5Qrd = node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        if ((v5Qrd == null) || !((V5QueryResultDefinition) v5Qrd).isList())
        {
            traceNodeCondition(false, "The layout sort only applicable for list report.", trace);
            return false;
        }

        // V5SortItem children
        final IXQEQueryNode[] sortItems = node.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
        if (sortItems.length == 0)
        {
            traceNodeCondition(false, "The values set does not have a V5SortItem.", trace);
            return false;
        }

        // Only DMR queries are handled.
        V5Query query = ((V5QueryResultDefinition) v5Qrd).getV5Query();
        // For non-DMR queries the method always returns false, even when sort items exist.
        if (query.isDMR())
        {
            // Check if there are sort details that are not projected in
            // valueset. If such cases exist
            // then transformation should be applied else we can skip the
            // transformations.
            for (IXQEQueryNode sortItem : sortItems)
            {
                String sortRefItem = ((V5SortItem) sortItem).getRefDataItem();

                V5ValueSet associatedValueSet = getAssociatedValuseSetForSortItem(node, sortRefItem);
                if (associatedValueSet != null)
                {
                    traceNodeCondition(true, "The sort item is not in its associated value set.", trace);
                    return true;
                }
            }
        }

        traceNodeCondition(false, "All sort items are projected in detail set only.", trace);
        return false;
    }

    /**
     * Moves each sort item to its associated value set, or removes it when
     * that value set already has a sort item for the same data item.
     *
     * @param node
     *            The node the transformation will be applied to
     *
     * @param environment
     *            The transformation planning environment.
     */
    @Override
    public void apply(
            IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        IXQEQueryNode[] sortItems = node.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
        for (IXQEQueryNode sortItem : sortItems)
        {
            String sortRefItem = ((V5SortItem) sortItem).getRefDataItem();
            V5ValueSet associatedValueSet = getAssociatedValuseSetForSortItem(node, sortRefItem);
            if (associatedValueSet != null)
            {
                IXQEQueryNode[] sortItemsInCurrentValueSet = associatedValueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
                boolean sortItemExistsInCurrentValueSet = false;
                for (IXQEQueryNode currentSortItem : sortItemsInCurrentValueSet)
                {
                    String currentSortRefItem = ((V5SortItem) currentSortItem).getRefDataItem();
                    if (currentSortRefItem.equals(sortRefItem))
                    {
                        sortItemExistsInCurrentValueSet = true;
                        break;
                    }
                }
                if (!sortItemExistsInCurrentValueSet)
                {
                    sortItem.move(associatedValueSet);
                }
                else
                {
                    sortItem.extract();
                }

            }
        }
    }

    /**
     * Finds another value set on the same edge that references the sort
     * item's data item, unless the current value set already projects it.
     *
     * @param node
     *            The current value set.
     * @param sortRefItem
     *            The data item referenced by the sort item.
     * @return The associated value set, or {@code null} if the sort item does
     *         not have to be moved.
     */
    private V5ValueSet getAssociatedValuseSetForSortItem(IXQEQueryNode node, String sortRefItem)
    {
        if (sortRefItem != null && sortRefItem.equals(((V5ValueSet) node).getRefDataItemProperty()))
        {
            // your refitem found on current valueset, no need to move of remove
            return null;
        }
        // check if this is also present in group body
        IXQEQueryNode groupBody = node.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
        if (groupBody != null)
        {
            // V5DataItemRef children
            IXQEQueryNode[] refDataItems = groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
            for (IXQEQueryNode refDataItem : refDataItems)
            {
                // Comparing on sortRefItem means a null sort reference that reaches this point
                // throws NullPointerException.
                if (sortRefItem.equals(((V5DataItemRef) refDataItem).getDataItemRefProperty()))
                {
                    return null;// That's ok, we already have the sort item
                                // projected
                }
            }

        }

        // Enclosing result edge
        IXQEQueryNode v5Edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);

        IXQEQueryNode[] valueSetsOnEdge = v5Edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);

        for (IXQEQueryNode currentValueSetOnEdge : valueSetsOnEdge)
        {
            String refDataItem = ((V5ValueSet) currentValueSetOnEdge).getRefDataItemProperty();
            // The identity check excludes the current value set, because a sort item moved onto
            // itself would be a no-op and passesNodeCondition would keep firing.
            if (refDataItem != null && !refDataItem.equals("") && refDataItem.equals(sortRefItem) && currentValueSetOnEdge != node)
            {
                return (V5ValueSet) currentValueSetOnEdge;
            }
        }

        return null;
    }
}
