package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.ECountType;
import com.ibm.cognos.aurora.api.model.EDirectionType;
import com.ibm.cognos.aurora.api.model.ETiesType;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilterByData;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTopBottomFunction;
import com.ibm.cognos.aurora.qls.query.queryspec.FilterByData;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Converts a FilterByData default implementation AST into an MDX AST. Constructing a topcount/bottomcount function with the
 * supported arguments.
 * 
 */
public class ConvertFilterByDataTopBottomCalculation extends ContextDependentRule
{
	/**
	 * default constructor, sets basic properties of this rule and how it is be triggered.
	 */
	public ConvertFilterByDataTopBottomCalculation()
	{
		super();
		// name of the rule
		mName = "Replace FilterByData with the top/bottom count function.";
		// pass in which the rule is to execute
		mPassNumbers = new int[] { 4 };
		// node types for this rule firing
		mTypes = new int[] { QueryNodeTypeEnum.FILTER_BY_DATA };
	}
	
	/**
	 * Executes the node firing condition for this rule, after the conditions of the parent rule.
	 * 
	 * @param node -> node firing against
	 * @param environment -> holds context information
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		boolean superPass = super.passesNodeCondition(node, environment);
		if(!superPass)
		{
			return false;
		}
		
		IFilterByData filterByData = (IFilterByData)node;
		
		// A missing direction is an internal error; tie handling other than the default is
		// rejected before apply runs.
		if(filterByData.getDirection() == null)
		{
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalError);
		}
		
		ETiesType tiesType = filterByData.getTiesType();
		if(tiesType ==  ETiesType.Exclude || tiesType == ETiesType.Include)
		{
			throw new QLSRuntimeException(CoreMessageKeys.GEN_NotYetSupported, filterByData.getTiesType().toString());
		}
		
		traceNodeCondition(true, "The FilterByData set action needs to be converted to an MDX Filter.", environment.getTrace());
		return true;
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		FilterByData filterByDataNode = (FilterByData)node;
		
		// get the parameters that need to be specified for the TopCount/BottomCount
		EDirectionType direction = filterByDataNode.getDirection();
		ECountType countType = filterByDataNode.getCountType();
		
		// the main Top/Bottom function that we will construct
		MDXTopBottomFunction mdxTopBottom = (MDXTopBottomFunction)nodeFactory.createNode(QueryNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
		
		// construct the top/bottom type based on the arguments
		switch (direction) {
		case Top:
			switch(countType){
			case Number:
				// Operator codes are 1 to 3 for Top and 4 to 6 for Bottom, in the order number,
				// cumulative, percentage.
				mdxTopBottom.setOperatorType(MDXTopBottomFunction.TOPCOUNT);
				break;
			case Percentage:
				mdxTopBottom.setOperatorType(MDXTopBottomFunction.TOPPERCENT);
				break;
			case Cumulative:
				mdxTopBottom.setOperatorType(MDXTopBottomFunction.TOPSUM);
				break;
			default:
				throw new UnsupportedOperationException();
		
			}
			break;
		case Bottom:
			switch(countType){
			case Number:
				mdxTopBottom.setOperatorType(MDXTopBottomFunction.BOTTOMCOUNT);
				break;
			case Percentage:
				mdxTopBottom.setOperatorType(MDXTopBottomFunction.BOTTOMPERCENT);
				break;
			case Cumulative:
				mdxTopBottom.setOperatorType(MDXTopBottomFunction.BOTTOMSUM);
				break;
			default:
				throw new UnsupportedOperationException();
		
			}
			break;
		default:
			throw new UnsupportedOperationException();
		}
		
		// insert a numeric constant for the count or percentage constant
		MDXNumericConstant countConstant = (MDXNumericConstant)nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT);
		// The constant holds either a member count or a percentage, depending on the count type.
		countConstant.setConstantValue(filterByDataNode.getCount());
	
		// create an MDX intersect node holding copies of the other nodes of the set specification
		IXQEQueryNode mdxIntersect = nodeFactory.createNode(QueryNodeTypeEnum.MDX_INTERSECT);
		
		IXQEQueryNode setSpecification = getSpec(filterByDataNode);
		// Copies are taken before wrapping, since wrapping changes the tree around the filter
		// node.
		for(IXQEQueryNode specificationNode : setSpecification.getChildren()){
		
			// exclude intersecting filterByData with the node itself.
			if(specificationNode != filterByDataNode){
				IXQEQueryNode copy = nodeFactory.deepCopyNode(specificationNode);
				mdxIntersect.addChild(copy);
			}
		}
		
		// Wrap the set specification with the top/bottom function node.
		wrapSetsOrSelections(filterByDataNode, mdxTopBottom, nodeFactory);
		
		// The count will always be the second child.
		mdxTopBottom.addChild(countConstant, 1);
		
		// construct the context tuple:
		mdxTopBottom.addChild(constructContextTuple(filterByDataNode, nodeFactory), 2);
		
		// the mdx intersect becomes the parent of the top bottom function.
		mdxTopBottom.insertParent(mdxIntersect);
	}
}
