/*
 * Turns a SUM, COUNT, AVERAGE or other non-MAX/MIN aggregate into its DISTINCT form when, over an
 * OData source, its operand would be repeated by joins in the lowest-level summary query.
 * passesNodeCondition runs a chain of cheap rejections first: no operand, DMR prePlan, already
 * distinct, MAX/MIN, already processed, or not in the lowest-level summary query. It then needs
 * the operand and the whole query to draw their query items from the same single view-type query
 * subject, inside a model with more than one subject. Last, it compares their lowest (fact) query
 * subjects. apply only sets the node's APPLIED flag and the distinct flag, and changes nothing
 * else in the tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData.ODataUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/*
 * For an aggregate in the lowest-level summary query over an OData source,
 * compare the lowest query subjects reached by the aggregate's query items
 * with those reached by the query's items. If the aggregate's lowest query
 * subjects are not among the combined lowest ones, the aggregate would be
 * double-counted, so it is made distinct.
 */
public class RewriteAggregateToAvoidDoubleCountingOData extends RQPTransformation {
	
	/**
	 * Property key that apply sets on the aggregate node; passesNodeCondition checks it so that a
	 * node is not rewritten again on a later visit.
	 */
	private static final String APPLIED = "appliedforODATA";
	
	public RewriteAggregateToAvoidDoubleCountingOData() {
		mName = "RewriteAggregateToAvoidDoubleCountingOData";
		mPassNumbers = new int[] { 96 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		//mark the aggregate as processed and make it distinct
		node.setPropertyValue(APPLIED, Boolean.TRUE);
		
		V5AggregateFunction aggregate = (V5AggregateFunction) node;
		aggregate.setDistinct(true);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		if (!super.passesNodeCondition(node, environment))
			return false;

		XQETrace xqeTrace = environment.getTrace();

		V5AggregateFunction aggregate = (V5AggregateFunction) node;
		
		if (aggregate.getNumberChildren() == 0){
			//no need for avg(*)
			return false;
		}

		// if this aggregate is part of a DMR prePlan query
		if (aggregate
				.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null) {
			traceNodeCondition(false,
					"The transformation is not applicable for a DMR prePlan query.",
					xqeTrace);
			return false;
		}

		// Dis-allow this optimization for distinct aggregates
		if (aggregate.getDistinct()) {
			traceNodeCondition(false,
					"The transformation is not applicable for this distinct-aggregate.",
					xqeTrace);
			return false;
		}

		if (aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM
				|| aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MINIMUM) {
			traceNodeCondition(false, "MAX and MIN don't get double-counted.",
					xqeTrace);
			return false;
		}

		// The identity test holds only because apply stores the Boolean.TRUE constant; an unset
		// property yields null and lets the node through.
		Boolean bApplied = (Boolean) node.getPropertyValue(APPLIED);
		if (Boolean.TRUE == bApplied) {
			traceNodeCondition(false, "The transformation is alreay applied.",
					xqeTrace);
			return false;
		}

		// Get summary query of the node
		int[] types = { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
		RQPQuery queryOfAggregate = (RQPQuery) node.getAncestorOfTypes(types);
		if (queryOfAggregate == null) {
			traceNodeCondition(false, "The aggregate is not in the Summary Query.", xqeTrace);
			return false;
		}

		// {outer query -> {inner query(rqpQuery) -> summary query(llsq)}}
		RQPQuery outerQuery = queryOfAggregate.getParentRQPQuery();
		RQPQuery llsq = outerQuery.getLowestLevelSummaryQuery();
		// Only aggregates evaluated in the lowest-level summary query itself are candidates, so an
		// aggregate in an outer summary or footer query is rejected.
		if (queryOfAggregate != llsq) {
			traceNodeCondition(false, "The aggregate is not in the lowest-level summary query.", xqeTrace);
			return false;
		}
		
		HashSet<IMetadata> involvedItemsAggregate = new HashSet<IMetadata>();
		// Collects the operand's query items; null means they come from more than one query
		// subject or that no reference reaches one, and an empty set means the operand holds only
		// literals.
		IQuerySubject qs1 = getQuerySubjectAndInvolvedQueryItem(aggregate.getChild(0), involvedItemsAggregate, llsq);
		if (qs1 == null || involvedItemsAggregate.isEmpty()) {
			traceNodeCondition(false, "The aggregate uses literal.", xqeTrace);
			return false;
		}
		
		IQuerySubject.QuerySubjectTypeEnum qsType = qs1.getQuerySubjectType();
		if (IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW != qsType) {
			traceNodeCondition(false, "not  simple DBQuery.", xqeTrace);
			return false;
		}
				
		if (!ODataUtilities.isUsingOData(environment)) {
			traceNodeCondition(false, "not ODATA source.", xqeTrace);
			return false;
		}
		
		HashSet<IMetadata> involvedItemsQuery = new HashSet<IMetadata>();
		// Scans the whole lowest-level summary query, including this aggregate, and must arrive at
		// the very same subject object as the operand, otherwise the query mixes subjects.
		IQuerySubject qs2 = getQuerySubjectAndInvolvedQueryItem(llsq, involvedItemsQuery, llsq);
		if (qs1 != qs2) {
     		traceNodeCondition(false, "not ODATA case.", xqeTrace);
			return false;
		}
		
	      // get all query subjects
        HashSet<IMetadata> rtQuerySubjects = new HashSet<IMetadata>();
		// rtQuerySubjects receives the subjects reachable from qs1; with one or none there is no
		// join that could repeat rows.
		boolean b = ODataUtilities.getQuerySubjectAndMultiSetFoldersAndRelationships(qs1, rtQuerySubjects, null);
		if (!b || (rtQuerySubjects.size() <= 1)) {
     		traceNodeCondition(false, "not ODATA model structure.", xqeTrace);
			return false;
		}

		// Each set holds the fact subjects for its items; null or empty is treated as many-to-many
		// and rejected.
		TreeSet<IMetadata> maxQSAggregate = getLowestQuerySubject(environment, qs1, involvedItemsAggregate);
		TreeSet<IMetadata> maxQSQuery = getLowestQuerySubject(environment, qs1, involvedItemsQuery);
		if (maxQSAggregate == null || maxQSQuery == null || maxQSAggregate.isEmpty() || maxQSQuery.isEmpty()) {
     		traceNodeCondition(false, "many to many.", xqeTrace);
			return false;
		}
		
		// Example: aggregate lowest {A}, query lowest {B}; the intersection is empty, the lowest
		// subject of {A, B} is {B}, and {A} does not meet {B}, so the aggregate is made distinct.
		// If the combined lowest were {A}, the aggregate would already sit at the finest level and
		// is left alone.
		TreeSet<IMetadata> tmp = new TreeSet<IMetadata>(maxQSAggregate);
		tmp.retainAll(maxQSQuery);
		//if the lowest query item has common lowest qs, the it is still on the lowest,
		//then it is ok.
		if (tmp.isEmpty()) {
		   tmp.addAll(maxQSAggregate);
		   tmp.addAll(maxQSQuery);
		   TreeSet<IMetadata> newLowest = getLowestQuerySubject(environment, qs1, tmp);
		   if (newLowest == null) {
		      traceNodeCondition(false, "many to many.", xqeTrace);
		      return false;
		   }
		   
		   //get lowest QS for the qs1 collection, if they equal, it is ok. All others double count.
		   tmp.clear();
		   tmp.addAll(maxQSAggregate);
		   tmp.retainAll(newLowest);
		   
		   if (tmp.isEmpty()) {
		      traceNodeCondition(true, "The aggregate will be rewritten to avoid double-counting.",  xqeTrace);
		      return true;
		   }
		}
		
		traceNodeCondition(false, "No double-counting.", xqeTrace);
	    return false;	
	}
	
	/*
	 * flatten tree to get query subjects involved.
	 * return null if the query items belong to different query subjects.
	 */
	private IQuerySubject getQuerySubjectAndInvolvedQueryItem(IXQEQueryNode node, Set<IMetadata> involvedItems, RQPQuery thisQuery)
	{
		IQuerySubject qs = null;
		IXQEQueryNode[] diRefs = node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
		for (IXQEQueryNode diRef : diRefs)
		{
			RQPQuery refQuery = ((RQPDataItemRef) diRef).getQuery();
			// Only references into another tabular query are followed, so references resolving
			// inside thisQuery do not add items.
			if (refQuery != thisQuery && refQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY)
			{
				RQPDataItem rqpDataItem = ((RQPDataItemRef)diRef).getReferencedItem();
				IXQEQueryNode[] objs = rqpDataItem.getDescendantsOfType(
						V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false/*doNotChildAccessibleNodes*/);
				for (IXQEQueryNode obj: objs)
				{
					V5BoundModelIdentifier modelObj = (V5BoundModelIdentifier)obj;
					// Only query items are counted; other bound model identifiers are skipped.
					if (modelObj.isQueryItem())
					{
						IQuerySubject theParentQS = modelObj.getQuerySubject();
						if (qs == null)
						{
							qs = theParentQS;
						}
						else if (qs != theParentQS)
						{
							// Leaves early, so involvedItems may already hold items from the first
							// subject.
							return null;
						}
						involvedItems.add(modelObj.getMetadata());
					}
					
				}
			}
		}
		
		return qs;
   	}
	
	/**
	 * Returns the fact subjects reached by the involved items, or null when there is more than one
	 * fact or nothing at all is found.
	 */
	private TreeSet<IMetadata> getLowestQuerySubject(PlanningEnvironment environment, IQuerySubject qs, Set<IMetadata> involvedItems) {
		HashSet<IMetadata> involvedQS = new HashSet<IMetadata>();
		FactFinder ff = ODataUtilities.createFactFinder(environment, qs, involvedItems, involvedQS);
		if (null == ff) {
			// With no FactFinder, the subjects gathered into involvedQS serve as the lowest ones,
			// and null is returned if it is empty.
			if (involvedQS.isEmpty())
			    return null;
			
			return new TreeSet<IMetadata>(involvedQS);
		}

		if (ff.getNumberOfFacts() > 1)
			return null;
		
		TreeSet<IMetadata> factQuerySubjects = new TreeSet<IMetadata>();
		ff.getFactQuerySubjects(factQuerySubjects);
		return factQuerySubjects;
	}
}
