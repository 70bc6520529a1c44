package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.BitSet;

/**
 * Removes a DISTINCT node whose input is already unique, i.e. a GROUP BY or a
 * projection of columns that covers all the GROUP BY keys of the query block
 * below it.
 */
public class RemoveRedundantSQLDistinct extends RQETransformation {

    /**
     * Construct init values.
     */
    public RemoveRedundantSQLDistinct() {
        mName = "Remove a redundant DISTINCT node.";
        mPassNumbers = new int[] { 21 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLDISTINCT };
    }

    /**
     * To remove a redundant SQLDistinct node.
     * 
     * @param node
     *            the node being inspected, The query node passed to the method
     *            <code> passesNodeCondition </code> .
     * @param env
     *            the planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        // extract removes only the DISTINCT node and keeps its input in place.
        node.extract();
    }

    /**
     * Checks whether the DISTINCT node is redundant.
     * 
     * @param node
     *            the DISTINCT node
     * @param env
     *            the planning environment
     * @return true if the DISTINCT node can be removed
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        boolean status = false;
        IXQEQueryNode descendant = node.getChild(0);
        // A GROUP BY directly below already gives one row per key combination.
        if (descendant.getType() == SQLNodeTypeEnum.SQLGROUPBY) {
            status = true;
        } else if (descendant.getType() == SQLNodeTypeEnum.SQLPROJECT) {
            status = true;
            SQLValueList vList = ((SQLProject) descendant).getOutputList();
            for (IXQEQueryNode expr : vList.getChildren()) {
                // Every output column must be a plain column reference, or the projection could
                // merge rows and the check fails.
                if (expr.getType() != SQLNodeTypeEnum.SQLFID) {
                    status = false;
                    break;
                }
            }
            if (status) {
                descendant = getDescendantQueryBlock(descendant);
                if (descendant != null
                        && descendant.getChild(0).getType() == SQLNodeTypeEnum.SQLGROUPBY) {
                    SQLGroupBy groupBy = (SQLGroupBy) descendant.getChild(0);
                    SQLValueList vList2 = groupBy.getOutputList();
                    SQLGroupByList gList = groupBy.getGroupByList();
                    // When the two output lists have equal length, the projection is taken to keep
                    // every GROUP BY output and stays removable.
                    if (vList.getNumberChildren() != vList2.getNumberChildren()) {
                        BitSet bits = new BitSet();
                        int index;
                        for (IXQEQueryNode column : vList.getChildren()) {
                            SQLFid eid = (SQLFid) column;
                            IXQEQueryNode expr = vList2.getChild(eid.getColumnNo());
                            // Each projected column must map to a GROUP BY key; the bit set
                            // records which keys are covered.
                            index = gList.indexOf(expr);
                            if (index < 0) {
                                status = false;
                                break;
                            }
                            bits.set(index);
                        }
                        // All keys must be covered, e.g. projecting two of three keys fails
                        // because the rows may repeat.
                        if (bits.cardinality() != gList.getNumberChildren()) {
                            status = false;
                        }
                    }
                } else {
                    status = false;
                }
            }
        }
        if (status) {
            traceQueryCondition(status, "DISTINCT node can be removed.", trace);
        } else {
            traceQueryCondition(status, "DISTINCT cannot be removed.", trace);
        }
        return status;
    }

    /**
     * Walks down first children through projections, GROUP BY and node type 301009 to the nearest
     * query block; any other node gives null.
     */
    private IXQEQueryNode getDescendantQueryBlock(IXQEQueryNode root) {
        if (root.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
            return root;
        } else if (root.getType() == SQLNodeTypeEnum.SQLPROJECT
                || root.getType() == SQLNodeTypeEnum.SQLGROUPBY
                || root.getType() == SQLNodeTypeEnum.SQLFILTER) {
            return getDescendantQueryBlock(root.getChild(0));
        } else {
            return null;
        }
    }
}
