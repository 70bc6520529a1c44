package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Set the "referencedByRootQRD" property for queries directly referenced by the root QRD
 */
public final class SetV5QueryReferencedByRootQRD extends Transformation
{
	public SetV5QueryReferencedByRootQRD()
	{
		// Runs once, in pass 3, on nodes of type 101002, which apply() casts to V5QuerySet.
		mName = "SetV5QueryReferencedByRootQRD";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
	}
	
	@Override
	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
	{
		XQETrace trace = env.getTrace();
		// A null root query set passes the condition; only a set with no child of type 101055 is
		// rejected.
		V5QuerySet qSet = V5QuerySet.getRootQuerySet(env, node);
		if (qSet!= null && qSet.getFirstChildByType( V5NodeTypeEnum.QUERYRESULTDEFINITION) == null)
		{
			traceNodeCondition(false, "No QRD in the request.", trace);
			return false;
		}
		traceNodeCondition( true, "Set V5 queries referenced by root QRD.", trace );
		return true;
	}
	
	@Override
	public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
	{
		// The condition must have let this node through. Each child of type 101055 is treated as a
		// root QRD below.
		V5QuerySet qSet = (V5QuerySet)node;
		IXQEQueryNode[] qrdNodes = qSet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		Set<String> allQueriesReferencedByRootQRD = new HashSet<String>();
		Set<String> allQueryRefs = new HashSet<String>();
		for (IXQEQueryNode qNode : qrdNodes)
		{
			V5QueryResultDefinition qrdNode = (V5QueryResultDefinition) qNode;
			// The referenced query is used without a null check, so every root QRD must name a
			// query in this set.
			V5Query v5Query = qSet.getV5Query(qrdNode.getRefQueryProperty());
			// At first every directly referenced query is flagged. Later, queries that other
			// queries also reference lose the flag.
			v5Query.setPropertyValue("referencedByRootQRD", true);
			
			// Add the queries that the root qrd is referencing in a HashSet
			String queryName = v5Query.getV5QueryName();
			allQueriesReferencedByRootQRD.add(queryName);
			qSet.addQueryInQueryMap(queryName, v5Query);
			
			// Collect the sub-queries referenced by this query.
			Set<String> queryRefs = v5Query.getSubQueryNames(environment);
			if (queryRefs.size() > 0)
			{
				allQueryRefs.addAll(queryRefs);
			}
			
		}
	
		// With no sub-query references anywhere, no root-referenced query can be referenced by
		// another one, so the separation pass is skipped.
		if (allQueryRefs.size() == 0)
		{
			// None of these queries references another query; nothing to separate.
			return;
		}

		
		// For all the queries that are referenced directly by root QRD, but also referenced by
		// other queries, we need to separate them out, for the linking algorithm to execute
		// correctly.
		Iterator it = allQueriesReferencedByRootQRD.iterator();
		while (it.hasNext())
		{
			String spot = (String) it.next();

			// Only queries that some other query references need separating; the rest keep the
			// flag.
			List<V5Query> referencingQueries = qSet.getReferencingQueries(spot, environment);
			
			
			if (referencingQueries.isEmpty() == false)
			{
				V5Query spotQuery = qSet.getV5Query(spot);
				
				if (V5SubQueryBuilder.containsAggregateWithinDetail(spotQuery))
				{
					// Clone the spot query for the root QRDs and strip the aggregated items from the original.

					IXQENodeFactory nf = environment.getNodeFactory();

					// The copy is taken before the aggregated items are detached from the
					// original, so it still holds them for the root QRDs.
					V5Query newSpotQuery = (V5Query)nf.deepCopyNode(spotQuery);


					String oldName = spotQuery.getV5QueryName();
					// For example, a query "Q1" gives a copy named "Q1_ReferencedByRootQRD".
					String newName = oldName + "_ReferencedByRootQRD";

					newSpotQuery.setPropertyValue("name", newName);
					qSet.addChild(newSpotQuery);

					// Every QRD that referenced the original is pointed at the copy. After this,
					// the original serves only the referencing queries.
					List<V5QueryResultDefinition> qrds = qSet.getReferencedQRDs(spotQuery);
					Iterator qrdsIt = qrds.iterator();

					while (qrdsIt.hasNext())
					{
						V5QueryResultDefinition qrd = (V5QueryResultDefinition) qrdsIt.next();
						qrd.setRefQueryProperty(newName);
					}
					
					// Remove all the aggregated items from the detail query.
					IXQEQueryNode[] itemNodes = spotQuery.getV5Selection().getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEM);
					for (IXQEQueryNode j : itemNodes)
					{
						if (V5SubQueryBuilder.containsAggregateWithinDetail(j))
						{
							j.detach();
						}
					}
				}
				// The flag is removed even when no copy was made, because the query is also
				// referenced by other queries.
				spotQuery.removeProperty("referencedByRootQRD");
			}
		}
	}
}
