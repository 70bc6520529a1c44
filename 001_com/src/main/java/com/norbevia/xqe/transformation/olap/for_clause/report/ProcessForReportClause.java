package com.norbevia.xqe.transformation.olap.for_clause.report;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeForClause;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This transformation handles the processing of the report for clause
 */
final public class ProcessForReportClause extends Transformation
{
	/**
	 * Constructor specifies the pass and type.
	 */
	public ProcessForReportClause()
	{
		mName = "Process For Report Clause.";
		mPassNumbers = new int[] {13};
		mTypes = new int[] {OLAPNodeTypeEnum.TNODE_FOR_CLAUSE};
	}

	/**
	 * When applying this transformation, the node is replaced with a named set of the cross-
	 * join of the non-measure sets in the query, or with the current measure if there are none.
	 */
	@Override
	public void apply(IXQEQueryNode aNode,
			          PlanningEnvironment aPlanningEnv)
	{
		IXQENodeFactory nf = aPlanningEnv.getNodeFactory();
		MDXQuery query = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		MDXEdge[] edges = query.getEdges();

		// Generate the cross-join set for all of the non-Measure report sets.
		List<MDXEdge> nonMeasureReportSets = new ArrayList<MDXEdge>();
		for (int i = 0; i < edges.length; i++)
		{
			edges[i].throwOnInvalidChildCategories();
			MDXHierInfo hierInfo = edges[i].getHierarchyInfo();
			if (hierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0)
			{
				nonMeasureReportSets.add(edges[i]);
			}
		}

		// Create the cross join of all the report sets
		IXQEQueryNode mdxCrossjoin = null;
		// With no non-measure sets, the for report clause reduces to the current measure, and none
		// of the crossjoin handling below applies.
		if (nonMeasureReportSets.size() == 0)
		{
			IHierarchy measuresHier = query.getMeasuresHierarchy();
			IXQEQueryNode replacement = MDXBuilder.buildMDXCurrentMemberExpr(nf, measuresHier);
			aNode.getParent().exchangeChildNode(aNode, replacement);
			return;
		}

		for (Iterator<MDXEdge> iter = nonMeasureReportSets.iterator(); iter.hasNext();)
		{
			MDXEdge edge = iter.next();
			IXQEQueryNode ob = edge.getChild(0);
			if (mdxCrossjoin == null)
			{
				// The first edge set is copied as the seed; each later edge wraps what has been
				// built so far in a new crossjoin, as in Crossjoin(Crossjoin(A, B), C).
				mdxCrossjoin = nf.deepCopyNode(ob);
			}
			else
			{
				// crossjoin the sets gathered so far with the next edge set.
				IXQEQueryNode cr2 = nf.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
				cr2.addChild(mdxCrossjoin);
				cr2.addChild(nf.deepCopyNode(ob));
				mdxCrossjoin = cr2;
			}
		}

		// Wrap the for report set in a named set
		AbstractMDXSet set = (AbstractMDXSet)mdxCrossjoin;
		// The whole crossjoin becomes the body of a named set, and the reference to it takes the
		// for clause's place.
		MDXNamedSetReference replacement = MDXBuilder.buildMDXNamedSet(nf, query, "", set);
		aNode.getParent().exchangeChildNode(aNode, replacement);

		//replace all nested sets on breaks
		IXQEQueryNode[] cogMDXGroupNodes = mdxCrossjoin.getDescendantsOfType(
				OLAPNodeTypeEnum.COGMDX_GROUP, true);
		for (int i = 0; i < cogMDXGroupNodes.length; i++)
		{
			CogMDXGroup group = (CogMDXGroup) cogMDXGroupNodes[i];
			group.throwOnInvalidChildCategories();

			// Same group rewrite as ProcessForClause, except that no correlated context is
			// intersected in, because a report clause has no group items.
			if (group.getNumberChildren() == 2)
			{
				group.setProjectDetailsOnly();
			}
			if (group.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) == null)
			{
				group.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
			}

			AbstractMDXSet groupSet = (AbstractMDXSet) group.getChild(0);
			IXQEQueryNode[] membersNodes = groupSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_MEMBERS, true);
			for (int j = 0; j < membersNodes.length; j++)
			{
				MDXHierInfo hierInfo = ((MDXMembers)membersNodes[j]).getHierarchyInfo();
				MDXHierInfo contextHierInfo = ((MDXMembers)membersNodes[j]).getContextHierarchyInfo();
				if (hierInfo.projectedHierarchiesOverlap(contextHierInfo) == false)
				{
					((MDXMembers ) membersNodes[j]).flagContextIndependent();
				}
			}
		}

		// Add TNodeRemoveNonDetailSets
		IXQEQueryNode transNode = nf.createNode(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
		// Inserted above the crossjoin, inside the named set, after the group rewrite is done.
		mdxCrossjoin.insertParent(transNode);
	
		aPlanningEnv.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
	}

	/*
	 * Implementation of the interface.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode,
			                           PlanningEnvironment aPlanningEnv)
	{
		XQETrace trace = aPlanningEnv.getTrace();

		TNodeForClause body = (TNodeForClause) aNode;

		// Check the condition.
		String forType = body.getForType();
		// Only forReport clauses are handled here; the other for types go to ProcessForClause.
		if (!forType.equals("forReport"))
		{
			traceNodeCondition(false,
					"The target TNodeForClause node is not of type TNodeForClause.FOR_REPORT.",
					trace);
			return false;
		}

		// Make sure there is an MDXQuery node ancestor.
		MDXQuery query = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (query == null)
		{
			traceNodeCondition(false,
					"The target TNodeForClause node is not a descendant of an MDXQuery node.",
					trace);
			return false;
		}

		traceNodeCondition(true,
				"The transformation can be applied to the target TNodeForClause node.",
				trace);
		return true;
	}
}
