/*
 * Adds a cell update rule that forces cells to the not-applicable state for a within-detail
 * aggregate clause. It does so only when the sibling value set that the clause refers to sits in
 * an edge group whose child hierarchies fail the balance and equivalence checks.
 * passesNodeCondition admits a clause that has not been marked applied, lies inside a V5Edge that
 * already has pattern hierarchy info, and is of the within-detail subtype. apply then finds the
 * rowset and data item index of the enclosing value set's referenced data item. It reuses or
 * creates the dataset's single V5ResultCellUpdate node and attaches a rule keyed by that position
 * and the member name, with intersecting cell specs across the edges. apply always marks the node
 * at the end, so each clause is handled at most once.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.cellupdate.AbstractXV5CellUpdateRule;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellSpec;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.HashSet;

public class InsertNACellUpdateDecoForWDNestDiffHierSiblings extends AbstractV5ToCogMDXTransformation
{
    /**
     * Registers the transformation for pass 10 and only for aggregate-within-clause nodes.
     */
    public InsertNACellUpdateDecoForWDNestDiffHierSiblings()
    {
        mName = "Insert V5 result cell update decoration to force NA value.";
        mPassNumbers = new int[] { 10 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        V5AggregateWithinClause withinClause = (V5AggregateWithinClause)node;
        // The enclosing value set supplies the starting point for the sibling lookup, and the
        // clause's refDataItemName property names the sibling to find.
        V5ValueSet vs = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        String refDataItemName = (String)withinClause.getPropertyValue("refDataItemName");
        IXQEQueryNode matchingValueSet = V5ToCogMDXUtilities.getReferencedSiblingOfType(V5NodeTypeEnum.VALUESET, vs, refDataItemName, false);
        if (matchingValueSet != null)
        {
            V5EdgeGroup matchingEdgeGroup = (V5EdgeGroup)((V5ValueSet)matchingValueSet).getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
            if (matchingEdgeGroup != null)
            {
                // The decoration is added only when the matched edge group fails the hierarchy
                // check; if no sibling or edge group is found, nothing is added.
                if (!checkChildHierarchies(matchingEdgeGroup))
                {
                    RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

                    V5ValueSet valueSet = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                    // The value set's RSAPIRefDataItem is compared by identity (==) against the
                    // dataset's rowsets to locate its cell position.
                    RSAPIDataItem v5RefDataItem = (RSAPIDataItem)valueSet.getPropertyValue("RSAPIRefDataItem");
                    RSAPIEdge [] edges = rsapiDataset.getEdges();
                    RSAPIEdgeRowset rsapiRowset = null;
                    int dataItemId = -1;
                    boolean foundIt = false;
                    // Scans each edge's rowsets in order until foundIt is set. A match on a
                    // rowset's ref data item leaves dataItemId at -1; a match among its data items
                    // leaves dataItemId at that index. Example: if edge 0 has rowsets r0 and r1,
                    // and r1's data items are [a, b] with b the target, the scan stops with
                    // rsapiRowset = r1 and dataItemId = 1.
                    for (int j = 0 ; j < edges.length && !foundIt; j++)
                    {
                        RSAPIEdgeRowset [] rowsets = edges[j].getRowsets();
                        for (int i = 0 ; i < rowsets.length && !foundIt; i++)
                        {
                            // Reset for each rowset, so that a ref data item match reports -1
                            // rather than an index left over from the previous rowset's scan.
                            dataItemId = -1;
                            rsapiRowset = rowsets[i];
                            RSAPIDataItem refDataItem = rsapiRowset.getRefDataItem();
                            if (refDataItem == v5RefDataItem)
                            {
                                foundIt  = true;
                                break;
                            }
                            RSAPIDataItem [] dataItems = rsapiRowset.getDataItems();
                            for (dataItemId = 0; dataItemId < dataItems.length; dataItemId++)
                            {
                                if (dataItems[dataItemId] == v5RefDataItem)
                                {
                                    foundIt = true;
                                    // This break leaves only the data item loop; the foundIt flag
                                    // in the outer loop conditions stops the rowset and edge
                                    // loops.
                                    break;
                                }
                            }
                        }
                    }

                    V5ResultCellUpdate cellUpdateNode = null;
                    int descendantType = LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE;
                    // A dataset has at most one cell update node from this path: the first
                    // existing descendant is reused, otherwise a new node is inserted as the
                    // parent of the dataset's first child, so later rules accumulate on the same
                    // node.
                    IXQEQueryNode [] nodeCellUpdate = rsapiDataset.getDescendantsOfType(descendantType, false);
                    if (nodeCellUpdate.length == 0)
                    {
                        cellUpdateNode = (V5ResultCellUpdate)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);
                        rsapiDataset.getChild(0).insertParent(cellUpdateNode);
                    }
                    else
                        cellUpdateNode = (V5ResultCellUpdate)nodeCellUpdate[0];

                    String v5Name = null;
                    V5MemberFunction v5MemberFunction = (V5MemberFunction)node.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
                    // Takes the member name from literal child 1, or from child 2 for a query
                    // calculation. Example: a plain member with 2 children uses child 1; a query
                    // calculation with only 2 children gets null. Any function left without a
                    // non-empty name raises an internal error.
                    if (v5MemberFunction != null)
                    {
                        if (v5MemberFunction.getNumberChildren() > 1)
                        {
                            Value name = ((V5LiteralValue)v5MemberFunction.getChild(1)).getValue();
                            v5Name = name.getString();
                            if (v5MemberFunction.isQueryCalculation())
                            {
                                if (v5MemberFunction.getNumberChildren() > 2)
                                {
                                    name = ((V5LiteralValue)v5MemberFunction.getChild(2)).getValue();
                                    v5Name = name.getString();
                                }
                                else
                                    v5Name = null;
                            }
                        }
                        if (v5Name == null || v5Name.length() == 0)
                            node.throwInternalError("Unexpected parameters for V5MemberFunction");
                    }

                    // rsapiRowset here is the rowset where the search loop stopped.
                    int rowSetId = rsapiRowset.getRowsetId();
                    int edgeOrdinal = rsapiRowset.getEdge().getPositionalOrdinal();

                    // The primary spec places the rule at the found edge, rowset and data item
                    // index, tagged with the member name.
                    XV5CellSpec nodeCellSpec = new XV5CellSpec(edgeOrdinal, rowSetId, dataItemId, v5Name);
                    // For each matching cell, apply unwraps a ContextValue to its inner Value if
                    // needed, sets NOT_APPLICABLE on the result of copy() instead of on the value
                    // read from the cell, and stores that back. It always returns true.
                    AbstractXV5CellUpdateRule cellUpdateRule = new AbstractXV5CellUpdateRule(nodeCellSpec)
                    {
                        @Override
                        public boolean apply(ICell cell)
                        {
                            Value v = null;
                            if (cell.getValue() instanceof ContextValue)
                                v = (Value)((ContextValue)cell.getValue()).getValue();
                            else
                                v = (Value)cell.getValue();

                            v = (Value)v.copy();
                            // Force the state to NA
                            v.setState(ValueState.NOT_APPLICABLE);
                            cell.setValue(v);
                            return true;
                        }
                    };
                    cellUpdateNode.addCellUpdateRule(cellUpdateRule);

                    // create intersecting cell update cellspec and add to cell update rule
                    HashSet<RSAPIEdgeRowset> contextRowsets = new HashSet<RSAPIEdgeRowset>();
                    V5ToCogMDXUtilities.collectSubTree(rsapiRowset, contextRowsets);
                    // Rowsets on other edges are always added, while rowsets on the rule's own
                    // edge are added only if they are in that subtree. Each added rowset
                    // contributes one spec at its ref data item's ordinal and one per data item
                    // index, all with a null name. rsapiRowset is reused as the loop variable from
                    // here on.
                    for (int j = 0; j < edges.length; j++)
                    {
                        RSAPIEdgeRowset [] rowsets = edges[j].getRowsets();
                        for (int i = 0; i < rowsets.length; i++)
                        {
                            rsapiRowset = rowsets[i];
                            int edgeOrdinalCurrent = rsapiRowset.getEdge().getPositionalOrdinal();
                            if (edgeOrdinalCurrent == edgeOrdinal && !contextRowsets.contains(rsapiRowset))
                                continue;

                            RSAPIDataItem refDataItem = rsapiRowset.getRefDataItem();
                            int ordinal = rsapiRowset.getDataItemOrdinal(refDataItem);
                            nodeCellSpec = new XV5CellSpec(edgeOrdinalCurrent, rsapiRowset.getRowsetId(), ordinal, null);
                            cellUpdateRule.addIntersectingCellSpec(nodeCellSpec);

                            RSAPIDataItem [] dataItems = rsapiRowset.getDataItems();
                            for (int k = 0; k < dataItems.length; k++)
                            {
                                nodeCellSpec = new XV5CellSpec(edgeOrdinalCurrent, rsapiRowset.getRowsetId(), k, null);
                                cellUpdateRule.addIntersectingCellSpec(nodeCellSpec);
                            }
                        }
                    }
                }
            }
        }

        // Set even when no rule was added, so passesNodeCondition rejects this node on any later
        // visit.
        node.setPropertyValue("errorCellUpdateDecoApplied", Boolean.TRUE);
    }

    /**
     * Returns true unless a hierarchy mismatch is found, and an empty edge group gives true.
     * Direct value set children must each be balanced and equivalent to the first value set child.
     * Nested edge groups are checked recursively, and then their first child is compared in the
     * same way among the nested groups. Example: value sets A and B where B is not
     * balanced-equivalent to A gives false.
     */
    private boolean checkChildHierarchies(V5EdgeGroup edgeGroup)
    {
        MDXHierInfo firstValueSetHierInfo = null;
        MDXHierInfo nextValueSetHierInfo = null;

        MDXHierInfo firstEdgeGroupHierInfo = null;
        MDXHierInfo nextEdgeGroupHierInfo = null;

        IXQEQueryNode [] children = edgeGroup.getChildren();
        for (IXQEQueryNode child : children)
        {
            V5QueryNode childNode = (V5QueryNode)child;
            if (childNode.getType() == V5NodeTypeEnum.VALUESET)
            {
                nextValueSetHierInfo = ((V5ValueSet)childNode).getHierarchyInfo();
                if (firstValueSetHierInfo == null)
                    firstValueSetHierInfo = nextValueSetHierInfo;
                else
                {
                    if (!firstValueSetHierInfo.isBalancedAndEquivalentHierarchies(nextValueSetHierInfo, false))
                        return false;
                }
            }
            else if (childNode.getType() == V5NodeTypeEnum.EDGEGROUP)
            {
                if (!checkChildHierarchies((V5EdgeGroup)childNode))
                    return false;

                // Only the first child of a nested edge group is inspected; if it is not a value
                // set, the group adds no further check.
                childNode = (V5QueryNode)childNode.getChild(0);
                if (childNode.getType() == V5NodeTypeEnum.VALUESET)
                {
                    if (!((V5ValueSet)childNode).checkHierarchies())
                        return false;

                    nextEdgeGroupHierInfo = ((V5ValueSet)childNode).getHierarchyInfo();
                    if (firstEdgeGroupHierInfo == null)
                    {
                        firstEdgeGroupHierInfo = nextEdgeGroupHierInfo;
                        // The first nested value set must project at least one hierarchy, or the
                        // whole check fails.
                        if (firstEdgeGroupHierInfo.getNumProjectedHierarchies() < 1)
                            return false;
                    }
                    else
                    {
                        if (!firstEdgeGroupHierInfo.isBalancedAndEquivalentHierarchies(nextEdgeGroupHierInfo, false))
                            return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        boolean status = false;
        boolean isApplied = false;
        // A missing property counts as not applied.
        Boolean propValue = (Boolean)node.getPropertyValue("errorCellUpdateDecoApplied");
        if (propValue != null)
            isApplied = propValue.booleanValue();
        if (isApplied == true)
        {
            traceNodeCondition(status, "Transformation InsertErrorCellUpdateDecorationForNoneRollup has been applied.", trace);
            return false;
        }

        // The clause must sit under a V5Edge whose pattern hierarchy info already exists;
        // otherwise it is rejected for now.
        V5Edge edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (edge == null)
        {
            traceNodeCondition(false, "The node is not in V5Edge.", trace);
            return false;
        }

        MDXHierInfo patternHierInfo = edge.getPropertyPatternHierInfo();
        if (patternHierInfo == null)
        {
            traceNodeCondition(false, "The V5Edge patternHierInfo property has not been created yet for this node.", trace);
            return false;
        }

        V5AggregateWithinClause withinClause = (V5AggregateWithinClause)node;
        // Only the within-detail subtype of the clause qualifies; every other subtype is rejected.
        if (withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)
        {
            traceNodeCondition(true, "The item can be used for cell update decoration transformation.", trace);
            return true;
        }
        traceNodeCondition(false, "The item can not be used for cell update decoration transformation.", trace);
        return false;
    }
}
