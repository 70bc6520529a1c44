package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This transformation eliminates a NOT IN subquery predicate and converts it to
 * an inner join. The subquery is moved into a WITH clause as a common table
 * expression, and the predicate becomes an equality with the column of that
 * common table expression.
 */
public class RewriteNotInSubqueryAsInnerJoin extends RQETransformation
{

    /**
     * Name of the relation part of the common table expression.
     */
    private static final String CTE_NAME = "CTE_$0";

    /**
     * Runs in the same pass and on the same node type as the outer-join rewrites;
     * passesNodeCondition decides which rewrite applies.
     */
    public RewriteNotInSubqueryAsInnerJoin()
    {
        mName = "Rewrite a NOT IN subquery as an inner join.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLSUBQUERY /* SQLSubQuery */};
    }

    @Override
    public void apply (IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory ();

        IXQEQueryNode predicate = node.getParent ();
        SQLFilter filter = (SQLFilter) predicate.getGrandParent ();

        // The nodes we are interested in are as follows:
        // - SQLSubQuery: Represents a subquery in an expression.
        // - SQLLogical(NOT): Represents the NOT of the NOT IN predicate.

        SQLSubQuery subQuery = (SQLSubQuery) node.detach ();
        SQLQueryBlock qBlock = (SQLQueryBlock) (subQuery.getChild (0).detach ());

        // Goes down to the subquery's project node; its output list supplies the CTE column used
        // in the equality.
        IXQEQueryNode child = qBlock.getChild (0);

        while (!child.isOfCategory (SQLNodeTypeEnum.SQLPROJECT)) {
            child = child.getChild (0);
        }

        SQLValueList vList = ((SQLProject) child).getOutputList ();

        // Negate each predicate of the subquery block.

        child = child.getChild (0);

        // Every filter under the project is negated. A predicate that is already NOT(x) loses its
        // NOT instead of gaining a second one, so NOT(NOT x) never appears.
        while (child.getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
            IXQEQueryNode root = ((SQLFilter) child).getPredicate ();

            if ((root.getType () != SQLNodeTypeEnum.SQLLOGICAL /* SQLLogical */) || (((SQLLogical) root).getSubType () != SQLLogical.SubType.NOT)) {
                SQLLogical lNode = (SQLLogical) factory.createNode (SQLNodeTypeEnum.SQLLOGICAL /* SQLLogical */);
                lNode.setSubType (SQLLogical.SubType.NOT);

                root.insertParent (lNode);
            }
            else {
                root.extract ();
            }

            child = child.getChild (0);
        }

        // Find "join entry" node.

        IXQEQueryNode baseNode = filter;

        while (baseNode.getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
            baseNode = baseNode.getChild (0);
        }

        // Find the query block that receives the WITH clause.

        SQLQueryBlock parentQBlock = (SQLQueryBlock) filter.getAncestorOfType (SQLNodeTypeEnum.SQLQUERYBLOCK /* SQLQueryBlock */);

        // Climbs the query blocks until one whose parent has type 301019 or 401005. The WITH
        // clause is attached there, so the CTE is visible to the whole statement.
        while (true) {
            IXQEQueryNode parent = parentQBlock.getParent ();

            if ((parent.getType () == SQLNodeTypeEnum.SQLSORT) || (parent.getType () == RSAPINodeTypeEnum.DATASET)) {
                break;
            }

            parentQBlock = (SQLQueryBlock) parentQBlock.getAncestorOfType (SQLNodeTypeEnum.SQLQUERYBLOCK /* SQLQueryBlock */);
        }

        IXQEQueryNode withClause;

        // An existing WITH clause is reused so that several rewrites share one clause instead of
        // nesting WITH clauses.
        if (parentQBlock.getChild (0).getType () == SQLNodeTypeEnum.SQLWITH) {
            withClause = parentQBlock.getChild (0);
        }
        else {
            withClause = factory.createNode (SQLNodeTypeEnum.SQLWITH);
            parentQBlock.insertParent (withClause);

            // A WITH clause needs an owning query block. The new one takes the data source of the
            // subquery block and the item list of the block it wraps.
            SQLQueryBlock newQBlock = (SQLQueryBlock) factory.createNode (SQLNodeTypeEnum.SQLQUERYBLOCK /* SQLQueryBlock */);
            newQBlock.setForeign (true);
            newQBlock.setDataSource (qBlock.getDataSource ());
            newQBlock.setQueryItemList (parentQBlock.getQueryItemList ());

            withClause.insertParent (newQBlock);
        }

        // Add the subquery to the WITH clause under the name 'CTE_$0'.
        SQLRangeVar rangeVar = (SQLRangeVar) factory.createNode (SQLNodeTypeEnum.SQLRANGEVAR /* SQLRangeVar */);
        rangeVar.setName (CTE_NAME);
        rangeVar.addChild (qBlock.getChild (0));

        // Added at index 0, so the range variable comes before any earlier definitions in the
        // clause.
        withClause.addChild (rangeVar, 0);

        // SQLRelation will appear in the rewritten SQL query.
        SQLRelation rNode = (SQLRelation) factory.createNode (SQLNodeTypeEnum.SQLRELATION /* SQLRelation */);
        rNode.setName (CTE_NAME);
        rNode.setWithClauseQueryRef (true);
        rNode.setQueryItemList (qBlock.getQueryItemList ());

        //
        // Attach relation to the join graph.
        //

        SQLJoin jNode = null;
        // Gives the position of the CTE among the join sources. It stays 1 when a new node of type
        // 301014 is created, because the CTE joins the single existing source as its second entry.
        int sourceNo = 1;

        if ((baseNode.getType () == SQLNodeTypeEnum.SQLQUERYBLOCK) || (baseNode.getType () == SQLNodeTypeEnum.SQLRELATION) || (baseNode.getType () == SQLNodeTypeEnum.SQLTABLESAMPLE)) {
            IXQEQueryNode pNode = factory.createNode (SQLNodeTypeEnum.SQLPRODUCT);
            baseNode.insertParent (pNode);
            baseNode = pNode;
        }
        else if (baseNode.getType () == SQLNodeTypeEnum.SQLJOIN /* SQLJoin */) {
            // For a join, the CTE becomes one more leaf. With 3 existing leaves it gets sourceNo
            // 3, the position after them.
            sourceNo = ((SQLJoin) baseNode).getNumberOfLeafNodes ();

            jNode = (SQLJoin) factory.createNode (SQLNodeTypeEnum.SQLJOIN /* SQLJoin */);
            jNode.setJoinType (SQLJoin.SubType.INNER);
            baseNode.insertParent (jNode);
            baseNode = jNode;
        }
        else {
            // In any other case the CTE is added as the last child, so its index equals the
            // current child count.
            sourceNo = baseNode.getNumberChildren ();
        }

        baseNode.addChild (rNode);

        // Ask for the column of the CTE to be treated as not nullable.

        Map<String, Object> hints = qBlock.getOrAddHints ();
        // The hint is set on the query block whose first child was moved into the CTE above.
        hints.put ("enforce_not_null", true);

        // Make sure there is an alias.

        List<SQLAlias> aliasList = vList.getAliasList ();

        // An existing alias list is left as it is. Only a missing one gets the single alias "C_$0"
        // for column 0.
        if (aliasList == null) {
            aliasList = new ArrayList<SQLAlias> ();

            SQLAlias alias = (SQLAlias) factory.createNode (SQLNodeTypeEnum.SQLALIAS /* SQLAlias */);
            alias.setName ("C_$0");
            aliasList.add (alias);

            vList.setAliasList (aliasList);
        }

        // Create a reference to the column of the CTE.

        SQLFid fid = (SQLFid) factory.createNode (SQLNodeTypeEnum.SQLFID /* SQLFid */);
        fid.setSourceNo (sourceNo);
        fid.setColumnNo (0);
        fid.setTableName (CTE_NAME);
        fid.setName (vList.getAlias (0));
        fid.setDataType (((SQLQueryNode) vList.getChild (0)).getDataType ());

        // Removes the NOT. The IN predicate then takes the CTE column as an extra child and is
        // swapped for an equality comparison.
        predicate.getParent ().extract ();
        predicate.addChild (fid);

        SQLComparison compareExpr = (SQLComparison) factory.createNode (SQLNodeTypeEnum.SQLCOMPARISON /* SQLComparison */);
        compareExpr.setSubType (SQLComparison.SubType.EQUAL);

        predicate.exchange (compareExpr, true);

        // With an inner join, the equality becomes its join condition and the now-empty filter is
        // removed. Otherwise the equality stays in the filter as a join factor.
        if (jNode != null) {
            compareExpr.move (jNode);

            // We are attached to the incoming query graph. Remove the filter.

            filter.extract ();
        }
        else {
            FactorAnalyzer.analyze (filter);
        }
    }

    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // A subquery can be converted to an join if the following are
        // satisfied:
        //
        // - The subquery can be rewritten as a join.
        // - The subquery is not correlated.
        // - The enclosing query block is foreign and its data source supports
        // the WITH clause.
        // - The predicate is a NOT IN predicate.
        // - Unless the rewrite_as_inner_join hint is set, the subquery has a
        // filter and selects a unique column.

