/*
 * Wraps a top/bottom, filter or order node that sits inside a calculated member definition with a
 * new Generate node whose first operand is a context set. The context set is needed when members
 * in the node's value expression come from a hierarchy that shares its dimension with another
 * hierarchy on a query edge. passesNodeCondition and getContextSet both build the same
 * hierarchy-to-member map through getContextMemberMap. That method picks the operand with
 * getValueExpressionChild and skips members already in context. It then keeps each pair where an
 * edge projects the sibling hierarchy but not the member's own. apply rebuilds that map itself and
 * does not repeat the other condition checks.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* This Transformation is to add a parent MDXGenerate to a value expression
* node if needed.
* 
* The members of the value expression whose hierarchy is not in context but
* shares its dimension with another hierarchy projected on an edge are put
* into a context set (CurrentMember of the edge hierarchy, member), which
* becomes the first child of the new MDXGenerate node. This keeps autoexists
* from affecting the set.
*/
public final class CreateGenerateSetForValueExpression 
	extends
		YukonTransformation
{

	// node types this transformation applies to
	private int[] checkValueExpressions = 
		{OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_ORDER};

	
	public CreateGenerateSetForValueExpression () 
	{
		mName = "Add Multiple Hierarchy Implicit Member To Context.";
		mPassNumbers = new int[] { 44 };
		// mTypes refers to the same array as checkValueExpressions, not a copy of it.
		mTypes = checkValueExpressions;
	}

	
	/**
	 * @see com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply (IXQEQueryNode root, PlanningEnvironment pPlanningEnvironment ) 
	{
		XQENodeFactory factory = pPlanningEnvironment.getNodeFactory();
		
		// The context set is computed before insertParent, so the map is derived from the tree as
		// it was before the Generate node existed.
		IXQEQueryNode contextSet = getContextSet (root, pPlanningEnvironment);
		IXQEQueryNode generateSet = factory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
		// insertParent makes root a child of the Generate node, and adding the context set at
		// index 0 puts it ahead of root, so root becomes the second operand.
		root.insertParent(generateSet);
		generateSet.addChild (contextSet, 0);
		
		return;
	}

	private MDXSet getContextSet( IXQEQueryNode root, PlanningEnvironment pPlanningEnvironment)
	{
		XQENodeFactory factory = pPlanningEnvironment.getNodeFactory();
		MDXTuple contextTuple = (MDXTuple) factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
		HashMap<IHierarchy,BaseMember> contextMemberMap = getContextMemberMap( root );
		// With no qualifying members there is nothing to put in context, and null is returned
		// instead of an empty set.
		if ( contextMemberMap.isEmpty() ) return null;			

		// Each entry adds two tuple children, CurrentMember of the edge hierarchy followed by the
		// member; for example, a map {Calendar -> [Fiscal].[FY1]} gives (Calendar.CurrentMember,
		// [Fiscal].[FY1]). HashMap iteration fixes no order among entries.
		for ( Map.Entry<IHierarchy,BaseMember> entry: contextMemberMap.entrySet() )
		{
			contextTuple.addChild( MDXBuilder.buildMDXCurrentMemberExpr( factory, entry.getKey() ) );
			// The member is deep-copied, so the original node stays in the value expression.
			contextTuple.addChild( factory.deepCopyNode( entry.getValue() ) );
		}
		return MDXBuilder.buildMDXSetExpr(factory, contextTuple);
	}
	
	private HashMap<IHierarchy,BaseMember> 
	getContextMemberMap( IXQEQueryNode root )
	{
		HashMap<IHierarchy,BaseMember> contextMemberMap = new HashMap<IHierarchy,BaseMember>();
		MDXQuery mdxQuery = (MDXQuery) root.getAncestorOfType ( OLAPNodeTypeEnum.MDX_QUERY );
		IXQEQueryNode ancestor = root.getAncestorOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION );
		IXQEQueryNode valueExpression = getValueExpressionChild( root );
		if ( valueExpression == null ) 
			return contextMemberMap;

		MDXHierInfo contextInfo =
			((AbstractMDXNode) root).getContextHierarchyInfo((AbstractMDXNode) ancestor);
		
		// Every BaseMember below the chosen operand is examined, however deeply nested.
		IXQEQueryNode members[] = valueExpression.getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER,false);

		for (int i=0;i<members.length;i++) {
			BaseMember member = (BaseMember) members[i];
			
			// Members whose hierarchy is already in context need no handling.
			if (contextInfo.projectsHierarchy(member.getHierarchy()))
				continue;
			
			// Candidate sibling hierarchies come from the hierarchies projected by root itself,
			// not from the operand.
			MDXHierInfo setHierInfo = 
				((AbstractMDXSet) root).getHierarchyInfo();
			List<IHierarchy> projectedHierarchies = setHierInfo.getProjectedHierarchies();
			
			for (Iterator<IHierarchy> it = projectedHierarchies.iterator();
			it.hasNext();)
			{
				IHierarchy hierarchy = it.next();
				
				// Only hierarchies of the same dimension as the member, excluding the member's own
				// hierarchy, go on to the edge check.
				if ( hierarchy.equals(member.getHierarchy() ) 
						|| !hierarchy.getDimension().equals(member.getHierarchy().getDimension() )) 
					continue;
				
				MDXEdge edges[] = mdxQuery.getEdges();
				for (int j = 0;j<edges.length;j++) {
	
					MDXEdge edge = edges[j];
					MDXHierInfo edgeHierInfo = edge.getHierarchyInfo();
					
					// A pair qualifies when some edge projects the sibling hierarchy but not the
					// member's hierarchy. For example, member from Date.Fiscal, edge projecting
					// only Date.Calendar gives Calendar -> member.
					if (edgeHierInfo.projectsHierarchy(hierarchy) && !edgeHierInfo.projectsHierarchy(member.getHierarchy())) {
						// put overwrites, so when several members qualify for one hierarchy the
						// last one found is kept.
						contextMemberMap.put( hierarchy, member );
					}
				}
			}
		}
		return contextMemberMap;
	}
	
	private IXQEQueryNode getValueExpressionChild( IXQEQueryNode root )
	{
		// Picks the first child that is a value expression operand and projects at least one
		// hierarchy; returns null when no child does.
		IXQEQueryNode[] origChildren = root.getChildren();
		//Use first value expression operand that has a projected hierarchy.		
		IXQEQueryNode valueExpression = null;
		
		for(int i=0;i<origChildren.length;i++)
		{
			if (((AbstractMDXNode) origChildren[i]).isValueExpressionOperand() &&
					((AbstractMDXNode) origChildren[i]).getHierarchyInfo().getNumProjectedHierarchies() > 0)
			{
				valueExpression = origChildren[i];
				break;
			}
		}
		
		return valueExpression;
	}
	
	public boolean passesNodeCondition(IXQEQueryNode root, PlanningEnvironment pPlanningEnvironment)
	{
		XQETrace trace = pPlanningEnvironment.getTrace();
		
		IXQEQueryNode ancestor =
			root.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		
		// Checks run in order: calculated member ancestor, referenced multiple hierarchies, value
		// expression operand, then a non-empty context map; the first failure is traced and
		// returns false.
		if (ancestor == null) {
			traceNodeCondition(false, "The node does not have an ancestor MDXCalculatedMemberDefinition node.",trace);
			return false;
		}
			
		MDXQuery mdxQuery = (MDXQuery)
			root.getAncestorOfType (OLAPNodeTypeEnum.MDX_QUERY);
		
		Set<IHierarchy> referencedMultipleHierarchies = mdxQuery.getReferencedMultipleHierarchies();
		
		if (referencedMultipleHierarchies.size() == 0) {
			traceNodeCondition(false,"The ancestor MDXQuery node does not project multiple hierarchies from the same dimension.", trace);
			return false;
		}		
		
		IXQEQueryNode valueExpression = getValueExpressionChild(root);
		
		if ( valueExpression == null ){
			traceNodeCondition(false,"The node does not have a value expression child.", trace);
			return false;
		}

		// This is the same map that getContextSet builds when apply runs, so a true result means
		// the context tuple will have at least one pair.
		HashMap<IHierarchy,BaseMember> contextMemberMap = getContextMemberMap( root );
		if ( contextMemberMap.isEmpty() ){
			traceNodeCondition(false,"The node does not need a parent MDXGenerate node created.", trace);
			return false;			
		}
		else{
			traceNodeCondition(true,"A parent MDXGenerate node is required to avoid autoexists from affecting the set.", trace );
			return true;
		}

	}
	
	
}
