package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Checks whether the value expression projected by a V5DataItem can be generated using a single
 * MDX member expression. If so, the value is coerced to a (dynamic calc) member function node.
 */
public class CoerceValueExpressionToV5MemberExpression extends
		AbstractV5ToCogMDXTransformation {

	/**
	 * Node types this transformation fires on; willBeCoercedToMember(V5DataItem) also accepts the
	 * types listed by CoerceBooleanExpressionToV5MemberExpression.
	 */
	final static int[] MTYPES = { 
			V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP,
			V5ExpNodeTypeEnum.V5_EXP_IF_EXP,
			V5ExpNodeTypeEnum.V5_EXP_CASE_EXP,
			V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL,
			V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE,
			V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN,
			V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN,
			V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN,
			V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
			V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN,
			V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
			V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN,
			V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
			V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER
		};

	/**
	 * Constructor.
	 */
	public CoerceValueExpressionToV5MemberExpression() {

		mName = "Coerce value expression projected by a V5ValueSet to a MDXCalculatedMemberReference.";
		// The rule runs in passes 4 and 8; the parent check in willBeCoercedToMember keeps the
		// second pass from coercing a node the first pass already wrapped.
		mPassNumbers = new int[] { 4, 8 };
		mTypes = MTYPES;
	}

	/**
	 * This coerces the specified value expression to member expression. If the data item refers
	 * to a model object under a different name, the member expression uses that model object name;
	 * otherwise the data item name (or V5C) is used as caption and name, and the member expression
	 * is marked as a query calculation.
	 */
	@Override
	public void apply(IXQEQueryNode aEvent, PlanningEnvironment aEnvironment) {
		
		String lModelObjName = getSimpleReferencedModelObjectName(aEvent);

		// A referenced name equal to the data item name returns null here, so that item takes the
		// query-calculation branch below instead.
		if (lModelObjName != null) {
			//the data item references a model object under another name
			V5ToCogMDXUtilities.createV5MemberExpression(aEvent,
					aEnvironment, "", lModelObjName);

		} else {

			// When the parent is not a V5DataItem the caption falls back to "V5C", so several such
			// nodes share that caption and name.
			String lCaption = getCaption(aEvent);
			V5MemberFunction lMemberExpression = V5ToCogMDXUtilities
					.createV5MemberExpression(aEvent, aEnvironment, lCaption, lCaption);
			// Only the caption-named member is flagged as a query calculation; the model-object
			// branch leaves the flag unset.
			lMemberExpression.setIsQueryCalculation();
		}
	}

	/**
	 * Fetch the referenced model object name from the parent v5 data item.
	 * 
	 * @param aV5Expr
	 *            the expression from which this name should be extracted.
	 * @return the referenced model object name if the parent is a V5DataItem whose referenced
	 *         model object name is set and differs from its name, otherwise null
	 */
	protected String getSimpleReferencedModelObjectName(IXQEQueryNode aV5Expr) {
		// Type 101003 is checked before the cast to V5DataItem; any other parent yields null.
		if (aV5Expr.getParent().getType() == V5NodeTypeEnum.DATAITEM) {
			V5DataItem lV5DataItem = (V5DataItem) aV5Expr.getParent();
			String lRefModelObjectName = (String) lV5DataItem
					.getPropertyValue("refModelObjectName");
			String lDataItemName = (String) lV5DataItem.getPropertyValue("name");
			if (lRefModelObjectName != null
					&& !lRefModelObjectName.equals(lDataItemName)) {
				return lRefModelObjectName;
			}
		}
		return null;
	}

	/**
	 * Get the name of the caption to be generated for the member expression. This is either the 
	 * name of the data item that holds the value expression or V5C.
	 * 
	 * @param aV5ValExpression
	 *            the query node to be coerced.
	 * @return the V5DataItem name property if the value expression is a child of a V5DataItem
	 *         node; V5C (value coercion) otherwise.
	 */
	public static String getCaption(IXQEQueryNode aV5ValExpression) {
		
		if (aV5ValExpression.getParent().getType() == V5NodeTypeEnum.DATAITEM) {
			V5DataItem lV5DataItem = (V5DataItem) aV5ValExpression.getParent();
			return (String) lV5DataItem.getPropertyValue("name");
		}
		return "V5C";
	}
	
	/**
	 * returns true if the projected expression of the data item is of a coercible type
	 * and passes the coercion checks
	 */
	public static boolean willBeCoercedToMember(V5DataItem aV5DataItem) {
		
		//get the data item Expression, could be a V5Expr wrapped in a V5Projected
		IXQEQueryNode lProjectedExpr = V5ToCogMDXUtilities.getChildOverSet(aV5DataItem.getChild(0),
				V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
		
		//will only be coerced if of this type...
		if (lProjectedExpr.isOfCategories(CoerceBooleanExpressionToV5MemberExpression.MTYPES)
				|| lProjectedExpr.isOfCategories(MTYPES)) {

			// A null message buffer means no reason text is built, which keeps this public check
			// free of string work.
			return willBeCoercedToMember(lProjectedExpr, null);
		}
		return false;
	}
	
	
	
	/**
	 * The checks run in a fixed order and the first match decides: rejections of already-coerced,
	 * within-clause, value-function and non-literal nodes come before the early acceptances for
	 * default-measure and count arguments, which in turn skip the edge, parent, ancestor,
	 * descendant and sort-item checks below.
	 */
	protected static boolean willBeCoercedToMember(IXQEQueryNode aV5Expr, StringBuilder aMsgStr) {
		
		
		//do not coerce twice - check and make sure that the coercion has not been done previously
		if (aV5Expr.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
			if (aMsgStr != null) {
				aMsgStr.append("The coercion has already been applyed to this node.");
			}
			return false;
		}
		
		// Only a within clause in the second of exactly two children is examined; a single-child
		// summary function passes this check.
		if (aV5Expr.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN) {
			V5MemberSummaryFunction lFunc = (V5MemberSummaryFunction) aV5Expr;
			if ((lFunc.getNumberChildren() == 2)
					&& (lFunc.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)) {
				V5AggregateWithinClause lWithinClause = (V5AggregateWithinClause) lFunc.getChild(1);
				if (lWithinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_SET) {
					if (aMsgStr != null) {
						aMsgStr.append("The node is an V5MemberSummaryFunction node ");
						aMsgStr.append("where the second child node is an V5AggregateWithinClause of ");
						aMsgStr.append("type V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL.");
					}
					return false;
				}
			}
		}
		
		if (aV5Expr.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN) {
			V5MemberAnalyticFunction lFunc = (V5MemberAnalyticFunction) aV5Expr;
			int lLength = lFunc.getNumberChildren();
			// For analytic functions the within clause is looked for in the last child, whatever
			// the argument count; an empty node skips the check.
			if ((lLength > 0) && (lFunc.getChild(lLength - 1).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)) {
				V5AggregateWithinClause lWithinClause = (V5AggregateWithinClause) lFunc.getChild(lLength - 1);
				if (lWithinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_SET) {
					if (aMsgStr != null) {
						aMsgStr.append("The node is an V5MemberAnalyticFunction node");
						aMsgStr.append("where the second child node is not an V5AggregateWithinClause of ");
						aMsgStr.append("type V5AggregateWithinClause.SUBTYPE_WITHIN_SET.");
					}
					return false;

				}
			}
		}

		// a value function wrapping a member model identifier or the current measure is not coerced
		if ((aV5Expr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN)
				&& (aV5Expr.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
				&& (aV5Expr.getChild(0).getNumberChildren() == 1)) {
			
			IXQEQueryNode lValueFunctionChild = aV5Expr.getChild(0).getChild(0);
			if (lValueFunctionChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
				IMetadata lMdataInfo = ((V5BoundModelIdentifier) lValueFunctionChild).getMetadata();
				// Only metadata of type MEMBER blocks coercion; other bound identifiers wrapped in
				// a value function continue to the later checks.
				if (lMdataInfo.getObjectType() == MetadataType.MEMBER) {
					if (aMsgStr != null) {
						aMsgStr.append("The node is a value function wrapping a member node.");
					}
					return false;
				}
			} else if (lValueFunctionChild.getType() == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN) {
				if (aMsgStr != null) {
					aMsgStr.append("The node is a value function wrapping a currentmeasure node.");
				}
				return false;
			}
		}

		// a bound parameter is only coerced if it is a literal
		if (aV5Expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER) {
			if (!((V5BoundParameter) aV5Expr).isLiteral()) {
				if (aMsgStr != null) {
					aMsgStr.append("The node is not a literal parameter.");
				}
				return false;
			}
		}

		// Under a default-measure parent the node is accepted even when not inside an edge or data
		// item.
		if (aV5Expr.getParent().getType() == V5NodeTypeEnum.REPORT_MEASURE) {
			if (aMsgStr != null) {
				aMsgStr.append("The node is a child of the CogMDXDefaultMeasure node.");
			}
			return true;
		}
		
		// special case for the first argument of a count function
		if ((aV5Expr.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN)
				&& (((V5MemberSummaryFunction) aV5Expr.getParent()).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_COUNT)
				&& (aV5Expr.getParent().getPositionOfChild(aV5Expr) == 0)) {
			if (aMsgStr != null) {
				aMsgStr.append("The node is the first child of the V5MemberSummaryFunction count node.");
			}
			return true;
		} 

		// Only the two-argument form (with a break argument) of this count is accepted here; a
		// single-argument count falls through to the general checks.
		if ((aV5Expr.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
				&& (aV5Expr.getParent().getNumberChildren() == 2)
				&& (((V5ValueSummaryFunction) aV5Expr.getParent()).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_COUNT)
				&& (aV5Expr.getParent().getPositionOfChild(aV5Expr) == 0)) {
			if (aMsgStr != null) {
				aMsgStr.append("The node is the first child of the V5ValueSummaryFunction count node with a break argument.");
			}
			return true;
		} 

		// Nodes outside any edge are never coerced, even when directly under a data item.
		if (aV5Expr.getAncestorOfType(V5NodeTypeEnum.EDGE) == null) {
			// the v5 data item should be projected
			if (aMsgStr != null) {
				aMsgStr.append("The node is not within a V5Edge.");
			}
			return false;
		}

		if (aV5Expr.getParent().getType() != V5NodeTypeEnum.DATAITEM) {

			// the v5 expression should be directly under V5DataItem

			if (aMsgStr != null) {
				aMsgStr.append("The node not a child of a V5DataItem.");
			}
			return false;
		}

		// if the value expression is a grandchild of a V5 expression node, it is not coerced
		if (aV5Expr.getParent().getAncestorOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE) != null) {

			if (aMsgStr != null) {
				aMsgStr.append("The node is a grandchild of a V5 expression node.");
			}
			return false;
		}

		// the expression must not contain un-converted V5DataItem nodes
		if (aV5Expr.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false) != null) {
			if (aMsgStr != null) {
				aMsgStr.append("The data item contains unresolved V5DataItem nodes.");
			}
			return false;
		}
		
		// special case for sort item
		if (aV5Expr.getAncestorOfType(V5NodeTypeEnum.SORTITEM) != null) {
			if (aMsgStr != null) {
				aMsgStr.append("This node is a descentant of V5SortItem.");
			}
			return false;
		}

		if (aMsgStr != null) {
			aMsgStr.append("The V5DataItem expression must be coerced to a member function.");
		}
		return true;
	}
	
	
	/**
	 * Check if the v5Expression is directly projected by a v5DataItem (not within a grand child)
	 * and can be coerced to a member expression. The reason is collected for tracing when
	 * tracing is enabled.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aEvent, PlanningEnvironment aEnvironment) {

		XQETrace lTrace = aEnvironment.getTrace();

		StringBuilder lMsgStr = null;
		// The reason text is built only when tracing is on; a trace level of 0 passes null so no
		// strings are built.
		if (lTrace.getTraceLevel() != 0) {
			lMsgStr = new StringBuilder();
		}

		boolean lStatus = willBeCoercedToMember(aEvent, lMsgStr);
		
		String lMsgStrStr = null;
		if (lMsgStr != null) {
			lMsgStrStr = lMsgStr.toString();
		}
		traceQueryCondition(lStatus, lMsgStrStr, lTrace);
		return lStatus;
	}
}
