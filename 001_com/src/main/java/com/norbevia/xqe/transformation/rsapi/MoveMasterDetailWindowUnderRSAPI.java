/*
 * Moves a V5MasterDetailWindow that lies under an RSAPIDataset and inside a
 * V5QueryResultDefinition so that the window becomes the parent of that query result definition,
 * in pass 0. The query condition demands the RSAPIDataset ancestor and the node condition the
 * query result definition ancestor, so apply always finds a definition to wrap.
 */
package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Moves the V5MasterDetailWindow so that it becomes the parent of its
 * enclosing V5QueryResultDefinition.
 */
public final class MoveMasterDetailWindowUnderRSAPI extends Transformation
{

    /**
     * Initializes a new instance of the
     * {@code MoveMasterDetailWindowUnderRSAPI} class.
     */
    public MoveMasterDetailWindowUnderRSAPI()
    {
        mName = "Move V5MasterDetailWindow under the RSAPI.";
        mPassNumbers = new int[] { 0 };
        // V5MasterDetailWindow nodes
        mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Enclosing V5QueryResultDefinition
        IXQEQueryNode qrd = node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // The definition must be looked up before extract detaches the window from the tree;
        // insertParent then makes the window the definition's parent.
        node.extract();
        qrd.insertParent(node);
    }

    // Only do the MasterDetail transformation if the node is under an RSAPIDataset
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        // The window may sit at any depth below the RSAPIDataset.
        status = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET) != null;

        if (status)
        {
            traceQueryCondition(status, "Node has an ancestor of type RSAPIDataset.", trace);
        }
        else
        {
            traceQueryCondition(status, "Node does not have an ancestor of type RSAPIDataset.", trace);
        }

        return status;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        // Once moved above its definition, the window no longer has that definition as an
        // ancestor.
        status = node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION) != null;

        if (status)
        {
            traceNodeCondition(status, "Node has a MDXQuery ancestor.", trace);
        }
        else
        {
            traceNodeCondition(status, "Node does not have a MDXQuery ancestor.", trace);
        }

        return status;
    }
}
