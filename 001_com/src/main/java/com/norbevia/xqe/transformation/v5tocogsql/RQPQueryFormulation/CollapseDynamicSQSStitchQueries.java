package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPQueryRef;
import com.norbevia.xqe.ast.sql.SQLFromClause;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * One of the transformations among stitching and aggregate-awareness that deals with the Dynamic SQS scenario.
 * 
 * When a query reads from a stitch query, the stitch query is collapsed into it: references to the stitch query's
 * data items are replaced by copies of their expressions, the stitch query's relation in the FROM clause is replaced
 * by the stitch query's join, and the stitch query itself is removed.
 */
public class CollapseDynamicSQSStitchQueries extends RQPTransformation {

    public CollapseDynamicSQSStitchQueries() {
        mName = "CollapseDynamicSQSStitchQueries";
        mPassNumbers = new int[] { 43 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        RQPQuery rqpQuery = (RQPQuery) node;

        // The stitch query is the first relation in the FROM clause that names a stitch query,
        // as checked by the node condition.
        V5QuerySet querySet = V5QuerySet.getRootQuerySet(node);
        String stitchQueryName = null;
        V5Query v5StitchQuery = null;
        IXQEQueryNode[] fromRelations = ((SQLFromClause) rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE))
                .getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
        for (IXQEQueryNode rel : fromRelations) {
            String tableName = ((SQLRelation) rel).getName();
            V5Query query = tableName == null ? null : querySet.getV5Query(tableName);
            if (query != null && query.getPropertyValue("stitchQuery") != null) {
                stitchQueryName = tableName;
                v5StitchQuery = query;
                break;
            }
        }
        RQPQuery rqpStitchQuery = (RQPQuery) v5StitchQuery.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);

        IXQEQueryNode[] diRefs = rqpQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        IXQENodeFactory factory = environment.getNodeFactory();
        // Replace references to the stitch query's data items by copies of their expressions.
        for (IXQEQueryNode child : diRefs) {
            V5BoundDataItemReference diRef = (V5BoundDataItemReference) child;
            // Only two-part query references whose first part is the stitch query's name are
            // rewritten, using the second part as the data item name.
            if (diRef.isQueryRefItem() && stitchQueryName.equals(diRef.getNameParts()[0])) {
                RQPDataItem rqpDi = rqpStitchQuery.getRQPDataItemByName(diRef.getNameParts()[1]);
                if (rqpDi != null) {
                    IXQEQueryNode[] diExprs = rqpDi.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
                    if (diExprs.length > 0) {
                        // Only a data item whose expression is itself a data item reference is
                        // inlined; other references are left unchanged.
                        if (diExprs[0].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
                            child.exchange(factory.copyNode(diExprs[0]));
                        }
                    }
                }
            }
        }
        // Modify the SQL query, replace the stitch query's SQLRelation with its from tables.
        SQLFromClause sqlFromClause = (SQLFromClause) rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        SQLFromClause sqlFromClauseOfStitchQuery = (SQLFromClause) rqpStitchQuery
                .getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        // The join is detached from the stitch query before the exchange, so the same node is not
        // shared by both trees.
        IXQEQueryNode sqlJoinNode = sqlFromClauseOfStitchQuery.getChild(0).detach();
        IXQEQueryNode[] relations = sqlFromClause.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
        for (IXQEQueryNode rel : relations) {
            if (stitchQueryName.equals(((SQLRelation) rel).getName())) {
                rel.exchange(sqlJoinNode);
                // Only the first relation with the stitch query's name is replaced, because the
                // detached join can be placed only once.
                break;
            }
        }
        // remove the stitch query reference from the parent WITH clause
        removeRQPQueryRef(v5StitchQuery, rqpQuery);
        // remove corresponding query.
        v5StitchQuery.detach();
        // The stitch query is also dropped from the index so that later lookups by name stop
        // finding it.
        v5StitchQuery.removeFromIndex();
    }

    // get with from parent_query and remove corresponding RQPqueryref
    private void removeRQPQueryRef(V5Query v5StitchQuery, RQPQuery rqpQuery) {
        IXQEQueryNode sqlWith = null;
        V5QuerySet querySet = V5QuerySet.getRootQuerySet(v5StitchQuery);
        IXQEQueryNode[] rqpSqls = querySet.getDescendantsOfType(RQPNodeTypeEnum.RQPSQL, false);
        for (IXQEQueryNode rqpSql : rqpSqls) {
            // Only a WITH clause that is the first child of the SQL node is searched, and the
            // search stops at the first matching reference.
            if (rqpSql.getChild(0).getType() == SQLNodeTypeEnum.SQLWITH) {
                sqlWith = rqpSql.getChild(0);
                IXQEQueryNode[] rqpQueryRefs = sqlWith.getChildrenOfType(RQPNodeTypeEnum.RQPQUERYREF);
                for (IXQEQueryNode rqpRef : rqpQueryRefs) {
                    if (v5StitchQuery == ((RQPQueryRef) rqpRef).getReferenceOf()) {
                        rqpRef.detach();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        SQLFromClause sqlFromClause = (SQLFromClause) node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        if (sqlFromClause == null) {
            return false;
        }

        IXQEQueryNode[] relations = sqlFromClause.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
        V5QuerySet querySet = V5QuerySet.getRootQuerySet(node);
        for (IXQEQueryNode rel : relations) {
            String tableName = ((SQLRelation) rel).getName();
            if (tableName != null) {
                V5Query query = querySet.getV5Query(tableName);
                // only apply if the referenced query is a stitch query
                if (query != null && query.getPropertyValue("stitchQuery") != null) {
                    traceNodeCondition(true,
                            "This query involves stitch query, we need to apply this transformation", xqeTrace);
                    return true;
                }
            }
        }

        traceNodeCondition(false, "This query doesn't involve more than 2 branches of SQS", xqeTrace);
        return false;
    }

}
