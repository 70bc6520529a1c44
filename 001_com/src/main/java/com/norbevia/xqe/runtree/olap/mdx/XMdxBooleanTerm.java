package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanTerm;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.FilterPushdownUtility;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxBooleanTerm extends XMdxBooleanNode {

    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_OPERATOR = "operator";
    private static final String ATTRIBUTE_AND = "and";
    private String operator;

    @Override
    public int getType() {
        return XNodeTypeEnum.XMDXBOOLEANTERM;
    }
    
    @Override
    public void setParserNode(MDXQueryNode node) {
        super.setParserNode(node);
        ASTBooleanTerm booleanTerm = (ASTBooleanTerm)node;
        operator = booleanTerm.getParameter(ATTRIBUTE_OPERATOR);
        // The operator read from the parser node is stored as a property, so that capture and
        // dumpExtraInfo can use it.
        setPropertyValue(ATTRIBUTE_OPERATOR, new String(operator));
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        setPropertyValue(ATTRIBUTE_OPERATOR, inputNode.attributeValue(ATTRIBUTE_OPERATOR));
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        dumpProperty(trace, ATTRIBUTE_OPERATOR);
    }

    @Override
    protected IValue executeImpl(XDataContext context) {
        Object result = null;
        InterpreterContext interpreterContext = context.getInterpreterContext();
        PushdownManager pushdownManager = PushdownManager.getPushdownManager(interpreterContext);
        // Pushdown is tried only when a filter pushdown is active and every child is a supported
        // comparison or NOT IS EMPTY on the same tuple.
        if(pushdownManager != null && pushdownManager.isFilter() && isValidForPushdown()) {
            boolean bIsPushdownInProgress = true;
            int i = 0;
            // Every child but the last only records its filter parameters; nothing is run yet.
            // With three children, children 0 and 1 configure and child 2 executes.
            for(; i < this.getNumberChildren() - 1; i++) {
                 pushdownManager.setConfigureOnly(true); // to set only configuration parameters
                 executeXMdxChildNode(i, context);
                 
                 // Stop configuring once the pushdown has been aborted
                 if(pushdownManager.isPushdownAborted(interpreterContext)) {
                     bIsPushdownInProgress = false;
                     break;
                 }
            }//end for loop
            
            // If configuration was aborted, i points at the child that aborted rather than the
            // last one, so that child is never executed here.
            if(bIsPushdownInProgress) {
                pushdownManager.setConfigureOnly(false);
                // The children are joined by intersection, matching the only operator that the
                // in-memory branch below accepts.
                pushdownManager.setParameter("Filter", "booleanOperator", 1);  //1  is for and(intersection)
                //Execute the last child with the pushdown configured so far
                Object pushdownResult = executeXMdxChildNode(i, context);
                // Only a finished pushdown returns early. Otherwise every child is evaluated again
                // below, including the ones already run during configuration.
                if(PushdownManager.isPushdownExecutionFinished(interpreterContext) ) {
                    BooleanValue pushdownResultDefaultValue = (BooleanValue)pushdownManager.getParameter("Filter", "defaultValue");
                    ((Block)pushdownResult).setDefaultValue(pushdownResultDefaultValue);
                    return new CubicsValue(pushdownResult);
                }
            }
        } 
        // Reached when no pushdown applies, when it is aborted while configuring, or when it has
        // not finished after the last child. Children 0 and 1 are then evaluated in memory.
        Object booleanFactor = executeXMdxChildNode(0, context);
        // Only the first two children are combined here. With one child, its value is returned
        // unwrapped by any operator.
        if (getNumberChildren() > 1) {
            Object booleanTerm = executeXMdxChildNode(1, context);
            try {
                ICube cube = interpreterContext.getCube();
                ResultSetProcessor rsProcessor = new ResultSetProcessor(cube);
                // Any operator other than "and", ignoring case, raises X01434. A null operator
                // would fail here with a NullPointerException instead.
                if(operator.equalsIgnoreCase(ATTRIBUTE_AND))
                    result = rsProcessor.performSimpleOp(interpreterContext, booleanFactor, booleanTerm, ResultSetProcessor.AND_OPERATOR);
                else
                    throw new MDXEngineException("X01434", new String[] { operator, ATTRIBUTE_AND });
            } catch (InterpreterException e) {
                throw new MDXEngineException(e);
            }
        } else {
            return new CubicsValue(booleanFactor);
        }
        return new CubicsValue(result);
    }

    /**
     * @return - returns true if ValueExpression for boolean primary nodes are the same, if ValueExpression is valid for pushdown
     * 	          	   			 false if either ValueExpression is not the same or ValueExpression is not supported for pushdown
     */
    private boolean isValueExpressionValidForPushdown() {
        boolean result = true;
        XMdxValueExpressionPrimary valueExpression = null;
        // The loop stops at the first child whose expression differs from the base, because result
        // becomes false.
        for(int i = 0; i < getNumberChildren() && result; i++) {
            // Each child must hold a boolean primary. Its value expression is what the children
            // are compared on.
            IXQEQueryNode booleanPrimaryNode = getChild(i).getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDXBOOLEANPRIMARY, true);
            //BooleanPrimary could have been removed if NOT operator is used with `is empty` expression
            if(booleanPrimaryNode == null) {
            	return false;
            }
            
            // The first child sets the base expression that every later child must match.
            if(valueExpression == null) {
            	//Set Base ValueExpressionPrimary node
            	valueExpression = (XMdxValueExpressionPrimary)booleanPrimaryNode.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY, false);
            	
            	//	isSameExpression will not work on (((([Fact Data Item])))) - therefore need to unwrap such extra VEP nodes here to check for Tuple node
            	while(valueExpression != null && valueExpression.getNumberChildren() == 1 && valueExpression.getChild(0).getType() == XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY) {
            		valueExpression = (XMdxValueExpressionPrimary)valueExpression.getChild(0);
            	}

        		//Check if VEP node is a Tuple not in MemberRange(ValueExpression type logic handling is not implemented) - Other VE expression are not supported for pushdown
               	if(valueExpression == null || valueExpression.getNumberChildren() != 1 || valueExpression.getChild(0).getType() != XNodeTypeEnum.XMDXTUPLE || ((XMdxTuple)valueExpression.getChild(0)).isMemberRange()) {
                	return false;
               	}
            } else {
                IXQEQueryNode tempValueExpression = booleanPrimaryNode.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY, false);
            	// isSameExpression will not work on (((([Fact Data Item])))) - therefore need to unwrap such extra VEP nodes here to check for Tuple node
            	while(tempValueExpression != null && tempValueExpression.getNumberChildren() == 1 && tempValueExpression.getChild(0).getType() == XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY) {
            		tempValueExpression = tempValueExpression.getChild(0);
            	}
            	
                //Compare based on the most basic expression supported.
                result = valueExpression.isSameExpression(tempValueExpression, false);
            }
        }
        return result;
    }
    
    /**
     * @return - returns true if operator and ValueExpressions for boolean primary nodes are valid for pushdown
     *         - otherwise false 
     */
    private boolean isValidForPushdown() {
        boolean result = false;
        //Check if operator and ValueExpression of boolean primary nodes are valid for pushdown
        for (int i = 0; i < this.getNumberChildren(); i++) {
            boolean isSupportedExpression = false;
            IXQEQueryNode child = null;
            child = this.getChild(i);
            if (child.getType() == XNodeTypeEnum.XMDXBOOLEANPRIMARY) {
                XMdxBooleanPrimary booleanPrimaryNode = (XMdxBooleanPrimary) child;
                if (FilterPushdownUtility.isSupportedOperator(booleanPrimaryNode.getOperatonValue())) {
                	isSupportedExpression = true;
                }
            } else if (child.getType() == XNodeTypeEnum.XMDXBOOLEANFACTOR) {
                XMdxBooleanFactor booleanFactorNode = (XMdxBooleanFactor) child;
                if (booleanFactorNode.isNotIsEmptyExpression()) {
                    isSupportedExpression = true;
                }
            }
           
            if (!isSupportedExpression) {
            	return false;
            }
        }
        
        //Check if Valueexpression of boolean primary nodes are same and valid for pushdown
        result = isValueExpressionValidForPushdown();
        return result;
    }
}
