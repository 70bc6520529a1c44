/*
 * Makes a DMR query's MDXFromCube node refer to a cube wrapper. When its cube is missing or is not
 * a CubeWrapper, apply looks one up through DMRUtilities.findCubeWrapper and stores it in the
 * node's referencedCube property, leaving the node's own cube as it is. A dmrQueryWrapped property
 * then marks the node, so passesNodeCondition rejects it on later visits.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Wrap the metadata object cube and attach it to the mdxFromCube.
 */
public class WrapCube extends Transformation
{

	/**
	 * Marker property that apply sets whether or not a lookup was needed.
	 */
	private static final String DMR_QUERY_WRAPPED = "dmrQueryWrapped";

	public WrapCube()
	{
		mName = "Wrap the MFWCube object of the MDXFromCube";

		//set pass number
		mPassNumbers = new int [] {  2 };
		mTypes = new int[] {  OLAPNodeTypeEnum.MDX_FROM_CUBE };
	}

	/**
	 * Apply the transformation.
	 * @param node
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		ICube cube = ((MDXFromCube)node).getCube();
		
       // A cube that is already a CubeWrapper needs no lookup; the instanceof test alone would
       // also reject null.
       if ( cube == null || !(cube instanceof CubeWrapper) )
       {
    	   cube = DMRUtilities.findCubeWrapper(node, environment, true);	   
		   ((MDXFromCube)node).setPropertyValue("referencedCube", cube);
       }
       node.setPropertyValue(DMR_QUERY_WRAPPED, "true");
	}

	/**
	 * If this is a DMR query then we want a cube wrapper.
	 * @param node
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		V5Query query = DMRUtilities.findQuery((MDXFromCube)node);
		
		if (query == null)
		{
			traceNodeCondition(false, "No query." , trace);
			return false;
		}
		
		if (!query.isDMR() )
		{
			traceNodeCondition(false, "Query is not DMR." , trace);
			return false;
		}
		
		if(node.getPropertyValue(DMR_QUERY_WRAPPED) != null)
		{
			traceNodeCondition(false, "Metadata object has already been wrapped." , trace);			
			return false;
		}
		
		traceNodeCondition(true, "Metadata object has not been wrapped." , trace);	
		return true;
	}

}
