package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * All date or timestamp constants in an IN predicate should be CAST to the
 * data type of the data item on the LHS of the IN predicate.
 */
public final class GenerateCastOverDateTimeForInPredicate extends RQPTransformation
{
    public GenerateCastOverDateTimeForInPredicate()
    {
        mName = "Generate cast over DateTime for IN predicate.";
        mPassNumbers = new int[]
                { 56 };
        mTypes = new int[]
                { SQLNodeTypeEnum.SQLIN };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // This cast assumes the LHS is a column; the node condition only lets a node through after
        // checking the LHS type code, so the two checks must stay in step.
        IDataType lhsDataType = ((SQLColumn) node.getChild(0)).getDataType();
        // Get the value list of the IN predicate.
        IXQEQueryNode[] vList = node.getChild(1).getChildren();
        // Every value whose type is not exactly equivalent to the LHS type is wrapped, including
        // values with no data type (null), which never match.
        for (IXQEQueryNode v : vList)
        {
            // Values that are not SQLExpression objects have no data type.
            IDataType vDataType = null;
            if (v instanceof SQLExpression)
                vDataType = ((SQLExpression) v).getDataType();

            if (!lhsDataType.exactlyEquivalent(vDataType))
            {
                SQLCast castNode = (SQLCast) nodeFactory.createNode(SQLNodeTypeEnum.SQLCAST);
                SQLDataType castType = (SQLDataType) nodeFactory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
                castType.setDataType(lhsDataType);

                // The cast node takes v's place in the parent before v is attached under it, so v
                // ends up as the cast's first child and the target type as its second.
                IXQEQueryNode parent = v.getParent();
                //remove v from vlist
                parent.exchangeChildNode(v, castNode, false);
                //reinsert v in vlist under SQLCast node
                castNode.addChild(v);
                //insert SQLDataType node under SQLCast node
                castNode.addChild(castType);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        IXQEQueryNode rqpQueryNode = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        if (null == rqpQueryNode)
        {
            traceQueryCondition(false, "Not a relational query.", trace);
            return false;
        }
        RQPSql rqpSql = (RQPSql) rqpQueryNode;
        Object isQueryReusable = rqpSql.isQueryReusable();
        // isQueryReusable may return null; only an explicit true lets the transformation run.
        if (null != isQueryReusable && (Boolean) isQueryReusable)
        {
            IDataType lhsDataType = null;
            if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLCOLUMN)
                lhsDataType = ((SQLColumn) node.getChild(0)).getDataType();

            if (null != lhsDataType && (lhsDataType.isDate() || lhsDataType.isTimestamp()))
            {
                // Skip the case when children[1] is a select query.
                if (node.getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY)
                {
                    traceQueryCondition(false, "IN predicate contains a sub-query.", trace);
                    return false;
                }
                // Get the value list of the IN predicate.
                IXQEQueryNode[] vList = node.getChild(1).getChildren();
                for (IXQEQueryNode v : vList)
                {
                    IDataType vDataType = null;
                    // Values that are not SQLExpression objects have no data type.
                    if (v instanceof SQLExpression)
                        vDataType = ((SQLExpression) v).getDataType();

                    // One mismatching value is enough to apply; if every value already matches,
                    // the loop ends and false is returned, which stops the rewrite from repeating
                    // on already cast values.
                    if (!lhsDataType.exactlyEquivalent(vDataType))
                    {
                        traceQueryCondition(true, "At least one expression needs to be cast.", trace);
                        return true;
                    }
                }
                // Everything has already been cast.
            }
            else
                traceQueryCondition(false, "LHS of IN predicate is neither date nor timestamp.", trace);
        }
        else
            traceQueryCondition(false, "Not a reusable query.", trace);
        return false;
    }
}
