package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.trace.XQETrace;

/**
 * <p>Used as the transformation for a single transformation library pass to add an RS API edge node to the result in the AST.</p>
 *
 */
public class AddRSAPIEdge extends Transformation
{
    /**
     * The constructor initializes the pass number and type of this transformation.
     */
    public AddRSAPIEdge()
    {
        mName = "Add RS API Edge to QRD edge node.";
        mPassNumbers =  new int[1];
        // Runs in pass 0 on edge nodes of type 101049, and passes only once an RS API dataset is
        // above the edge.
        mPassNumbers[0] = 0;
        mTypes = new int[1];
        mTypes[0] = V5NodeTypeEnum.EDGE; // edge
    }

    /**
     * The transformation applies if the parent QRD has an RS API dataset
     * and this edge node is not represented by an existing RS API edge.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = false;
        XQETrace trace = environment.getTrace();
        IXQEQueryNode dataset = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (dataset == null)
        {
            status = false;
            traceNodeCondition(status, "No RS API dataset has been assigned to the parent QRD yet.", trace); //$NON-NLS-1$
            return status;
        }
        
        // The RSAPIEdge property links the V5 edge to its RS API edge, and it also serves as the
        // done marker.
        RSAPIEdge edge = (RSAPIEdge)node.getPropertyValue("RSAPIEdge");
        if (edge == null)
        {
            status = true;
            traceNodeCondition(status, "No RS API edge has been assigned to the node yet.", trace); //$NON-NLS-1$
        }
        else
        {
            status = false;
            traceNodeCondition(status, "An RS API edge has already been assigned to the node.", trace); //$NON-NLS-1$
        }

        return status;
    }

    /**
     * Create an RS API edge node to represent this edge node and associate it
     * with the edge node.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RSAPIEdge edge = new RSAPIEdge();
        edge.setName((String)node.getPropertyValue("name"));

        // Set Edge Identifier
        int edgeId = ((V5Edge)node).getEdgeID();
        // The RS API edge ordinal is the V5 edge ID, not its position among the dataset's edges.
        edge.setOrdinal(edgeId);
        
        // The property is set before the edge is added to the dataset, so that a repeat visit is
        // rejected by passesNodeCondition.
        node.setPropertyValue("RSAPIEdge", edge);
        RSAPIDataset dataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        edge.setDataset(dataset);

        // after we've done everything, add the edge to the dataset
        dataset.addEdge(edge);
    }
}
