/*
 * Rejects expressions that may not appear inside a ROLAP calculated member or measure definition,
 * during planning pass 4. Each node of the listed expression types goes to passesNodeCondition.
 * That method first looks for an enclosing member function marked as created from a ROLAP
 * calculated member. When it finds one, it builds text naming the offending construct from the
 * node's type, subtype and flags. Non-empty text is thrown as an unsupported-query exception;
 * otherwise the method returns false. So passesNodeCondition never returns true, and apply does no
 * work.
 */
package com.norbevia.xqe.transformation.v5.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CoalesceFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExtractFunction;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5IsMissingExpression;
import com.norbevia.xqe.ast.v5Exp.V5LikeExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralSpecial;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LookupExpression;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MovingAndRunningSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.ast.v5Exp.V5TrimFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

public final class ValidateV5ConstructForROLAPCalculatedMember extends Transformation
{      
  /**
   * Opening parenthesis placed between a construct's name and its qualifier and closed by
   * STRING_CLOSEQUOTE, giving text such as a native name followed by "(distinct)".
   */
  private static final String STRING_OPENQUOTE = "("; //$NON-NLS-1$
  private static final String STRING_CLOSEQUOTE = ")"; //$NON-NLS-1$
  /**
   * Appended after each literal value of the member function when naming the calculated member in
   * the error, so that text ends with a trailing space.
   */
  private static final String STRING_SPACE = " "; //$NON-NLS-1$

