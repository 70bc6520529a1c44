package com.norbevia.xqe.transformation.runtree;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularResultSetSample;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation Generates the node that samples the leaf rows. <br>
 *
 */
public final class GenerateXTabularResultSetSample extends Transformation
{

    /**
     * Constructor.
     *
     */
    public GenerateXTabularResultSetSample( )
    {
        mName = "Generate XTabularResultSetSample node.";
        mPassNumbers = new int [] { 14 };
        mTypes = new int [] { RSAPINodeTypeEnum.DATASET };
    }

    /**
     * This transformation is performed when the following conditions are all met:
     * <ul>
     *  <li>There is a V5Queryset.</li>
     *  <li>It's a list report.</li>
     *  <li>Result set sampling properties are set.</li>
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
        // Looks up the nearest query set ancestor, so the dataset need not be its direct child.
        V5QuerySet querySet = (V5QuerySet)nodeP.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
        boolean status = ( querySet != null );
        if ( !status ) 
        {
        	traceQueryCondition( status, "There is no V5QuerySet.", trace );
        }

        if ( status )
        {
            RSAPIDataset dataset = (RSAPIDataset)nodeP;
            status = dataset.isListReport();
            if ( !status )
            {
        	    traceQueryCondition( status, "Not a list report.", trace );
            }
        }

        if ( status )
        {
        	// Either option alone is enough. A seed without a percent or row count does not
        	// trigger sampling.
        	status = ( querySet.getPropertyValue( "samplePercent" ) != null ||
        			   querySet.getPropertyValue( "sampleRowCount" ) != null );
        	if ( status )
        	{
           	    traceQueryCondition( status, "Result set sampling options set for a list report.", trace );
       	    }
        	else
        	{
           	    traceQueryCondition( status, "No result set sampling options set.", trace );
        	}
        }

        return status;
    }

    /**
     * This method adds a XTabularResultSetSample node above the first child of the node's first child.<br>
     *
     * @param nodeP A RSAPIDataset node.
     * @param planningEnvironmentP The planning environment.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply( final IXQEQueryNode nodeP, final IPlanningEnvironment planningEnvironmentP )
    {
        IXQENodeFactory nodeFactory = planningEnvironmentP.getNodeFactory();
        V5QuerySet querySet = (V5QuerySet)nodeP.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
        final XTabularResultSetSample xNode = (XTabularResultSetSample) nodeFactory.createXNode( XNodeTypeEnum.XTABULARRESULTSETSAMPLE );  
        // The casts require the percent to be stored as a Double and the counts as Integers.
        Double samplePercent = (Double) querySet.getPropertyValue( "samplePercent" );
        Integer sampleRowCount = (Integer) querySet.getPropertyValue( "sampleRowCount" );
        if( samplePercent != null )
        {
        	xNode.setSamplePercent( samplePercent );
        	// Each property is removed once copied, so the query set no longer holds any sampling
        	// option and the condition fails if checked again.
        	querySet.removeProperty( "samplePercent" );
        }
        if( sampleRowCount != null )
        {
        	xNode.setSampleRowCount( sampleRowCount );
        	querySet.removeProperty( "sampleRowCount" );
        }

        Integer sampleSeed= (Integer) querySet.getPropertyValue( "sampleSeed" );
        if( sampleSeed != null )
        {
        	xNode.setSampleSeed( sampleSeed.intValue() ); 
        	querySet.removeProperty( "sampleSeed" );
        }

        // Inserts the sample node two levels down, beneath the run tree node that earlier passes
        // placed over the first child. This needs both levels of first children to exist.
        IXQEQueryNode xTreeFirstChild = nodeP.getChild( 0 ).getChild( 0 );
        xTreeFirstChild.insertParent( xNode );
    }
}
