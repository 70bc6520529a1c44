/*
 * Replaces each SQL array value constructor with an XArrayValueConstructor run-tree node in pass
 * 9. apply only creates the node from the environment's factory and exchanges it for the SQL node.
 * It sets no properties of its own on the new node.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XArrayValueConstructor;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Generate an XArrayValueConstructor node to produce an array output
 */
public final class GenerateXArrayValueConstructor extends RQETransformation {
    public GenerateXArrayValueConstructor() {
        mName = "Generate XArrayConstructor node.";

        mPassNumbers = new int[] {9};
        mTypes = new int[] {SQLNodeTypeEnum.SQLARRAYVALUECONSTRUCTOR};
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        XArrayValueConstructor xNode =
                        (XArrayValueConstructor)nodeFactory.createXNode(XNodeTypeEnum.XARRAYVALUECONSTRUCTOR);
        // Same exchange call, with the true flag, that the XAggregate rule uses to swap its
        // run-tree node into place.
        node.exchange(xNode, true);
    }
}
