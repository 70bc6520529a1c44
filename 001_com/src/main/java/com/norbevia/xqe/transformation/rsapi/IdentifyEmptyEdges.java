package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Identifies the edges in the RS API result set that do not project data
 * items. The work is delegated to the
 * <code>RSAPIDataset.identifyEmptyEdges()</code> method.
 */
public class IdentifyEmptyEdges extends Transformation
{

    /**
     * Initializes a new instance of the <code>IdentifyEmptyEdges</code> class
     */
    public IdentifyEmptyEdges()
    {
        mName = "Identify those edges in the RS API result set that do not project data items.";
        mPassNumbers = new int[] { 1 };
        // RSAPIDataset nodes
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * Tests that the report layout is valid, and that the algorithm has not
     * yet been run.
     *
     * @param node
     *            The node in the query tree which is to be tested for
     *            transformation.
     * @param environment
     *            The planning environment for this build.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        RSAPIDataset dataset = (RSAPIDataset) node;

        if (dataset.isInvalidReport())
        {
            traceNodeCondition(false, "The report layout has not yet been validated.", trace);
            return false;
        }

        if (!dataset.getEmptyEdgesIdentified())
        {
            traceNodeCondition(true, "No attempt has bee made to identify the empty edges.", trace);
            return true;
        }

        traceNodeCondition(false, "Empty edges have already been identified, if present.", trace);
        return false;
    }

    /**
     * Delegate the implementation of this algorithm to the
     * <code>RSAPIDataset</code> class.
     *
     * @param node
     *            The node to which the transformation is to be applied.
     * @param environment
     *            The planning environment for this build.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        RSAPIDataset dataset = (RSAPIDataset) node;
        dataset.identifyEmptyEdges();
        environment.setTreeHasBeenModified();
    }

}
