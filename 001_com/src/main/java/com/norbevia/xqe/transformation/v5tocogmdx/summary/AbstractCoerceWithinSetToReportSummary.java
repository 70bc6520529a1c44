package com.norbevia.xqe.transformation.v5tocogmdx.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5HierarchyFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Common implementation for recognizing report summary - coercing a metric to report summary.
 * <br /><br />
 * This class is abstract; derived classes decide how the sibling projecting the aggregation
 * set is identified, for example {@link CoerceNonDetailCalculationToReportSummary}.
 *
 */
public abstract class AbstractCoerceWithinSetToReportSummary extends Transformation
{
	/**
	 *
	 * @param parentValueSet The {@link V5ValueSet} passed to the transformation.
	 * @return The identified sibling of the {@link V5ValueSet} parameter.
	 */
	protected abstract V5ValueSet getSiblingProjectingAggregationSet(V5ValueSet parentValueSet);

	/**
	 * Apply the transformation.
	 */
	@Override
	 public void apply(IXQEQueryNode node, PlanningEnvironment env)
	 {
		IXQENodeFactory factory = env.getNodeFactory();
		V5MemberFunction member = (V5MemberFunction)node.getParent();
		V5ValueSet valueSet = (V5ValueSet)V5ToCogMDXUtilities.getParentOverSet(member);
		IXQEQueryNode sibling = getSiblingProjectingAggregationSet(valueSet);
		// The sibling is not checked for null here, so apply relies on nodeCondition having
		// already found one; a missing sibling fails at this call.
		String refDataItem = (String)sibling.getPropertyValue("refDataItem");
		// Marking the value set as a report summary makes queryCondition reject this node on later
		// passes, so the transformation runs at most once per value set.
		valueSet.setIsReportSummary(refDataItem);
		// Might not always be true for calc report summary?
		valueSet.setIsReportDetail( false );
		V5MemberSummaryFunction sf = (V5MemberSummaryFunction)node;
		MDXHierInfo hierInfo = member.getHierarchyInfo();

		// Segments are padded and the hierarchy function appended only when the member names just
		// a dimension; a member that names its own hierarchy is left unchanged apart from the
		// flags set above.
		if (hierInfo.projectsShellHierarchy())
		{
			/*
			 * Either Measures or the fake hierarchy that represents a business rule.
			 */
			if (member.getNumberChildren() < 3)
			{
				/*
				 * The source member function does not have at least 2 or 3 (if business rule caption) children.
				 * Transform [Measures].[Unit Sales] to [Measures].[Measures].[Unit Sales]
				 */

				String dataItemName = valueSet.getRefDataItemProperty();
				// The padded segment always takes an empty value; only the caption segment carries
				// the data item name.
				String defaultMun = "";
				IDataType valueDataType = DataTypeFactory.getStringType();

				// With one child, an empty first segment is added before the caption, so the
				// member always ends with at least three children before the hierarchy function is
				// appended.
				if (member.getNumberChildren() < 2)
				{
					/*
					 * Tack on an artificial [Measures] member segment.
					 */
					V5LiteralValue memberName = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
					memberName.setDataType(valueDataType);
					memberName.setValue(defaultMun);
					member.addChild(memberName);
				}

				// Tack on a name of the business rule (hierarchy).
				String caption = "";
				V5LiteralValue memberName = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
				memberName.setDataType(valueDataType);
				// A null or empty data item name leaves the caption empty rather than failing.
				if (dataItemName != null && dataItemName.length() > 0)
				{
					caption = dataItemName;
				}
				memberName.setValue(caption);
				member.addChild(memberName);
			}

			// The set of the within clause.
			V5SimpleNode set = (V5SimpleNode)sf.getChild(1).getChild(0);

			// Create the V5HierarchyFunction which will not project.
			V5HierarchyFunction hierarchyFunction = null;
			// Copy the set into the new hierarchy function.
			hierarchyFunction = (V5HierarchyFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN);
			// A deep copy is attached so the new hierarchy function does not share nodes with the
			// summary's within clause, which stays in place.
			hierarchyFunction.addChild(factory.deepCopyNode(set));

			member.addChild(hierarchyFunction);
		}
	 }

