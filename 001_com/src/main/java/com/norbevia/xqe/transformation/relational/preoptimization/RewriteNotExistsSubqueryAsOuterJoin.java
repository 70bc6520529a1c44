package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation eliminates a NOT EXISTS subquery predicate and converts
 * it to a left-outer join.
 */
public class RewriteNotExistsSubqueryAsOuterJoin extends RQETransformation
{

    /**
     * Registers as a bottom-up rule for pass 18 that fires only on subquery nodes; apply runs only
     * after passesNodeCondition returns true.
     */
    public RewriteNotExistsSubqueryAsOuterJoin()
    {
        mName = "Rewrite a NOT EXISTS subquery as a left-outer join.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLSUBQUERY /* SQLSubQuery */};
    }

    @Override
    public void apply (IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory ();

        // The subquery's parent is the EXISTS predicate, whose parent is the NOT and whose
        // grandparent is the filter, which is the shape passesNodeCondition checks for.
        IXQEQueryNode predicate = node.getParent ();
        SQLFilter filter = (SQLFilter) predicate.getGrandParent ();

        // The nodes we are interested in are as follows:
        // - SQLSubQuery: Represents a subquery in an expression.
        // - SQLLogical(NOT): Represents NOT EXISTS predicate.

        // The tree should look like the following:
        //
        // SQLFilter
        // +- SQLLogical(NOT)
        // +- SQLExistPredicate
        // +- SQLSubQuery

        SQLSubQuery subQuery = (SQLSubQuery) node.detach ();
        // The query block is detached first so it can be re-attached as the right side of the
        // outer join.
        SQLQueryBlock qBlock = (SQLQueryBlock) (subQuery.getChild (0).detach ());
        IXQEQueryNode root = qBlock.getChild (0);

        // Walks down the first-child chain until a node of category 301015 is reached; the code
        // then treats that node as SQLProject, so the loop relies on one being present.
        while (!root.isOfCategory (SQLNodeTypeEnum.SQLPROJECT)) {
            root = root.getChild (0);
        }

        SQLValueList vList = ((SQLProject) root).getOutputList ();

        // Find "join entry node".

        IXQEQueryNode baseNode = filter;

        // Skips over stacked filters so the join is inserted beneath all of them, and every filter
        // still applies to the joined result.
        while (baseNode.getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
            baseNode = baseNode.getChild (0);
        }

        // Create outer-join and insert it into the existing join graph. We
        // place left side of the join (the anchor table) to the current join
        // graph.

        SQLJoin jNode = (SQLJoin) factory.createNode (SQLNodeTypeEnum.SQLJOIN /* SQLJoin */);
        jNode.setJoinType (SQLJoin.SubType.LEFT_OUTER);
        baseNode.insertParent (jNode);

        // The query block becomes the right, null-producing side of the left-outer join, and the
        // existing graph stays on the left.
        jNode.addChild (qBlock);

        // Name the query block after its position among the join's leaf nodes.

        int sourceNo = jNode.getNumberOfLeafNodes () - 1;
        // The source number counts the join's leaves, so the new block is the last leaf: joining
        // onto two existing leaves gives 3 leaves, sourceNo 2 and the name "T_$2".
        qBlock.setName (String.format ("T_$%d", sourceNo));

        // Start with an empty alias list.

        List<SQLAlias> aliasList = vList.getAliasList ();

        // The select list is rebuilt below from the correlated columns only, so any aliases
        // already present are dropped to keep aliases and columns aligned by index.
        if (aliasList == null) {
            aliasList = new ArrayList<SQLAlias> ();
            vList.setAliasList (aliasList);
        }
        else {
            aliasList.clear ();
        }

        // Remove the NOT EXISTS predicate from the filter.

        predicate.getParent ().extract ();
        // Removes the NOT first and then the EXISTS predicate. The filter keeps only its other
        // children plus the null test added at the end.
        predicate.extract ();

        // Makes sure the project's parent has type 301008, adding one if needed, before the
        // project's filters are taken apart.
        if (root.getParent ().getType () != SQLNodeTypeEnum.SQLDISTINCT) {
            root.insertParent (factory.createNode (SQLNodeTypeEnum.SQLDISTINCT));
        }

        // Detach the column listing.
        vList.detachChildren ();

        // Collect the filters of the subquery.

        IXQEQueryNode child = root.getChild (0);

        List<SQLFilter> factorList = new ArrayList<SQLFilter> ();

        // Gathers the whole chain of filters under the project. Filters without correlated
        // references stay in the subquery.
        while (child.getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
            factorList.add ((SQLFilter) child);
            child = child.getChild (0);
        }

        IXQEQueryNode joinPredicate = null;

        for (SQLFilter factor : factorList) {

            // Factors without correlated references are ignored. The others
            // are detached and combined into the join predicate, with their
            // columns exposed through the subquery's select list.

            List<SQLXid> xidList = CollectionCast.downcast (factor.getPredicate ().getDescendantsOfTypeOrdered (SQLNodeTypeEnum.SQLXID /* SQLXid */, SQLNodeTypeEnum.SQLQUERYBLOCK), IXQEQueryNode.class, SQLXid.class);

            if (xidList.size () == 0) {
                continue;
            }

            // Only filters that use outer references are moved into the ON clause. Keeping them in
            // the subquery would leave references it cannot resolve.
            predicate = (SQLQueryNode) factor.getPredicate ().detach ();

            // With several correlated filters, the predicates are nested into a left-deep AND, for
            // example ((p1 AND p2) AND p3).
            if (joinPredicate == null) {
                joinPredicate = predicate;
            }
            else {
                SQLLogical and = (SQLLogical) factory.createNode (SQLNodeTypeEnum.SQLLOGICAL /* SQLLogical */);
                and.setSubType (SQLLogical.SubType.AND);

                and.addChild (joinPredicate);
                and.addChild (predicate);

                joinPredicate = and;
            }

            factor.extract ();

            List<SQLFid> fidList = CollectionCast.downcast (predicate.getDescendantsOfTypeOrdered (SQLNodeTypeEnum.SQLFID /* SQLFid */, SQLNodeTypeEnum.SQLQUERYBLOCK), IXQEQueryNode.class, SQLFid.class);

            for (SQLFid fid2 : fidList) {
                String name;
                // Each column the moved predicate reads from the subquery is exposed once through
                // the select list. A repeated column reuses its existing index and alias.
                int columnNo = vList.indexOf (fid2);

                if (columnNo < 0) {
                    // A new column gets the next index, and its alias "C_$n" is appended at the
                    // same position so the alias list stays parallel to the value list.
                    columnNo = vList.getNumberChildren ();

                    SQLFid fid = (SQLFid) factory.createNode (SQLNodeTypeEnum.SQLFID /* SQLFid */);
                    fid2.copyContentTo (factory, fid);

                    vList.addChild (fid);

                    name = String.format ("C_$%d", columnNo);
                    SQLAlias alias = (SQLAlias) factory.createNode (SQLNodeTypeEnum.SQLALIAS /* SQLAlias */);
                    alias.setName (name);
                    aliasList.add (alias);
                }
                else {
                    SQLAlias alias = vList.getAliasList ().get (columnNo);
                    name = alias.getName ();
                }

                SQLFid fid = (SQLFid) factory.createNode (SQLNodeTypeEnum.SQLFID /* SQLFid */);
                fid.setSourceNo (sourceNo);
                fid.setColumnNo (columnNo);
                fid.setTableName (qBlock.getName ());
                fid.setName (name);
                fid.setDataType (fid2.getDataType ());

                // In the moved predicate, the inner column is replaced by a reference to the
                // derived table's column, because the predicate now runs outside the subquery.
                fid2.exchange (fid);
            }

            // Replace correlated fids with regular fids.

            for (SQLXid xid : xidList) {
                // Outer references become ordinary column references because their table is now a
                // sibling in the same join.
                SQLFid fid = (SQLFid) factory.createNode (SQLNodeTypeEnum.SQLFID /* SQLFid */);
                xid.copyContentTo (factory, fid);
                xid.exchange (fid);
            }
        }

        // Add join predicate.

        jNode.addChild (joinPredicate);

        // Create a SQLFid for the subquery.

        SQLFid fid = (SQLFid) factory.createNode (SQLNodeTypeEnum.SQLFID /* SQLFid */);
        // Refers to the first select column of the derived table. Only unmatched rows have it
        // null, and keeping exactly those rows is what NOT EXISTS means.
        fid.setSourceNo (sourceNo);
        fid.setColumnNo (0);
        fid.setTableName (qBlock.getName ());
        // Depends on vList holding at least one column here, which happens only when some filter
        // was correlated and exposed a column.
        fid.setName (vList.getAlias (0));
        fid.setDataType (((SQLQueryNode) vList.getChild (0)).getDataType ());

        // Add a filter on the subquery's first column.

        predicate = factory.createNode (SQLNodeTypeEnum.SQLISNULL);
        predicate.addChild (factory.copyNode (fid));
        filter.addChild (predicate);

        // Re-analyses the filter because its predicate list changed.
        FactorAnalyzer.analyze (filter);
    }

    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // A subquery can be converted to an join if the following are
        // satisfied:
        //
        // - The subquery query block is foreign.
        // - The node is an EXISTS predicate surrounded by SQLLogical(NOT).
        // - The subquery can be rewritten as a join.
        // - The node beneath the filters above the predicate is not of type
        // 301014.

