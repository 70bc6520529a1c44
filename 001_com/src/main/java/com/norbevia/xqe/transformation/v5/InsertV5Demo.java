/*
 * Adds an XV5Demo run-tree node in pass 2 for query result definition nodes, but only while the
 * debug level field is non-zero; at its initial value of 0 the transformation never fires.
 * passesNodeCondition requires an RSAPI dataset ancestor and no XV5Demo node already below that
 * dataset. apply relies on those checks: it creates the node, copies the debug level into it, and
 * inserts it as the new parent of the dataset's first child.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5Demo;
import com.norbevia.xqe.trace.XQETrace;

public class InsertV5Demo extends Transformation
{
    /**
     * Debug level that both gates the transformation in passesNodeCondition and is passed to the
     * created XV5Demo node.
     */
    private int gV5DemoDebug = 0;

    public InsertV5Demo()
    {
        mName = "Convert Sorted V5ValueSet To XCubeSort";

        mPassNumbers =  new int[]{2};
        mTypes = new int[]{V5NodeTypeEnum.QUERYRESULTDEFINITION};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        XV5Demo v5Demo = (XV5Demo)nodeFactory.createXNode(XNodeTypeEnum.XV5DEMO);
        v5Demo.addV5DemoSpec(0,1,2);
        v5Demo.setDebug(gV5DemoDebug);
        // Inserting the demo node as parent of child 0 places it between the dataset and its
        // former top node, so the rest of the subtree hangs below it.
        IXQEQueryNode topNode = rsapiDataset.getChild(0);
        topNode.insertParent(v5Demo);
    }
   /**
    * Must return true before apply runs, since apply casts the dataset ancestor without a null
    * check.
    */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node,
                                            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // The feature is enabled only if gV5DemoDebug is non-zero.
        if (gV5DemoDebug == 0)
        {
            this.traceQueryCondition(false, "gV5DemoDebug is 0.", trace);

            return false;
        }
        RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if(rsapiDataset == null)
        {
            traceQueryCondition(false, "No RSAPIDATASET node is found.", trace);
            return false;
        }
        // Guards against wrapping the dataset's top node again when the same dataset is visited a
        // second time, which would stack demo nodes.
        IXQEQueryNode [] cogMDXQueryNodes = rsapiDataset.getDescendantsOfType(XNodeTypeEnum.XV5DEMO, false);
        if(cogMDXQueryNodes.length != 0)
        {
            traceQueryCondition(false, "A V5Demo node is already inserted.", trace);

            return false;
        }
        this.traceNodeCondition(true, "A V5Demo node is created.", trace);
        return true;
    }
}
