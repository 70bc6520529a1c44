package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLExpression;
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
 * a left-outer join.
 */
public class RewriteNotInSubqueryAsOuterJoin extends RQETransformation
{

    /**
     * Same pass and node type as the other subquery rewrites.
     */
    public RewriteNotInSubqueryAsOuterJoin()
    {
        mName = "Rewrite a NOT IN subquery as a left-outer join.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLSUBQUERY /* SQLSubQuery */};
    }

    @Override
    public void apply (IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory ();

        IXQEQueryNode predicate = node.getParent ();
        // The filter is the NOT's parent, so removing the NOT later leaves the filter as the place
        // for the null test.
        SQLFilter filter = (SQLFilter) predicate.getGrandParent ();

        // The nodes we are interested in are as follows:
        // - SQLSubQuery: Represents a subquery in an expression.
        // - SQLQuantifiedPredicate
        // - SQLLogical(NOT): Represents NOT IN predicate.

        SQLSubQuery subQuery = (SQLSubQuery) node.detach ();
        SQLQueryBlock qBlock = (SQLQueryBlock) (subQuery.getChild (0).detach ());
        IXQEQueryNode root = qBlock.getChild (0);

        while (!root.isOfCategory (SQLNodeTypeEnum.SQLPROJECT)) {
            root = root.getChild (0);
        }

        SQLValueList vList = ((SQLProject) root).getOutputList ();

        // Find "join entry node".

        IXQEQueryNode baseNode = filter;

        while (baseNode.getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
            baseNode = baseNode.getChild (0);
        }

        //
        // Create outer-join and insert it into the existing join graph. We
        // place left side of the join (the anchor table) to the current join
        // graph.
        //

        SQLJoin jNode = (SQLJoin) factory.createNode (SQLNodeTypeEnum.SQLJOIN /* SQLJoin */);
        jNode.setJoinType (SQLJoin.SubType.LEFT_OUTER);
        baseNode.insertParent (jNode);

        // Read before the query block is added, so it equals the index the block gets next. The
        // join has one child after insertParent, so the block's number is 1 and its name is
        // "T_$1".
        int sourceNo = jNode.getNumberChildren ();
        qBlock.setName (String.format ("T_$%d", sourceNo));

        jNode.addChild (qBlock);

        // Ask for the column of the subquery to be treated as not nullable.

        Map<String, Object> hints = qBlock.getOrAddHints ();
        // Without it, a null in the subquery column would make an unmatched row look the same as a
        // matched null.
        hints.put ("enforce_not_null", true);

        // Make sure there is an alias.

        List<SQLAlias> aliasList = vList.getAliasList ();

        if (aliasList == null) {
            aliasList = new ArrayList<SQLAlias> ();

            SQLAlias alias = (SQLAlias) factory.createNode (SQLNodeTypeEnum.SQLALIAS /* SQLAlias */);
            alias.setName ("C_$0");
            aliasList.add (alias);

            vList.setAliasList (aliasList);
        }

        // Turn the predicate into an equality join predicate on the subquery
        // column.

        SQLFid fid = (SQLFid) factory.createNode (SQLNodeTypeEnum.SQLFID /* SQLFid */);
        fid.setSourceNo (sourceNo);
        fid.setColumnNo (0);
        fid.setTableName (qBlock.getName ());
        fid.setName (vList.getAlias (0));
        fid.setDataType (((SQLQueryNode) vList.getChild (0)).getDataType ());

        predicate.getParent ().extract ();
        // The IN predicate is moved into the join first, then gets the subquery column as a second
        // operand and becomes an equality, the ON condition of the outer join.
        predicate.move (jNode);
        predicate.addChild (fid);

        SQLComparison compareExpr = (SQLComparison) factory.createNode (SQLNodeTypeEnum.SQLCOMPARISON /* SQLComparison */);
        compareExpr.setSubType (SQLComparison.SubType.EQUAL);

        predicate.exchange (compareExpr, true);

        //
        // Add a filter on the subquery column.
        //

        predicate = factory.createNode (SQLNodeTypeEnum.SQLISNULL);
        predicate.addChild (factory.copyNode (fid));
        filter.addChild (predicate);

        FactorAnalyzer.analyze (filter);
    }

    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // A subquery can be converted to an join if the following are
        // satisfied:
        //
        // - The subquery can be rewritten as a join.
        // - The subquery query block is foreign.
        // - The node is a NOT IN predicate surrounded by SQLLogical(NOT).
        // - The left operand is not nullable.
        // - The node beneath the filters above the predicate is not of type
        // 301014.

        XQETrace trace = environment.getTrace ();

        SQLSubQuery subQuery = (SQLSubQuery) node;
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getChild (0);
        IXQEQueryNode predicate = node.getParent ();

        //
        // Stage 0: Check for attributes that can be checked quickly.
        //

        boolean status = (subQuery.rewriteAsJoin () && qBlock.isForeign () && (predicate.getType () == SQLNodeTypeEnum.SQLIN) && (predicate.getParent ().getType () == SQLNodeTypeEnum.SQLLOGICAL /* SQLLogical */) && (((SQLLogical) predicate.getParent ()).getSubType () == SQLLogical.SubType.NOT));

        //
        // Stage 1: Check the left operand.
        //

        // The left operand cannot be null since NOT IN is not true if the
        // first operand is null.

        if (status) {
            SQLExpression exprNode = (SQLExpression) predicate.getChild (0);
            status = !exprNode.isNullable ();
        }

        //
        // Stage 2: Check the node beneath the filters.
        //

        if (status) {
            // The path is subquery, IN predicate, NOT, filter, so this starts at the filter,
            // matching the base node that apply finds.
            IXQEQueryNode baseNode = subQuery.getGrandParent ().getParent ();

            while (baseNode.getType () == SQLNodeTypeEnum.SQLFILTER /* SQLFilter */) {
                baseNode = baseNode.getChild (0);
            }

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
