/*
 * Models a numeric arithmetic operator node whose operator code is kept as an integer property and
 * whose operands are its children. writeFormattedText renders MDX text, putting two-operand forms
 * in parentheses and using the operator as a prefix otherwise. dumpFormattedXMLQuery emits an
 * apply element holding an operator marker and then every child. Both read the code through
 * getOperatorProperty and map it through a switch, so the property must hold one of the six codes
 * before either is called.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXNumericOperator extends AbstractMDXValueExpression {
	public static final String CUSTOM_PROPERTY_OPERATOR = "operator";
	
	/**
	 * Codes 0 to 3 are binary and 4 and 5 are unary; each switch below throws
	 * IllegalStateException for any other value.
	 */
	public static final int NUM_OP_MINUS = 0;
	public static final int NUM_OP_PLUS = 1;
	public static final int NUM_OP_DIVIDE = 2;
	public static final int NUM_OP_MULTIPLY = 3;
	public static final int NUM_OP_UNARY_PLUS = 4;
	public static final int NUM_OP_UNARY_MINUS = 5;

	
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace){
		int operatorType;

		operatorType = getOperatorProperty();
		trace.beginElement("apply", -1);
		// Unary plus writes no operator marker, so its apply element holds only the operand.
		if (operatorType != NUM_OP_UNARY_PLUS) {
			trace.beginElement(getMDOperatorName(), -1);
			trace.endElement();
		}

		    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
			while (childIterator.hasNext()){
				childIterator.next().dumpFormattedXMLQuery(trace);
			}
		
		trace.endElement();

	}
	
	public void writeFormattedText(StringBuilder buffer) {
		// Exactly two children give the binary form, e.g. a minus node over a and b writes
		// "(a-b)"; any other count takes the prefix form from child 0 alone, e.g. "-a".
		if(getNumberChildren() == 2 ) {
			buffer.append("(");
			getChild( 0 ).writeFormattedText(buffer);
			buffer.append(getMDXOperatorName());
			if(getOperatorProperty() == NUM_OP_DIVIDE)
			{
				// Wrap the divisor in parentheses unless it already starts with one
				StringBuilder tempbuf = new StringBuilder();
				// The divisor is rendered into a scratch buffer first so its leading character can
				// be tested; for a divided by b this yields "(a/(b))", while a divisor already
				// written as "(x+y)" yields "(a/(x+y))".
				getChild( 1 ).writeFormattedText(tempbuf);
				if(tempbuf.indexOf("(") == 0)
				{
					buffer.append(tempbuf);
				}
				else
				{
					buffer.append("(");
					buffer.append(tempbuf);
					buffer.append(")");
				}
			}
			else
			{
				getChild( 1 ).writeFormattedText(buffer);
			}
			buffer.append(")");
		} else {
			buffer.append(getMDXOperatorName());
			getChild( 0 ).writeFormattedText(buffer);
		}
	}

	private String getMDXOperatorName(){
		String mdxOperatorName = null;
		int operatorType;

		operatorType = getOperatorProperty();
		switch (operatorType){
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
			throw new IllegalStateException();
		}
		return mdxOperatorName;
	}

	public void setOperatorProperty( int value ) {
	    setPropertyValue(CUSTOM_PROPERTY_OPERATOR, value);
	}

	public int getOperatorProperty() {
			return ((Integer)getPropertyValue(CUSTOM_PROPERTY_OPERATOR)).intValue();
	}
	
	private String getMDOperatorName(){
		String mdOperatorName = null;
		int operatorType;

		operatorType = getOperatorProperty();
		switch (operatorType){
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
			throw new IllegalStateException();
		}
		return mdOperatorName;
	}
	
	public int getType() {
		return QueryNodeTypeEnum.MDX_NUMERIC_OPERATOR;
	}
	
}
