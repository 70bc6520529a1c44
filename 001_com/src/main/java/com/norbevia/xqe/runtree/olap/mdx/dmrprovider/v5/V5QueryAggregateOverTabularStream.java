package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * This represents a special case of V5QueryOverTabularStream that fetches aggregates,
 * adding a filter per hierarchy for the aggregate members.
 *
 */
public class V5QueryAggregateOverTabularStream extends V5QueryOverTabularStream {

    private List<List<IMember>> aggregateMemberExpressions;
	
	public V5QueryAggregateOverTabularStream(DMRCube cCube,
			String index, String theQueryName) {
		super(cCube, DMRUtilities.SubqueryType.FETCH_CELL_VALUES_FIRST_LAST_AGGREGATE, index,
				theQueryName);		
	}
	
	/**
	 * this will add an additional where clause per member level:
	 * (    ((  [Time by Day Level] = 184) and ([Time Level] = 3018) )
		  OR  ( ([TimeLevel] = 3019) ) )
	 * @param aggrMemExpressions
	 */
    public void setAggregateMemberToOrExpressions(List<List<IMember>> aggrMemExpressions) {
        // Each inner list holds the members of one hierarchy. The outer list must be set before
        // generateFilters runs, because it is iterated without a null check.
        aggregateMemberExpressions = aggrMemExpressions;
    }
    
    @Override
	protected void generateFilters(IXQEQueryNode query, PlanningEnvironment planningEnv,
			XQENodeFactory nodeFactory) {

		// Let V5QueryOverTabularStream generate all the other filters.
		super.generateFilters(query, planningEnv, nodeFactory);
	
		// only for aggregate queries, we need to generate a filter per
		// hierarchy.
		generateFiltersPerHierarchy(query, aggregateMemberExpressions,
				planningEnv, nodeFactory);
	}

    /**
     * Generate the filter expression per hierarchy.
     * @param query
     * @param perHierarchyMemberList
     * @param planningEnv
     * @param nodeFactory
     */
	private static void generateFiltersPerHierarchy(IXQEQueryNode query,
			List<List<IMember>> perHierarchyMemberList,
			PlanningEnvironment planningEnv, XQENodeFactory nodeFactory) {
		// Process per hierarchy member list.
		for (List<IMember> membersPerHierarchy : perHierarchyMemberList) {
			// This will contain the generated filter for this hierarchy.
			IXQEQueryNode filterExpr = null;

			// First generate an OR filter for all the members in the current
			// hierarchy.
			for (IMember member : membersPerHierarchy) {
				// First generate the filters for this current member.
				IXQEQueryNode memberFilterExpression = createFilterExpressionForMember(
						member, planningEnv);

				// If this is the first time around, use this as the
				// filterExpr.
				if (filterExpr == null) {
					filterExpr = memberFilterExpression;
				} else {
					// Create a OR V5LogicalExpression and add the current
					// filterExpr
					// and the newly generated V5LogicalExpression as the 2
					// children.
					V5LogicalExpression orExpr = (V5LogicalExpression) nodeFactory
							.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
					// Subtype 1 makes this logical node an OR; the AND chain in
					// createFilterExpressionForMember uses subtype 0.
					orExpr.setSubType(V5LogicalExpression.SUBTYPE_OR);
					orExpr.addChild(filterExpr);
					orExpr.addChild(memberFilterExpression);

					// Set the new expression to the filterExpr.
					filterExpr = orExpr;
				}
			}

			// Just to be safe, if the filter expr was null.
			if (filterExpr == null) {
				// An empty member list for one hierarchy adds no filter for it; the
				// hierarchies that follow it are still processed.
				continue;
			}

			// Create a V5DetailFilter as the root filter and add this
			// filterExpr to the detail filter,
			// then add this detail filter to the query.
			V5DetailFilter rootFilter = (V5DetailFilter) nodeFactory
					.createNode(V5NodeTypeEnum.DETAILFILTER);
			rootFilter.addChild(filterExpr);
			
			query.addChild(rootFilter);
		} // end for (each per hierarchy member list)
	}
	
	/**
	 * Builds an AND of one filter per member on the path from just below level 0 down to the given
	 * member, for example ((L1 AND L2) AND L3). Returns null when the member itself is at level 0.
	 */
	private static IXQEQueryNode createFilterExpressionForMember(IMember member,
			PlanningEnvironment planEnv) {

		// Create an AND V5LogicalExpression that would hold all the filters
		// generated for each member from the member root (level 0) down to
		// this current member.
		XQENodeFactory nodeFactory = planEnv.getNodeFactory();
		IDataSourceCapabilities providerCapabilities = ProviderCapabilites
				.getInstance().getOrAddProviderCapabilities("DMR");
		
		// Here we need to go up the member's hierarchy and build a list of
		// members.
		// Stop at the first unique level in the hierarchy.
		List<IMember> ancestors = new ArrayList<IMember>();
		// With unique-level support, which is on unless the capability says otherwise, the walk
		// stops at the first unique level, because a member there identifies its path by itself.
		// Without it, every level above 0 is constrained.
		if (providerCapabilities.getBooleanValue(
				"enableUniqueLevelSupport", true)){
			while (member.getLevel().getIndex() != 0) {
				// Inserting at the front keeps the list ordered from the root down, so the AND
				// chain goes from top to bottom.
				ancestors.add(0, member);
				if (member.getLevel().isUnique()) {
					break;
				}
				member = member.getParent();
			}
		}
		else {
			while (member.getLevel().getIndex() != 0) {
				ancestors.add(0, member);
				member = member.getParent();
			}
		}

		// This is the AND V5LogicalExpression.
		IXQEQueryNode aFilter = null;

		// Process all the members (from the member root down to this current one).
		for (int i = 0; i < ancestors.size(); i++) {
			IXQEQueryNode filterExpression = DMRUtilities.createFilterForMember(planEnv,
					ancestors.get(i));

			// If this is the first time process a member, just use the generated
			// filterExpression as the AND V5LogicalExpression.
			if (aFilter == null) {
				aFilter = filterExpression;
			} else {
				// Create an AND V5LogicalExpression and make the current AND
				// expression the first
				// child, and make the new filterExpression the child of the new
				// AND.
				V5LogicalExpression andExpr = (V5LogicalExpression) nodeFactory
						.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
				andExpr.setSubType(V5LogicalExpression.SUBTYPE_AND);
				andExpr.addChild(aFilter);
				andExpr.addChild(filterExpression);

				// And make this new AND V5LogicalExpression the aFilter to
				// continue processing.
				aFilter = andExpr;
			}
		}

		return aFilter;
	}
}
