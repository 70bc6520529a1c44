package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;

public class ConvertContextInExpressionToMeasure extends OLAPQueryRule
{
	/**
	 * default constructor initializing the rule properties
	 */
	public ConvertContextInExpressionToMeasure()
	{
		// name of the rule
		mName = "Convert a member in context to an MDX measure";
		// pass in which the rule is to execute
		mPassNumbers = new int[] { 1 };
		// node types for this rule firing
		mTypes = new int[] { QueryNodeTypeEnum.SET_FUNCTION };
	}
	
	/**
	 * Executes the node firing condition for this rule. Overwrites the execution
	 * of general condition checks with execution of specific tests for this particular rule.
	 * 
	 * @param node -> node firing against
	 * @param environment -> holds context information
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		
		if (!hasOLAPDataSource(node))
		{
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}
		
		// A context array that is present but empty still passes this check; apply then rejects it
		// because it requires exactly one member.
		IMember[] contextMembers = ((ISetFunction) node).getContext();
		if(contextMembers == null)
		{
			//context is null, no need to continue processing this rule
			traceNodeCondition(false, "Node has no context member", trace);
			return false;
		}
		
		// An existing BaseMember child means the rule already ran on this node; the check stops it
		// firing again.
		IXQEQueryNode baseMember = node.getFirstChildByType(QueryNodeTypeEnum.MDX_BASE_MEMBER);
		// member has been already set.
		if(baseMember != null)
		{
			traceNodeCondition(false, "The baseMember has already been created.", trace);
			return false;
		}
		
		traceNodeCondition(true, "The node has member in context.", trace);
		return true;
	}

	/**
	 * Applies the logic of adding explicit measure when the member in context has been added to the AST.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		ISetFunction setFunction = (ISetFunction)node;
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// for the moment only one member in context is supported
		if(setFunction.getContext() != null && setFunction.getContext().length == 1)
		{
			IMember[]  members = setFunction.getContext();
			
			// set the explicit MDX measure in place of the context member.
			for(IMember member : members)
			{
				BaseMember baseMember = (BaseMember)nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
				baseMember.setMemberUniqueName(member.getUniqueName());
				// The member is flagged as a measure when its hierarchy is the values hierarchy.
				baseMember.setMeasure(member.getHierarchy().isValues());
				node.addChild(baseMember);
			}
		}
		else
		{
			// we should not end up here
			throw new UnsupportedOperationException();
		}
	}
}
