/*
 * Replaces an SQLWith node with an XWith run-tree node and copies the with-clause names onto the
 * new node.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XWith;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * This transformation generates an XWith node from an SQLWith node.
 */
public final class GenerateXWith extends RQETransformation
{
    /**
     * Constructor.
     */
    public GenerateXWith()
    {
        mName        = "Generate XWith node.";
        mPassNumbers = new int[] {9};
        mTypes       = new int[] {SQLNodeTypeEnum.SQLWITH};
    }

    /**
     * We replace the SQLWith node with an XWith node.
     *
     * @param  node         The node.
     * @param  environment  The planning environment.
     */
    public void apply(
        final IXQEQueryNode         node,
        final IPlanningEnvironment  environment)
    {
        IXQENodeFactory  nodeFactory     = environment.getNodeFactory();
        SQLWith          withNode        = (SQLWith) node;
        XWith            xNode           = (XWith) nodeFactory.createXNode(
                                               XNodeTypeEnum.XWITH);
        List <String>    nameList        = withNode.getNameList();              
                                          
        // One name is copied for each child except the last. For example, a node with four
        // children passes its first three names. The name list must hold at least that many
        // entries, or List.get throws.
        for (int i = 0; i < withNode.getNumberChildren() - 1; i++)
        {
            xNode.addName(nameList.get(i));                  
        }
        // The names are added before the exchange, so the XWith node is complete when it enters
        // the tree.
        node.exchange(xNode, true);
    }
}
