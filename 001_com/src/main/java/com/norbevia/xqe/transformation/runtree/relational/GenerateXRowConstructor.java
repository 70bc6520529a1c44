/*
 * Replaces a matched SQL row value constructor node in the query tree with a runtime
 * XRowConstructor node. The constructor registers the transformation's name, planning pass and
 * matched node type, and apply builds the replacement through the environment's node factory
 * before swapping it in.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XRowConstructor;

public final class GenerateXRowConstructor extends Transformation
{
    public GenerateXRowConstructor()
    {
        mName = "Generate XRowConstructor node."; //$NON-NLS-1$
        mPassNumbers = new int[]{ 7 };
        // "7" comment indicates the pass number for this transformation.
        mTypes = new int[]{ SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nf = env.getNodeFactory();

        // The cast expects the factory to return an XRowConstructor for this type code, and throws
        // ClassCastException otherwise.
        XRowConstructor xNode = (XRowConstructor) nf.createXNode(XNodeTypeEnum.XROWVALUECONSTRUCTOR);
        // The new node takes the place of the matched SQL node.
        node.exchange(xNode, true);
    }
}
