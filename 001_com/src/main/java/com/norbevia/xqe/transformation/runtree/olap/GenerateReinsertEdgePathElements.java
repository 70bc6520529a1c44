package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5ReinsertEdgePathElements;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Inserts an XV5ReinsertEdgePathElements node into an RSAPIDataset tree during pass 11.
 */
public final class GenerateReinsertEdgePathElements extends Transformation
{
    public GenerateReinsertEdgePathElements()
    {
        mName = "Generate the XV5ReinsertEdgePathElements node.";
        mPassNumbers = new int [] {11};
        mTypes = new int [] {RSAPINodeTypeEnum.DATASET};
    }        

    /**
     * Apply transformation to a specific type of node.
     * @param node the RSAPIDataset node for which the transformation need to attach
     *        the XV5ReinsertEdgePathElements node
     * @param environment the environment state data.
     */
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XV5ReinsertEdgePathElements xNode = (XV5ReinsertEdgePathElements) nodeFactory.createXNode(XNodeTypeEnum.XV5REINSERTEDGEPATHELEMENTS);

        RSAPIDataset rsapiDataset = (RSAPIDataset)node;
        IXQEQueryNode insertionPoint = null;

        // Inserted below the first 501206 descendant if one exists, else above the dataset's first
        // child.
        insertionPoint = rsapiDataset.getFirstDescendantOfCategory(XNodeTypeEnum.XV5SHOWALL, true);
        if (null != insertionPoint)
        {
            // Both branches assume at least one child exists at the insertion point.
            insertionPoint = insertionPoint.getChild(0);
        }
        else
        {
            insertionPoint = rsapiDataset.getChild(0);
        }

        //Insert XV5ReinsertEdgePathElements between insertion point and it's parent
        insertionPoint.insertParent(xNode);

        // Each target ordinal is copied onto the new node; the condition guarantees the list is
        // non-null, though it may be empty.
        for(Integer ordinal : rsapiDataset.getXV5ReinsertEdgePathElementsTargets())
        {
            xNode.addEdgeOrdinal(ordinal);
        }        
    }    
        
    /**
     *  The transformation applies when the RSAPIDataset node has a non null value of
     *  XV5ReinsertEdgePathElementsTargets.
     *  @param node the RSAPIDataset node for which the transformation is going to be applied.
     *  @param environment the environment state data.
     *  @return true if node satisfies the condition, false otherwise.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        RSAPIDataset rsapiDataset = (RSAPIDataset)node;

        // Only null disables the transformation; an empty target list still passes.
        if (null == rsapiDataset.getXV5ReinsertEdgePathElementsTargets())
        {
            traceNodeCondition(false,
                    "Transformation is not applicable.",
                    trace);

            return false;
        }

        traceNodeCondition(true,
        "Transformation is applicable.",
        trace);

        return true;
    }
}
