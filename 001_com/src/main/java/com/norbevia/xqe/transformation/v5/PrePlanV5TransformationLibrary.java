/*
 * Limits the transformations of this library to the V5PREPLAN subtree: a node passes when it is a
 * V5PREPLAN node itself or has one as an ancestor, whatever transformation is being tested. The
 * starting pass number goes unchanged to the base library.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class PrePlanV5TransformationLibrary extends V5TransformationLibrary
{

    public PrePlanV5TransformationLibrary(int startingPassNumber)
    {
        super(startingPassNumber);
    }

    @Override
    public boolean passesCondition(IXQEQueryNode inNode,
            IPlanningEnvironment inEnvironment,
            QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> inTransformation)
    {
        if(inNode.getType() == V5NodeTypeEnum.V5PREPLAN)
        {
            return true;
        }
        // A null ancestor means the node lies outside every preplan subtree, so it is rejected.
        IXQEQueryNode inValueSet = inNode.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN);
        if(inValueSet == null)
        {
            return false;
        }
        return true;
    }
}
