package com.norbevia.xqe.transformation.v5.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class ValidateMemberDetailFilters extends AbstractV5ToCogMDXTransformation
{
  /**
   * 201011 is handled as the IN expression and 201013 as a comparison, matching the branches in
   * passesNodeCondition.
   */
  private static final int[] EXPRESSIONTYPES = new int[] {V5ExpNodeTypeEnum.V5_EXP_IN_EXP, V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP};
  public ValidateMemberDetailFilters()
  {
    mName = "Validate member detail filters."; //$NON-NLS-1$
    mPassNumbers = new int[] {0};
    mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_DETAILFILTER};
    // Runs only in pass 0 on nodes of type 1010, and only in the initial iteration.
    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
  }

  /**
   * Validate the LHS of comparison functions for member detail filters.
   */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Level mismatches are appended as planning messages of severity 1 rather than thrown.
		int aSeverity = 1;
		// Process the IN expressions and comparison functions below the node.
		IXQEQueryNode[] expressions = node.getDescendantsOfTypes(EXPRESSIONTYPES, false);
		for (int j=0; j < expressions.length; j++)
		{
			IXQEQueryNode expression = expressions[j];
			// If the comparison function is not an equality/inequality expression or 
			// the RHS of the comparison function doesn't have an expression that is a literal or 
			// an expression that can be used as a parameter marker, then skip to next expression.
			if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) { 
				// Only comparison subtypes 2 and 3 are checked; they are reported as EQ and NE in
				// the hierarchy error.
				if ((((V5ComparisonExpression) expression).getSubType() != V5ComparisonExpression.SUBTYPE_EQUAL) && (((V5ComparisonExpression) expression).getSubType() != V5ComparisonExpression.SUBTYPE_NOTEQUAL))
					continue;
				if (!validateRHSOfExpression(expression))
					continue;
			}
			// Verify if the LHS and RHS of the expression are consistent in terms of hierarchy and level.
			validateLHSRHSConsistencyOfExpression(expression, true);
			// Verify if the LHS of the expression refers to a level.
			String invalidNode = validateLHSOfExpression(expression);
			if (invalidNode != null)
			{
				// If the LHS of the expression doesn't refer to a level, generate a warning.
				XQEMessage message = new XQEMessage(XQEMessageKeys.WRN_LeftHandSideOfMemberComparisonNotALevel, invalidNode, node);
				environment.getResponseMessageFolder().
						appendPlanningResponseMessage(new ResponseMessage(aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, message));
			}
		}
		// The tree is marked modified even when no message was added.
		environment.setTreeHasBeenModified();
	}
 
	/**
	 * If the RHS of the comparison expression is a literal expression then return true. 
	 * Or return false otherwise. 
	 * 
	 * @param expression
	 * @return
	 */
	private boolean validateRHSOfExpression(IXQEQueryNode expression) {
		IXQEQueryNode[] children = expression.getChildren();
		// Index 0 is the LHS; every remaining child must be a 201117 node or of category 201122,
		// otherwise the RHS is not treated as a literal list. With one child the loop is empty and
		// true is returned.
		for (int i = 1; i < children.length; i++)
		{    
			int type = children[i].getType();
			if (type == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME || children[i].isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
				continue; 
			return false;
		}
		return true;
	}

	/**
	 * If the LHS of the expression is a level reference, that is the left hand side of the expression is
	 * a level or a data item of the level or an expression containing the level, then null is returned.
	 * Or a reference to the first data item in the lineage of LHS of the expression (LHS could be an expression) is returned.
	 * If the LHS is not an expression but an aggregate function, then name of the aggregate function is returned.
	 * 
	 * @param expression
	 * @return
	 */
	private String validateLHSOfExpression(IXQEQueryNode expression) {
		if (expression.getNumberChildren() != 0)
		{
			expression = expression.getChild(0);
			// A 201113 node directly on the LHS counts as a level reference.
			if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN)
				return null;
			// For a two-child 201098 node only its second child is examined; a one-child 201086
			// wrapper is then unwrapped.
			if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN && expression.getNumberChildren() == 2)
				expression = expression.getChild(1);
			if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN && expression.getNumberChildren() == 1)
				expression = expression.getChild(0);
			// A bound identifier is a level reference when its metadata is a level, or a query
			// item that has a level.
			if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER && ((V5BoundModelIdentifier) expression).getMetadata().getObjectType() == MetadataType.LEVEL)
				return null;
			if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER && 
					((V5BoundModelIdentifier) expression).getMetadata().getObjectType() == MetadataType.QUERY_ITEM &&
					((IQueryItem) ((V5BoundModelIdentifier) expression).getMetadata()).getLevel() != null)
				return null;
			// Skip a coercion wrapped around the basic node.
			if (expression.getNumberChildren() == 1 && ((V5SimpleNode) expression).isCoercion())
				expression = expression.getChild(0);
		}

		// When no level is found, the name of the first data item in the query lineage is
		// reported; without one, the native name or "unknown" is used, so a non-null return always
		// means invalid.
		V5DataItem dataItem = (V5DataItem) ASTUtil.getFirstNodeOfTypeFromQueryLineage(expression, V5NodeTypeEnum.DATAITEM);
		String param = null;
		if (dataItem == null) {
			// The LHS could be a measure or an aggregate function.
			// If LHS is an aggregate function get the name of the aggregate function, else return unknown.
			param = ((V5SimpleNode) expression).getNativeName();
			if (param == null)
				param = "unknown";
		} else
		{
			// Collect the name of the first data item on the LHS of the expression.
			param = dataItem.getNameProperty();
		}
		return param;
	}

	/**
	 * Verifies whether LHS and RHS of the expression belong to same hierarchy.
	 * 
	 * @param expression
	 * @param throwException
	 * @return
	 */
	private boolean validateLHSRHSConsistencyOfExpression(IXQEQueryNode expression, boolean throwException) {
		// Identify the hierarchy of the level on the LHS.
      MDXHierInfo hierInfo = null;
      // Only an LHS of category 201120 with exactly one projected hierarchy is checked; anything
      // else is considered consistent.
      if (expression.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
          hierInfo = ((V5SimpleNode) expression.getChild(0)).getHierarchyInfo();
      }
      if (hierInfo != null && hierInfo.getNumProjectedHierarchies() == 1) {
      	// LHS reference is bound to only one hierarchy, it must be bound to a level.
      	IHierarchy hierarchyOfBoundModel = hierInfo.getProjectedHierarchy(0);
      	int iStart = 1, iEnd = expression.getNumberChildren();
      	// When the second child is a 201101 list, its own children from index 0 become the RHS
      	// values instead of the expression's children from index 1.
      	if (expression.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN) {
      		expression = expression.getChild(1);
      		iStart -= 1;
      		iEnd = expression.getNumberChildren();
      	}
				for (int i = iStart; i < iEnd; i++)
				{    
					IXQEQueryNode v5Child = expression.getChild(i);
					// Parameter markers that are not literals are not validated for consistency
					// between LHS and RHS of the expression.
					if (v5Child.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME && v5Child.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
						continue; 
					hierInfo = null; 
					IHierarchy hierarchyOfBoundMUN = null;
					if (v5Child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
						hierInfo = ((V5SimpleNode) v5Child).getHierarchyInfo();
					}
					if (hierInfo != null && hierInfo.getNumProjectedHierarchies() == 1) {
						hierarchyOfBoundMUN = hierInfo.getProjectedHierarchy(0);
					}
					// A RHS value is compared only if it too projects exactly one hierarchy;
					// hierarchies are matched by V5 unique name.
					if (hierarchyOfBoundModel != null && hierarchyOfBoundMUN != null) {
						if (!hierarchyOfBoundModel.getV5UniqueName().equals(hierarchyOfBoundMUN.getV5UniqueName())) {
							if (throwException) {
								// Any node not of type 201013 here is reported as IN, including
								// when the RHS came from a 201101 list.
								String name = "IN";
								if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
									name = "EQ";
									if (((V5ComparisonExpression) expression).getSubType() == V5ComparisonExpression.SUBTYPE_NOTEQUAL)
										name = "NE";
								}
								throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleHierarchiesDetailFilter, 
										hierarchyOfBoundModel.getV5UniqueName(), hierarchyOfBoundMUN.getV5UniqueName(), name);
							} else
								return false;
						}
					}
				}
			}
		return true;
	}	

  
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    // Check the "in" expressions, and the "=" and "!=" expressions whose RHS consists only of
    // literals or parameter markers.
    IXQEQueryNode[] expressions = node.getDescendantsOfTypes(EXPRESSIONTYPES, false);
    for (IXQEQueryNode expression : expressions)
    {
			if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP) {
				// IN expressions are always checked; comparisons only for subtypes 2 and 3 with a
				// literal-only RHS, mirroring apply.
				if (validateLHSOfExpression(expression) != null) { // In case of IN expression the null is returned for correctly formed expression.
					traceQueryCondition(true, "The left-hand side of the IN expression does not contain a level reference.", trace); //$NON-NLS-1$
					return true;
				}
				// throwException false makes a mismatch return false instead of throwing, so this
				// test has no side effects.
				if (!validateLHSRHSConsistencyOfExpression(expression, false))
				{
					traceQueryCondition(true, "The left-hand side and the right-hand side of the IN expression have to belong to same hierarchy and level.", trace); //$NON-NLS-1$
					return true;
				}
			} else if ((((V5ComparisonExpression) expression).getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL) || (((V5ComparisonExpression) expression).getSubType() == V5ComparisonExpression.SUBTYPE_NOTEQUAL)) {
				if (validateRHSOfExpression(expression)) {
					if (validateLHSOfExpression(expression) != null) {	// In case of comparison expression the null is returned for correctly formed expression.
						traceQueryCondition(true, "The left-hand side of the comparison expression does not contain a level reference.", trace); //$NON-NLS-1$
						return true;
					}
					if (!validateLHSRHSConsistencyOfExpression(expression, false))
					{
						traceQueryCondition(true, "The left-hand side and the right-hand side of the comparison expression have to belong to same hierarchy and level.", trace); //$NON-NLS-1$
						return true;
					}
				}
			}
    }
		traceQueryCondition(false, "Not a member detail filter or member detail filter is valid.", trace);
    return false;
  }
  
}
