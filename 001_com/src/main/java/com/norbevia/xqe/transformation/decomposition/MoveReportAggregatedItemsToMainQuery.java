/*
 * Finds sub-query data items whose expressions contain a report-scope aggregate break clause. Each
 * such item moves up into the main query's selection, where it takes the place of the main query's
 * reference to it, and its relational parts stay behind as new sub-query data items.
 * passesQueryCondition gates the work: the main query must be flagged isDecomposed, must have a
 * detail filter child and must resolve a sub-query through getSubQuery, and that sub-query must
 * contain a report-scope clause. apply then marks data-model switches, lifts the resulting
 * relational-OLAP decorations with optimizeDataModelSwitch, splits them out with decomposeDataItem
 * and swaps the item in with replaceDataItemReference, in that order.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * This transformation detects data items with report aggregation scope in the sub-query of a decomposed query, moves
 * them into the selection of the main query, and decomposes their relational parts into separate data items in the
 * sub-query.
 * </p>
 */
public class MoveReportAggregatedItemsToMainQuery extends Transformation {

    public MoveReportAggregatedItemsToMainQuery() {
        mName = "Move report aggregated Items to main query.";
        mPassNumbers = new int[] { 12 };
        mTypes = new int[] { V5NodeTypeEnum.QUERY };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        V5Query queryMain = (V5Query) node;
        // passesQueryCondition returns false when getSubQuery finds nothing, so a null sub-query
        // is not expected here.
        V5Query querySub = getSubQuery(queryMain, environment);
        // The selection is read into an array once, so data items that decomposeDataItem appends
        // to the sub-query during this loop are not visited themselves.
        IXQEQueryNode[] dataItems = querySub.getV5Selection().getChildren();
        for (IXQEQueryNode dataItem : dataItems) {
            boolean bDecompose = false;
            IXQEQueryNode[] aggs = dataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);
            for (IXQEQueryNode agg : aggs) {
                V5AggregateBreakClause aggClause = (V5AggregateBreakClause) agg;
                // sub type 0 is the report aggregation scope
                if (aggClause.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT) {
                    // The call sits before the || so it runs for every report-scope clause, even
                    // after bDecompose is already true; with the operands swapped,
                    // short-circuiting would skip the later calls. Each call works on the data
                    // item's expression, its first child.
                    bDecompose = DecomposeScalarFunction.markDataModelSwitch(dataItem.getChild(0), nodeFactory, false,
                            queryMain.isDMR(), DecomposeScalarFunction.isUnwound(queryMain))
                            || bDecompose;
                }
            }
            // Only items for which at least one call returned true are moved; the others stay in
            // the sub-query unchanged.
            if (bDecompose) {
                // Decorations are lifted before decomposeDataItem searches the same subtree for
                // them again, so the split uses their lifted positions.
                IXQEQueryNode[] nodes = dataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
                optimizeDataModelSwitch(nodes);
                decomposeDataItem(nodeFactory, querySub, (V5DataItem) dataItem);
                // Detaching comes after decomposition and before the exchange, so the item leaves
                // the sub-query selection before it takes the place of its reference in the main
                // query's selection.
                dataItem.detach();
                replaceDataItemReference((V5DataItem) dataItem, queryMain.getV5Selection());
            }
        }
    }

    void optimizeDataModelSwitch(IXQEQueryNode[] nodes) {
        for (IXQEQueryNode node : nodes) {
            optimizeSingleDataModelSwitch((RelationalOlapDecorationNode) node);
        }
    }

    /**
     * Moves a decoration up one level per call. If every child of its parent is a decoration, the
     * decoration is inserted above the parent and the check repeats from there; the climb stops at
     * the first parent that has a non-decoration child. When the parent is a value-summary
     * function, all of its decoration children are extracted first. For example, a summary
     * function whose only child is a decoration ends up wrapped by that decoration.
     */
    void optimizeSingleDataModelSwitch(RelationalOlapDecorationNode node) {
        int[] mdxNodeTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
        IXQEQueryNode parent = node.getParent();
        IXQEQueryNode[] children = parent.getChildren();
        // Only lift the decoration when every child of the parent is a decoration
        for (IXQEQueryNode child : children) {
            if (child.getType() != LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION) {
                return;
            }
        }
        if (parent.isOfTypes(mdxNodeTypes)) {
            for (IXQEQueryNode child : children) {
                child.extract();
            }
        }
        parent.insertParent(node);
        optimizeSingleDataModelSwitch(node);
    }

    /**
     * For each decoration in the item, adds a new sub-query data item copied from the decomposed
     * item, with the decoration's first child as its expression and the decoration's subtree
     * identifier as its name. It then replaces the decoration with a query reference bound to that
     * new item. Returns whether any decoration was found.
     */
    boolean decomposeDataItem(XQENodeFactory nodeFactory, V5Query querySub, V5DataItem dataItemDecompose) {
        String subQueryName = querySub.getV5QueryName();
        IXQEQueryNode[] dataItemRODs = dataItemDecompose.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
        for (IXQEQueryNode current : dataItemRODs) {
            RelationalOlapDecorationNode decoration = (RelationalOlapDecorationNode) current;
            // copyNode copies the item's properties but no children, so the copy holds only the
            // decoration's subtree added next.
            V5DataItem dataItem = (V5DataItem) nodeFactory.copyNode(dataItemDecompose);
            querySub.getV5Selection().addChild(dataItem);
            dataItem.addChild(decoration.detachChild(0));
            dataItem.setNameProperty(decoration.getSubtreeIdentifier());
            // Replace the decoration with a reference to the new sub-query data item.
            V5BoundDataItemReference newNode = (V5BoundDataItemReference) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
            // The reference's identifier is made unique from the sub-query name and the subtree
            // identifier, while the new data item keeps the plain subtree identifier as its name.
            String newName = UniqueNameGenerator.createUniqueName(subQueryName, decoration.getSubtreeIdentifier());
            newNode.setIdentifier(newName);
            newNode.setIsQueryRefItem();
            newNode.setRefDataItem(dataItem);
            decoration.exchange(newNode);
        }
        return dataItemRODs.length != 0;
    }

    /**
     * Searches the main query's selection for bound references whose referenced data item carries
     * the moved item's name, and exchanges that reference for the item itself. Exactly one match
     * is required: a second match, or none at all, raises an internal error through
     * throwInternalError.
     */
    void replaceDataItemReference(V5DataItem dataItem, IXQEQueryNode node) {
        String dataItemName = dataItem.getNameProperty();
        IXQEQueryNode[] diRefs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        boolean bReplaced = false;
        for (IXQEQueryNode current : diRefs) {
            V5BoundDataItemReference diRef = (V5BoundDataItemReference) current;
            if (diRef.getRefDataItem().getNameProperty() == dataItemName) {
                if (bReplaced) {
                    node.throwInternalError("Subtree has multiple references to data item " + dataItemName
                            + ". Single reference is expected.");
                }
                diRef.exchange(dataItem);
                bReplaced = true;
            }
        }
        if (!bReplaced) {
            node.throwInternalError("Subtree does not have reference to data item " + dataItemName);
        }
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        // A missing isDecomposed property counts as false.
        Boolean status = node.getBooleanPropertyValue("isDecomposed");
        if (status == null) {
            status = false;
        }
        if (!status) {
            traceQueryCondition(status, "Query node is not created by DecomposeScalarFunction.", trace);
            return false;
        }

        // Only direct detail-filter children of the query are counted.
        if (node.getChildrenOfType(V5NodeTypeEnum.DETAILFILTER).length == 0) {
            traceQueryCondition(false, "There is no filter in main query.", trace);
            return false;
        }

        V5Query subQuery = getSubQuery(node, environment);
        if (subQuery == null) {
            traceQueryCondition(false, "There is no sub-query of main query.", trace);
            return false;
        }

        // This scans the whole sub-query, while apply checks each data item on its own, so passing
        // here means that some item qualifies, not that every item does.
        IXQEQueryNode[] aggs = subQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);
        status = false;
        for (IXQEQueryNode agg : aggs) {
            V5AggregateBreakClause aggClause = (V5AggregateBreakClause) agg;
            if (aggClause.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT) {
                status = true;
                break;
            }
        }
        if (status) {
            traceQueryCondition(status,
                    "Data item with report aggregation scope in sub query and filter in main query.", trace);
        } else {
            traceQueryCondition(status, "There is not data item with report aggregation scope.", trace);
        }
        return status;
    }

    /**
     * Retrieves the sub query of the main query
     * 
     * @param mainQuery
     *        the main query
     * @param environment
     *        the planning environment
     * @return the sub query, or null if there is none
     */
    public static V5Query getSubQuery(IXQEQueryNode mainQuery, PlanningEnvironment environment) {
        V5Source source = ((V5Query) mainQuery).getV5Source();
        // Only the first name yielded by the set's iterator is used; with several referenced
        // queries, the set's iteration order decides which one is picked.
        Set<String> queryRefs = source.getReferencedQueries();
        if (queryRefs == null || queryRefs.size() == 0) {
            return null;
        }
        Iterator<String> it = queryRefs.iterator();
        if (it.hasNext()) {
            // The name is looked up in the root query set; if no root query set is found, null is
            // returned just as when there is no sub-query.
            V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(environment, mainQuery);
            if (rootQuerySet != null) {
                return rootQuerySet.getV5Query(it.next());
            }
        }
        return null;
    }
}