        XQETrace trace = environment.getTrace ();

        SQLSubQuery subQuery = (SQLSubQuery) node;
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getChild (0);
        IXQEQueryNode predicate = node.getParent ();

        //
        // Stage 0: Check for attributes that can be checked quickly.
        //

        boolean status = (qBlock.isForeign () && (predicate.getType () == SQLNodeTypeEnum.SQLEXISTS) && (predicate.getParent ().getType () == SQLNodeTypeEnum.SQLLOGICAL /* SQLLogical */) && (((SQLLogical) predicate.getParent ()).getSubType () == SQLLogical.SubType.NOT) && subQuery.rewriteAsJoin ());

        //
        // Stage 1: Check the node beneath the filters.
        //

        if (status) {
            // The base node is found from the filter that holds the NOT EXISTS, the same way apply
            // will find it.
            IXQEQueryNode baseNode = predicate.getGrandParent ();

            while (baseNode.getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
                baseNode = baseNode.getChild (0);
            }

            // When the base node is of type 301014, no rewrite is done.
            status = (baseNode.getType () != SQLNodeTypeEnum.SQLPRODUCT);
        }

        if (status) {
            traceQueryCondition (status, "Subquery can be converted to a join.", trace);
        }
        else {
            traceQueryCondition (status, "Subquery cannot be converted to a join.", trace);
        }

        return status;
    }
}
