/*
 * Rewrites an inner join under a reduction GROUP BY so that each join leg is wrapped in its own
 * GROUP BY over the columns the outer grouping references from that leg. passesNodeCondition gates
 * the rewrite. Both legs must be ungrouped, non-lateral query blocks. The enclosing block must not
 * be foreign and must reference a columnar source. Its first child must be a reduction GROUP BY
 * whose items are all column references, and both cardinality properties must be set. apply then
 * collects the outer column references and calls pushGroupBy on the left leg, and on the right leg
 * only when it is many-valued.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.AmbiguousConnectionException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.util.CollectionCast;

import java.util.Collection;
import java.util.List;

/*
 * Pushes a reduction GROUP BY below an inner join, so that the join
 * inputs are grouped before the join is performed.
 */
public class GroupByPushDown
    extends RQETransformation
{

    /**
     * Registers the rule for pass 24 on SQLJOIN nodes, so both apply and passesNodeCondition
     * receive the join node itself.
     */
    public GroupByPushDown()
    {
        super();
        mName = "Push GROUP BY through join.";
        mPassNumbers = new int[] { 24 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLJOIN };
    }

    public void apply(IXQEQueryNode master, IPlanningEnvironment env)
    {
        IXQENodeFactory f = env.getNodeFactory();

        //create quick list of column references (fid)
        //from group by items
        //and from the rest of the group by
        SQLQueryBlock A = (SQLQueryBlock) master.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // The cast relies on passesNodeCondition having confirmed that child 0 of the enclosing
        // block is a GROUP BY.
        SQLGroupBy G = (SQLGroupBy) A.getChild(0);
        // Takes references from the grouping items, skipping any under a nested join; the second
        // call adds those elsewhere in the GROUP BY while excluding the grouping list, so no
        // grouping reference is collected twice.
        List<SQLFid> fidList = CollectionCast.downcast(
            G.getGroupByList().getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, 
                    SQLNodeTypeEnum.SQLJOIN), IXQEQueryNode.class, SQLFid.class);
        fidList.addAll(CollectionCast.downcast(
                    G.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, 
                    new int[]{ SQLNodeTypeEnum.SQLGROUPBYLIST, 
                            SQLNodeTypeEnum.SQLJOIN }), IXQEQueryNode.class, SQLFid.class));

        // Both calls share fidList, but each one rewrites only the references whose source number
        // matches its leg.
        pushGroupBy(master, f, fidList, 0);

        //push to the right leg too if its cardinality is many
        SQLJoin SQL = (SQLJoin) master;
        IRelationship.Cardinality c = (IRelationship.Cardinality) SQL.getPropertyValue("rightCardinality");
        // A right leg with any other cardinality stays ungrouped, and its references keep their
        // old column numbers.
        if (c == IRelationship.Cardinality.ZERO_MANY || c == IRelationship.Cardinality.ONE_MANY)
            pushGroupBy(master, f, fidList, 1);
    }

    /**
     * Builds one output column per distinct reference to leg sourceNo and renumbers each outer
     * reference to its slot. For example, references to leg columns 3, 5 and 3 give a value list
     * of copies of columns 3 and 5, and outer column numbers 0, 1 and 0. The copies are taken
     * before renumbering, so they keep the leg's original numbers.
     */
    private void pushGroupBy(IXQEQueryNode master, IXQENodeFactory f, List<SQLFid> fidList, int sourceNo)
    {
        SQLValueList vList = (SQLValueList) f.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        for (SQLFid fid : fidList) {
            if (fid.getSourceNo() != sourceNo)
                continue;
            int z = vList.indexOf(fid);
            if (z < 0) {
                z = vList.getNumberChildren();
                vList.addChild(f.copyNode(fid));
            }
            fid.setColumnNo(z);
            fid.setVirtualColumnNo(z);
        }
        // Each copy addresses the ungrouped leg below the new GROUP BY, so its virtual number is
        // reset to its original column number.
        for (IXQEQueryNode node : vList.getChildren()) {
            SQLFid fid = (SQLFid) node;
            fid.setVirtualColumnNo(fid.getColumnNo());
        }
        SQLGroupBy group = (SQLGroupBy) f.createNode(SQLNodeTypeEnum.SQLGROUPBY);
        // The new GROUP BY sits between the join and the leg. Because it groups by every output
        // column, the leg is reduced to distinct combinations of the referenced columns.
        master.getChild(sourceNo).insertParent(group);
        IXQEQueryNode list = f.createNode(SQLNodeTypeEnum.SQLGROUPBYLIST);
        // The grouping list gets its own copies, so it shares no nodes with the value list.
        for (IXQEQueryNode n : vList.getChildren())
            list.addChild(f.copyNode(n));
        group.addChild(vList);
        group.addChild(list);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
    {
        // verify condition
        XQETrace trace = env.getTrace();
        SQLQueryBlock A = ((SQLQueryBlock) node.getAncestorOfType(
                SQLNodeTypeEnum.SQLQUERYBLOCK));
        IXQEQueryNode G = A.getChild(0);
        boolean status = true;

        // only the first two join children are checked
        for (int i = 0; i < 2 && status; i++) {
            IXQEQueryNode sub = node.getChild(i);
            // need both legs to be query blocks
            status = sub.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK
                    && ((SQLQueryBlock) sub).getChild(0).getType() != SQLNodeTypeEnum.SQLGROUPBY
                    && !((SQLQueryBlock) sub).isLateralDerivedTable();
        }

        if (status) {
            SQL_CHECK:
            {
            }
            SQLJoin SQL = (SQLJoin) node;

            // only apply if query is referencing columnar dataset
            boolean datasetRef = false;
            Collection<IDataSource> dataSourceList = A.getDataSourceList();
            for (IDataSource dataSource : dataSourceList) {
                try {
                    // A null source, or one whose type lookup throws AmbiguousConnectionException,
                    // is skipped and counts as non-columnar.
                    if (dataSource != null && DataSourceTypeEnum.isColumnar(dataSource.getType())) {
                        datasetRef = true;
                        break;
                    }
                } catch (AmbiguousConnectionException e) {
                    // ignore.
                }
            }
            // Short-circuit order lets the cast to SQLGroupBy run only after the type check has
            // passed.
            status = datasetRef && !A.isForeign()
                && G.getType() == SQLNodeTypeEnum.SQLGROUPBY
                // reduction group by
                && ((SQLGroupBy)G).isReductionGroupBy() 
                // inner join
                && SQL.getJoinType() == SQLJoin.SubType.INNER
                // cardinalities known
                && SQL.getPropertyValue("leftCardinality") != null
                && SQL.getPropertyValue("rightCardinality") != null;

            // all are column references
            if (status) {
                SQLGroupByList P = ((SQLGroupBy)G).getGroupByList();
                // Any expression item rules the rewrite out, because pushGroupBy moves only SQLFid
                // nodes into a leg's value list.
                for (IXQEQueryNode c : P.getChildren())
                    if (c.getType() != SQLNodeTypeEnum.SQLFID) {
                        status = false;
                        break;
                    }

                // check the legs referenced by the group by items
                if (status) {
                    // Sets one bit for each grouping item's source number; the rewrite proceeds
                    // only when mask.length() is 2.
                    BitMask mask = new BitMask(2);
                    for (IXQEQueryNode c : P.getChildren())
                        mask.set(((SQLFid) c).getSourceNo());
                    status = mask.length() == 2;
                }
            }
        }

        if (status)
            traceQueryCondition(status, "GROUP BY can be pushed through join.", trace);
        else
            traceQueryCondition(status, "GROUP BY cannot be pushed through join.", trace);
        return status;
    }
}
