/*
 * Replaces a member-parameter node with a new parameter node. The new node carries the same prompt
 * name and is flagged as a member parameter. The first child is followed through any chain of
 * bound data item references. If the chain ends at a bound model identifier whose metadata is a
 * hierarchy or a level, that metadata, its data type and the identifier are copied onto the new
 * node, and the new node takes the old node's place. In every other case planning stops with an
 * unsupported-query exception naming the child expression.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberParameter;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

public class ConvertV5MemberParameterToV5Parameter extends Transformation
{
	//  Given a V5MemberParameter, we bind the model identifier associated with the parameter
	//  to the parameter object, and replace the V5MemberParameter with a V5Parameter.
	//  Data item references above the model identifier are followed to reach it.
	//
	public ConvertV5MemberParameterToV5Parameter()
	{
		mName = "Convert V5 Member Parameter to V5Parameter.";
		// Runs in pass 30 and is offered only member-parameter nodes, so the cast at the start of
		// apply holds.
		mPassNumbers = new int[] { 30 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_PARAMETER };
	}

	@Override
	public void apply(IXQEQueryNode queryNode, PlanningEnvironment planningEnv)
	{
		V5MemberParameter v5MemberParameter = (V5MemberParameter)queryNode;
		String parameterName = v5MemberParameter.getPrompt();
		IXQENodeFactory theNodeFactory = planningEnv.getNodeFactory();
		V5Parameter memberPromptNode = (V5Parameter)theNodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_PARAMETER);
		memberPromptNode.setValue(parameterName);
		memberPromptNode.setIsMemberParameter(true);

		IXQEQueryNode child = v5MemberParameter.getChild(0);

		// Each step swaps a reference for its referenced expression. When that expression is not a
		// simple node, its first child is taken instead, and the loop repeats while the result is
		// still a reference.
		while (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
		{
			child = ((V5BoundDataItemReference)child).getReferencedExpression();
			if (!child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
			{
				child = child.getChild(0);
			}
		}

		V5BoundModelIdentifier modelIdentifier = null;
		IMetadata metaData = null;
		if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
		{
			modelIdentifier = (V5BoundModelIdentifier)child;
			metaData = modelIdentifier.getMetadata();
		}
		// Null metadata falls to the error branch, as does metadata of any other object type.
		// Metadata is null when the end node is not a model identifier or when the identifier has
		// none.
		if ( metaData != null &&
			 (metaData.getObjectType() == MetadataType.HIERARCHY ||
			  metaData.getObjectType() == MetadataType.LEVEL))
		{
			memberPromptNode.setMetadata(metaData);
			memberPromptNode.setDataType(metaData.getDataType());
			memberPromptNode.setModelIdentifier(modelIdentifier.getIdentifier());
			queryNode.exchange(memberPromptNode, false);
		}
		else
		{
			// throw error for invalid model identifier
			// lookup data item
			String childExpression = ((V5SimpleNode) v5MemberParameter.getChild(0)).getNativeName();
			// The enclosing data item only names the item in the message; without one, the shorter
			// message key is used.
			V5DataItem dataItem = (V5DataItem)queryNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
			if (dataItem == null)
			{
				throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidModelInParameter2, childExpression);
			}
			String dataItemName = dataItem.getNameProperty();

			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidModelInParameter1,
													   childExpression,
			                                           dataItemName);
		}
	}
}
