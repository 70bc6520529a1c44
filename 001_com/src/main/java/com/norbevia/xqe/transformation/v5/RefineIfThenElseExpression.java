package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IfExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Collapses an if-then-else expression to its then part or its else part
 * when the condition can be evaluated during planning, that is when it only
 * compares literals, null literals and single-valued prompts.
 * 
 * <p>
 * The list of the condition expression supported by this transformation
 * are listed in the function
 * method isSupportedOperator(IXQEQueryNode, String[]).
 */
public class RefineIfThenElseExpression extends Transformation {


    /**
     * hold the boolean value which indicate the current
     * if expression could be collapsed to then part or else
     * part.
     */
    public final static String PROP_IFTHENELSE_COULD_BE_COLLAPSED = "isIfThenElseCouldBeCollapsed";

    
    /**
     * Property name for 'isCollapsedIfThenElseExpr' property
     * to indicate the expression was being collapsed from
     * the original if-then-else expression.
     */
    public final static String PROP_COLLAPSED_IFTHENELSE_EXPRESSION = "isCollapsedIfThenElseExpr";
    
    /**
     * Indicates the states that the IF expression may be in.
     * TRUE implies that it could be collapsed to THEN part,
     * FALSE implies that it could be collapsed to ELSE part,
     * UNKNOWN implies that the IF expression cannot be evaluated reliably,
     * MISSING_PARAMETER_VALUE implies that a prompt in the condition has no value.
     */
    public enum EvaluationTypeEnum { UNKNOWN , TRUE , FALSE , MISSING_PARAMETER_VALUE };  
    
    /**
     * Constructor for the RefineIfThenElseExpression Transformation.
     */
    public RefineIfThenElseExpression(int[] passNumbers) {
        mName = "Refine if-then-else expression";
        
        mPassNumbers = passNumbers;                 // Set the pass number
        // Only if-then-else nodes of this type code are visited, and BOTTOM_UP mode means nested
        // if expressions in the condition or branches are refined before their parent.
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_IF_EXP};  //  Set the type code of the node that we are looking for.        
        