	 /**
	  * Do the node passing the conditions
	  * Get parent V5MemberFunction, get descendant V5MemberSummaryFunction
	  * check that each query pass.
	  * @param node
	  * A reference to the V5MemberSummaryFunction
	  */
	 public boolean queryCondition(IXQEQueryNode node, PlanningEnvironment env)
	 {
		XQETrace trace = env.getTrace();
		boolean status = true;
		// Get MDXQuery
		status = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null;
		if (!status)
		{
			traceQueryCondition(status, "Node is not within a MDXQuery.", trace);
			return status;
		}

		status = node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN;
		if (!status)
		{
			traceQueryCondition(status, "Parent node is not a V5MemberFunction.", trace);
			return status;
		}

		IXQEQueryNode valueSet = V5ToCogMDXUtilities.getParentOverSet(node.getParent());

		status = valueSet.getType() == V5NodeTypeEnum.VALUESET;
		if (!status)
		{
			traceQueryCondition(status, "Grand-Parent node is not a V5ValueSet.", trace);
			return status;
		}

		String refDataItem = ((V5ValueSet)valueSet).isReportSummary();
		// A non-null value means an earlier run of apply already coerced this value set.
		status = (refDataItem == null);
		if (!status)
		{
			traceQueryCondition(status, "Node already identified as part of a ReportSummary.", trace);
			return status;
		}

		// Cannot coerce the detail attribute if it's been set to true in the V5 explicitly
		status = ((V5ValueSet)valueSet).getIsDetailAutomatic() || !((V5ValueSet)valueSet).isReportDetail();
		if (!status)
		{
			traceQueryCondition(status, "Cannot coerce, the detail flag on this summary was specifically set to true in the V5.",
								trace);
			return status;
		}
		return status;
	 }

	 /**
	  * Run the node tests passing the node from the result nodes
	  * @param node
	  * A reference to the V5MemberSummaryFunction
	  */
	 public boolean nodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	 {
		XQETrace trace = env.getTrace();
		boolean status = false;
		// Make sure this a within set type
		V5MemberSummaryFunction v5MemberSummaryFunction = (V5MemberSummaryFunction)node;
		// Child 1 of the summary function must be a within clause; any other child means there is
		// nothing to coerce.
		status = (v5MemberSummaryFunction.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE);

		if (!status)
		{
			traceNodeCondition(status, "The V5MemberSummaryFunction this node refers to does not have a within clause.", trace);
			return status;
		}

		//	Do we have a within set
		V5AggregateWithinClause v5AggregateWithinClause = (V5AggregateWithinClause)v5MemberSummaryFunction.getChild(1);
		status = (v5AggregateWithinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_SET);
		if (!status) {
			traceNodeCondition(status, "The V5MemberFunction this node refers to does not have a within set clause.", trace);
			return status;
		}

		// getAggregationSet and apply both read child 0 of this clause, so exactly one child is
		// required.
		if (v5AggregateWithinClause.getNumberChildren() != 1)
		{
			traceNodeCondition(false, "The within set clause does not have one child.", trace);
			return false;
		}

		IXQEQueryNode v5AggregateWithinClauseChild =  v5AggregateWithinClause.getChild(0);
		status = v5AggregateWithinClauseChild.isOfCategory( V5ExpNodeTypeEnum.V5_ABSTRACT_SET ) ||
				 v5AggregateWithinClauseChild.getType() == LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION;
		// An identifier may reference a named set.
		if ( !status && v5AggregateWithinClauseChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER )
		{
			// something referenced by the within.. what is it ?
			IMetadata metaData = ((V5BoundModelIdentifier)v5AggregateWithinClauseChild).getMetadata();
			MetadataType metadataType = metaData.getObjectType();
			if ( metadataType == MetadataType.NAMED_SET )
			{
				status = true;
			}
			else if ( metadataType == MetadataType.CALCULATION )
			{
				// could be named set
				ICalculation calco = (ICalculation)metaData;
				String calcType = calco.getCalcType();
				// calcType is the receiver of equals, so a calculation with a null type fails here
				// instead of being rejected.
				if (calcType.equals("namedSet"))
				{
					status = true;
				}
			}
		}

		// An unsupported within argument raises an error, not a false result, so the planner stops
		// instead of trying the next transformation.
		if (!status)
		{
			V5ValueSet v5ValueSet = (V5ValueSet)v5MemberSummaryFunction.getAncestorOfType(V5NodeTypeEnum.VALUESET);
			String refDataItem = v5ValueSet.getRefDataItemProperty();
			String v5ValueSetName = v5ValueSet.getNameProperty();
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidWithinSetClauseArgument, v5ValueSetName, refDataItem);
		}

