/*
 * Strips CogMDXGroup references from the columns reached through an XOLAPEdgeMapping's root row
 * cycle, then records on the mapping that the removal was done, in pass 50. passesNodeCondition
 * rejects empty mappings and mappings whose removal flag is already set. apply sets that flag, and
 * the flag is what stops the removal from running twice on the same mapping.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Removes the CogMDXGroup references in the AbstractOLAPColumn objects and flags
 * at a mapping level that CogMDXGroup functions have been removed.
 */
public class RemoveCogMDXGroupFromAbstractOLAPColumns extends Transformation {

    public RemoveCogMDXGroupFromAbstractOLAPColumns(){
        mName = "Removes CogMDXGroup references from AbstractOLAPColumns."; //$NON-NLS-1$

        mPassNumbers = new int[] {50};
        mTypes = new int[] {XNodeTypeEnum.XOLAPEDGEMAPPING};
    }//constructor

    /**
     * The removal works through the root row cycle; the mapping flag is set after it, and the tree
     * is reported as modified on every run.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        ((XOLAPEdgeMapping)aNode).getRootRowCycle().removeCogMDXGroupFromAbstractOLAPColumns();
        ((XOLAPEdgeMapping)aNode).setCogMDXGroupRemoved(true);
        aPlanningEnv.setTreeHasBeenModified();
    }//apply

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        // An empty mapping is rejected before its removal flag is read.
        if (((XOLAPEdgeMapping)aNode).isEmpty()) {
            traceNodeCondition(false, "Target XOLAPEdgeMapping node is empty.", aTrace); //$NON-NLS-1$
            return false;
        }
        // This flag is set only by apply above.
        if (((XOLAPEdgeMapping)aNode).areCogMDXGroupRemoved()) {
            traceNodeCondition(false, "Transfromation was applied already.", aTrace);
            return false;
        }

        traceNodeCondition(true, "Target XOLAPEdgeMapping node is not empty.", aTrace); //$NON-NLS-1$
        return true;
    }//passesNodeCondition
}//RemoveCogMDXGroupFromAbstractOLAPColumns
