/*
 * Rebuilds the member unique name rules of an XOLAPEdgeMapping run-tree node in pass 9, using the
 * planning environment's edge element factory, and reports the tree as modified. No condition
 * method is overridden here, so the base Transformation's checks decide when apply runs.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;

/**
 * Rebuilds the MUN rules with the MDXCalculatedMemberReference unique names matching that
 * returned by the provider.
 */
public class RebuildMemberUniqueNameRules extends Transformation{

    public RebuildMemberUniqueNameRules() {
        mName = "Rebuilds MUN rules with the MDXCalculatedMemberReferece unique names matching that returned by the provider."; //$NON-NLS-1$

        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { XNodeTypeEnum.XOLAPEDGEMAPPING };
    }

    /**
     * Points the root row cycle's root reference at itself before rebuilding the rules with the
     * planning environment's edge element factory.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        ((XOLAPEdgeMapping)aNode).getRootRowCycle().setRootRowCycle(((XOLAPEdgeMapping)aNode).getRootRowCycle());
        ((XOLAPEdgeMapping)aNode).rebuildMUNRules(aPlanningEnv.getEdgeElementFactory());

        // Raised on every application, whether or not the rebuild changed any rule.
        aPlanningEnv.setTreeHasBeenModified();
    }
}
