package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XLiteral;
import com.norbevia.xqe.runtree.relational.XTop;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation rule takes a given top node and creates a functionally
 * equivalent XTop node. It has several steps
 * <p>
 * <ol>
 * <li> Create XTop runtime op </li>
 * <li> Load the row limit from the second child </li>
 * <li> Transfer the first child to the new node</li>
 * <li> Exchange the original node with the new node</li>
 * </ol>
 */
public final class GenerateXTop extends RQETransformation
{

	public GenerateXTop() 
	{
		mName = "Generate XTop node."; 
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLTOP };
	}
		
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		final IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// No query condition is defined here, so this rule also runs under vectorized queries.
		XTop xNode = (XTop)nodeFactory.createXNode(XNodeTypeEnum.XTOP);
		
		//Load rowlimit
        xNode.setRowlimit(((XLiteral)node.getChild(1)).getValue().getInteger());
		
        //detach first child
        IXQEQueryNode firstChild = node.detachChild(0);
        
        //add first child to xNode
        xNode.addChild(firstChild);
        
		// The false flag keeps the original children from moving over, so xNode ends up with the
		// detached input as its only child.
		node.exchange(xNode, false);
	}
	
}
