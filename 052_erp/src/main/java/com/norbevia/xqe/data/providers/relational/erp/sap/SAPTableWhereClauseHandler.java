/*
 * Turns a parsed SQL WHERE tree into option text for reading an SAP table, appending tokens to one
 * SAPOptionBuilder as each node type's handle method visits it. Logical nodes recurse into their
 * children and push onto a shared stack whether the node has one child, which is rendered as
 * negation. Leaf handlers read that stack through setSign or isNotExpression to place NOT.
 * Comparison and BETWEEN values on decimal fields are padded to the field's scale before quoting.
 * getFilters should be read only after the whole tree has been handled.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPOptionBuilder;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SAPTableWhereClauseHandler extends SAPWhereClauseHandler {
	
	private final SAPOptionBuilder optionBuilder = new SAPOptionBuilder();
	/**
	 * One entry per logical node being visited: TRUE for a one-child node, so its direct child
	 * emits NOT, and FALSE for each operand of a two-child node, so a negation never reaches
	 * grandchildren.
	 */
	private Stack<Boolean> currExpressionType = new Stack<Boolean>();

	
	/**
	 * The table name passed to the base class is the tableName that the comparison and BETWEEN
	 * handlers use for decimal type lookups.
	 */
	public SAPTableWhereClauseHandler(String tabName, List<IMetadata> querySubjectList) {
		super(tabName, querySubjectList);
	}

	@Override
	public void handle(SQLLogical logicalExpr) {
		
		// A one-child node adds no text or parentheses itself. For a child a = 1, the comparison
		// handler sees TRUE and emits "a NOT = " followed by the quoted value.
		if (logicalExpr.getNumberChildren() == 1) {
			currExpressionType.push(Boolean.TRUE);
			handle((SQLQueryNode) logicalExpr.getChild(0));
			currExpressionType.pop();
		} else {
			String operator = getOperator(logicalExpr.getSubType());
			
			// When this two-child node sits under a one-child node, NOT goes before its opening
			// parenthesis. The FALSE pushed for each child then stops the negation from applying
			// again inside.
			if (isNotExpression()) {
				optionBuilder.buildOption("NOT");
				optionBuilder.buildOption(" ");
			}
			currExpressionType.push(Boolean.FALSE);
			optionBuilder.buildOption("(");
			handle((SQLQueryNode) logicalExpr.getChild(0));
			currExpressionType.pop();
			
			optionBuilder.buildOption(" ");
			optionBuilder.buildOption(operator);
			optionBuilder.buildOption(" ");
			
			currExpressionType.push(Boolean.FALSE);
			handle((SQLQueryNode) logicalExpr.getChild(1));
			currExpressionType.pop();
			
			optionBuilder.buildOption(")");
		}
	}
	
	private boolean isNotExpression() {
		// The stack is empty when a leaf handler runs with no logical parent, so a top-level leaf
		// is never negated.
		if (currExpressionType.isEmpty()) {
			// we should not see this, but if we do assume it is not a NOT expression to avoid creating invalid SAP function call
			return false;
		}
		
		return currExpressionType.peek();
	}

	@Override
	public void handle(SQLLike likeExpr) {
		SQLColumn field = (SQLColumn) likeExpr.getChild(0);
		SQLLiteral fieldVal = (SQLLiteral) likeExpr.getChild(1);
				
		optionBuilder.buildOption(field.getName());
		optionBuilder.buildOption(" ");
		setSign("LIKE");
		optionBuilder.buildOption(" ");
		optionBuilder.buildOption(getQuotedString(fieldVal.getValue().getString()));
	}

	@Override
	public void handle(SQLIsNull isnullExpr) {
		// IS NULL is written as an equality with the literal built two lines down, so a negated IS
		// NULL comes out as NOT =.
		String fieldName = isnullExpr.getChild(0).getPropertyValue("name").toString();
		optionBuilder.buildOption(fieldName);
		optionBuilder.buildOption(" ");
		setSign("=");
		optionBuilder.buildOption("''");
	}

	private void setSign(String sign) {
		// NOT needs to go in front
		if (isNotExpression()) {
			optionBuilder.buildOption("NOT");
			optionBuilder.buildOption(" ");
		}
		optionBuilder.buildOption(sign);
		optionBuilder.buildOption(" ");
	}
	
	@Override
	public void handle(SQLIn inExpr) {
		SQLColumn column = (SQLColumn)inExpr.getChild(0);
		SQLValueList list = (SQLValueList)inExpr.getChild(1);
		
		int noOfChildren = list.getNumberChildren();
		List<String> values = new ArrayList<String>(noOfChildren);
		
		for (int index = 0; index < noOfChildren; index++){
			SQLLiteral literal = (SQLLiteral)list.getChild(index);
			values.add(getQuotedString(literal.getValue().getString()));
		}
		
		// Unlike the other leaf handlers, IN starts with a space. The values were quoted one by
		// one above, and buildInClauseValues lays out the list.
		optionBuilder.buildOption(" ");
		optionBuilder.buildOption(column.getName());
		optionBuilder.buildOption(" ");
		setSign("IN");
		optionBuilder.buildInClauseValues(values);
	}

	@Override
	public void handle(SQLComparison compExpr) {
		String operator = getOperator(compExpr.getSubType());
		SQLColumn col = (SQLColumn) compExpr.getChild(0);
		SQLLiteral lit = (SQLLiteral) compExpr.getChild(1);

	
		String fieldname = col.getName();
		String fieldvalue = lit.getValue().getString();
		
		// Any operator other than these six returns without appending anything.
		if (!operator.equals("=") && !operator.equals("<=") && !operator.equals("<")
				&& !operator.equals(">") && !operator.equals(">=") && !operator.equals("<>")) {
			return;
		}
		
		if (isDecimalField(tableName, fieldname)) {
			IDataType dataType = getDataType(tableName, fieldname);
			int scale = dataType.getScale();
			
			fieldvalue = formatDecimalValue(fieldvalue, scale);
		}
		
		fieldvalue = getQuotedString(fieldvalue);
		
		optionBuilder.buildOption(fieldname);
		optionBuilder.buildOption(" ");
		setSign(operator);
		optionBuilder.buildOption(fieldvalue);
	}

	private String formatDecimalValue(String fieldvalue, int scale) {
		// Padding happens only when the value has a fraction that is shorter than the scale. For
		// example, "12.5" with scale 3 becomes "12.500". Both "12" and "12.3456" are left as they
		// are. Only the padded result comes from the apostrophe-stripped text; an unpadded value
		// is returned exactly as given.
		String tempValue = removeApostrophe(fieldvalue);
		// pad the fraction with trailing zeros up to the scale
		int idx = tempValue.indexOf('.');
		int fractionlen = 0;
		if (idx > -1) {
			fractionlen = tempValue.substring(idx+1).length(); // skip .
		}
		if (fractionlen > 0 && fractionlen < scale) {
			StringBuilder sb = new StringBuilder();
			sb.append(tempValue);
			for (int i = fractionlen; i < scale; i++) {
				sb.append('0');
			}
			fieldvalue = sb.toString(); 
		}
		return fieldvalue;
	}

	@Override
	public void handle(SQLBetween betExpr) {
		
		SQLColumn field = (SQLColumn) betExpr.getChild(0);
		SQLLiteral fieldValLowerLimit = (SQLLiteral) betExpr.getChild(1);
		SQLLiteral fieldValUpperLimit = (SQLLiteral) betExpr.getChild(2);
		
		String fieldname = field.getName();
		String fieldvalueLowerLimit = fieldValLowerLimit.getValue().getString();
		String fieldvalueUpperLimit = fieldValUpperLimit.getValue().getString();
		
		// Both bounds are padded with the same scale, so they keep the same number of fraction
		// digits as a single comparison would.
		if (isDecimalField(tableName, fieldname)) {
			IDataType dataType = getDataType(tableName, fieldname);
			int scale = dataType.getScale();
			
			fieldvalueLowerLimit = formatDecimalValue(fieldvalueLowerLimit, scale);
			fieldvalueUpperLimit = formatDecimalValue(fieldvalueUpperLimit, scale);
		}
		
		fieldvalueLowerLimit = getQuotedString(fieldvalueLowerLimit);
		fieldvalueUpperLimit = getQuotedString(fieldvalueUpperLimit);
		
		
		// This branch checks isNotExpression directly instead of calling setSign, because the
		// negation is expressed by switching to the opposite operators and OR.
		if (isNotExpression()) {
			//NOT BETWEEN ==> field(< lowerLimit OR > upperLimit)
			
			optionBuilder.buildOption("("); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(field.getName()); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption("<");
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(fieldvalueLowerLimit); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption("OR"); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(field.getName()); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(">"); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(fieldvalueUpperLimit); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(")"); 
			
		} else {
			//BETWEEN ==> field(>= lowerLimit AND <= upperLimit)
			
			optionBuilder.buildOption("("); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(field.getName()); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(">=");
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(fieldvalueLowerLimit); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption("AND"); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(field.getName()); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption("<="); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(fieldvalueUpperLimit); 
			optionBuilder.buildOption(" "); 
			optionBuilder.buildOption(")"); 	
		}
	}
	
	/**
	 * The builder is never cleared, so handling a second tree with this instance adds to the
	 * options already returned here.
	 */
	public List<String> getFilters(){
		return optionBuilder.getOptions();
	}	
}
