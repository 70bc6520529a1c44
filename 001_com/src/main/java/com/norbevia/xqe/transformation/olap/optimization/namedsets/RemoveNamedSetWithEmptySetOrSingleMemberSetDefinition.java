package com.norbevia.xqe.transformation.olap.optimization.namedsets;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will transform any reference to a named set that has 
 * an empty set or a single member set definition.  If there is a reference 
 * to such a named set, it is replaced with a copy of its definition, and 
 * the named set is then removed. 
 * 
 * For example this query: 
 * 
 *     WITH SET Show_No_Members AS {} 
 *            SET Show_One_Member AS { [Measures].[SalesCount] }
 *     SELECT Show_No_Members ON COLUMNS, Show_One_Member ON ROWS  
 *     
 *  would  be translated to:
 *  
 *     SELECT {} ON COLUMNS, { [Measures].[SalesCount] } ON ROWS 
 */
public final class RemoveNamedSetWithEmptySetOrSingleMemberSetDefinition extends Transformation
{
	/** 
	 * Constructs a new instance of this transformation.
	 * 
	 * @param sharedPassNumbers
	 */
	public RemoveNamedSetWithEmptySetOrSingleMemberSetDefinition(QTESharedPassNumbers sharedPassNumbers)
	{
		super(sharedPassNumbers);
		mName = "Remove Named Set With Named Set Definition";
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION};				
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		// replace all references to the set definition with a set definition expression
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// All references in the query are replaced, not just those on axes. Zero matches still
		// leads to the definition being removed.
		IXQEQueryNode[] nsRefNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
		
		for (int i = 0; i < nsRefNodes.length; i++)
		{
			if ( ((MDXNamedSetReference)nsRefNodes[i]).getDefinition() == node )
			{
				// A fresh deep copy is made per reference, so several places can hold the
				// expression without sharing nodes.
				nsRefNodes[i].getParent().exchangeChildNode(nsRefNodes[i], nodeFactory.deepCopyNode(node.getChild(0)), false);			
			}
		}
		
		node.detach();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		boolean status = false;
		
		XQETrace trace = planningEnvironment.getTrace();
		
		if (!node.validateChildCategories())
		{
			traceNodeCondition(status, "The child categories of the target MDXNamedSetDefinition node are invalid.", trace);
			return false;
		}
		
		// Only a definition whose direct child is an MDXSet is considered. Any other expression,
		// even one yielding a single member, fails.
		if (node.getChild(0).getType() ==  OLAPNodeTypeEnum.MDX_SET)
		{
			MDXSet mdxSet = (MDXSet)(node.getChild(0));			
						
			if (nodeCondition(mdxSet))
			{
				status = true;
				traceNodeCondition(status, "The definition of the target MDXNamedSetDefinition node is an empty MDXSet node or an MDXSet node " +
						                   "that projects a single member.", trace);	
			}
			else
			{
				status = false;
				traceNodeCondition(status, "The definition of the target MDXNamedSetDefinition node is not an empty MDXSet node or an MDXSet node " +
				                           "that projects a single member.", trace);
			}
		}
		else
		{
			status = false;
			traceNodeCondition(status, "The definition of the target MDXNamedSetDefinition node is not an empty MDXSet node or an MDXSet node " +
	                                   "that projects a single member.", trace);
		}
		
		return status;
	}
	
	/**
	 * Verifies that the MDXSet node has no children or a single member child.
	 * 
	 * @param mdxSet
	 * @return True, if the MDXSet node has an empty set definition or a single member set definition, false otherwise
	 */
	public static boolean nodeCondition(MDXSet mdxSet) 
	{
		// Public and static, so it can be called without an instance. It has no side effects on
		// mdxSet.
		boolean status = false;
		
		// An empty set, as in {}, always qualifies.
		if (mdxSet.getNumberChildren() == 0)
		{
			status = true;
		}
		else if (mdxSet.getNumberChildren() == 1)
		{
			// A lone child qualifies if it is of category 1022, or if it is of type 1069 with
			// fewer than two children. Two or more children, or any other child, fail.
			if (mdxSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
			{
				status = true;
			}
			else if (mdxSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE && mdxSet.getChild(0).getNumberChildren() < 2)
			{
				status = true;
			}
		}
		
		return status;
	}
}
