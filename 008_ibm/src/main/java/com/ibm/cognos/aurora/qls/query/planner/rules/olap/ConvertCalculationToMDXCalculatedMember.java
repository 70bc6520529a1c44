package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.QueryHierarchyOLAP;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberDefinition;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberReference;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXQuery;
import com.ibm.cognos.aurora.qls.query.queryspec.Calculation;
import com.ibm.cognos.aurora.qls.query.queryspec.Count;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionNode;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;

import java.util.HashMap;
import java.util.Map;

/**
 * Rule that converts a calculation to an MDX calculated member. Extends the CreateMDXCalculatedMember rule.
 * 
 */
public class ConvertCalculationToMDXCalculatedMember extends CreateMDXCalculatedMember
{	
	public ConvertCalculationToMDXCalculatedMember() 
	{
		super();
		// name of the rule
		mName = "Convert a Calculation to an MDXCalculatedMember.";
		// pass in which the rule is to execute
		mPassNumbers = new int[] { 2 };
		// node types for this rule firing
		mTypes = new int[] { QueryNodeTypeEnum.COUNT };
		// top down rule
		mMode = AbstractRule.Mode.TOP_DOWN;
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
		// runs the conditions of the parent rule first
		if(!super.passesNodeCondition(node, environment)) return false;
		XQETrace trace = environment.getTrace();		               
		traceNodeCondition(true, "Calculation selection needs to be converted to a MDXCalculatedMember.", trace);
		return true;
	}
	
	/**
	 * Assumes the node is a Calculation under an ancestor of type 2000 that is an MDXQuery; the
	 * casts fail otherwise.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		Calculation calculation = (Calculation)node;
		IXQEQueryNode mdxQuery = node.getAncestorOfType(QueryNodeTypeEnum.MDX_QUERY);
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// the MDXCalculatedMemberReference encapsulates the definition
		MDXCalculatedMemberReference calcMemberRef = createCalculatedMember(nodeFactory, ((QueryHierarchyOLAP)calculation.getHierarchy()).getOLAPHierarchy(), (MDXQuery)mdxQuery);

		// the definition of the calculated member has to be part of the AST. Add it as the first child of the query
		MDXCalculatedMemberDefinition calcMemberDef = calcMemberRef.getDefinition();
		// Index 0 places the definition ahead of the query's existing children, so it precedes
		// anything that references the member.
		mdxQuery.addChild(calcMemberDef, 0);
		
		if(calculation.getHierarchy() instanceof QueryHierarchyOLAP)
		{	
			// set the context metadata on the calcMemberDefinition
			IXQEQueryNode querySpecNode = node.getAncestorOfType(0);
			IOlapHierarchy physicalHierarchy = ((QueryHierarchyOLAP)calculation.getHierarchy()).getOLAPHierarchy();
			calcMemberDef.setHierarchy(physicalHierarchy);
			calcMemberDef.setPrefix("");
			// The empty prefix and the calculation's unique name must be set before
			// generateUniqueName, which derives the member's unique name from them.
			calcMemberDef.setName(calculation.getUniqueName());
			
			calcMemberDef.generateUniqueName();
		    // store the mapping in the querySpecNode as a property
			@SuppressWarnings("unchecked")
			Map<String, ICalculation> calculationNameMap = (Map<String, ICalculation>) querySpecNode.getPropertyValue("calculationMappings");
			if(calculationNameMap == null)
			{
				calculationNameMap = new HashMap<String, ICalculation>();
				querySpecNode.setPropertyValue("calculationMappings", calculationNameMap);
			}
		    // The key is the generated member name, so two calculations producing the same name
		    // overwrite each other's entry.
		    calculationNameMap.put(calcMemberDef.getUniqueName(), calculation);
		}
		else
		{
			// only OLAP hierarchies are supported as context
			throw new QLSRuntimeException(QLSMessageKeys.EXE_UnsupportedDrillContext);
		}
		
		// create MDX calculation based on the underlying children of the ICalculation
		createMDXCalculation(nodeFactory, calculation, calcMemberDef);
		
		// extract calculation from the tree after the metadata have been created.
		calculation.extract();
	}
	
	/**
	 * Only Count calculations are handled; any other ICalculation fails the cast after the count
	 * node has already been added.
	 */
	private void createMDXCalculation(XQENodeFactory nodeFactory, ICalculation calculation, MDXCalculatedMemberDefinition calcMemberDef) 
	{
		// the calculation is expected to be a count; it becomes an MDX count node under the calculated member definition
		IXQEQueryNode mdxCountNode = nodeFactory.createNode(QueryNodeTypeEnum.MDX_COUNT);
		calcMemberDef.addChild(mdxCountNode, 0);
		
		Count count = (Count)calculation;
		
		// move the actions under the count node.
		for(ISelectionAction selectionAction : count.getSelection().getSelectionActions())
		{
			((SelectionActionNode)selectionAction).move(mdxCountNode);
		}
		
		((SelectionSpecification)count.getSelection()).detach();
	}
	
	
}
