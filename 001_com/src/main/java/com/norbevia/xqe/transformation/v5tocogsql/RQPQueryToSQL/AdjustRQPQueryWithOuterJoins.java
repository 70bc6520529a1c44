/*
 * For an RQP query whose V5 source is an outer join, pushes projected expressions down into the
 * joined subqueries. Only expressions that contain a function but no data item references or bound
 * model identifiers are pushed. Each one is copied into the projection list of the left subquery,
 * the right subquery or both, depending on the join type. The outer projection is then rewired to
 * reference the copy; for a full outer join it references a coalesce node over both copies.
 * passesNodeCondition gates apply. It requires the source's first child to be a join, both operand
 * subqueries to resolve, an outer join type and at least one pushable projection.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5CoalesceFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class AdjustRQPQueryWithOuterJoins extends RQPTransformation {

    /**
     * Runs in pass 32 and only on RQPQUERY nodes.
     */
    public AdjustRQPQueryWithOuterJoins () {
        mName = "AdjustRQPQueryWithOuterJoins";
        mPassNumbers = new int[] {32};
        mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

        RQPQuery rqpQuery = (RQPQuery)node;
        // Operand index 0 is the left side of the join and index 1 is the right side.
        RQPQuery leftRQPQuery = getRQPQueryUnderV5Source(env, rqpQuery, 0);
        RQPQuery rightRQPQuery = getRQPQueryUnderV5Source(env, rqpQuery, 1);

        // The join type picks the targets: LEFT_OUTER copies to the left only, RIGHT_OUTER to the
        // right only, and FULL_OUTER to both.
        SQLJoin.SubType outerJoinType = getJoinType(env, rqpQuery);

        RQPProjectionList projList = rqpQuery.getOrCreateProjectionList(env);
        for (int i = 0; i < projList.getNumberChildren(); i++) {
            if (pushExpressionDown(projList.getChild(i))) {
                //if expression needs to be pushed down.

                //replace expression by data item reference and push it down
                SQLAlias alias = (SQLAlias)projList.getChild(i);
                // Each pushable projection item must be an alias wrapping an RQPDataItem whose
                // first child is the expression being replaced.
                RQPDataItem di = (RQPDataItem)alias.getChild(0);

                // A reference stays null for any side that receives no copy.
                V5BoundDataItemReference leftV5DIRef = null, rightV5DIRef = null;
                if (outerJoinType == SQLJoin.SubType.LEFT_OUTER || outerJoinType == SQLJoin.SubType.FULL_OUTER) {
                    leftV5DIRef = pushConstantExpression(env, leftRQPQuery, alias);
                    if (outerJoinType == SQLJoin.SubType.LEFT_OUTER)  {
                        // The expression is replaced here only for a pure left join. In the full
                        // outer case it must survive until the right copy is made, because that
                        // copy deep-copies this same alias.
                        di.getChild(0).detach();
                        di.addChild(leftV5DIRef);
                    }
                }

                if (outerJoinType == SQLJoin.SubType.RIGHT_OUTER || outerJoinType == SQLJoin.SubType.FULL_OUTER) {
                    rightV5DIRef = pushConstantExpression(env, rightRQPQuery, alias);
                    if (outerJoinType == SQLJoin.SubType.RIGHT_OUTER)  {
                        di.getChild(0).detach();
                        di.addChild(rightV5DIRef);
                    }
                }

                // A full outer join replaces the expression only after both sides have copied the
                // original alias. Each copy therefore carries the real expression and not a
                // reference.
                if (outerJoinType == SQLJoin.SubType.FULL_OUTER) {
                    //create coalesce (leftquery_expression, rightquery_expression) at project list
                    V5CoalesceFunction coalesce = (V5CoalesceFunction)(env.getNodeFactory()).createNode(V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN);
                    coalesce.addChild(leftV5DIRef);
                    coalesce.addChild(rightV5DIRef);
                    di.getChild(0).detach();
                    di.addChild(coalesce);
                }
            }
        }
    }

    /**
     * Resolves an operand's query reference name through the root query set, then takes that V5
     * query's first RQPQUERY child. The result can be null, which passesNodeCondition checks.
     */
    private RQPQuery getRQPQueryUnderV5Source(PlanningEnvironment env, RQPQuery rqpQuery, int index) {
        V5Source source = getV5Source(env, rqpQuery);
        V5JoinOperation join = (V5JoinOperation)source.getChild(0);
        String refName = ((V5JoinOperand)join.getChild(index)).getQueryRef();
        V5QuerySet qs = V5QuerySet.getRootQuerySet(source);
        V5Query v5q = qs.getV5Query(refName);
        RQPQuery rqp = (RQPQuery)v5q.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
        return rqp;
    }

    private V5BoundDataItemReference pushConstantExpression(PlanningEnvironment env, RQPQuery targetRQPQuery, SQLAlias alias) {
        //add project item to the target query and return a reference to it
        String newName = RQPNameGenerator.generateUniqueRQPDataItemName(targetRQPQuery, alias.getName());
        // The alias is deep-copied so the outer projection keeps its own node.
        SQLAlias newAlias = (SQLAlias)env.getNodeFactory().deepCopyNode(alias);
        newAlias.setName(newName);
        targetRQPQuery.getProjectionList().addChild(newAlias);

        V5BoundDataItemReference queryRefItem = (V5BoundDataItemReference)(env.getNodeFactory()).createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
        queryRefItem.setIsQueryRefItem();
        // The reference identifier combines the target query's name with the copy's new name.
        queryRefItem.setIdentifier(UniqueNameGenerator.createUniqueName(targetRQPQuery.getName(), newName));

        return queryRefItem;
    }

    private V5Source getV5Source(PlanningEnvironment env, RQPQuery rqpQuery) {
        V5Source source = null;
        // Handles two parent shapes. Any other parent yields null, and so does an RQPSQL parent
        // when the root is not a query set.
        if (rqpQuery.getParent().getType() == V5NodeTypeEnum.QUERY) {
            source = ((V5Query)rqpQuery.getParent()).getV5Source();
        } else if (rqpQuery.getParent().getType() == RQPNodeTypeEnum.RQPSQL) {
            // look up the originating v5 query by name in the root query set
            String refName = rqpQuery.getName();
            V5QuerySet qs;
            IXQEQueryNode root = env.getRoot();
            if (root.getType() == V5NodeTypeEnum.QUERYSET) {
                qs = (V5QuerySet)root;
                V5Query v5q = qs.getV5Query(refName);
                source = v5q.getV5Source();
            }
        }
        return source;
    }

    private SQLJoin.SubType getJoinType(PlanningEnvironment env, RQPQuery rqpQuery) {
        V5Source source = getV5Source(env, rqpQuery);
        // Assumes the source's first child is a join, as passesNodeCondition checks before apply
        // runs.
        V5JoinOperation join = (V5JoinOperation)source.getChild(0);
        return join.getJoinType();
    }

    public boolean pushExpressionDown(IXQEQueryNode expression) {
        // expressions containing references or query nodes are not pushed down
        IXQEQueryNode[] selectOrItem = expression.getDescendantsOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, RQPNodeTypeEnum.RQPDATAITEMREF, V5NodeTypeEnum.DATAITEMREF}, false);
        // For example, an alias over a scalar function applied to literals qualifies. One that
        // references a data item does not, and neither does a bare literal with no function.
        if (selectOrItem.length == 0) {
            if (isFunctionToBePushed(expression)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFunctionToBePushed(IXQEQueryNode expression) {
        // Checks the node itself first, then recurses depth-first through its children, returning
        // true at the first scalar, string or generic function found.
        switch(expression.getType()) {
            case V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN: case V5ExpNodeTypeEnum.V5_EXP_STRING_FCN: case V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN:
                return true;
        }
        if (expression.getNumberChildren()> 0) {
            for (IXQEQueryNode child : expression.getChildren()) {
                if (isFunctionToBePushed(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    //check if the v5 source of this query has a join operation as its first child
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        V5Source source = getV5Source(env, (RQPQuery)node);
        if (source == null) {
            return false;
        }
        // The child count check keeps getChild(0) from running on an empty source.
        if (source.getNumberChildren() != 0 && source.getChild(0).getType() == V5NodeTypeEnum.JOINOPERATION) {
            // the from clause of this query is a join operator
            RQPQuery leftRQPQuery = getRQPQueryUnderV5Source(env, (RQPQuery)node, 0);
            RQPQuery rightRQPQuery = getRQPQueryUnderV5Source(env, (RQPQuery)node, 1);
            if (leftRQPQuery == null || rightRQPQuery == null) return false;

            V5JoinOperation jo = (V5JoinOperation)source.getChild(0);
            SQLJoin.SubType type = jo.getJoinType();
            if (type == SQLJoin.SubType.LEFT_OUTER || type == SQLJoin.SubType.RIGHT_OUTER || type == SQLJoin.SubType.FULL_OUTER) {
                RQPQuery query = (RQPQuery)node;
                IXQEQueryNode[] projects = query.getProjectionList().getChildren();
                for (IXQEQueryNode project : projects) {
                    // A single pushable projection item is enough to accept the query.
                    if (pushExpressionDown(project)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
