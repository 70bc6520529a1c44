/*
 * Pushes the query-level null suppression setting down onto every edge of an MDX query.
 * passesNodeCondition turns down a query that is already marked as propagated, and one that
 * suppresses nulls without having any measure. apply copies the setting onto each edge and then
 * sets the propagated mark that the condition checks first.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class PropagateV5SuppressQueryHintToEdges extends Transformation
{
	public PropagateV5SuppressQueryHintToEdges()
	{
		mName = "Propagate the V5 suppress query hint to all edges.";
		mPassNumbers = new int[] {5};
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}
	
	public boolean passesNodeCondition(IXQEQueryNode qryNode, PlanningEnvironment env) 
	{
		final XQETrace trace = env.getTrace();
		final MDXQuery mdxQuery = (MDXQuery) qryNode;
		
		if(mdxQuery.isV5QueryHintPropagated())
		{
            traceNodeCondition(false, "The V5 suppress query has been already propagated.", trace);
			return false;
		}
		
		// the query may suppress nulls without having any measure
		if(mdxQuery.isSuppressNullsWithNoMeasure())
		{
            traceNodeCondition(false, "The mdxQuery does not include any measure: do not apply the V5 suppress." , trace);
			return false;
		}
		  
        traceNodeCondition(true, "Propagate the V5 suppress query hint.", trace);
		return true;
	}
	
	public void apply(IXQEQueryNode queryNode, PlanningEnvironment env)
	{
		final MDXQuery mdxQuery = (MDXQuery) queryNode;

		boolean providerSpecificCase = mdxQuery.getSuppressNullsProviderDefault();

		// An explicit query setting is used as it stands; if it is null, the provider default flag
		// gives every edge TRUE; if both are absent, no edge is changed but the query is still
		// marked.
		if(mdxQuery.getSuppressNulls() != null || providerSpecificCase)
		{
			MDXEdge[] mdxEdges = mdxQuery.getEdges();

			for(MDXEdge mdxEdge : mdxEdges)
			{
				Boolean suppressNulls = mdxQuery.getSuppressNulls();
				if(suppressNulls == null && providerSpecificCase)
				{
					suppressNulls = Boolean.TRUE;
				}

				if(suppressNulls != null)
				{
					mdxEdge.setMDXNonEmptyProperty(suppressNulls);
					// Zero suppression is changed only when suppression is explicitly FALSE; a
					// TRUE value leaves that edge property as it was.
					if(Boolean.FALSE.equals(suppressNulls))
					{
						mdxEdge.setPowerCubeZeroSuppress(suppressNulls);
					}
				}
			}
		}
		
		// Mark the V5 suppress query hint as propagated.
		mdxQuery.setV5QueryHintPropagated();
	}
}