        XQETrace trace = environment.getTrace ();

        IXQEQueryNode predicate = node.getParent ();
        SQLSubQuery subQuery = (SQLSubQuery) node;
        // This is the query block that encloses the predicate, not the subquery's own block; its
        // data source decides whether WITH is supported.
        SQLQueryBlock qBlock = (SQLQueryBlock) predicate.getAncestorOfType (SQLNodeTypeEnum.SQLQUERYBLOCK /* SQLQueryBlock */);
        IDataSource dataSource = qBlock.getDataSource ();

        // Fetch hints for the subquery.

        Map<String, Object> hints = subQuery.getHints ();

        boolean rewriteAsInnerJoin = false;

        if (hints != null) {
            Object hint = hints.get ("rewrite_as_inner_join");

            if (hint != null) {
                // The cast assumes the hint value is a Boolean; any other value type throws
                // ClassCastException.
                rewriteAsInnerJoin = ((Boolean) hint).booleanValue ();
            }
        }

        //
        // Stage 0: Check for attributes that can be checked quickly.
        //

        boolean status = (subQuery.rewriteAsJoin () && !subQuery.isCorrelatedSubQuery () && qBlock.isForeign () && (predicate.getType () == SQLNodeTypeEnum.SQLIN) && (predicate.getParent ().getType () == SQLNodeTypeEnum.SQLLOGICAL /* SQLLogical */) && (((SQLLogical) predicate.getParent ()).getSubType () == SQLLogical.SubType.NOT) && (dataSource != null) && SQLWith.isFeatureSupported (dataSource.getCapabilities ()));

        //
        // Stage 1: Checks whether an inner join can be returned.
        //

        if (status && !rewriteAsInnerJoin) {
            status = false;

            // Find the project node of the subquery.

            IXQEQueryNode root = predicate.getChild (1);

            while (!root.isOfCategory (SQLNodeTypeEnum.SQLPROJECT)) {
                root = root.getChild (0);
            }

            // The subquery needs a filter below the project node and the
            // selected expression has to be a unique SQLFid.

            if (root.getChild (0).getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
                SQLValueList vList = ((SQLProject) root).getOutputList ();
                IXQEQueryNode exprNode = vList.getChild (0);

                if (exprNode.getType () == SQLNodeTypeEnum.SQLFID /* SQLFid */) {
                    // A select expression that is not a plain column leaves status false.
                    status = ((SQLFid) exprNode).isUnique ();
                }
            }
        }

        //
        // Stage 2: Tracing output
        //

        if (status) {
            traceQueryCondition (status, "Subquery can be converted to an inner join.", trace);
        }
        else {
            traceQueryCondition (status, "Subquery cannot be converted to an inner join.", trace);
        }

        return status;
    }
}