		// Make sure the hierarchy that was specified on the MEMBER function is present on the within set function.
		V5MemberFunction member = (V5MemberFunction) node.getParent();
		V5ValueSet valueSet = (V5ValueSet)V5ToCogMDXUtilities.getParentOverSet(member);


		/*
		 *	Strategy here:

				If the member function specifies a hierarchy, you should check to see whether the within set is using
				that hierarchy (so fairly straightforward).

				If the member function does not specify a hierarchy then you should see if some sibling ValueSet projects
				a hierarchy and that that hierarchy is the same as the hierarchy used by the within set.
		 */
		MDXHierInfo hierInfo = member.getHierarchyInfo();

		// When the member gives only the dimension, the hierarchy is taken from the within set,
		// which must therefore be unambiguous; exactly one projected hierarchy is required.
		if (hierInfo.projectsShellHierarchy())
		{
			/*
			 * This is the case where the member function is only specifying the dimension.
			 * In this case, the within set clause must only be projecting one hierarchy.
			 */
			status = v5MemberSummaryFunction.getHierarchyInfo().getNumProjectedHierarchies() == 1;

			if (!status)
			{
				traceNodeCondition(status, "member function does not specify the hierarchy "
						+ " and the aggregation set does not project only 1 hierarchy", trace);
				return status;
			}
		}

		StringBuilder traceMessage = new StringBuilder();
		V5SimpleNode aggregationSet = getAggregationSet( valueSet, traceMessage );
		status = aggregationSet != null;
		if (!status)
		{
			traceNodeCondition(status, traceMessage.toString(), trace);
			return status;
		}

		V5ValueSet sibling = getSiblingProjectingAggregationSet(valueSet);
		status = sibling != null;
		if (!status)
		{
			traceNodeCondition(status, "A sibling that projects the aggregation set could not be identified.", trace);
			return status;
		}

		// The hierarchy comparison with the sibling applies only when the member names a
		// hierarchy; the shell case was already limited to one projected hierarchy above.
		if (!hierInfo.projectsShellHierarchy() )
		{
			status = sibling.getHierarchyInfo().equals(hierInfo);
			if (!status)
			{
				traceNodeCondition(status, "The hierarchy specified by the MEMBER function is not the hierarchy projected by the sibling valueset that projects the aggregation set", trace);
				return status;
			}
		}

