package com.norbevia.xqe.transformation.olap.optimization.namedsets;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will transform any reference to a named set that has 
 * a reference to another named set as a definition.  If there is a reference 
 * to such a named set, it is replaced with a copy of its definition, and the 
 * named set is then removed. 
 */
public final class RemoveNamedSetWithNamedSetDefinition extends Transformation
{
	/** 
	 * Constructs a new instance of this transformation.
	 * 
	 * @param sharedPassNumbers
	 */
	public RemoveNamedSetWithNamedSetDefinition(QTESharedPassNumbers sharedPassNumbers)
	{
		super(sharedPassNumbers);
		
		mName = "Remove Named Set With Named Set Definition";
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION};				
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		// replace all references to the set definition with an expression
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// Each reference bound by identity to this definition is swapped for a copy of the inner
		// named-set reference. The copy keeps pointing at the other set, so chains shorten by one
		// step per application.
		IXQEQueryNode[] nsRefNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
		
		for (int i = 0; i < nsRefNodes.length; i++)
		{
			if ( ((MDXNamedSetReference)nsRefNodes[i]).getDefinition() == node )
			{
				// A deep copy is used so that every replaced site gets its own reference node and
				// none share one.
				nsRefNodes[i].getParent().exchangeChildNode(nsRefNodes[i], nodeFactory.deepCopyNode(node.getChild(0)), false);			
			}
		}
		
		// The definition is removed after rewriting. Any reference bound to it but not found under
		// the query would be left pointing at a detached node.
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
		
		// A definition that refers to itself is excluded. Inlining it would put a reference to the
		// detached node back in place.
		if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE &&
		    ((MDXNamedSetReference)node.getChild(0)).getDefinition() != node)
		{
			status = true;
			traceNodeCondition(status, "The definition of the target MDXNamedSetDefinition node is a reference to another named set.", trace);
		}
		else
		{
			status = false;
			traceNodeCondition(status, "The definition of the target MDXNamedSetDefinition node is not a reference to another named set.", trace);
		}
		
		return status;
	}

}
