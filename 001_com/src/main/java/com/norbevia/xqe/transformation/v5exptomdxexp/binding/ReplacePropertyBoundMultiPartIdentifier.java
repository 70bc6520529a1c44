package com.norbevia.xqe.transformation.v5exptomdxexp.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Property identifiers related to compare are replaced with a CogMDXProperties 
 * node. 
 */
public final class ReplacePropertyBoundMultiPartIdentifier 
		extends AbstractV5ToCogMDXTransformation 
{

    /**
     * Construct this transformation and set default values.
     */
	public ReplacePropertyBoundMultiPartIdentifier() 
	{
		super();		
		mName = "Replace Bound Identifier Associated To a Compared Property.";
		mPassNumbers = new int[] {1};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
	}

    /**
     * Apply this transformation.  Replace the target 'boundIdentifier' node with an equal and equivalent 'propertiesNode' node.
     * @param targetNode the node to transform
     * @param environment is the planning environment
     */
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment environment) 
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		CogMDXProperties propertiesNode = (CogMDXProperties) nodeFactory
				.createNode(OLAPNodeTypeEnum.COGMDX_PROPERTIES);

		IQueryItem metaData = (IQueryItem) ((V5BoundModelIdentifier) targetNode).getMetadata();

		BaseProperty baseProperty = (BaseProperty) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_PROPERTY);
		baseProperty.bind(metaData);
		// The property is added first and the members set second, and consumers of
		// CogMDXProperties may rely on that child order.
		propertiesNode.addChild(baseProperty);
		
		AbstractMDXSet membersNode = null;
		
		if (metaData.getLevel() != null) {
		    // level only
		    membersNode = MDXBuilder.buildMDXMembersExpr(nodeFactory, metaData.getLevel());
		} 
		else {
		    membersNode = MDXBuilder.buildMDXMembersExpr(nodeFactory, metaData.getHierarchy());
		}
		
		propertiesNode.addChild(membersNode);
		
		// Unlike the projected variant, this transformation does not copy the rollup aggregate
		// onto the new node.
		targetNode.getParent().exchangeChildNode(targetNode, propertiesNode, false);
	}

	/**
	 * Tests this transformation to see if it passes the node condition.
	 * 
	 * @param targetNode is the target node.
	 * @param environment the planning environment.
	 * 
	 * @return true to indicate that it is valid to transform the target node, 
	 * false if it is not valid to transform the target node.
	 */
	@Override
	public boolean passesNodeCondition(
			IXQEQueryNode targetNode, 
			PlanningEnvironment environment) 
	{
		final XQETrace trace = environment.getTrace();

		IMetadata metaData = ((V5BoundModelIdentifier) targetNode).getMetadata();

		boolean isProperty = ReplaceProjectedPropertyBoundMultiPartIdentifier.isValidPropertyQueryItem(metaData);

		if (!isProperty) {
			traceNodeCondition(false, "The bound object is a not a property", trace);
			return false;
		}

		// This is the inverse of the projected transformation's condition, so the two never both
		// pass on the same node.
		boolean isProjected = ReplaceProjectedPropertyBoundMultiPartIdentifier.isProjectedV5BoundModelIdentifier(targetNode);

		if (isProjected) {			
			traceNodeCondition(false, "The bound object is a projected property", trace);
			return false;
		} else {
			traceNodeCondition(true, "The bound object is a not a projected property", trace);
			return true;
		}

	}
}
