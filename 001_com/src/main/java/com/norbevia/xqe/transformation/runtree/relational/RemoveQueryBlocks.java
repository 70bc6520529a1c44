/*
 * Removes query block and range variable nodes from the tree in pass 12.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class RemoveQueryBlocks extends RQETransformation
{
    public RemoveQueryBlocks()
    {
        mName        = "Remove extraneous query blocks.";
        mPassNumbers = new int[] {12};
        // Both node types are removed by the same extract call in apply.
        mTypes       = new int[] {SQLNodeTypeEnum.SQLQUERYBLOCK, SQLNodeTypeEnum.SQLRANGEVAR};
    }
    
    public void apply(
        final IXQEQueryNode         node,
        final IPlanningEnvironment  environment)
    {
        node.extract();
    }
    
}
