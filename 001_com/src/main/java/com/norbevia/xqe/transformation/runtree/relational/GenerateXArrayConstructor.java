package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XArrayConstructor;

/**
 * This transformation transforms an array constructor node into 
 * an XArrayConstructor node.
 */
public final class GenerateXArrayConstructor extends Transformation
{
    /**
     * Constructor
     */
    public GenerateXArrayConstructor()
    {
        mName = "Generate XArrayConstructor node.";

        mPassNumbers = new int[1];
        // Pass 7, with the other relational X node generators.
        mPassNumbers[0] = 7;
        mTypes = new int[1];
        // No node condition is given, so every node of this type is replaced.
        mTypes[0] = SQLNodeTypeEnum.SQLARRAYVALUECONSTRUCTOR;
    }

    /**
     * Transform an array constructor node into 
     * an XArrayConstructor node.
     *
     * @param node  node that transformation should be applied to.
     * @param env   planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nf = env.getNodeFactory();

        XArrayConstructor xNode = (XArrayConstructor) nf.createXNode(
            XNodeTypeEnum.XARRAYVALUECONSTRUCTOR);

        // The array constructor is replaced by an X node of the matching kind.
        node.exchange(xNode, true);
    }
}
