/*
 * Folds a numeric IIF whose condition compares two numeric constants into the branch that the
 * comparison selects. passesNodeCondition checks the operand categories and that the first child
 * is a comparison operator. It also checks that both comparison operands are numeric constants
 * whose values have the same class. apply repeats the comparison on the constant values and
 * exchanges the chosen branch for the IIF at its parent. apply relies on those checks having
 * passed, since it casts without testing.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This class transforms an MDX IIF expression, with a comparison
 * expression condition with constant numeric operands, into one of its result
 * expressions that can be statically determined to be selected.
 * <br><br>
 * <b>
 * MDX Set Alias definition,   IIF(1 &lt; 2, posSet, negSet)
 *                             |
 *                             | Aliased Reference
 *                             |
 * MDX Set Required            posSet
 * </b>
 * --->
 * <b>
 * MDX Set Alias definition,   posSet
 *                             |
 *                             | Aliased Reference
 *                             |
 * MDX Set Required            posSet
 * </b>
 */
public final class ReplaceIIFWithConstantConditionWithResultExpression extends Transformation {
	
	/**
	 * Constructor.
	 * @param sharedPassNumbers QTESharedPassNumbers object.
	 */
	public ReplaceIIFWithConstantConditionWithResultExpression(QTESharedPassNumbers sharedPassNumbers) {
		super(sharedPassNumbers);
        mName = "Replace IIF With Same Result Expression";
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_NUMERIC_IIF};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
        MDXComparisonOperator comparisonExpr = (MDXComparisonOperator)target.getChild(0);
        
        // These casts assume passesNodeCondition held, so both operands are MDXNumericConstant
        // nodes whose values share one class.
        Object value1 = ((MDXNumericConstant)comparisonExpr.getChild(0)).getConstantValue();
        Object value2 = ((MDXNumericConstant)comparisonExpr.getChild(1)).getConstantValue();
        
        int compare;
        // compare follows compareTo: it is negative when value1 is smaller, zero when the values
        // are equal, and positive when value1 is larger. For 1 and 2, Integer.compareTo gives a
        // negative result.
        if (value1 instanceof Integer)
            compare = ((Integer)value1).compareTo((Integer)value2);
        else if (value1 instanceof Double)
            compare = ((Double)value1).compareTo((Double)value2);
        else
        {
            // Only Integer and Double values are compared; any other class goes through
            // throwInternalError. compare is set to 0 so that Java's definite assignment rule is
            // met for the switch below.
            target.throwInternalError("Unexpected constant numeric type.");
            compare = 0;
        }
        
        // Operator types: 1 '=', 2 '<>', 3 '>', 4 '<', 5 '<=', 6 '>='
        IXQEQueryNode resultExpr = null;
        // Child 1 is the true branch and child 2 the false branch. IIF(1 < 2, posSet, negSet)
        // gives compare < 0 under COMP_OP_LT and picks posSet. IIF(3 <= 2, a, b) gives compare > 0
        // under COMP_OP_LEQ and picks b.
        switch(comparisonExpr.getOperatorType())
        {
            case MDXComparisonOperator.COMP_OP_LT:
                if (compare < 0)
                    resultExpr = target.getChild(1);
                else
                    resultExpr = target.getChild(2);
                break;
            case MDXComparisonOperator.COMP_OP_LEQ:
                if (compare <= 0)
                    resultExpr = target.getChild(1);
                else
                    resultExpr = target.getChild(2);
                break;
            case MDXComparisonOperator.COMP_OP_GT:
                if (compare > 0)
                    resultExpr = target.getChild(1);
                else
                    resultExpr = target.getChild(2);
                break;
            case MDXComparisonOperator.COMP_OP_GEQ:
                if (compare >= 0)
                    resultExpr = target.getChild(1);
                else
                    resultExpr = target.getChild(2);
                break;
            case MDXComparisonOperator.COMP_OP_EQ:
                if (compare == 0)
                    resultExpr = target.getChild(1);
                else
                    resultExpr = target.getChild(2);
                break;
            case MDXComparisonOperator.COMP_OP_NEQ:
                if (compare != 0)
                    resultExpr = target.getChild(1);
                else
                    resultExpr = target.getChild(2);
                break;
            // Any operator type other than the six handled above is reported through
            // throwInternalError, and resultExpr is not assigned in that case.
            default:
                target.throwInternalError("Unexpected numeric comparison type.");
        }

        // The chosen branch is detached from the IIF first, so that it has no parent when
        // exchangeChildNode installs it in the IIF's place.
        if (resultExpr.getParent() != null)
            resultExpr.getParent().detachChild(resultExpr);
        target.getParent().exchangeChildNode(target, resultExpr, false);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode target,
			PlanningEnvironment environment) 
    {
		XQETrace trace = environment.getTrace();
        
        if(!target.validateChildCategories())
        {
            traceNodeCondition(false, 
                    "The operands of the target node are invalid.",
                    trace);
            return false;
        }
        
        // This type check guards the cast to MDXComparisonOperator just below.
        if (target.getChild(0).getType() != OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)
        {
            traceNodeCondition(false,
                    "The first child of the target node is not a comparison operator.", 
                    trace);
            return false;
        }
        
        MDXComparisonOperator comparisonExpr = (MDXComparisonOperator)target.getChild(0);

        AbstractMDXNode operand1 = (AbstractMDXNode)comparisonExpr.getChild(0);
        AbstractMDXNode operand2 = (AbstractMDXNode)comparisonExpr.getChild(1);

        // Both operands must be numeric constants, because a comparison that involves any other
        // expression cannot be settled here.
        if (operand1.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT &&
            operand2.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)
        {
            Object value1 = ((MDXNumericConstant)operand1).getConstantValue();
            Object value2 = ((MDXNumericConstant)operand2).getConstantValue();
                
            // The classes must match because apply casts value2 to the class of value1. For
            // example, Integer 1 against Double 2.0 is rejected here rather than reaching apply.
            if (value1.getClass() == value2.getClass())
            {
                traceNodeCondition(true, 
                        "The children of the comparison node of the target node are numeric constants of the same type.",
                        trace);
                return true;
            }
        }

        traceNodeCondition(false,
                "The children of the comparison node of the target node are not numeric constants of the same type.",
                trace);
        return false;
    }

}
