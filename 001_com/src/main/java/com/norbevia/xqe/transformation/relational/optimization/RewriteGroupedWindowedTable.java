package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.preoptimization.DecomposeSQLGroupByWithWindowedAggregates;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrite a grouped windowed table into a derived table.
 */
public class RewriteGroupedWindowedTable extends RQETransformation
{
    /** Derived table names */
    private static final String DERIVED_TABLE_NAME = "D1";

    /**
     * Construct the rule
     */
    public RewriteGroupedWindowedTable()
    {
        mName        = "Decompose a SQLGroupBy node with windowed aggregates.";
        mPassNumbers = new int[] {0};
        mTypes       = new int[] {SQLNodeTypeEnum.SQLGROUPBY};
    }

    /**
     * Rewrite the grouping table into a derived table.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        // Decompose the group by with windowed aggregates into its own query block.
        SQLQueryBlock qBlock = DecomposeSQLGroupByWithWindowedAggregates.doTransformation(node, env);

        // The enclosing block becomes foreign because it will now select from the derived table.
        SQLQueryBlock foreignQB = (SQLQueryBlock)qBlock.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        foreignQB.setForeign(true);

        // Every rewritten table gets the fixed name D1. The field references and the range var
        // below depend on this name.
        qBlock.setName(DERIVED_TABLE_NAME);

        // Add aliases to the derived table values
        SQLGroupBy groupByNode = (SQLGroupBy) qBlock.getChild(0);

        // Each output of the grouped block gets the positional alias C0, C1, and so on. Virtual
        // column numbers later index this list.
        SQLValueList vList = groupByNode.getOutputList();
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();

        for (int i = 0; i < vList.getNumberChildren(); i++) {
            SQLAlias aliasNode = (SQLAlias) factory.createNode(SQLNodeTypeEnum.SQLALIAS);
            aliasNode.setName("C" + i);
            aliasList.add(aliasNode);
        }
        vList.setAliasList(aliasList);

        // Set aliases for any needed output values
        vList = ((SQLProject) qBlock.getParent()).getOutputList();
        // The enclosing projection may have no alias list yet. In that case a list of nulls with
        // one entry per output is built, so index-based get and set calls work.
        List<SQLAlias> aliasList2 = vList.getAliasList();

        // If there were never aliases for the output then create them.
        if (aliasList2 == null) {
            aliasList2 = new ArrayList<SQLAlias>();
            for (int i = 0; i < vList.getNumberChildren(); i++) {
                aliasList2.add(null);
            }
            vList.setAliasList(aliasList2);
        }

        for (int i = 0; i < vList.getNumberChildren(); i++) {
            // Only unaliased plain field references get an alias, named after the field itself.
            // This keeps the outer column names unchanged after the rewrite.
            if (aliasList2.get(i) == null && vList.getChild(i).getType() == SQLNodeTypeEnum.SQLFID) {
                SQLAlias aliasNode = (SQLAlias) factory.createNode(SQLNodeTypeEnum.SQLALIAS);
                aliasNode.setName(((SQLFid) vList.getChild(i)).getName());
                aliasList2.set(i, aliasNode);
            }
        }

        // Swap out subquery references with references to the derived table
        List<IXQEQueryNode> fids = vList.getDescendantsOfTypeOrdered(
                SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLSUBQUERY);

        // Each reference found in the outer output is renamed to the derived table's positional
        // alias. Its virtual column number must be a valid index into the C-alias list.
        for (IXQEQueryNode ixqeQueryNode : fids) {
            SQLFid fid = (SQLFid) ixqeQueryNode;

            fid.setName(aliasList.get(fid.getVirtualColumnNo()).getName());
            fid.setTableName(DERIVED_TABLE_NAME);
        }

        // Add a range var to the leftover table.
        SQLRangeVar rangeVar = (SQLRangeVar) env.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        // The range var takes the name D1, so the rewritten field references resolve to it.
        // Exchanging it in replaces the block in the tree.
        rangeVar.setName(qBlock.getName());
        qBlock.exchange(rangeVar, true);
    }

    /**
     * @return - true if the query block is foreign, the output list has windowed aggregates
     *           and the data source does not support grouped windowed tables.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // Assumes the node sits inside a query block.
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        IDataSource ds = qBlock.getDataSource();
        boolean status = qBlock.isForeign();

        if (status) {
            // Each check runs only if the previous one passed, so the data source capabilities are
            // consulted only for foreign blocks with windowed aggregates.
            status = ((SQLQueryNode) node).getOutputList().hasWindowedAggregates();
        }

        if (status) {
            // The data source is dereferenced without a null check at this point.
            status = !ds.getCapabilities().isSupported("supports.groupedWindowedTables");
        }

        if (status) {
            traceQueryCondition(status, "Grouped Windowed Table is not supported.", trace);
        } else {
            traceQueryCondition(status, "Grouped Windowed Table is supported.", trace);
        }

        return status;
    }
}
