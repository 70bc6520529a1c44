/*
 * Replaces each SQLRANGEVAR node with a new query block that is marked foreign. The block takes
 * over the range variable's name, derived column names and types, lateral blocks, projection list,
 * reusable query and dbHint property, and is then exchanged into the node's place. Lateral range
 * variables are checked against the enclosing join and flagged on the block. By default this runs
 * in pass 2, while the other binding steps here default to pass 3.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.util.RQEUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class BindSQLRangeVar
    extends RQETransformation
{
    public BindSQLRangeVar() {
        this(2);
    }

    public BindSQLRangeVar(int passNumber) {
        mName         = "Bind SQLRangeVar node." ;
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP ;
        mPassNumbers  = new int[]{ passNumber } ;
        mTypes        = new int[]{ SQLNodeTypeEnum.SQLRANGEVAR } ;

    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        SQLRangeVar rangeVar = (SQLRangeVar) node;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The node made by the factory is cast, so it must be a SQLQueryBlock.
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);

        RQEUtil.transferNoCache(rangeVar, qBlock);
        qBlock.setForeign(true);
        qBlock.setName(rangeVar.getName());
        qBlock.setDerivedColumnList(rangeVar.getDerivedColumnList());
        qBlock.setDerivedColumnTypes(rangeVar.getDerivedColumnTypes());
        qBlock.setLateralSQLQueryBlocks(rangeVar.getLateralSQLRangeVars());
        qBlock.setProjectionList(rangeVar.getProjectionList());

        IXQEQueryNode child = node.getChild(0);

        // A range variable counts as lateral either through a SQLLATERAL first child or through
        // its own flag.
        if (child.getType()==SQLNodeTypeEnum.SQLLATERAL || rangeVar.isLateralDerivedTable()) {
            IXQEQueryNode parent = node.getParent();
            // A lateral table under a right or full outer join is rejected with
            // PLN_InvalidLateralDerivedTable, whichever side of the join it is on.
            if (parent.getType() == SQLNodeTypeEnum.SQLJOIN && (((SQLJoin)parent).getJoinType() == SQLJoin.SubType.RIGHT_OUTER || ((SQLJoin)parent).getJoinType() == SQLJoin.SubType.FULL_OUTER)) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidLateralDerivedTable);
            }
            qBlock.setLateral(true);

            // The SQLLATERAL marker is removed from the tree, because the block's lateral flag now
            // records it.
            if (child.getType()==SQLNodeTypeEnum.SQLLATERAL) {
                child.extract();
            }
        }
        if(rangeVar.getReusableQuery() != null) {
            qBlock.setReusableQuery(rangeVar.getReusableQuery());
        }
        // The hint is copied only when set, and the cast requires the property to be a String.
        String sProp = (String)rangeVar.getPropertyValue("dbHint");
        if(sProp != null) {
            qBlock.setPropertyValue("dbHint", sProp);
        }

        // Replace the current node with the query block
        node.exchange(qBlock, true);
    }
}
