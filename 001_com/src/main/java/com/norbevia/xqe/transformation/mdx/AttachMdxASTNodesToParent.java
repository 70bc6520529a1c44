/*
 * Moves MDX AST nodes out from under an XMdxNode parent and into that parent's context nodes,
 * during pass 2. passesNodeCondition accepts an MDXQueryNode only when every ancestor up to the
 * nearest XMdxLocal, or up to the root when there is none, is an XMdxNode. apply then detaches the
 * node and hands it to its parent.
 */
package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.trace.XQETrace;

public class AttachMdxASTNodesToParent extends Transformation
{
	public AttachMdxASTNodesToParent()
	{
		mName = "Attaches MDX AST nodes to their parent runtree node.";
		mPassNumbers = new int[] {2};
		generateNodeTypes();
	}
	
	private void generateNodeTypes()
	{
		// This puts the 55 consecutive MDX AST node types in the mTypes array 
		mTypes = new int[55];
		// With 55 entries starting here, the node types run from 701007 to 701061.
		int curNodeType = 701007;
		for (int i=0; i<mTypes.length; i++, curNodeType++)
			mTypes[i] = curNodeType;
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The ancestor walk in passesNodeCondition stops at the XMdxLocal without testing it, so
		// the direct parent is checked again here before the cast.
		if (!(node.getParent() instanceof XMdxNode))
			throw new MDXEngineException(XQEMessageKeys.MDX_RuntreeGenerationFailed);
		
		XMdxNode xParent = (XMdxNode)node.getParent();
		
		// Detach the MDX AST node and add it to the parent as a context node
		xParent.addContextNode((MDXQueryNode)xParent.detachChild(node));
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		if (!(node instanceof MDXQueryNode))
		{
			traceQueryCondition(false, "Attach MDX AST node not applied because the node is not an MDX AST node.", trace);
			return false;
		}
		
		// Every ancestor up to the XMdxLocal node must be an XMdxNode
		IXQEQueryNode curNode = node.getParent();
		// The walk also ends at a null parent, so a node with no XMdxLocal above it passes when
		// all its ancestors are XMdxNodes.
		while (curNode != null && !(curNode instanceof XMdxLocal))
		{
			if (!(curNode instanceof XMdxNode))
			{
				traceQueryCondition(false, "Attach MDX AST node not applied because there are non-runtree MDX nodes in the hierarchy.", trace);
				return false;
			}

			curNode = curNode.getParent();
		}
		
		traceQueryCondition(true, "Attach MDX AST node applied.", trace);
		return true;
	}
}
