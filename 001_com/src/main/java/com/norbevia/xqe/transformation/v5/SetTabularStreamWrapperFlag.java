/*
 * Marks the V5Source of a query as needing a tabular stream, driven by the query result
 * definitions that reference that query. passesNodeCondition skips list definitions, then finds
 * the enclosing query set, looks up the referenced query by name and passes only when that query's
 * source exists, reports needQueryOverTabularStream() as false, and TabStreamWrapper.needTabStream
 * approves the definition and query. apply repeats the same lookup without rechecking and sets the
 * flag, so it depends on the condition having passed first.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.TabStreamWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * To set a flag to indicate if the query needs tabular stream wrapper.
 * 
 */
public final class SetTabularStreamWrapperFlag extends Transformation 
{
	public SetTabularStreamWrapperFlag()
	{		
		mName = "Set Tabular Stream Wrapper flag on V5Source.";
		mPassNumbers = new int[] {0};	
		mTypes = new int[] {V5NodeTypeEnum.QUERYRESULTDEFINITION};	
	}
	
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		
		XQETrace trace = environment.getTrace();
		
		boolean status = false;
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
		// List result definitions never need the wrapper and are rejected here.
		if(v5QRD.isList() == false)
		{
			String refQuery = v5QRD.getRefQueryProperty();
			V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);	
			V5Query v5Query = v5QuerySet.getV5Query(refQuery);
			V5Source v5Source = v5Query.getV5Source();
			// A query without a source, or one that already reports needing a tabular stream, is
			// left alone.
			if(v5Source != null && !v5Source.needQueryOverTabularStream()){		
				
				// Check whether this QRD needs the tabular stream wrapper
				if (TabStreamWrapper.needTabStream(v5QRD, v5Query))
				{
					status = true;
				}
			}			
		}
		
		// Either outcome is traced so the planning trace shows why a definition was taken or
		// skipped.
		if (status)
		{
			traceNodeCondition(status, "need to set tabular stream wrapper flag.", trace);
		}
		else
		{
			traceNodeCondition(status, "don't need tabular stream wrapper.", trace);
		}
		
		return status;	
	}
		
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{	
		String refQuery = ((V5QueryResultDefinition)node).getRefQueryProperty();
		
		// get query for this QRD
		V5QuerySet  v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5Query     v5Query    = v5QuerySet.getV5Query(refQuery);
		V5Source    v5Source   = v5Query.getV5Source();
		// The flag goes on the shared source of the query, not on the result definition itself.
		v5Source.setNeedTabularStream();
	}
}
