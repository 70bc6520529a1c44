/*
 * Converts a row value constructor in the query tree into an XRowValueConstructor run-tree node
 * during pass 4. A constructor flagged by filter-join optimization is still converted; the only
 * difference is that a localized warning is first added to the execution environment.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XRowValueConstructor;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXRowValueConstructor extends RQETransformation {
    public GenerateXRowValueConstructor() {
        mName = "Generate XRowValueConstructor node.";
        mPassNumbers = new int[] {4};
        mTypes = new int[] {SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR};
    }


    public void apply(final IXQEQueryNode node, final IPlanningEnvironment planningEnvironment) {

        //Row value constructors created by filter-join optimization are not supported:
        //add the nag.
        if (null != node.getPropertyValue("createdForFilterJoinOptimization")) {
            IExecutionEnvironment exeEnv = planningEnvironment.getExecutionEnvironment();
            IMessageKey.Param0 messageKey = XQEMessageKeys.JDB_RowConstructorNotSupported;
            String message = XQEMessages.getMessage(messageKey, XQEMessages.getCurrProductLocale());
            // The nag is only recorded, so planning continues and the exchange below still
            // happens.
            exeEnv.addNag(message);
        }

        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        XRowValueConstructor xNode = (XRowValueConstructor)nodeFactory.createXNode(XNodeTypeEnum.XROWVALUECONSTRUCTOR);
        // The whole source node is exchanged for the new node, with nothing copied onto it, so the
        // run-tree node gets no state from the source here.
        node.exchange(xNode, true);
    }
}
