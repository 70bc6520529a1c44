package com.norbevia.xqe.transformation.runtree;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNoDataModeTree;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation Generates the Tree to Execute After Planning for No Data Mode. <br>
 *
 */
public final class GenerateXNoDataModeTree extends Transformation
{
    /**
     * Constructor.
     *
     */
    public GenerateXNoDataModeTree( )
    {
        mName = "Generate No Data Mode Run Tree.";
        // Runs in pass 13, after the run tree pass 12 and before result sampling in pass 14.
        mPassNumbers = new int [] { 13 };
        mTypes = new int [] { RSAPINodeTypeEnum.DATASET };
    }

    /**
     * This transformation is performed when the following conditions are all met:
     * <ul>
     *  <li>The node has children.</li>
     *  <li>The parent of the node is a V5QuerySet.</li>
     *  <li>The no data mode request hint of the query set is true.</li>
     * </ul><br>
     *
     * @param nodeP The node the transformer is acting on.
     * @param planningEnvironmentP The planning environment.
     * @return TRUE if the condition is met.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition( final IXQEQueryNode nodeP, final PlanningEnvironment planningEnvironmentP )
    {
        XQETrace trace = planningEnvironmentP.getTrace();
        // getParent is dereferenced without a null check, so the dataset must have a parent. Type
        // 101002 is the type later cast to V5QuerySet.
        boolean status = nodeP.getNumberChildren() > 0 && nodeP.getParent().getType() == V5NodeTypeEnum.QUERYSET;
        if ( status )
        {
            V5QuerySet v5QuerySet = (V5QuerySet) nodeP.getParent();
            Boolean bNoDataMode = v5QuerySet.getBooleanPropertyValue( V5QuerySet.RequestHint.NO_DATA_MODE.getPropertyName() );
            // A missing hint counts the same as false.
            if( null == bNoDataMode || !bNoDataMode.booleanValue() ) 
            {
            	status = false;
            }
        }

        if ( status )
        {
        	traceQueryCondition( status, "No Data Mode run tree has been generated.", trace );
        }
        else
        {
        	traceQueryCondition( status, "No Data Mode run tree has not been generated.", trace );
        }

        return status;
    }

    /**
     * Validate the planned query; an invalid query raises a planning error.<br>
     *
     * @param nodeP The node the transformer is acting on.
     * @param planningEnvironmentP The planning environment.
     * @return TRUE if the query is valid.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesQueryCondition( final IXQEQueryNode nodeP, final PlanningEnvironment planningEnvironmentP )
    {
        XQETrace trace = planningEnvironmentP.getTrace();

        // A return of -1 means valid. Any other value is either a node type id or a node id of the
        // faulty node.
        int status = nodeP.isValidPlannedQuery();

        if ( -1 == status )
        {
        	traceQueryCondition( true, "The query is valid.", trace );
            return true;
        }

        traceQueryCondition( false, "The query is not valid. Found issues in node " + status, trace );

        // When the id is not a known node type, look the faulty node up in the node index.
        IXQENodeFactory nodeFactory = planningEnvironmentP.getNodeFactory();
        String nodeName = nodeFactory.getNodeTypeName( status );
        // When the value is not a node type, it is looked up as a node id in the index and its
        // type name is reported.
        if ( null == nodeName )
        {
            final IXQEQueryNode faultyNode = nodeFactory.getNodeIndex().getNodeByID( status );

            nodeName = faultyNode.getNodeTypeName();
        }

        // Planning stops with this exception instead of returning false.
        throw new XQERuntimeException( XQEMessageKeys.PLN_V5PlanFailed, nodeName );
    }

    /**
     * This method creates a XNoDataModeTree node and inserts it above the first child of the node.<br>
     *
     * @param nodeP The node the transformer is acting on.
     * @param planningEnvironmentP The planning environment.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply( final IXQEQueryNode nodeP, final PlanningEnvironment planningEnvironmentP )
    {
        // Set the modelPath of the request environment from the query set.
    	V5QuerySet querySet = (V5QuerySet) nodeP.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
        IXQENodeFactory nodeFactory = planningEnvironmentP.getNodeFactory();
        // Uses the query set's model path, unlike GenerateXTree, which takes it from the planning
        // environment.
        planningEnvironmentP.getRequestEnvironment().setModelPath( querySet.getModelPath() );
        final XNoDataModeTree xNDMTree = (XNoDataModeTree)nodeFactory.createXNode( XNodeTypeEnum.XNODATAMODETREE );
        // The new node goes between this node and its first child only, so any further children
        // keep their direct parent.
        nodeP.getChild( 0 ).insertParent( xNDMTree );
    }
}
