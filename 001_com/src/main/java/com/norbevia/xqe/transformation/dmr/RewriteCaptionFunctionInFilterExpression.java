package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Pair;

/**
 * Dimensional filter optimization when the caption of a level is equal or contained in the member.
 * If both caption and key are the same column, the values can be compared directly.
 * e.g. [great outdoor].[Country].valueOf(@caption) in [great outdoor].[Country].[Canada],
 * can be rewritten to 
 * "great outdoor"."Country"."COUNTRY" = 'Canada', where both caption and key exprs are "great outdoor"."Country"."COUNTRY"
 * 
 * If caption and key are not the same column, the filter expression must be rewritten to
 * filter on the key's column.
 */
public class RewriteCaptionFunctionInFilterExpression extends Transformation
{
	public RewriteCaptionFunctionInFilterExpression()
	{
		mName = "Rewrite caption function in filter expression";
		mPassNumbers = new int[]{
				6 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP,
							 V5ExpNodeTypeEnum.V5_EXP_IN_EXP };
	}

	/*
	 * does rewrite if passesNodeCondition() returned true for a query
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		rewriteCaptionComparisonExpr(node, environment);
	}

	/**
	 * attempt rewriting of comparison expression where one of the operand is caption function
	 * 
	 * @param node
	 * @param environment
	 */
	public static void rewriteCaptionComparisonExpr(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		V5BoundMemberUniqueName rhsMember = null;

		// The right operand is either a 201050 node wrapping the member, or a role-value call
		// whose second argument holds the member, possibly under a 101003 node.
		IXQEQueryNode rhsNode = node.getChild(1);
		if (rhsNode.getType() == V5NodeTypeEnum.DATAITEM)
		{
			rhsNode = rhsNode.getChild(0);
		}
		if (rhsNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)
		{
			// constant value
			rhsMember = (V5BoundMemberUniqueName) rhsNode.getChild(0);
		}
		else
		{
			IXQEQueryNode roleValueArg = rhsNode.getChild(1);
			if (roleValueArg.getType() == V5NodeTypeEnum.DATAITEM)
			{
				rhsMember = (V5BoundMemberUniqueName) roleValueArg.getChild(0);
			}
			else
			{
				rhsMember = (V5BoundMemberUniqueName) roleValueArg;
			}
		}
		ILevel rhsLevel = rhsMember.getLevel();
		IQueryItem rhsLevelKey = DMRLevel.getQueryItemWithRole(rhsLevel, RoleTypeEnum.BUSINESS_KEY.toV5Keyword(),
				true);
		IQueryItem rhsLevelCaption = DMRLevel.getQueryItemWithRole(rhsLevel,
				RoleTypeEnum.MEMBER_CAPTION.toV5Keyword(), true);
		// Reference comparison: the rewrite keeps the comparison as is only when the level returns
		// the very same query item for both business key and caption roles.
		boolean captionAndKeyAreTheSameQI = rhsLevelKey == rhsLevelCaption;
		if (captionAndKeyAreTheSameQI)
		{
			// get rid of role value node
			IXQEQueryNode function = node.getChild(0);
			if (function.getType() == V5NodeTypeEnum.DATAITEM)
			{
				function = function.getChild(0);
			}
			if (function.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)
			{
				function.extract();
			}
			else
			{
				// The wrapped argument is detached first so that extracting the role-value node
				// leaves that argument in its place.
				function.detachChild(0);
				function.extract();
			}

			function = rhsNode;
			if (function.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)
			{
				function.extract();
			}
			else
			{
				function.detachChild(0);
				function.extract();
			}

		}
		else
		{
			V5InExpression inOperator = null; 

			// An equality comparison is replaced by an in-expression so that both node types carry
			// the member filter in one shape.
			if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
			{
				// transform it into an in operator
				inOperator = (V5InExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
				node.exchange(inOperator, true);
			}
			else
			{
				inOperator = (V5InExpression) node;
			}

			// get bmi for level
			V5BoundModelIdentifier rhsLevelBoundId = getLevelFromMember(nodeFactory, rhsMember);

			// get business key value of the member
			V5LiteralValue businessKeyValue = ReplaceDMRMemberWithRelationalLiteral
					.getBusinessKeyValueOfMember(rhsMember, environment);

			rhsMember.exchange(rhsLevelBoundId, false);

			// set in filter
			String businessKeyQIExpr = ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpression(environment,
					rhsLevelBoundId, RoleTypeEnum.BUSINESS_KEY.toV5Keyword());

			
			StringBuilder sb = new StringBuilder(businessKeyQIExpr);
			// A null key cannot match with "=", so the filter uses "is null" instead; otherwise it
			// becomes, for example, key-expression = 'Canada'.
			if (businessKeyValue.getValue().isNull())
			{
				sb.append(" is null ");
			}
			else
			{
				sb.append(" = ");
				sb.append(businessKeyValue.getNativeName());
			}
			
			// The filter is kept as a property pairing the key predicate text with the wrapped
			// level metadata, not as tree nodes.
			inOperator.setPropertyValue("memberFilter", new Pair(sb.toString(),
					DMRUtilities.getWrapped(rhsLevelBoundId.getMetadata())));
		}
	}

	/**
	 * for a bound V5 member node return corresponding V5BoundModelIdentier node referencing the member's level
	 * 
	 * 
	 * @param nodeFactory
	 * @param member
	 * @return
	 */
	public static V5BoundModelIdentifier getLevelFromMember(IXQENodeFactory nodeFactory, V5BoundMemberUniqueName member)
	{
		ILevel levelOfMember = member.getLevel();

		V5BoundModelIdentifier levelBoundId = (V5BoundModelIdentifier) nodeFactory
				.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		levelBoundId.setMetadata(levelOfMember);
		levelBoundId.setIdentifier(levelOfMember.getV5UniqueName());
		// The identifier is marked as holding wrapped metadata, matching the wrapped level passed
		// with the member filter.
		levelBoundId.setPropertyValue("isMetadataWrapped", true);

		return levelBoundId;
	}

	/**
	 * 
	 * @param node
	 * @return true if node is the caption of a level, either directly or through the caption role of the level's members
	 */
	public static boolean isCaptionOfLevel(IXQEQueryNode node)
	{
		// A 101003 wrapper is looked through so wrapped and unwrapped forms are treated alike.
		if (node.getType() == V5NodeTypeEnum.DATAITEM)
		{
			node = node.getChild(0);
		}

		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)
		{
			IXQEQueryNode child = node.getChild(0);
			return isALevel(child);
		}
		else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN)
		{
			V5LiteralValue role = (V5LiteralValue) node.getChild(0);
			String roleName = role.getValue().getString();

			// want caption
			if (!roleName.equals(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword()))
				return false;

			IXQEQueryNode secondArgOfRoleValue = node.getChild(1);
			if (secondArgOfRoleValue.getType() == V5NodeTypeEnum.DATAITEM)
			{
				secondArgOfRoleValue = secondArgOfRoleValue.getChild(0);
			}

			// Only a 201086 call over a level qualifies in the role-value form; anything else
			// returns false.
			if (secondArgOfRoleValue.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)
				return false;

			IXQEQueryNode argOfMembers = secondArgOfRoleValue.getChild(0);
			return isALevel(argOfMembers);
		}

