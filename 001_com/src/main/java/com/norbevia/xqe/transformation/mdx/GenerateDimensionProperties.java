package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTDimProps;
import com.norbevia.xqe.ast.mdx.parser.ASTProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTUserDefinedProperty;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeTypeEnum;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxAxisSpecification;
import com.norbevia.xqe.runtree.olap.mdx.XMdxIdentifier;
import com.norbevia.xqe.runtree.olap.mdx.XMdxProperty;

/**
 * Generate a dimension properties runtree branch from a dimension properties AST.
 * 
 * This transformation: 
 * 	- detaches the dimension properties AST node from the axis specification.
 * 	- transforms its property AST nodes into runtree nodes attached to the axis specification.
 */
public class GenerateDimensionProperties extends Transformation
{
	public GenerateDimensionProperties()
	{
		mName = "Generate a dimension properties runtree branch from a dimension properties AST.";
		// This runs in pass 1, which comes before the pass-2 transformations that attach AST
		// nodes.
		mPassNumbers = new int[] {1};
		mTypes = new int[] {MDXNodeTypeEnum.DIMPROPS};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		XMdxAxisSpecification axisNode = (XMdxAxisSpecification)node.getParent();  // The axis specification node.
		ASTDimProps dimProps = (ASTDimProps)node;
		// After the detach, node and dimProps are the same detached object, so the children are
		// still read from it.
		node.getParent().detachChild(dimProps);
		IXQEQueryNode children[] = dimProps.getChildren();
		for ( int i=0; i<children.length; i++ )
		{

			// Transform each child which is an ASTProperty node.
			IXQEQueryNode child = node.getChild(i);
			if (child instanceof ASTProperty)
			{
				// Create an XMdxProperty node from the ASTProperty node.
				XMdxProperty xProperty = (XMdxProperty)nodeFactory.createNode(XNodeTypeEnum.XMDXPROPERTY);
				// The original ASTProperty is kept as the parser node of the new runtree property.
				xProperty.setParserNode((MDXQueryNode)child);

				// If the dimension property was user defined, generate an XMdxIdentifier node on the property
				// from each node underneath the ASTUserDefinedProperty node.
				IXQEQueryNode propertyNode = child.getChild(0);
				// Only a user-defined property produces identifier children. A built-in property
				// produces a bare XMdxProperty.
				if (propertyNode instanceof ASTUserDefinedProperty)
				{
					IXQEQueryNode userDefinedPropertyChildren[] = propertyNode.getChildren();
					for ( int j=0; j<userDefinedPropertyChildren.length; j++ )
					{
						// Create an XMdxIdentifier node on the property from each user defined property node.
						XMdxIdentifier xNode = (XMdxIdentifier)nodeFactory.createNode(XNodeTypeEnum.XMDXIDENTIFIER);
						xNode.setParserNode( (MDXQueryNode)userDefinedPropertyChildren[j] );
						xProperty.addChild(xNode);
					}
				}

				// Attach the property to the axis.
				axisNode.addChild( xProperty );
			}
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		return node instanceof ASTDimProps;
	}
}
