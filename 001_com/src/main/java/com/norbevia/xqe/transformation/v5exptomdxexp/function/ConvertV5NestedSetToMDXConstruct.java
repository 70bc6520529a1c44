package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberAnalyticFunction;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the implementation of the V5/V1 Nested Set function to the MDX Generate function.
 * <p>
 * The V5NestedSet function must have exactly two arguments, and at least one of them must project
 * a single hierarchy.
 * </p>
 */
public final class ConvertV5NestedSetToMDXConstruct extends AbstractV5ToCogMDXTransformation {

	/**
	 * Constructor.
	 */
	public ConvertV5NestedSetToMDXConstruct() {
		// The name is left as a placeholder title; only the pass number and node type below
		// control when this runs.
		mName = "Put the transformation title here.";

		mPassNumbers = new int[]{3};
		// Runs only in pass 3 and only on nodes of type 201087, the same type that
		// validateNestedSetUsage accepts as a nesting parent.
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN};
	}

	/**
	 * Converts the V5NestedSet expression into a MDX Generate expression 
	 * @param node the V5NestedSet node.
	 *
	 * @param environment the environment containing important information
	 *          regarding the current transformation.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// Generate with "all" set keeps duplicate tuples produced by different members of the
		// first set.
		MDXGenerate mdxGenerate = (MDXGenerate)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
		mdxGenerate.setAll(true);
		// The exchange moves the V5 node's two children onto the Generate node, so child 0 and 1
		// below are the original arguments; casting them relies on passesNodeCondition having
		// checked their categories.
		node.getParent().exchangeChildNode(node, mdxGenerate, true);

		MDXHierInfo hierInfoChild1 = ((AbstractMDXSet)mdxGenerate.getChild(0)).getHierarchyInfo();
		MDXHierInfo hierInfoChild2 = ((AbstractMDXSet)mdxGenerate.getChild(1)).getHierarchyInfo();

		// Without overlapping hierarchies, cross join the second set with the current members of the first set's hierarchies
		if (!hierInfoChild1.projectedHierarchiesOverlap(hierInfoChild2)) {
			MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
			// The crossjoin takes the second argument as a child, then the current-member tuple is
			// put at index 0 so it comes first in each result tuple.
			mdxGenerate.getChild(1).insertParent(mdxCrossjoin);
			MDXSet mdxSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
			mdxCrossjoin.addChild(mdxSet, 0);
			MDXTuple mdxTuple = (MDXTuple)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
			mdxSet.addChild(mdxTuple, 0);
			// One CurrentMember per projected hierarchy of the first set; with two hierarchies the
			// tuple has two entries.
			for (int idx = 0; idx <  hierInfoChild1.getNumProjectedHierarchies(); idx++) {
				IHierarchy hierarchy = hierInfoChild1.getProjectedHierarchy(idx);
				MDXCurrentMember mdxCurrentMember = (MDXCurrentMember)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
				mdxTuple.addChild(mdxCurrentMember);
				BaseHierarchy baseHierarchy = (BaseHierarchy)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
				mdxCurrentMember.addChild(baseHierarchy);
				baseHierarchy.bind(hierarchy);
			}
		}
	}

	/**
	 * Verifies whether the V5 NestedSet function can be converted into a MDX Generate expression.
	 *
	 * @param node the V5 NestedSet expression.
	 * @param environment the environment containing important information
	 *          regarding the current transformation.
	 *
	 * @return true if the V5NestedSet function can be converted into a MDX Generate expression
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		// Assume wrong.
		boolean status = false ;
		
		// Usage is checked only when the plan root is of type 101002; elsewhere any parent is
		// accepted.
		if (environment.getRoot().getType() == V5NodeTypeEnum.QUERYSET) {
			validateNestedSetUsage(node);
		}
		if (node.getNumberChildren() == 2) {
			IXQEQueryNode child1 = node.getChild(0);
			IXQEQueryNode child2 = node.getChild(1);
			// Both arguments must fall in one of the four set, member or level categories checked
			// here before being cast to AbstractMDXSet.
			if ((child1.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) || child1.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) || child1.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) || child1.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) &&
					(child2.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) || child2.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) || child2.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) || child2.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY))) {
				MDXHierInfo hierInfoChild1 = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
				MDXHierInfo hierInfoChild2 = ((AbstractMDXSet)node.getChild(1)).getHierarchyInfo();
				// Passing needs only one side to project a single hierarchy; the other side may
				// project several.
				if ((hierInfoChild1.getNumProjectedHierarchies() == 1) || (hierInfoChild2.getNumProjectedHierarchies() == 1)) {
					status = true;
					traceNodeCondition(status,"The both involved set expressions are valid MDX set expression.", trace);
				}
			}
		}
		if (!status) {
			traceNodeCondition(status,"At least one of the set expression is still not a valid MDX set expression.", trace);
		}

		return status;
	}
	
	/**
	 * Throws XQEOlapUnsupportedQueryException unless the parent is another nested set, or a within
	 * clause of type 0 under a member analytic function of sub type 14.
	 */
	private void validateNestedSetUsage(IXQEQueryNode node) {

		boolean isValid = true;

		IXQEQueryNode parent = node.getParent();
		V5ValueSet valueSet = (V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
		String dataItem = null;
		// The data item name is used only in the error message; the value set reference wins over
		// the data item reference.
		if ((valueSet != null) && (valueSet.getRefDataItemProperty() != null)) {
			dataItem = valueSet.getRefDataItemProperty() ;
		} else {
			V5DataItemRef dataItemRef = (V5DataItemRef)node.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
			if((dataItemRef != null) && (dataItemRef.getDataItemRefProperty() != null)) {
				dataItem = dataItemRef.getDataItemRefProperty() ;
			} else {
				node.throwInternalError("dataItem == null");
			}	
		}
		// Assumes an MDXQuery ancestor exists; a missing one fails on the next line.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		String queryName = mdxQuery.getRefQueryProperty();

		// A nested set is valid inside another nested set, or inside a within clause of type 0
		// belonging to a member analytic function of sub type 14
		if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN) {
			isValid = true;
		} else if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) {
			V5AggregateWithinClause v5AggregateWithinClause = (V5AggregateWithinClause)parent;
			if (v5AggregateWithinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_SET) {
				if (parent.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN) {
					V5MemberAnalyticFunction v5FunctionNode = (V5MemberAnalyticFunction)parent.getParent();
					if (v5FunctionNode.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_RANK) {
						isValid = true;
					} else {
						isValid = false;
					}
				} else {
					isValid = false;
				}
			} else {
				isValid = false;
			}
		} else {
			isValid = false;
		}

		if (isValid == false) {
			List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
			messageContext.add(node);
			XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_InvalidUseOfNestedSet, dataItem, queryName, messageContext);
			throw new XQEOlapUnsupportedQueryException(message);
		}
	}

}
