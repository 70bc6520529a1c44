package com.norbevia.xqe.transformation.runtree;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTree;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation Generates the Tree to Execute After Planning. <br>
 *
 */
public final class GenerateXTree extends RQETransformation
{
    /**
     * Constructor.
     *
     */
    public GenerateXTree( )
    {
        mName = "Generate Run Tree.";
        // Pass 12 places the XTree node before the no-data-mode and sampling passes add nodes
        // around it.
        mPassNumbers = new int [] { 12 };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int [] { RSAPINodeTypeEnum.DATASET };
    }

    /**
     * This transformation is performed when the node has children.<br>
     *
     * @param nodeP The node the transformer is acting on.
     * @param environmentP The planning environment.
     * @return TRUE if the condition is met.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition( final IXQEQueryNode nodeP, final IPlanningEnvironment environmentP )
    {
        XQETrace trace = environmentP.getTrace();
        // A dataset with no children gets no run tree, because apply uses the first child.
        boolean status = nodeP.getNumberChildren() > 0;
        if ( status )
        {
        	traceQueryCondition( status, "Run tree has been generated.", trace );
        }
        else
        {
        	traceQueryCondition( status, "Run tree has not been generated.", trace );
        }

        return status;
    }

    /**
     * Validate the planned query; an invalid query raises a planning error.<br>
     *
     * @param nodeP The node the transformer is acting on.
     * @param environmentP The planning environment.
     * @return TRUE if the query is valid.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesQueryCondition( final IXQEQueryNode nodeP, final IPlanningEnvironment environmentP )
    {
        XQETrace trace = environmentP.getTrace();

        int status = nodeP.isValidPlannedQuery();

        if ( -1 == status )
        {
        	traceQueryCondition( true, "The query is valid.", trace );
            return true;
        }

        traceQueryCondition( false, "The query is not valid. Found issues in node " + status, trace );

        // When the id is not a known node type, look the faulty node up in the node index.
        IXQENodeFactory nodeFactory = environmentP.getNodeFactory();
        String nodeName = nodeFactory.getNodeTypeName( status );
        if ( null == nodeName )
        {
            // Falls back to the node index when the returned id names no node type.
            final IXQEQueryNode faultyNode = nodeFactory.getNodeIndex().getNodeByID( status );

            nodeName = faultyNode.getNodeTypeName();
        }

        throw new XQERuntimeException( XQEMessageKeys.PLN_V5PlanFailed, nodeName );
    }

    /**
     * This method creates a XTree node and inserts it above the first child of the node.<br>
     *
     * @param nodeP The node the transformer is acting on.
     * @param environmentP The planning environment.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply( final IXQEQueryNode nodeP, final IPlanningEnvironment environmentP )
    {
        // Pass the modelPath of the planning environment to the request
        // environment and the run tree.
        IXQENodeFactory nodeFactory = environmentP.getNodeFactory();
        environmentP.getRequestEnvironment().setModelPath( environmentP.getModelPath() );
        final XTree xTree = (XTree)nodeFactory.createXNode( XNodeTypeEnum.XTREE ); 
        xTree.setModelPath( environmentP.getModelPath() );
        // Only the first child is wrapped; the same model path goes to both the request
        // environment and the run tree.
        nodeP.getChild( 0 ).insertParent( xTree );
    }
}
