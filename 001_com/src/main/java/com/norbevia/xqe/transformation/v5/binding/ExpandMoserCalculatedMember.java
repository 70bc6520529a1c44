/*
 * Rewrites a bound model identifier whose metadata is a MoserMember into an expression tree during
 * planning pass 26. passesNodeCondition accepts only such nodes. apply parses the member's
 * expression text. If the member has a hierarchy, apply replaces the node with a member-function
 * node built from that expression, the unique name, the caption and a hierarchy reference.
 * Otherwise it replaces the node with a time calculation, or with the parsed expression itself.
 * apply casts the metadata without checking it, so it depends on passesNodeCondition having
 * accepted the node first.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqemoser.MoserMember;
import com.norbevia.xqemoser.time.MoserTimePeriod;
import com.norbevia.xqemoser.time.MoserTimeUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Expand moser calculated member to V5 member
 */
public class ExpandMoserCalculatedMember extends Transformation
{

	public ExpandMoserCalculatedMember()
	{
		mName = "Expand moser calculated member to v5 member"; //$NON-NLS-1$
		mPassNumbers = new int[]
		{ 26 };
		mTypes = new int[]
		{ V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };

		// With UNLIMITED iterations, the number of times this rule may fire within its pass is not
		// capped.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		MoserMember moserMember = (MoserMember) v5BoundID.getMetadata();
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		// The member's expression text is parsed using the default locale that the metadata
		// connection reports for this member.
		IXQEQueryNode itemExpr = V5ExpressionProcessor.process(
				moserMember.getExpression(), environment, environment
						.getMetadataConnection().getDefaultLocale(moserMember),
				null, true);
		IXQEQueryNode newExpr = null;
		IHierarchy hier = moserMember.getHierarchy();
		// The presence of a hierarchy decides the shape of the result: a member-function node with
		// a hierarchy, the calculation path without one.
		if (hier != null)
		{
			newExpr = createV5Member(nodeFactory, itemExpr, moserMember);
		}
		else
		{
			newExpr = createCalculation(environment, itemExpr, moserMember);
		}											
		// exchange puts the new tree in the node's place, so the bound Moser identifier no longer
		// appears in the query.
		node.exchange(newExpr);
	}

	protected IXQEQueryNode createV5Member(XQENodeFactory nodeFactory,
			IXQEQueryNode itemExpr, MoserMember moserMember)
	{
		// member node children: expression, unique name, caption, hierarchy
		IXQEQueryNode v5Member = nodeFactory
				.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
		v5Member.addChild(itemExpr);

		// add this MUN
		V5LiteralValue munV = (V5LiteralValue) nodeFactory
				.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
		String mun = moserMember.getV5UniqueName();
		// The varchar type is sized to the exact string length; for example, a 12-character unique
		// name gets a varchar of length 12. getV5UniqueName must therefore return a non-null
		// string.
		munV.setDataType(DataTypeFactory.getVarcharType(mun.length()));
		munV.setValue(mun);
		v5Member.addChild(munV);

		// add this caption
		V5LiteralValue capV = (V5LiteralValue) nodeFactory
				.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
		String caption = moserMember.getCaption();
		// The caption literal is sized the same way as the unique name, so getCaption must also
		// return a non-null string.
		capV.setDataType(DataTypeFactory.getVarcharType(caption.length()));
		capV.setValue(caption);
		v5Member.addChild(capV);

		V5BoundModelIdentifier mIdentifier = (V5BoundModelIdentifier) nodeFactory
				.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		// The hierarchy child carries both the hierarchy object and its unique name as identifier
		// text.
		mIdentifier.setMetadata(moserMember.getHierarchy());
		mIdentifier
				.setIdentifier(moserMember.getHierarchy().getV5UniqueName());
		v5Member.addChild(mIdentifier);
		return v5Member;
	}
	
	/**
	 * Only a multipart identifier whose native name binds to a MoserTimePeriod can become a time
	 * calculation. Every other case returns the parsed expression unchanged. This includes a null
	 * result from MoserTimeUtil.createCalculation.
	 */
	protected IXQEQueryNode createCalculation(PlanningEnvironment environment,  IXQEQueryNode itemExpr, MoserMember moserMember)
	{
		if(itemExpr.getType() != V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER) return itemExpr;
		V5MultiPartIdentifier idNode = (V5MultiPartIdentifier)itemExpr;
		// If the native name binds to nothing, metadata is null, which fails the instanceof test
		// below and so falls back to itemExpr.
		IMetadata metadata = environment.getMetadataConnection().bindMetadataReference(idNode.getNativeName());
		if(!(metadata instanceof MoserTimePeriod))	return itemExpr;
		
		IXQEQueryNode newExpr = MoserTimeUtil.createCalculation(environment, moserMember, (MoserTimePeriod)metadata);
		if(newExpr == null)
		{
			return itemExpr;
		}
		else
		{
			return newExpr;
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		// Null metadata fails the instanceof test and is rejected. The decision is written to the
		// trace in both outcomes.
		if (v5BoundID.getMetadata() instanceof MoserMember)
		{
			traceNodeCondition(true,
					"Moser calculated member will be replaced by its expression.", //$NON-NLS-1$
					xqeTrace);
			return true;
		}
		traceNodeCondition(false, "Not a Moser calculated member.", //$NON-NLS-1$
				xqeTrace);
		return false;
	}
}
