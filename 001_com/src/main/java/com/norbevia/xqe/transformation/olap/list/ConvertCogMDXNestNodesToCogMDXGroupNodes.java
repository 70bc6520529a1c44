package com.norbevia.xqe.transformation.olap.list;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * Convert CogMDXNest nodes to CogMDXGroup nodes.  This transformation
 * is only applied to CogMDXNest nodes that are not nested under another
 * CogMDXNest node.  If the CogMDXNest node projects only a set of calculated
 * members and a descendant CogMDXNest node projects a set of calculated
 * members from the same hierarchy, the query is reported as unsupported.
 *
 */
public final class ConvertCogMDXNestNodesToCogMDXGroupNodes extends Transformation {

	/**
	 * Basic constructor that sets up the name, pass and type for this
	 * transformation.
	 */
	public ConvertCogMDXNestNodesToCogMDXGroupNodes() {
		mName = "Convert CogMDXNest Nodes To CogMDXGroup Nodes.";
		// Runs in pass 12, after the pass 11 context shielding transformations have rewritten
		// nested CogMDXNest operands.
		mPassNumbers = new int[] { 12 };
		// Node type 1026 is the CogMDXNest type, the same code used for the ancestor and
		// descendant lookups below.
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_NEST };
	}

	/**
	 * Create a CogMDXGroup and replace the current CogMDXNest node with it.
	 * 
	 * @param node
	 *            The subject query node.
	 * @param environment
	 *            A transformation environment where planning controls are
	 *            stored.
	 */
	public void apply(final IXQEQueryNode node,
			final PlanningEnvironment environment) {
		
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		CogMDXNest cogMDXNest = (CogMDXNest)node;
		// Type 1027 is the CogMDXGroup type; the lookup for the outer group node in
		// SetCogMDXNestContextUsingNamedSet uses the same code.
		CogMDXGroup cogMDXGroup = (CogMDXGroup)nodeFactory
				.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
		cogMDXGroup.setPropertyValue("refDataItem", 
				cogMDXNest.getPropertyValue("refDataItem"));
		cogMDXGroup.setRSAPIDataItemList(cogMDXNest.getRSAPIDataItemList());
		cogMDXGroup.setRSAPIEdgeRowset(cogMDXNest.getRSAPIEdgeRowset());
		cogMDXGroup.setDataItemIndexesProjectingSameSet(
				cogMDXNest.getDataItemIndexesProjectingSameSet());
		// The depth property is copied only when present, so the group never receives an explicit
		// null value for it.
		String propName = "nestingDepthOfContextForProperty";
		if (cogMDXNest.getPropertyValue(propName) != null) {
			cogMDXGroup.setPropertyValue(
					propName, 
					cogMDXNest.getPropertyValue(propName));
		}
		cogMDXGroup.setContextNames(cogMDXNest.getContextNames());

        // Summary references must be moved to the group while the nest is still attached, before
        // the exchange below removes it from the tree.
        CogMDXReportSummary.updateRefSummary(cogMDXNest, cogMDXGroup);	
        // The nest's children go with it into the group, which is why only properties and RSAPI
        // data are copied above.
        cogMDXNest.getParent().exchangeChildNode(cogMDXNest, cogMDXGroup, true);
	}

	/**
	 * Check whether the target CogMDXNest node can be converted.
	 * 
	 * @param node
	 *            The subject query node.
	 * @param environment
	 *            A transformation environment where planning controls are
	 *            stored.
	 * @return Returns true if the target CogMDXNest node can be converted.
	 */
	public boolean passesNodeCondition(final IXQEQueryNode node,
			final PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// Only the outermost nest is converted, so inner nests are still present when the outer
		// node's descendants are inspected.
		if (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST) 
				!= null) {
			traceNodeCondition(false, "The CogMDXNest node is a descendant"
					+ " of another CogMDXNest node which must be converted to a"
					+ " CogMDXGroup node before this transformation can be"
					+ " applied.", trace);
			return false;
		}
		
		// The flag passed as false is taken as-is from the call; an empty result means there are
		// no inner nests to conflict with.
		IXQEQueryNode[] descendatNests = node.getDescendantsOfType(
				OLAPNodeTypeEnum.COGMDX_NEST, false);
		// With no inner nest, the operand and measures checks below are skipped and the node
		// converts unconditionally.
		if (descendatNests.length == 0) {
			traceNodeCondition(true, "A single CogMDXNest node is equivalent to"
					+ " a CogMDXGroup node.", trace);
			return true;
		}
			
		// the operands must be valid
		boolean areOperandsValid = ((CogMDXNest)node).validateChildCategories();
		if (!areOperandsValid) {
			traceNodeCondition(false, "The operands of the CogMDXNest node are"
					+ " invalid.", trace);
			return false;
		}
			
		// make sure the measures dimension is not projected
		MDXHierInfo hierInfo = ((CogMDXNest)node).getHierarchyInfo();
		// Only projected hierarchy 0 is tested, and only if at least one hierarchy is projected.
		if ((hierInfo.getNumProjectedHierarchies() > 0)
				&& (hierInfo.getProjectedHierarchy(0).getDimension()
						.isMeasuresDimension())) {
			traceNodeCondition(false, "The CogMDXNest node projects the" +
					" measure dimension.", trace);
			return false;
		}
		
		// check whether the node projects only a set of calculated members
		AbstractMDXSet projset = (AbstractMDXSet)node.getChild(0);
		MDXLevelInfo levelInfo = projset.getLevelInfo();
		// The hierarchy is read before calculation levels are removed, so it still reflects the
		// operand as projected.
		IHierarchy hierarchy = levelInfo.getHierarchyInfo()
				.getProjectedHierarchy(0);
		
		// ignore the calculation levels
		levelInfo.removeCalculationLevels();
		
		// All three must hold: after calculation levels are dropped no real level is left, and the
		// set projects calculated members only.
		if ((!levelInfo.projectsLevels())
				&& (projset.projectsCalculatedMember())
				&& (!projset.projectsNonCalculatedMember())) {
			// check to see if any of the descendents project the same
			// calculated member hierarchy
			for (IXQEQueryNode descendatNest : descendatNests) {
				AbstractMDXSet nestedProjset = (AbstractMDXSet)descendatNest
						.getChild(0);
				// A conflict needs an inner set that also projects only calculated members and
				// includes the same hierarchy; mixed inner sets are allowed.
				if (nestedProjset.projectsCalculatedMember()
						&& !nestedProjset.projectsNonCalculatedMember() 
						&& nestedProjset.getHierarchyInfo().projectsHierarchy(
								hierarchy)) {
					
					// yes so throw an exception
					String dataItem1 = ((CogMDXNest)node)
							.getRefDataItemProperty();
					String dataItem2 = ((CogMDXNest)descendatNest)
							.getRefDataItemProperty();
					
					// Type 1002 is the MDXQuery ancestor, which supplies the query name for the
					// error message.
					MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(
							OLAPNodeTypeEnum.MDX_QUERY);
					
					// This throws instead of returning false, so the whole query fails rather than
					// leaving the nest unconverted.
					throw new XQEOlapUnsupportedQueryException(
							XQEMessageKeys.PLN_UnsupportedNonMeasureCalcDetailColumns,
								mdxQuery.getV5NameProperty(), 
								hierarchy.getCaption(),
								dataItem1, 
								dataItem2);
				}
			}
		}
		traceNodeCondition(true, "The transformation can be applied to this"
				+ " node.", trace);
		
		return true;
	}
}
