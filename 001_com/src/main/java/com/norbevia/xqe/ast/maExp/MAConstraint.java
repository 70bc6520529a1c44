/*
 * Parser-created node for a single constraint. It keeps its constraint name, value, comparison
 * operation, string-matching function, left and right operands and case-sensitivity flag in the
 * inherited property map. Getters cast the stored objects back, so each value must be stored
 * through its matching setter. isVariableConstraint combines the constraint name with the nearest
 * metadata-query ancestor to decide whether this is treated as a variable constraint.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

public class MAConstraint extends MASimpleNode {
	/**
	 * Node type name of this class.
	 */
	public final static String NODE_TYPE_NAME =
		"MAConstraint"; //$NON-NLS-1$
	public static final String PROP_STRING_CONSTRAINT = "constraint";
	public static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$

	public static Node jjtCreate(MAExpressionParser p, int jjtid) {
		return create((MAExpressionParserExt) p, jjtid, MANodeTypeEnum.MA_CONSTRAINT);
	}
	
	public enum Operation {
		NOT_DEFINED, EQUAL, NOT_EQUAL
	};
	
	public enum Function {
		NOT_DEFINED, STARTS_WITH, ENDS_WITH, CONTAINS
	};
	
	public enum Operand {
		NOT_DEFINED, LEFT_OPERAND, RIGHT_OPERAND
	};
	
	public void setValue(String value) {
		setPropertyValue("value",value);
	}
	
	public String getValue() {
		return (String) getPropertyValue("value");
	}


	@Override
	public int getType() {
		return MANodeTypeEnum.MA_CONSTRAINT;
	}

	public void setConstraint(String name) {
		setPropertyValue("constraint",name);
	}
	
	public String getConstraint() {
		// Reads the same key that setConstraint writes.
		return (String) getPropertyValue("constraint");
	}
	
	public void setOperation(Operation operation) {
		setPropertyValue(MAKeyword.MA_OPEARATION, operation);
	}
	
	public Operation getOperation() {
		return (Operation)getPropertyValue(MAKeyword.MA_OPEARATION);
	}
	
	public void setFunction(Function function) {
		setPropertyValue(MAKeyword.MA_FUNCTION_OPEARATION, function);
	}
	
	public Function getFunction() {
		return (Function)getPropertyValue(MAKeyword.MA_FUNCTION_OPEARATION);
	}
	
	
	/**
	 * Only LEFT_OPERAND and RIGHT_OPERAND store anything; NOT_DEFINED is ignored without effect.
	 */
	public void setOperand(Operand operand, String value) {
		if (operand == Operand.LEFT_OPERAND) {
			setPropertyValue(MAKeyword.MA_LEFT_OPERAND_TYPE, value);
		} else if (operand == Operand.RIGHT_OPERAND) {
			setPropertyValue(MAKeyword.MA_RIGHT_OPERAND_TYPE, value);
		}
	}
	
	// When we get the operand, we need to remove the single quotes
	// around it.
	public String getOperand(Operand operand) {
		String value = null;
		if (operand == Operand.LEFT_OPERAND) {
			value = (String) getPropertyValue(MAKeyword.MA_LEFT_OPERAND_TYPE);
		} else if (operand == Operand.RIGHT_OPERAND) {
			value = (String) getPropertyValue(MAKeyword.MA_RIGHT_OPERAND_TYPE);
		}
		// A value that starts with a single quote loses its first and last characters, so 'abc'
		// becomes abc; a value without a leading quote is returned unchanged.
		if (value.indexOf(SINGLE_QUOTE) == 0) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}
	
	
	public void setCaseSensitive(Boolean caseFlag) {
		setPropertyValue(MAKeyword.MA_CASE_SENSITIVE_TYPE, caseFlag);
	}
	
	public Boolean getCaseSensitive() {
		// Default is case sensitive.
		boolean bool = true;
		Boolean propValue = (Boolean)getPropertyValue(MAKeyword.MA_CASE_SENSITIVE_TYPE);
		if (propValue != null) {
			bool = propValue;
		}
		return bool;
	}
	
	public boolean isVariableConstraint() {
		boolean isVariableConstraint = false;
		String constraintType = getConstraint();
		// A null or non-matching constraint name gives false without looking at any ancestor.
		isVariableConstraint = 
			null != constraintType && constraintType.equals(MAKeyword.MA_AT +  MAKeyword.MA_SAP_VARIABLE);
		if (isVariableConstraint) {
			// When the name matches, the result turns false if the nearest MA_METADATA_QUERY
			// ancestor reports that its operator is a variable-member operator.
			MAMetadataQuery maMetadataQuery = (MAMetadataQuery) getAncestorOfType(MANodeTypeEnum.MA_METADATA_QUERY);
			isVariableConstraint = !maMetadataQuery.isSAPVariableMemberOperator();
		}
		return isVariableConstraint;
	}
}
