/*
 * Stores the cube wrapper found by DMRUtilities.findCubeWrapper on member response nodes of a DMR
 * query, and tells the planning environment that the tree changed. passesNodeCondition rejects the
 * node when there is no query, when the query is not DMR, when no wrapper is found, or when the
 * node already holds that same wrapper, which keeps it from being applied twice.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that attaches the cube wrapper to the XMAGenerateMemberResponse node.
 */
public class UpdateMetadataMemberResponseCube extends Transformation
{

	public UpdateMetadataMemberResponseCube()
	{
		mName = "Update the cube of an XMAGenerateMemberResponse node for a DMR query.";

		mPassNumbers =  new int [] { 3 };
		// All three registered node types are cast to XMAGenerateMemberResponse, both in apply and
		// in the condition check.
		mTypes = new int[] {  XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE,
							   XNodeTypeEnum.XMAMUNQUERYRESPONSE, 
							   XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE };
	}

	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
    	// Repeats the lookup from passesNodeCondition with the same arguments.
    	ICube cubeWrapper = DMRUtilities.findCubeWrapper(node, environment, false);
		((XMAGenerateMemberResponse) node).setCube(cubeWrapper);
		environment.setTreeHasBeenModified();
	}

	/**
	 * If this is a DMR query then we want a CubeWrapper.
	 * We will find one in one of several places though.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		V5Query query = DMRUtilities.findQuery(node);
		if (query == null)
		{
			traceNodeCondition(false, "XMAGenerateMemberResponse has no query node." , trace);
			return false;
		}
		
		if (!query.isDMR() )
		{
			traceNodeCondition(false, "Query is not DMR." , trace);
			return false;
		}
		
		ICube cubeWrapper = DMRUtilities.findCubeWrapper(node, environment, false);
		if (cubeWrapper == null)
		{
			traceNodeCondition(false, "The query does not have a cube wrapper", trace);
			return false;
		}
		
		// The comparison is by identity, so a different wrapper instance still leads to an update.
		if(cubeWrapper == ((XMAGenerateMemberResponse) node).getCube())
		{
			traceNodeCondition(false, "Cube wrapper has already been set." , trace);
			return false;
		}
		traceNodeCondition(true, "Need to set cube wrapper on XMAGenerateMemberResponse node." , trace);	
		return true;
	}
}