		traceNodeCondition(status, "This expression is projected as a sibling to the set it aggregates.", trace);
		return status;
	 }

	 /**
	  *
	  * @param valueSet.
	  * @param traceMessage Append any tracing messages to this the input parameter common.
	  * @return The sibling ValueSets of the input valueset that project the hierarchy of its aggregation set.
	  */
	 protected List<IXQEQueryNode> getSiblings( V5ValueSet valueSet, StringBuilder traceMessage )
	 {
		boolean status = true;

		IXQEQueryNode parentGroup = valueSet.getParent();
		// Depending on the type of the grandparent, look one level higher for siblings.
		if ((parentGroup.getParent().getType() == V5NodeTypeEnum.EDGEGROUP) ||
				(parentGroup.getParent().getType() == V5NodeTypeEnum.EDGE))
		{
			parentGroup = parentGroup.getParent();
		}

		// Only value sets with the same number of 101050 ancestors count as siblings; this filters
		// out deeper or shallower descendants of the widened search root.
		int numberOfAncestorGroup = valueSet.getAncestorsOfType( V5NodeTypeEnum.EDGEGROUP ).length;
		List<IXQEQueryNode> potentialSiblings = parentGroup.getDescendantsOfTypeOrdered( V5NodeTypeEnum.VALUESET, false );
		ListIterator<IXQEQueryNode> it = potentialSiblings.listIterator();
		while( it.hasNext() )
		{
			IXQEQueryNode potentialSibling = it.next();
			if ( potentialSibling == valueSet )
			{
				it.remove();
				continue;
			}
			// If it's parent groups are not at the same level, then it is not a sibling.
			if ( potentialSibling.getAncestorsOfType( V5NodeTypeEnum.EDGEGROUP ).length != numberOfAncestorGroup )
			{
				it.remove();
				continue;
			}

			IXQEQueryNode v5Set = potentialSibling.getChild(0);
			// If any sibling's expression is not yet a simple node, the whole result is empty
			// rather than partial, so the check can be repeated on a later pass.
			status = v5Set.isOfCategory( V5ExpNodeTypeEnum.V5_SIMPLE_NODE );
			if (!status)
			{
				if (traceMessage != null)
				{
					traceMessage.append( "A sibling's expression is not yet of category SimpleNode.");
				}
				return new ArrayList<>();
			}
		}

		status = potentialSiblings.size() != 0;
		if ( !status )
		{
			if (traceMessage != null)
			{
				traceMessage.append( "Node does not have sibling ValueSets.");
			}
			return potentialSiblings;
		}

		// The aggregation set may be null here when the value set does not have exactly one
		// summary. It is dereferenced below whenever a sibling has a 201122 or 201116 expression.
		IXQEQueryNode aggregationSet = getAggregationSet(valueSet, null);
		// Remove any potential siblings that project different hierarchies.
		ListIterator<IXQEQueryNode> itSibling = potentialSiblings.listIterator();
		while( itSibling.hasNext() )
		{
			IXQEQueryNode potentialSibling = itSibling.next();

			// Only siblings whose expression is a 201122 category node or a 201116 identifier can
			// project a comparable hierarchy; all others are dropped.
			if (!potentialSibling.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET) &&
					potentialSibling.getChild(0).getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
				itSibling.remove();
				continue;
			}
			// Could be named set here
			V5SimpleNode v5Set = (V5SimpleNode)potentialSibling.getChild(0);
			if (!v5Set.getHierarchyInfo().equals(((V5SimpleNode)aggregationSet).getHierarchyInfo()))
			{
				itSibling.remove();
			}
		}
		return potentialSiblings;
	}

	 /**
	  *
	  * @param valueSet.
	  * @param traceMessage Append any tracing messages to this the input parameter common.
	  * @return The aggregation set (expression) of the input valueset. null otherwise.
	  */
	protected V5SimpleNode getAggregationSet(V5ValueSet valueSet, StringBuilder traceMessage)
	{
		 boolean status = true;
		 // Make sure we have one and only one qualifying descendant V5MemberSummaryFunction
		 List<IXQEQueryNode> summaries = valueSet.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, false );
		 ListIterator<IXQEQueryNode> it = summaries.listIterator();
		 while( it.hasNext() )
		 {
			 IXQEQueryNode summary = it.next();
			 // Summaries nested under a 201013 node are excluded, so only top-level summaries
			 // count toward the single required match.
			 if ( summary.getAncestorOfType( V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP ) != null )
			 {
				 it.remove();
			 }
		 }

		 // Zero or several qualifying summaries both give null, because the aggregation set would
		 // be missing or ambiguous.
		 status = summaries.size() == 1;
		 if (!status)
		 {
			 if (traceMessage != null)
			 {
				 traceMessage.append("The dataItem this node refers to does not have exactly 1 V5MemberSummaryFunction descendant.");
			 }
			 return null;
		 }
		 // Child 1 of the summary is the within clause and its child 0 is the set.
		 V5SimpleNode aggregationSet = (V5SimpleNode)summaries.get(0).getChild(1).getChild(0);
		 return aggregationSet;
	}

	 /**
	 *
	 * @param totalValueSet The ValueSet of the total business rule.
	 * @return The detail base ValueSet sibling or null if it cannot be identified.
	 */
	protected V5ValueSet getDetailSiblingBaseSet( V5ValueSet totalValueSet )
	{
		V5ValueSet detailSiblingBaseSet = null;

		/*
		 * Get all potential siblings.
		 */
		List<IXQEQueryNode> potentialSiblings = getSiblings( totalValueSet, null );

		for ( IXQEQueryNode potentialSibling : potentialSiblings)
		{
			// The potential sibling that we are evaluating.
			V5ValueSet potentialDetailSiblingBaseSet = (V5ValueSet)potentialSibling;

			// The member sets for the total business rule.
			List<IXQEQueryNode> memberSetsTotal =
				V5ToCogMDXUtilities.getMemberSetsForV5ValueSet(totalValueSet);

			// The member sets for the sibling under consideration
			List<IXQEQueryNode> memberSetsSibling =
				V5ToCogMDXUtilities.getMemberSetsForV5ValueSet(potentialDetailSiblingBaseSet);

			/*
			 * Check if the sibling valueset's parent member set is a descendant of the total.
			 * The structure of the test case is so that the following scenario works:
			 *
			 *   total  = [Query] => Sum(…)
			 *   sibling1 = [Query1] => Sum(…)
			 *   sibling2 = [Query2] => Sum(…)
			 *
			 *  In the case of sibling1 and sibling2, the immediate parent is intersect.
			 *  However, the sibling's member set [Query1] is a descendant of [Query].
			 */
			for (IXQEQueryNode memberSetSibling : memberSetsSibling)
			{
				// Every sibling member set is paired with every total member set, so the cost
				// grows with the product of the two list sizes.
				for (IXQEQueryNode memberSetTotal: memberSetsTotal)
				{
					/*
					 * This code could have been written in a more effective and succinct way.
					 * However, in the case that the member set of the datamember is the
					 * total member set and you don't have any detail then the following otherwise
					 * useful algorithm fails:
					 *
					 *   total = [off-line] => Sum(…).
					 *   detail1 = [Brand].[Brand] => Sum(…).
					 *
					 *   Where both exist in the V5 AST to produce this:
					 *
					 *   SELECT
					 *      {[AssemblyOperations].[Off-Line]} ON COLUMNS,
				     *      {[ProductsOrganization].[Brand]} ON ROWS
					 *   FROM [GoSalesDW2].sort
					 *
					 *   However in the case that we have detail or we are looking at something else
					 *   such as:
					 *
					 *  total = [Query] => Sum(…).
                     *  sibling1 = [Query1] => Sum(…)
                     *
                     * Then the following otherwise more efficient algorithm is used where the total
                     * `memberSetTotal` is within some common set.
					 */
					if (potentialDetailSiblingBaseSet.isReportDetail() == false)
					{
						/*
						 * Here is the algorithm for the totals not in the detail case.
						 *
						 * If member set of the sibling parent group or self (V5Query) is *not* the member set
						 * of the total member, then forget about this one (and all the rest that follow).
						 */
						if (memberSetSibling.getParent() != memberSetTotal)
						{
							// Any non-detail sibling whose member set is not a direct child of a
							// total member set ends the whole search with null, even if a match
							// was already found.
							return null;
						}
					}
					else
					{
						/*
						 * Here is the algorithm for the totals in the detail case.
						 *
						 * If the memberSetSibling is in memberSetTotal then we might have a totals
						 * situation - but other than that is OK.
						 */
						if (memberSetSibling.isAncestor(memberSetTotal))
						{
							// Ensure that we are not the parent of the total.
							if (memberSetSibling.getParent() != memberSetTotal)
							{
								// If we already found a sibling it is an internal error.
								if (detailSiblingBaseSet != null)
								{
									// A second qualifying detail sibling is an internal error, so
									// the result is always unique.
									totalValueSet.throwInternalError("detailSiblingBaseSet number > 1");
								}
								detailSiblingBaseSet = potentialDetailSiblingBaseSet;
								// The break leaves only the inner loop; the remaining sibling
								// member sets are still checked, which is how a second match gets
								// detected.
								break;
							}
						}
					}
				}
			}
		}

		return detailSiblingBaseSet;
	}
}
