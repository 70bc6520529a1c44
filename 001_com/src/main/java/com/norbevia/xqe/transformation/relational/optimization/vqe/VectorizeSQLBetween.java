/*
 * Rewrites a BETWEEN predicate into two comparisons joined by AND, or by OR when a directly
 * enclosing NOT is absorbed, for vectorized execution. The transformation runs in pass 12 on
 * SQLBETWEEN nodes. passesQueryCondition limits it to trees under a value decoration with
 * vectorized execution enabled. passesNodeCondition then picks which BETWEENs to rewrite, and
 * apply rebuilds the subtree in place.
 */
package com.norbevia.xqe.transformation.relational.optimization.vqe;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;

/**
 * Convert a BETWEEN comparison expression to several nodes that are
 * supported by the vectorization execution engine.
 * <br> a BETWEEN lb AND up --> (a>=lb AND a<=up)
 * <br> a NOT BETWEEN lb AND up --> (a<lb OR a>up)
 */
public final class VectorizeSQLBetween extends RQETransformation {
    /**
     * Vector class names that force conversion even when the bounds are literals;
     * vectorClassNotGenerated checks against this set.
     */
    private static final HashSet<String> NOT_GENERATED_VECTOR_CLASSES;

    static {
        NOT_GENERATED_VECTOR_CLASSES = new HashSet<String>();
        NOT_GENERATED_VECTOR_CLASSES.add(
            "com.norbevia.xqe.runtree.relational.vectorization.expressions." +
            "generated.XVectorDecimalColumnBetween");
        NOT_GENERATED_VECTOR_CLASSES.add(
            "com.norbevia.xqe.runtree.relational.vectorization.expressions." +
            "generated.XVectorDecimalColumnNotBetween");
    }

    public VectorizeSQLBetween() {
        mName = "Vectorize BETWEEN expression.";
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mPassNumbers = new int[] {12};
        mTypes = new int[] {SQLNodeTypeEnum.SQLBETWEEN};
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQENodeFactory factory = environment.getNodeFactory();
        // The operand, lower bound and upper bound are captured before any move, because the moves
        // below detach them from node.
        IXQEQueryNode[] children = node.getChildren();
        IXQEQueryNode parent = node.getParent();
        boolean not_between = false;
        // A NOT directly above is removed: node takes its place in the grandparent, and the
        // negation is carried by the inverted comparisons and OR.
        if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL
            && ((SQLLogical)parent).getSubType() == SQLLogical.SubType.NOT) {
            // Remove the NOT node; the negation is expressed by the
            // inverted comparisons built below.
            parent.getParent().exchangeChildNode(parent, node, false);
            not_between = true;
        }
        SQLComparison cmp_node_1 =
            (SQLComparison)factory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
        // The first comparison is a >= lb, or a < lb when negated.
        if (not_between) {
            cmp_node_1.setSubType(SQLComparison.SubType.LESS);
        } else {
            cmp_node_1.setSubType(SQLComparison.SubType.GREATEREQUAL);
        }
        // The operand is needed in both comparisons, so the first one gets a deep copy and the
        // original later moves into the second. The copy must be made before children[0] is moved.
        cmp_node_1.addChild(factory.deepCopyNode(children[0]));
        children[1].move(cmp_node_1);

        SQLComparison cmp_node_2 =
            (SQLComparison)factory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
        // The second comparison is a <= ub, or a > ub when negated.
        if (not_between) {
            cmp_node_2.setSubType(SQLComparison.SubType.GREATER);
        } else {
            cmp_node_2.setSubType(SQLComparison.SubType.LESSEQUAL);
        }
        children[0].move(cmp_node_2);
        children[2].move(cmp_node_2);

        SQLLogical logical_node =
            (SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
        // For example, x BETWEEN 1 AND 5 becomes (x >= 1 AND x <= 5), and x NOT BETWEEN 1 AND 5
        // becomes (x < 1 OR x > 5).
        if (not_between) {
            logical_node.setSubType(SQLLogical.SubType.OR);
        } else {
            logical_node.setSubType(SQLLogical.SubType.AND);
        }
        logical_node.addChild(cmp_node_1);
        logical_node.addChild(cmp_node_2);

        // The emptied BETWEEN node is replaced at its position by the logical node.
        node.exchange(logical_node);
    }

    @Override
    public boolean passesQueryCondition(
        IXQEQueryNode node,
        IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLValueDecoration value_decoration_node =
            (SQLValueDecoration)node.getAncestorOfType(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
        // With no value decoration above, the rewrite is not applicable.
        boolean status = (value_decoration_node != null
            && value_decoration_node.isVectorizedQueryExecutionEnabled());
        if (status) {
            this.traceQueryCondition(
                status, "Vectorized query execution is applicable.", trace);
        } else {
            this.traceQueryCondition(
                status, "Vectorized query execution is not applicable.", trace);
        }
        return status;
    }

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock qBlock =
            (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        SQLQueryNode child_0 = (SQLQueryNode)node.getChild(0);
        SQLQueryNode child_1 = (SQLQueryNode)node.getChild(1);
        SQLQueryNode child_2 = (SQLQueryNode)node.getChild(2);
        // Nothing is converted inside a foreign query block. Elsewhere, a BETWEEN stays unchanged
        // only if both bounds are literals, no operand is a time, timestamp or interval, and its
        // vector class name is not in the set. For example, an integer column BETWEEN 1 AND 10
        // with an unlisted class stays, while a column used as a bound forces conversion.
        boolean status = ((qBlock == null || !qBlock.isForeign())
            && (child_1.getType() != SQLNodeTypeEnum.SQLLITERAL
            || child_2.getType() != SQLNodeTypeEnum.SQLLITERAL
            || requiredDataType(child_0.getDataType())
            || requiredDataType(child_1.getDataType())
            || requiredDataType(child_2.getDataType())
            || vectorClassNotGenerated(node)));
        if (status) {
            this.traceQueryCondition(
                status, "BETWEEN predicate needs to be converted.", trace);
        } else {
            this.traceQueryCondition(
                status, "BETWEEN predicate does not need to be converted.",
                trace);
        }
        return status;
    }

    private boolean requiredDataType(IDataType dataType) {
        return (dataType.isTime() || dataType.isTimestamp()
            || dataType.isInterval());
    }

    private boolean vectorClassNotGenerated(IXQEQueryNode node) {
        // The cast holds because the transformation is registered only for SQLBETWEEN nodes.
        String class_name = ((SQLBetween)node).getVectorClassName();
        return NOT_GENERATED_VECTOR_CLASSES.contains(class_name);
    }
}
