/*
 * Represents a numeric arithmetic node (binary minus, plus, divide, multiply, or unary plus and
 * minus) whose operator code is held as an Integer custom property. One or two children are the
 * operands. The operator code drives the MDX text symbol, the XML trace element name and the
 * operatorName trace attribute. An unknown code makes either name lookup throw a planning failure.
 * Aggregate distribution rewrites the operands and returns a deep copy carrying the rewritten
 * children.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Iterator;
import java.util.List;

public class MDXNumericOperator extends AbstractMDXNumericValueExpression {

    // Custom properties
    public static final String CUSTOM_PROPERTY_OPERATOR = "operator";
    
    // Values for the custom property CUSTOM_PROPERTY_OPERATOR
    public static final int NUM_OP_MINUS = 0;
    /**
     * Codes 0 to 3 are binary and codes 4 and 5 are unary. Both name switches cover exactly these
     * six values and throw for any other.
     */
    public static final int NUM_OP_PLUS = 1;
    public static final int NUM_OP_DIVIDE = 2;
    public static final int NUM_OP_MULTIPLY = 3;
    public static final int NUM_OP_UNARY_PLUS = 4;
    public static final int NUM_OP_UNARY_MINUS = 5;
    
    // ----------------------------------------------------------------// 
    // Overrides from IXQENode and subclasses                          //
    // ----------------------------------------------------------------//
    
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR;
    }
    
    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR)
            return true;
        
        return super.isOfCategory(category);
    }
    
    /**
     * @param value  value of the property
     */
    public void setOperatorProperty(int value) {
        // The value is boxed through XQEIntegerPool, and getOperatorProperty casts it back to
        // Integer, so the property is expected to hold an Integer set by this method.
        setPropertyValue(CUSTOM_PROPERTY_OPERATOR, XQEIntegerPool.getInteger(value));
    }
    
    public int getOperatorProperty() {
        return ((Integer) getPropertyValue(CUSTOM_PROPERTY_OPERATOR)).intValue();
    }
    
    @Override
    public void writeFormattedText(StringBuilder buffer) {
        
        // Two children give a parenthesised infix form with no spaces: children a and b with
        // NUM_OP_MINUS become "(a-b)".
        if (getNumberChildren() == 2) {
            buffer.append("(");
            getChild(0).writeFormattedText(buffer);
            buffer.append(getMDXOperatorName());            
            if (getOperatorProperty() == NUM_OP_DIVIDE) {
                // making sure we use brackets
                StringBuilder tempbuf = new StringBuilder();
                getChild(1).writeFormattedText(tempbuf);
                // For division, the right operand is rendered into a scratch buffer and wrapped in
                // parentheses unless its text already starts with "(". So operands a and b give
                // "(a/(b))", while a right operand rendering as "(x+y)" gives "(a/(x+y))".
                if (tempbuf.indexOf("(") == 0) {
                    buffer.append(tempbuf);
                }
                else {
                    buffer.append("(");
                    buffer.append(tempbuf);
                    buffer.append(")");
                }
            }
            else {
                getChild(1).writeFormattedText(buffer);
            }
            buffer.append(")");
        }
        else {  // 1 child, unary +/-
            // Any child count other than two is written as a prefix sign directly before child 0
            // with no parentheses, e.g. "-a".
            buffer.append(getMDXOperatorName());
            getChild(0).writeFormattedText(buffer);
        }
        
    }

    @Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
        int operatorType = getOperatorProperty();	
        
        trace.beginElement("apply", -1);
        // Unary plus produces an apply element containing only the operand. Every other code first
        // writes an empty element named by getMDOperatorName, e.g. apply, divide, operand,
        // operand.
        if(operatorType != NUM_OP_UNARY_PLUS)
        {
        	// for unary plus don't dump a function name
        	trace.beginElement(getMDOperatorName(), -1);
        	trace.endElement();
        }
        for(Iterator<IXQEQueryNode> childIterator = getChildrenIterator() ; childIterator.hasNext(); )
        {
            IXQEQueryNode  child = childIterator.next();
            child.dumpFormattedXMLQuery(trace);
        }
        trace.endElement();
    }

    /**
     * @return  operator name as string
     */
    public String getMDXOperatorName() {
        String mdxOperatorName = null;
        // Both minus codes map to "-" and both plus codes to "+"; in the text form, arity is
        // expressed by the child count, not the symbol.
        int operatorType = getOperatorProperty();
        switch (operatorType) {
        case NUM_OP_MINUS:
            mdxOperatorName = "-";
            break;
        case NUM_OP_PLUS:
            mdxOperatorName = "+";
			break;
        case NUM_OP_DIVIDE:
            mdxOperatorName = "/";
			break;
        case NUM_OP_MULTIPLY:
            mdxOperatorName = "*";
			break;
        case NUM_OP_UNARY_PLUS:
            mdxOperatorName = "+";
			break;
        case NUM_OP_UNARY_MINUS:
            mdxOperatorName = "-";
			break;
        default:
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);            
        }
        return mdxOperatorName;
	}
	
	

    /**
     * @return string representation of the multidimensional operator
     */
    private String getMDOperatorName() {
        String mdOperatorName = null;
        int operatorType = getOperatorProperty();
        // XML-style names differ from the MDX symbols: multiply is "times", and unary and binary
        // variants share "plus" and "minus".
        switch (operatorType) {
        case NUM_OP_MINUS:
            mdOperatorName = "minus";
            break;
        case NUM_OP_PLUS:
            mdOperatorName = "plus";
			break;
        case NUM_OP_DIVIDE:
            mdOperatorName = "divide";
			break;
        case NUM_OP_MULTIPLY:
            mdOperatorName = "times";
			break;
        case NUM_OP_UNARY_PLUS:
            mdOperatorName = "plus";
			break;
        case NUM_OP_UNARY_MINUS:
            mdOperatorName = "minus";
			break;
        default:
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed); 
        }
        return mdOperatorName;
    }
    
	@Override
	public int getMinimumNumberChildren() {
	    // One child is enough so that unary forms validate; this method does not enforce two
	    // children for binary codes.
	    return 1;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
        switch (index) {
        case 0:
        case 1:
            // Both operand slots accept any value expression or an MDX null.
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, OLAPNodeTypeEnum.MDX_NULL };
            break;
        default:
            categories = new int[0];
            break;
        }
        return categories;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// Uses the XML-style name, so an unknown operator code makes trace output throw as well.
		trace.attribute("operatorName", getMDOperatorName());
	}
    
	@Override
	public String[] getSyntaxProperties() {
		// The operator code is the only property reported as syntax-relevant.
		return new String[] { CUSTOM_PROPERTY_OPERATOR };
	}



	@Override
	public AbstractMDXNumericValueExpression distributeCogMDXAggregate(CogMDXAggregate cogMDXAggregate, int aggrSolveOrder, List<AbstractMDXMember> contextMembers
			, IXQENodeFactory nodeFactory) {
    	AbstractMDXNumericValueExpression newNumValExpr = null;
    	
    	// 1. Try to find 'distributed' MDXAggregate for the children nodes in the cog mdx
    	IXQEQueryNode newOp1 = getChild(0);
        // A null operand passes through unchanged; otherwise the operand is cast to a numeric
        // value expression before its own distribution is called.
        if (getChild(0).getType() != OLAPNodeTypeEnum.MDX_NULL) {
        	newOp1 = ((AbstractMDXNumericValueExpression)getChild(0)).distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);
        }
        // newOp2 stays null for unary codes, and the unchanged-check below treats null as
        // unchanged, so child 1 is never read for unary nodes.
        IXQEQueryNode newOp2 = null;
        // This is a unary expression if operator is NUM_OP_UNARY_MINUS or NUM_OP_UNARY_PLUS
        if (getOperatorProperty() != NUM_OP_UNARY_MINUS && getOperatorProperty() != NUM_OP_UNARY_PLUS) {
        	newOp2 = getChild(1);
            if (getChild(1).getType() != OLAPNodeTypeEnum.MDX_NULL) {
            	newOp2 = ((AbstractMDXNumericValueExpression)getChild(1)).distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);
            }
        }

        // 2. Make a copy of me
        if(newOp1 == getChild(0) && (newOp2 == null || newOp2 == getChild(1))) {
        	// This means none of the children have been distributed.  Fine - make a copy of myself.
        	newNumValExpr = (AbstractMDXNumericValueExpression)nodeFactory.deepCopyNode(this);
        }
        else {
        	// Atleast one of the children have been distributed.  Make a copy of myself but use the 
        	// distributed children.
            newNumValExpr = (AbstractMDXNumericValueExpression)nodeFactory.deepCopyNode(this);
        	// When either operand changed, child 0 of the copy is exchanged with newOp1. Child 1
        	// is exchanged as well for binary codes, and the unary check keeps a one-child copy
        	// from being asked for child 1.
        	newNumValExpr.exchangeChildNode(newNumValExpr.getChild(0), newOp1);
            if (getOperatorProperty() != NUM_OP_UNARY_MINUS && getOperatorProperty() != NUM_OP_UNARY_PLUS) {
               	newNumValExpr.exchangeChildNode(newNumValExpr.getChild(1), newOp2);            	
            }
        }
        
    	return newNumValExpr;
	}
	
}
