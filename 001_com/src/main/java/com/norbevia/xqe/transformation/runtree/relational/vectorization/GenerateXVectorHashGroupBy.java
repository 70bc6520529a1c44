/*
 * Turns a hash group-by plan node into an XVectorHashGroupBy through the shared routine
 * GenerateXVectorGroupBy.apply. Both group-by forms therefore get the same grouping, non-grouping
 * and set-function column layout and output list. This class declares no node condition of its
 * own.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashGroupBy;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorHashGroupBy extends RQEVectorTransformation
{
    /** Constructs this query transformation. */
    public GenerateXVectorHashGroupBy()
    {
        mName = "Generate XVectorHashGroupBy node.";
        mTypes = new int[]{QEPNodeTypeEnum.QEPHASHGROUPBY};
    }

    /**
     * @param node IXQEQueryNode
     * @param environment
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();
        XVectorHashGroupBy xNode = (XVectorHashGroupBy)factory.createXNode(XNodeTypeEnum.XVECTORHASHGROUPBY);

        GenerateXVectorGroupBy.apply(node, xNode, factory);
    }
    
}
