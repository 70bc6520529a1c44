package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XHashGroupBy;

/**
 * This transformation converts a QEPGroupBy node to its run-time counterpart.
 * {@link com.norbevia.xqe.runtree.relational.XHashGroupBy}
 */
public final class GenerateXHashGroupBy extends GenerateXGroupBy {
    /**
     * Create a GenerateXHashGroupBy transformation.
     */
    public GenerateXHashGroupBy() {
        mName = "Generate XHashGroupBy node.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { QEPNodeTypeEnum.QEPHASHGROUPBY };
    }

    /**
     * Apply the transformation to the "node".
     *
     * @param node the node
     * @param pe   the current planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment pe) {
        XQENodeFactory factory = pe.getNodeFactory();
        XHashGroupBy xGroupBy = (XHashGroupBy) factory.createXNode(XNodeTypeEnum.XHASHGROUPBY);
        apply(node, xGroupBy, factory);
    }
}