  /**
   * Constructor
   */
  public ValidateV5ConstructForROLAPCalculatedMember()
  {
    mName = "Validate there are no V5 relational constructs in ROLAP calculated member/measure definition."; //$NON-NLS-1$
		mPassNumbers = new int[] {4};
    // Node types handled here, each with a case in the switch below. Several cases report only
    // certain subtypes or flags, so a matched node may still be accepted.
    mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP,
                        			V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP,
                        			V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP,
                        			V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP,
                        			V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE,
                        			V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL,
                        			V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN,
                        			V5ExpNodeTypeEnum.V5_EXP_CAST_FCN,
    														};
  }
  
  /**
   * @param node
   * @param environment
   */
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // NO OP
    // passesNodeCondition throws up the exception
  }

  /*
   * Verify that the node is not a v5 constructs
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
   */
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
  	// Find the enclosing member function created from a ROLAP calculated member
  	V5MemberFunction memberFcn = null;
    // Scans the member-function ancestors and keeps the first one in the returned array whose
    // createdFromROLAPCalcMember property is non-null, whatever the property's value.
    IXQEQueryNode[] memberFcnList = node.getAncestorsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);   
		if (memberFcnList != null) {
			for (IXQEQueryNode fnc : memberFcnList){
				if (fnc.getPropertyValue("createdFromROLAPCalcMember") != null){
					memberFcn = (V5MemberFunction) fnc;
					break;
				}
			}
		}
    
    // If the node is not within a ROLAP calculated member, then this transform can return safely
  	if (memberFcn == null)
  		return false;
  	
  	// Looks like the selected node contains a V5 relational construct within calculated member definition 
  	StringBuilder invalidExpr = new StringBuilder("");
  	// Each case appends a description only for the subtypes or flags rejected in calculated
  	// members. An empty builder after the switch means the node is allowed.
  	switch (node.getType())
    {
    case V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP:
      invalidExpr.append(((V5LikeExpression) node).getNativeName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP:
      invalidExpr.append(((V5IsMissingExpression) node).getNativeName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP:
      // Only concatenation is reported, written as the expression name followed by "(||)". Other
      // value-expression subtypes leave the builder empty.
      if (((V5ValueExpression) node).getSubType() == V5ValueExpression.SUBTYPE_CONCATENATE) {
    		invalidExpr.append(((V5ValueExpression) node).getName());
    		invalidExpr.append(STRING_OPENQUOTE);
    		invalidExpr.append("||");
    		invalidExpr.append(STRING_CLOSEQUOTE);
      }
      break;
    case V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP:
      invalidExpr.append(((V5LookupExpression) node).getName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL:
    	invalidExpr.append(((V5LiteralSpecial) node).getNodeSubTypeName());
    	break;
    case V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN:
      // The subtype, prefilter and distinct checks are separate ifs, so more than one can append.
      // For example, a distinct STDDEVPOP summary with native name N and subtype name S yields
      // N(S)N(distinct).
      if ((((V5ValueSummaryFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP) ||
      		(((V5ValueSummaryFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP)) {
    		invalidExpr.append(((V5ValueSummaryFunction)node).getNativeName());
    		invalidExpr.append(STRING_OPENQUOTE);
    		invalidExpr.append(V5AggregateFunctionSubtype.getName(((V5ValueSummaryFunction)node).getSubType()));
    		invalidExpr.append(STRING_CLOSEQUOTE);
    	} if (((V5ValueSummaryFunction)node).getPrefilter()) {
    		invalidExpr.append(((V5ValueSummaryFunction)node).getNativeName());
    		invalidExpr.append(STRING_OPENQUOTE);
    		invalidExpr.append("prefilter");
    		invalidExpr.append(STRING_CLOSEQUOTE);
    	} if (((V5ValueSummaryFunction)node).getDistinct()) {
    		invalidExpr.append(((V5ValueSummaryFunction)node).getNativeName());
    		invalidExpr.append(STRING_OPENQUOTE);
    		invalidExpr.append("distinct");
    		invalidExpr.append(STRING_CLOSEQUOTE);
    	}
      break;
    case V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN:
    	// Rank, first, last, percentile, percentage, quantile, quartile and tertile are reported
    	// with their subtype name in parentheses. Prefilter and distinct are then appended
    	// independently, as in the summary case.
    	if ((((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_RANK) || 
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_FIRST) ||
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_LAST) ||
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE) ||
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_PERCENTAGE) ||
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE) ||
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_QUANTILE) ||
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_QUARTILE) ||
    			(((V5ValueAnalyticFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_TERTILE)  ) { 
    		invalidExpr.append(((V5ValueAnalyticFunction)node).getNativeName());
    		invalidExpr.append(STRING_OPENQUOTE);
    		invalidExpr.append(V5AggregateFunctionSubtype.getName(((V5ValueAnalyticFunction)node).getSubType()));
    		invalidExpr.append(STRING_CLOSEQUOTE);
    	} if (((V5ValueAnalyticFunction)node).getPrefilter()) {
    		invalidExpr.append(((V5ValueAnalyticFunction)node).getNativeName());
    		invalidExpr.append(STRING_OPENQUOTE);
    		invalidExpr.append("prefilter");
    		invalidExpr.append(STRING_CLOSEQUOTE);
    	} if (((V5ValueAnalyticFunction)node).getDistinct()) {
    		invalidExpr.append(((V5ValueAnalyticFunction)node).getNativeName());
    		invalidExpr.append(STRING_OPENQUOTE);
    		invalidExpr.append("distinct");
    		invalidExpr.append(STRING_CLOSEQUOTE);
    	}
      break;
    case V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN:
      invalidExpr.append(((V5MovingAndRunningSummaryFunction) node).getNativeName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE:
      invalidExpr.append(((V5AggregateBreakClause)node).getNativeName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN:
      // Only the mod subtype is reported. The break that follows applies to every scalar function,
      // whether or not text was appended.
      if(((V5ScalarFunction)node).getSubType() == V5ScalarFunction.SUBTYPE_MOD)
      	invalidExpr.append(((V5ScalarFunction)node).getNodeSubTypeName());
    	break;
    case V5ExpNodeTypeEnum.V5_EXP_STRING_FCN:
      // Lower and upper are the only string subtypes accepted; any other string function appends
      // its name.
      if (!(((V5StringFunction)node).getSubType() == V5StringFunction.SUBTYPE_LOWER ||
      			((V5StringFunction)node).getSubType() == V5StringFunction.SUBTYPE_UPPER))
      	invalidExpr.append(((V5StringFunction)node).getName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN:
      invalidExpr.append(((V5GenericFunction)node).getName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_CAST_FCN:
      invalidExpr.append(((V5CastFunction)node).getName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN:
      invalidExpr.append(((V5CoalesceFunction)node).getName());
      break;
    case V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN:
    	invalidExpr.append(((V5ExtractFunction)node).getName());
    	break;
    case V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN:
    	invalidExpr.append(((V5TrimFunction)node).getName());
    	break;
    }
  	
  	// Non-empty text means a rejected construct was found. The message names the construct, then
  	// the calculated member (built from the member function's literal-value children), then the
  	// provider name looked up for "RO".
  	if (!invalidExpr.toString().equals("")) {
  		// create message receipt
    	StringBuilder calcInfo = new StringBuilder();
    	IXQEQueryNode[] name = memberFcn.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
    	if (name != null) {
    		for (IXQEQueryNode n : name) {
    			calcInfo.append(((V5LiteralValue) n).getValue());  
    			calcInfo.append(STRING_SPACE);
    		}
    	}
    	throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedV5ConstructWithinCubeCalculatedMemberDefn, 
    			invalidExpr.toString(), calcInfo.toString(), DataSourceTypeEnum.getProviderName("RO"));
	  }
  	
  	// Reached when the node lies outside a ROLAP calculated member or its construct is allowed. A
  	// rejected construct throws instead of returning true.
  	return false;
  }
}