        mMode        = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }


    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Child 0 is the condition, 1 the then part and 2 the else part; passesNodeCondition has
        // already checked there are exactly three children.
        IXQEQueryNode booleanExpr = node.getChild(0); 
        IXQEQueryNode thenExpr    = node.getChild(1); 
        IXQEQueryNode elseExpr    = node.getChild(2); 


        // When both branches are identical, the result does not depend on the condition, so it can
        // be dropped without evaluating it.
        if ( RefineCaseExpression.isEqual(thenExpr, elseExpr)) {   
            // Identical then and else parts are collapsed only when the condition
            // contains no prompt.
            IXQEQueryNode[] allPrompts = booleanExpr.getDescendantsOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER}, 
                    false);
            
            // The text is captured before the exchange so that the nag shows the whole if
            // expression, not just the branch that replaces it.
            StringBuilder initialExpression = new StringBuilder();
            node.writeFormattedText(initialExpression);
            
            // A prompt in the condition keeps the expression in place even when the branches
            // match, and processing then falls through to the ordinary evaluation below.
            if(allPrompts.length == 0) {
                // Marking the surviving branch also stops passesNodeCondition from picking it up
                // again if it is itself an if expression.
                thenExpr.setPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED,  Boolean.valueOf(true));            
                thenExpr.setPropertyValue(PROP_COLLAPSED_IFTHENELSE_EXPRESSION,  Boolean.valueOf(true));
                
                // A collapsed expression depends on planning-time values, so the planned query
                // must not be reused for another request.
                RefineCaseExpression.setQueryNotReusable(node);
                
                // After the exchange the if node is out of the tree, so from here on only thenExpr
                // should be used.
                node.exchange(thenExpr, false);

                // a nag message to inform user that the if-then-else expression 
                // was collapsed because then and else expression were identical.
                // to show the initial expression and the then expression
                // (which is same as else expression)
                StringBuilder thenString = new StringBuilder();
                thenExpr.writeFormattedText(thenString);
                String nag = XQEMessages.getMessage(XQEMessageKeys.PLN_ExpressionIsCollapsedThenElseAreIdentical,                        
                                                    XQEMessages.getCurrProductLocale(),
                                                    initialExpression.toString(),
                                                    thenString.toString());
                environment.getExecutionEnvironment().addNag(nag);
                
                return;                         // just return because there is nothing else to do.
            } else {
                
                // Issue a nag to warn user about the if-then-else expression could not be collapse
                // because there are both prompts and then and else expressions are identical.
                String nag = XQEMessages.getMessage(XQEMessageKeys.PLN_ExpressionIsNotCollapsedBecauseOfPromptInCondition,
                                                    XQEMessages.getCurrProductLocale(),
                                                    initialExpression.toString());
                // No return follows: the condition may still resolve to TRUE or FALSE and collapse
                // the expression below.
                environment.getExecutionEnvironment().addNag(nag);
            }
        }
        

        // The value can be UNKNOWN, TRUE, FALSE or MISSING_PARAMETER_VALUE, and each case below
        // handles exactly one of them.
        EvaluationTypeEnum evalType = evaluateBooleanExpression(booleanExpr, environment);
        
        /* The IF expression will have to be kept because the condition could not be evaluated
         * (or is not supported for IF collapsing)
         */
        if (evalType == EvaluationTypeEnum.UNKNOWN) {
        	// Setting the property, even to false, marks the node as processed, so
        	// passesNodeCondition rejects it on later passes; it also makes enclosing comparisons
        	// return UNKNOWN.
        	node.setPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED,  Boolean.valueOf(false));
            return;
        }
        
        /* The IF expression will have to be kept because it seems like there is some prompts missing value.
         */
        if (evalType == EvaluationTypeEnum.MISSING_PARAMETER_VALUE) {
            // The node is kept but still marked as processed; true here means it was handled, not
            // that it was collapsed.
            node.setPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED,  Boolean.valueOf(true));
            return;
        }
        
        if (evalType == EvaluationTypeEnum.TRUE){
            collapseToExpr(thenExpr, node, environment);
            return;
        }
        
        if (evalType == EvaluationTypeEnum.FALSE){
	        collapseToExpr(elseExpr, node, environment);
        }
    }


	/**
	 * This function collapse the if expression into the THEN part
	 * or ELSE part.
	 * 
	 * @param thenOrElseExpr
	 * @param node
	 * @param environment
	 */
	protected void collapseToExpr(IXQEQueryNode thenOrElseExpr, IXQEQueryNode node, PlanningEnvironment environment)
	{		    
	    // The marker is set before the null-literal check because that check may still clear it.
	    thenOrElseExpr.setPropertyValue(PROP_COLLAPSED_IFTHENELSE_EXPRESSION,  Boolean.valueOf(true));
        
        RefineCaseExpression.setQueryNotReusable(node);
        
        // A null literal that replaces the if expression outside a comparison would lose its type,
        // so it is cast; inside a comparison it is left bare.
        if (thenOrElseExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL 
            && node.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
	        
            /* A null literal outside a comparison is cast to the data type
             * of the if expression.
             */
	        IDataType dataType = ((V5IfExpression)node).getDataType();
    
            // With no data type, or with CCL type code 22, no cast is built: the marker is cleared
            // and the if expression is left in the tree.
            if (dataType == null
                || dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT) {
                // No cast can be built for this data type, so the if
                // expression is kept.
                
                thenOrElseExpr.setPropertyValue(PROP_COLLAPSED_IFTHENELSE_EXPRESSION, Boolean.valueOf(false));
                node.setPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED, Boolean.valueOf(true));
                return;    
            }
    
            // In an OLAP context the null literal is used without a cast.
            if (!RQPUtilities.exprInOLAPContext(thenOrElseExpr)) {    
    	        thenOrElseExpr = RQPUtilities.buildCastNode(environment, thenOrElseExpr, dataType);
            }
	    } 
        
        // The if node is replaced by the chosen branch, or by the cast wrapped around it.
        node.exchange(thenOrElseExpr, false);	    
		return;
	}
    
	/**
	 * evaluate the boolean expression. Return one of these values:  
	 * UNKNOWN , TRUE , FALSE , MISSING_PARAMETER_VALUE.
	 * The expression is evaluated recursively to provide an evaluation
	 * resulting from the application of two operands.
	 * <code>
	 * and: 
	 *    unknown and false = false
	 *    unknown and true  = unknown
	 *    unknown and unknown = unknown
	 * or: 
	 *    unknown or false = unknown
	 *    unknown or true  = true.
	 *    unknown or unknown = unknown
	 * </code>
	 * 
     * @param booleanExpr
     * @return
     */
    public static EvaluationTypeEnum evaluateBooleanExpression(IXQEQueryNode booleanExpr, 
                                            PlanningEnvironment environment ) {
        EvaluationTypeEnum rt = EvaluationTypeEnum.UNKNOWN;
        
        int type = booleanExpr.getType();
        // Type 201003 is a logical expression; any other node is treated as a comparison, and
        // unsupported ones come back as UNKNOWN.
        if(type == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP) {
            rt = evaluateLogicalExpression(booleanExpr,environment);
        } else {
            rt = evaluateComparisonExpression(booleanExpr,environment);
        }
        
        return rt;
    }

	/**
	 * Evaluate a 'not', 'and' or 'or' logical expression from the evaluation
	 * of its operands.
	 * 
	 * @param logicalExpr
	 * @param environment
	 * @return
	 */
    static protected EvaluationTypeEnum evaluateLogicalExpression(IXQEQueryNode logicalExpr, 
            PlanningEnvironment environment ) {
        EvaluationTypeEnum rt = EvaluationTypeEnum.UNKNOWN;
        V5LogicalExpression theV5LogicalExpression = (V5LogicalExpression) logicalExpr;
        
        int subType = theV5LogicalExpression.getSubType();

        // Subtype 2 is unary not, 0 is and, and every other subtype is handled as or.
        if (subType == V5LogicalExpression.SUBTYPE_NOT)
        {
            //
            // Unary not expression (i.e. "not $foo").
            //
            EvaluationTypeEnum val = evaluateBooleanExpression(logicalExpr.getChild(0), environment);
            
            // Not only inverts TRUE and FALSE; UNKNOWN and MISSING_PARAMETER_VALUE pass through
            // unchanged.
            if (val == EvaluationTypeEnum.TRUE)             rt = EvaluationTypeEnum.FALSE;            
            else if (val == EvaluationTypeEnum.FALSE) 		rt = EvaluationTypeEnum.TRUE;
            else                                            rt = val;
            
            return rt;
        }
        
        // Both operands are always evaluated, with no short circuit, so a missing value on either
        // side is still seen.
        EvaluationTypeEnum val1 = evaluateBooleanExpression(logicalExpr.getChild(0),environment);  
        EvaluationTypeEnum val2 = evaluateBooleanExpression(logicalExpr.getChild(1),environment);
        
        // For and, FALSE on either side wins over UNKNOWN. For example, UNKNOWN and MISSING gives
        // MISSING, while UNKNOWN and UNKNOWN leaves rt at UNKNOWN.
        if ( subType == V5LogicalExpression.SUBTYPE_AND) {
            // and tree
            if(val1 == EvaluationTypeEnum.FALSE || val2 == EvaluationTypeEnum.FALSE) {
                rt = EvaluationTypeEnum.FALSE;
            } else if (val1 == EvaluationTypeEnum.TRUE) {
                rt = val2;
            } else if (val2 == EvaluationTypeEnum.TRUE) {
                rt = val1;
            } else if (val1 == EvaluationTypeEnum.MISSING_PARAMETER_VALUE || val2 == EvaluationTypeEnum.MISSING_PARAMETER_VALUE) {
                rt = EvaluationTypeEnum.MISSING_PARAMETER_VALUE;
            }
        } else {
            // or tree
            if(val1 == EvaluationTypeEnum.TRUE || val2 == EvaluationTypeEnum.TRUE) {
                rt = EvaluationTypeEnum.TRUE;
            } else if (val1 == EvaluationTypeEnum.FALSE) {
                rt = val2;
            } else if (val2 == EvaluationTypeEnum.FALSE) {
                rt = val1;
            } else if (val1 == EvaluationTypeEnum.MISSING_PARAMETER_VALUE || val2 == EvaluationTypeEnum.MISSING_PARAMETER_VALUE) {
                rt = EvaluationTypeEnum.MISSING_PARAMETER_VALUE;
            }
        }        
        return rt;
    }
    
    /**
     * Evaluate the boolean expression and return EvaluationTypeEnum type value
     * to indicate the if-then-else expression could be collapsed to Then part
     * or Else part.
     * @param comparisonNode
     *          The boolean expression needed to be evaluated.
     */
    static protected EvaluationTypeEnum evaluateComparisonExpression(IXQEQueryNode comparisonNode, PlanningEnvironment environment) {
    
        
        if (! isSupportedOperator(comparisonNode, null)) {
            return EvaluationTypeEnum.UNKNOWN;                      // do not attempt to collapse what you do not fully understand.
        }
        
        int comparisonNodeType = comparisonNode.getType();
        IXQEQueryNode leftExpr = comparisonNode.getChild(0);
        // An 'is null' expression (201010) has no right operand, and a null right side is treated
        // as a null literal, so the test becomes "value = null".
        if (comparisonNodeType == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP || 
            comparisonNodeType == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP) {
             
            IXQEQueryNode rightExpr = null;
            if (comparisonNodeType == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
               rightExpr = comparisonNode.getChild(1);
            }
            return evaluateConditionClauseForCollapsing(leftExpr, rightExpr ,environment);
               
        } else if (comparisonNodeType == V5ExpNodeTypeEnum.V5_EXP_IN_EXP) {
            IXQEQueryNode[] inChildren = comparisonNode.getChildren();
            // Child 0 of an 'in' expression is the tested value and the rest are the list; an 'in'
            // with only the tested value gives an empty list and UNKNOWN.
            IXQEQueryNode[] values = new IXQEQueryNode[inChildren.length - 1];
            System.arraycopy(inChildren, 1, values, 0, values.length); // Skip the first child array element because it is the 'testExpr'
            return evaluateINExpression(leftExpr, values, environment);
        } else {
            return EvaluationTypeEnum.UNKNOWN;      // not supported operator (see isSupportedOperator function for more information on the condition
        }
    }
    
    /**
     * Evaluate whether it is safe to collapse an if-then-else expression which 
     * is using the 'in' operator. True is returned if we have a item which is in the 
     * list.
     * @param leftExpr
     *  Expression to be tested.
     * @param values
     *  The list of values that are compared against the 'leftExpr'.
     */
    static protected EvaluationTypeEnum evaluateINExpression(IXQEQueryNode leftExpr, IXQEQueryNode[] values, PlanningEnvironment environment) {
        EvaluationTypeEnum rt = null;

        if(values.length == 0) {
            return EvaluationTypeEnum.UNKNOWN;              // invalid clause.
        }
        
        // Any TRUE element makes the whole result TRUE. Otherwise MISSING_PARAMETER_VALUE wins
        // over UNKNOWN, which wins over FALSE. For example, FALSE, UNKNOWN, FALSE gives UNKNOWN,
        // and only an all-FALSE list gives FALSE.
        for(IXQEQueryNode rightExpr : values) {
            EvaluationTypeEnum value = evaluateConditionClauseForCollapsing(leftExpr, rightExpr, environment);
            if (value == EvaluationTypeEnum.TRUE) {
                return EvaluationTypeEnum.TRUE;     // return here as soon as we find a good element.                                                                                          
            } else if (rt == null) 
            {
                rt = value;
            } else if (value == EvaluationTypeEnum.MISSING_PARAMETER_VALUE) 
            {
                rt = value;
            } else if ((value == EvaluationTypeEnum.UNKNOWN && rt == EvaluationTypeEnum.FALSE)) 
            {
                rt = value;
            }
        }
        return rt;
    }


    /**
     * The node passes if it has not been processed yet and has the three
     * children condition, then and else.
     * @param node
     *  The node which is to be evaluated if it can be transformed.
     * @param environment
     *  The <code>PlanningEnvironment</code> which is used to provide access to planning related
     *  details like request environment etc.
     * @return
     *  true    if the condition held by the current node can be transformed right now.
     *  false   if the current node does not look like a good candidate for the
     *                  planned transformation.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Any value of this property, true or false, means the node was already handled; this
        // keeps the transformation from running again on the same node.
        if(node.getPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED) != null) {
            // Transformation has already be done on this node. Node has property 'isIfThenElseCouldBeCollapsed'
            return false;
        }

        XQETrace trace = environment.getTrace();
        V5IfExpression ifExprNode = (V5IfExpression) node;
        IXQEQueryNode[] children = ifExprNode.getChildren();
        if(children.length != 3) {
            traceNodeCondition(false, "The V5IfExpression node does not have 3 children.", trace);
            return false;
        }
        
        traceNodeCondition(true, "This IF expression can be refined.", trace);
        return true;
    }
    
    /**
     * Returns true if the operator is one of the following:
     * V5ComparisonExpression ('equals' or 'not equals')
     * V5NullExpression
     * V5InExpression
     * 
     * NOTE:
     * The caller MUST check the node type 'child' to determine
     * how to access the internals of the expression.
     * 
     * @param firstChild
     * @param reason
     *  if it is supported, the reason will be set in here.
     * @return
     */
    public static boolean isSupportedOperator(IXQEQueryNode firstChild, String[] reason) {
        // The reason text is filled in only when the operator is supported and the array is not
        // null; callers pass a single-element array or null.
        if(isSupportedComparisonOperator(firstChild, reason)) {
            return true;
        }
        
        int childType = firstChild.getType();
        if(childType == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP) {
            if(reason != null) {
                reason[0] = "This IF expression contains an 'is Null' expression.";
            }
            return true;
        } else if(childType == V5ExpNodeTypeEnum.V5_EXP_IN_EXP) {
            if(reason != null) {
                reason[0] = "This IF expression contains an 'in' expression.";
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true if the node is an 'equals' or 'not equals' comparison expression.
     * @param firstChild
     * @param reason
     *  if it is supported, the reason will be set in here.
     * @return
     */
    public static boolean isSupportedComparisonOperator(IXQEQueryNode firstChild, String[] reason) {
        int childType = firstChild.getType();
        if (childType == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
            int comparisonType = ((V5ComparisonExpression)firstChild).getSubType();
            // Only subtypes 2 and 3 are accepted; evaluateConditionClauseForCollapsing treats 2 as
            // equals and 3 as not equals.
            if(comparisonType == V5ComparisonExpression.SUBTYPE_EQUAL ||
               comparisonType == V5ComparisonExpression.SUBTYPE_NOTEQUAL) {
                if(reason != null) {
                    reason[0] = "This IF expression contains a 'equals' or 'not equals' comparison expression.";
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Evaluate the condition clause and return EvaluationTypeEnum type value
     * to indicate the if-then-else expression could be collapsed to Then part
     * or Else part.
     * 
     * Two empty values compare as equal, an empty and a non-empty value as unequal.
     * Two null literals compare as equal, a null literal and any other value as unequal.
     *
     * Flow:
     * get values from both expressions
     * evaluate equivalence  
     * 
     * @param leftExpr
     *      Left part of the condition clause.
     * @param rightExpr
     *      Right part of the condition clause. Note: right can be null
     *      
     */
    public static EvaluationTypeEnum evaluateConditionClauseForCollapsing(IXQEQueryNode leftExpr, IXQEQueryNode rightExpr, 
                                                                   PlanningEnvironment environment ) {

        // Only literals, null literals, prompts, and concatenations of literals can be evaluated at
        // planning time.
        if (!canValueBeCompared(leftExpr) || (rightExpr != null  && !canValueBeCompared(rightExpr)) ) {
            
            // nothing to do here, give up
            return EvaluationTypeEnum.UNKNOWN;      
        }
        
        String leftValue = "";
        String rightValue = "";
        
        
        boolean leftValueIsNullLiteral = false;
        boolean rightValueIsNullLiteral = false;
        // The comparison operator is taken from the parent of the left operand, not from the node
        // passed in by the caller.
        IXQEQueryNode parent = leftExpr.getParent();
        boolean isLeftValueAssigned = false;
        boolean isRightValueAssigned = false;

        if(leftExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL) {
            leftValueIsNullLiteral = true;  
        } else {
            
            // A prompt with no single value leaves its side null, which gives
            // MISSING_PARAMETER_VALUE below, unless the prompt was marked as not collapsible.
            if(isParameterNode(leftExpr)) {
                V5ParameterValueItem spvi = getSingleParameterValueItem(leftExpr, environment);
                if(spvi == null) {
                    leftValue = null;
                    // Mark an assigned value flag false if a parameter does not have any value
                    isLeftValueAssigned = false;
                } else {
                    if(spvi.hasNullValue()) {
                        leftValueIsNullLiteral = true;
                    } else {
                        leftValue = spvi.getInternalValue(); 
                        isLeftValueAssigned = true;
                    }
                }
            } else {
                leftValue = getExpressionStringValue(leftExpr); 
                isLeftValueAssigned = true;
            }
        }
            
        // A missing right operand (an 'is null' test) counts as a null literal, and its value
        // stays "".
        if(rightExpr == null || rightExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL) {
            rightValueIsNullLiteral = true;
        } else {
            if(isParameterNode(rightExpr)) {
                V5ParameterValueItem spvi = getSingleParameterValueItem(rightExpr, environment);
                if(spvi == null) {
                    rightValue = null;
                    // Mark an assigned value flag false if a parameter does not have any value
                    isRightValueAssigned = false;
                } else {
                    if(spvi.hasNullValue()) {
                        rightValueIsNullLiteral = true;
                    } else {
                        rightValue = spvi.getInternalValue(); 
                        isRightValueAssigned = true;
                    }
                }
            } else {
                rightValue = getExpressionStringValue(rightExpr);
                isRightValueAssigned = true;
            }
        }
        
        // skip the evaluation of the whole if expression if any of expression was failed to be collapsed.
        if((leftExpr.getBooleanPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED) == Boolean.FALSE) 
            || (rightExpr != null  
                && rightExpr.getBooleanPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED) == Boolean.FALSE)
           ) {
        	 return EvaluationTypeEnum.UNKNOWN;      // meaning we do not know.
        }
        // A value that is null but not empty comes only from a prompt with no single value.
        if(leftValue == null || rightValue == null) {
            return EvaluationTypeEnum.MISSING_PARAMETER_VALUE;  // giving up here.
        }
        
        int parentType = parent.getType();
        int parentSubType = -1;
        if(parentType == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP){ 
                parentSubType = ((V5ComparisonExpression)parent).getSubType();
        }
        
        // Equality semantics apply to '=', 'in', 'is null' and the parent types 201018 and 201019.
        // For example, "a"="a" gives TRUE, ""="" gives TRUE, "a"="" gives FALSE, and null=null
        // gives TRUE.
        if((parentType == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP && parentSubType == 2) ||
                parentType == V5ExpNodeTypeEnum.V5_EXP_IN_EXP ||
                parentType == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP ||
                parentType == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE ||
                parentType == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP
            ){
             
            // A null literal leaves its value as "" without setting the assigned flag, which keeps
            // it out of the empty-string branches and lets it reach the null-literal checks.
            if( leftValue.length() > 0 && rightValue.length() > 0 && leftValue.equals(rightValue)) {
                return EvaluationTypeEnum.TRUE;
            } else if((isLeftValueAssigned && isRightValueAssigned) &&
                    ((leftValue.length() == 0 && rightValue.length() == 0)
                     )) {
                return EvaluationTypeEnum.TRUE;
            } else if((isLeftValueAssigned && isRightValueAssigned) && 
                    ((leftValue.length() > 0 && rightValue.length() == 0) ||
                      (leftValue.length() == 0 && rightValue.length() > 0))
                     ){
                 return EvaluationTypeEnum.FALSE;
            } else if(leftValueIsNullLiteral && rightValueIsNullLiteral) {
                // both left and right are "is null" or "= null"
                return EvaluationTypeEnum.TRUE;
            } else if(leftValueIsNullLiteral || rightValueIsNullLiteral) {
                return EvaluationTypeEnum.FALSE;
            } 
            
        }
        
        // Not equals is the inverse of the table above, so for example null<>null gives FALSE and
        // "a"<>null gives TRUE.
        if (parentType == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP && parentSubType == 3) {
                        
            if (leftValue.length() > 0 && rightValue.length() > 0 && !leftValue.equals(rightValue)) {
                return EvaluationTypeEnum.TRUE;
            } else if((isLeftValueAssigned && isRightValueAssigned) && 
                    (leftValue.length() == 0 && rightValue.length() == 0)
                     ) {
                return EvaluationTypeEnum.FALSE;
            } else if ((isLeftValueAssigned && isRightValueAssigned) && 
                    ((leftValue.length() > 0 && rightValue.length() == 0) ||
                    (leftValue.length() == 0 && rightValue.length() > 0))
                    ) {
                return EvaluationTypeEnum.TRUE;
            } else if(leftValueIsNullLiteral && rightValueIsNullLiteral) {
                // both left and right are "is null" or "= null"
                return EvaluationTypeEnum.FALSE;
            } else if(leftValueIsNullLiteral || rightValueIsNullLiteral) {
                return EvaluationTypeEnum.TRUE;
            }
        }

        // Parent types not listed above fall through to FALSE.
        return EvaluationTypeEnum.FALSE;
    }


    /**
     * Whether the value of the expression can be compared or not
     * 
     * Checks if the expression is a literal, a null literal or a prompt,
     * or is consisted of concatenate V5ValueExpression nodes whose
     * terminal nodes are literals.
     * 
     * @param expr
     * @return
     *  false if the expression graph contains any node which is
     *  not V5ValueExpression of subType ConcatenateFunction, 
     *  or not V5LiteralValue, or not a null literal, or not a prompt,
     *  or if a concatenation holds a null literal or a prompt.
     */
    private static boolean canValueBeCompared(IXQEQueryNode expr) {
        // Subtype 0 is concatenation; it is comparable only if every operand is a literal or a
        // comparable concatenation, recursively.
        if(expr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP &&
           ((V5ValueExpression) expr).getSubType() == V5ValueExpression.SUBTYPE_CONCATENATE) {
            for(IXQEQueryNode operand : expr.getChildren()) {
                if(!canValueBeCompared(operand) || isParameterNode(operand)
                   || operand.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL) {
                    return false;
                }        
            }
            return true;
        }
        
        return (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL ||
                expr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE ||
                expr.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER ||
                expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER);
    }
    
    /**
     * Gets the String value of the expression by
     * returning the appropriate value in the case of V5LiteralValue
     * and concatenating all the processed elements (if its a Concatenate function)
     * 
     * The supported expressions for now are V5LiteralValue and V5ValueExpression
     * with the subtype Concatenate.
     *  
     * @param expr
     * @return
     *  Concatenated String value of this V5ValueExpression tree
     */
    public static String getExpressionStringValue(IXQEQueryNode expr) {
        String strValue = null;

        // A literal whose value is null gives null, and when concatenated it appends the text
        // "null", since StringBuilder.append writes null that way.
        if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
            if (((V5LiteralValue) expr).getValue() != null) {
                strValue = ((V5LiteralValue) expr).getValue().toString();
            }
        } else if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP &&
                ((V5ValueExpression) expr).getSubType() == V5ValueExpression.SUBTYPE_CONCATENATE) {
            StringBuilder sb = new StringBuilder();
            for (IXQEQueryNode operand : expr.getChildren()) {
                sb.append(getExpressionStringValue(operand));
            }
            strValue = sb.toString();
        }
        return strValue;
    }
    
    /**
     * Checks if the node is a V5Parameter or a V5BoundParameter
     * @param expr
     * @return
     *  true     if the node is <code>V5Parameter</code> or <code>V5BoundParameter</code> 
     *  false    if the node is not one of above types.
     */
    public static boolean isParameterNode(IXQEQueryNode expr) {
       return  (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER 
                || expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER);
    }
    
    /**
     * Check if the prompt was associated with one single prompt value item,
     * otherwise ignore it for the purpose of collapsing the if-then-else
     * expression.
     * 
     * @param paramNode
     *  An expression node of type 'V5Parameter' or 'V5BoundParameter'
     * @return
     *  V5ParameterValueItem   if the parameter has exactly one value
     *  null    otherwise; a parameter with more than one value also marks the node as not collapsible.
     */
    public static V5ParameterValueItem getSingleParameterValueItem(IXQEQueryNode paramNode, PlanningEnvironment environment) {
        String promptName;
        if(paramNode.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER) {
            promptName = ((V5Parameter)paramNode).getParameterName();
        } else {
            promptName = ((V5BoundParameter)paramNode).getParameterName();
        }
        
        Parameters params = environment.getRequestEnvironment().getRequestParameters();
        
        Parameter param = params.getParameter(promptName);
        if (param != null){
            // Bind the parameter to the request so that its values are resolved.
            param.bindToRequest(environment.getRequestEnvironment());
            
            
            ParameterValues particularParamValues = param.getParameterValueItems();
            // Only exactly one value item of type V5ParameterValueItem is used; zero values give
            // null without any marker.
            if(particularParamValues.size() == 1 &&
              particularParamValues.get(0) instanceof V5ParameterValueItem) {
                    return (V5ParameterValueItem)particularParamValues.get(0);
                    
            } else if(particularParamValues.size() > 1) {
                // A prompt with several values marks the node as not collapsible, which makes the
                // comparison return UNKNOWN.
                paramNode.setPropertyValue(PROP_IFTHENELSE_COULD_BE_COLLAPSED,  Boolean.valueOf(false));
            }
        }
        
        return null;           
    }
    
    
    
} // End of class RefineIfThenElseExpression