		return false;
	}

	public static boolean isALevel(IXQEQueryNode node)
	{
		if (node == null)
			return false;

		if (node.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			return false;

		if (((V5BoundModelIdentifier) node).getMetadata().getObjectType() != MetadataType.LEVEL)
			return false;

		return true;


	}

	/**
	 * 
	 * @param node
	 * @return true if node contains a member role and member role has a member unique name role value
	 */
	public static boolean isCaptionOfMember(IXQEQueryNode node)
	{
		if (node.getType() == V5NodeTypeEnum.DATAITEM)
		{
			node = node.getChild(0);
		}

		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)
		{
			IXQEQueryNode child = node.getChild(0);
			// A 201050 node with no child returns false rather than failing.
			if (child != null)
			{
				if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
				{
					return true;
				}
			}
			return false;
		}
		else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN)
		{
			V5LiteralValue role = (V5LiteralValue) node.getChild(0);
			String roleName = role.getValue().getString();

			// want caption
			if (!roleName.equals(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword()))
				return false;

			IXQEQueryNode secondArgOfRoleValue = node.getChild(1);
			if (secondArgOfRoleValue.getType() == V5NodeTypeEnum.DATAITEM)
			{
				secondArgOfRoleValue = secondArgOfRoleValue.getChild(0);
			}

			if (secondArgOfRoleValue.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
				return true;
		}

		return false;
	}

	/**
	 * 
	 * @param node
	 * @param environment
	 * @return true if the child node type of the target node is in caption-of-level = member or in caption-of-level in
	 *         caption-of-member.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		// dmr specific
		V5Query v5query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
		// Only queries that are fully pushed to relational qualify; a query with no 101006
		// ancestor is rejected.
		if (v5query != null && v5query.isDMRtoRQP())
		{
			return isCaptionOfLevelEqualOrInCaptionOfMember(node);
		}
		else
		{
			traceNodeCondition(false, "The query can not be pushed completely to relational", trace);
			return false;
		}
	}

	public static boolean isCaptionOfLevelEqualOrInCaptionOfMember(IXQEQueryNode node)
	{

		// check node type
		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
		{
			// check subtype
			int subtype = ((V5ComparisonExpression) node).getSubType();
			// For 201013 nodes only subtype 2 qualifies; 201011 nodes skip the subtype check.
			if (subtype != V5ComparisonExpression.SUBTYPE_EQUAL)
				return false;
		}

		IXQEQueryNode lhsNode = node.getChild(0);
		IXQEQueryNode rhsNode = node.getChild(1);
		if (isCaptionOfLevel(lhsNode) && isCaptionOfMember(rhsNode))
			return true;

		return false;
	}

}
