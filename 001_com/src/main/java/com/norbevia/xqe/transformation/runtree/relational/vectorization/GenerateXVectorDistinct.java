/*
 * Replaces a SQLDistinct with an XVectorDistinct. The new node reuses the vectorization context of
 * its input, child 0, so it keeps the column layout that the input produced.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorDistinct;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Transforms SQLDistinct nodes into XVectorDistinct nodes.
 */
public final class GenerateXVectorDistinct extends RQEVectorTransformation {
    public GenerateXVectorDistinct() {
        mName = "Generate XVectorDistinct node.";
        // Unlike the other vector transforms here, this one sets mPassNumbers, with the single
        // value 9.
        mPassNumbers = new int[] {
            9
        };
        mTypes = new int[] {
           SQLNodeTypeEnum.SQLDISTINCT
        };
    }
    
    /*
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        XVectorDistinct xNode = (XVectorDistinct) nodeFactory.createXNode(XNodeTypeEnum.XVECTORDISTINCT);
        // Child 0 must implement IVectorContext. It is read before the exchange, while the
        // distinct node still holds its input.
        xNode.setVectorizationContext(((IVectorContext)node.getChild(0)).getVectorizationContext());
        node.exchange(xNode, true);
    }
}
