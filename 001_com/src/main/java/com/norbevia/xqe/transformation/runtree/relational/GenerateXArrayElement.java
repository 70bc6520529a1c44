package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XArrayElement;

/**
 * This transformation transforms an array element node into 
 * an XArrayElement node.
 */
public final class GenerateXArrayElement extends Transformation
{
    /**
     * Constructor
     */
    public GenerateXArrayElement()
    {
        mName = "Generate XArrayElement node.";

        mPassNumbers = new int[1];
        // Pass 3, ahead of the pass 7 generators.
        mPassNumbers[0] = 3;
        mTypes = new int[1];
        // No node condition, so every array element node is replaced.
        mTypes[0] = SQLNodeTypeEnum.SQLELEMENTREF;
    }

    /**
     * Transform an array element node into 
     * an XArrayElement node.
     *
     * @param node  node that transformation should be applied to.
     * @param env   planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nf = env.getNodeFactory();

        XArrayElement xNode = (XArrayElement) nf.createXNode(
            XNodeTypeEnum.XRESERVED);

        // The array element is replaced by an X node of the matching kind.
        node.exchange(xNode, true);
    }
}
