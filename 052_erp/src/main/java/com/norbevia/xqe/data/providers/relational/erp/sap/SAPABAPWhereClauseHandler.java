/*
 * Turns WHERE predicates into a list of SAP selection fields, each holding a sign, an option such
 * as EQ or BT, and low/high values. The handle overloads append one or more fields per predicate,
 * except that non-negated <, <=, > and >= comparisons on decimal columns are buffered per column
 * in fieldWrapperMap so several bounds collapse into one range. A stack of flags pushed by
 * handle(SQLLogical) tells each predicate whether it sits under a negation, which picks its sign.
 * All handle calls must come before getFilters, whose first call turns buffered bounds into fields
 * and then renames or drops fields.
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
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPConstants;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLoggerFactory;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPSelectionField;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SAPABAPWhereClauseHandler extends SAPWhereClauseHandler implements
		SAPConstants {

	/**
	 * Sign for predicates outside a negation and for every field built from buffered bounds except
	 * the exclusions.
	 */
	private static final String SAP_SELECTION_EQ = "I";

	/**
	 * Sign for predicates under a negation and for the EQ fields that cut an exclusive bound out
	 * of a BT range.
	 */
	private static final String SAP_SELECTION_NOT_EQ = "E";

	private List<SAPSelectionField> filters;

	/**
	 * Buffered bounds keyed by column name: one wrapper per column, with at most one upper and one
	 * lower limit.
	 */
	private Map<String, FieldWrapper> fieldWrapperMap = new HashMap<String, FieldWrapper>();

	/**
	 * One entry per enclosing SQLLogical node: true for a one-child node, treated as a negation,
	 * false for a two-child node. Only the top entry is read, so a predicate under a two-child
	 * node inside a one-child node sees false.
	 */
	private Stack<Boolean> currExpressionType;

	private boolean fieldWrappersProcessed = false;

	private static SAPLogger logger = SAPLoggerFactory
			.getLogger(SAPABAPWhereClauseHandler.class);

	public SAPABAPWhereClauseHandler(String tabName,
			List<IMetadata> querySubjectList) {

		super(tabName, querySubjectList);

		filters = new ArrayList<SAPSelectionField>();

		currExpressionType = new Stack<Boolean>();
	}

	/**
	 * Keeps every field for an infoset query, otherwise only fields whose select name starts with
	 * '_', so names must be non-empty. A kept field gets the base class's technical name as select
	 * name and its incoming name as description; in a non-infoset query _X is kept and renamed, X
	 * is dropped.
	 */
	private void processFilters(boolean isInfosetQuery) {
		if (logger.isDebug()) {
			logger.debug("Processing filters for ABAP ");
		}

		List<SAPSelectionField> processedFilters = new ArrayList<SAPSelectionField>();

		for (SAPSelectionField field : filters) {
			String name = field.getSelectName();

			if (isInfosetQuery || name.charAt(0) == '_') {

				String techName = getTechnicalName(tableName, name);

				field.setSelectName(techName);

				field.setSelectDesc(name);

				processedFilters.add(field);
			}
		}
		if (logger.isDebug()) {
			logger.debug("Processed filters " + filters);
		}
		filters = processedFilters;
	}

	@Override
	public void handle(SQLLogical logicalExpr) {
		if (logger.isDebug()) {
			logger.debug("Processing SQLLogical " + logicalExpr.dumpToString());
		}

		// The connective is never checked: any two-child node walks both children with the flag
		// false, so AND and OR yield the same flat field list.
		if (logicalExpr.getNumberChildren() == 1) {

			currExpressionType.push(true);

			handle((SQLQueryNode) logicalExpr.getChild(0));

			currExpressionType.pop();
		} else {

			currExpressionType.push(false);

			handle((SQLQueryNode) logicalExpr.getChild(0));

			currExpressionType.pop();

			currExpressionType.push(false);

			handle((SQLQueryNode) logicalExpr.getChild(1));

			currExpressionType.pop();
		}
	}

	private boolean isNotExpression() {
		if (currExpressionType.isEmpty()) {
			return false;
		}

		return currExpressionType.peek();
	}

	@Override
	public void handle(SQLLike likeExpr) {
		// LIKE has no mapping, so any query using it fails with an ERPException.
		throw new ERPException(XQEMessageKeys.ERP_OperatorNotSupported, "LIKE",
				"ABAP/Infoset Queries");
	}

	@Override
	public void handle(SQLIsNull isnullExpr) {

		if (logger.isDebug()) {
			logger.debug("Processing SQLIsNull " + isnullExpr.dumpToString());
		}

		SAPSelectionField field = new SAPSelectionField();

		field.setSelectName(isnullExpr.getChild(0).getPropertyValue("name")
				.toString());

		field.setLow("");

		field.setOption(getOption("="));

		setSign(field);

		filters.add(field);
	}

	private void setSign(SAPSelectionField field) {
		if (isNotExpression()) {

			field.setSign(SAP_SELECTION_NOT_EQ);
		} else {

			field.setSign(SAP_SELECTION_EQ);
		}
	}

	@Override
	public void handle(SQLIn inExpr) {
		if (logger.isDebug()) {
			logger.debug("Processing SQLIn " + inExpr.dumpToString());
		}

		// Expects a column first and a value list of literals second; other node types fail the
		// casts.
		SQLColumn column = (SQLColumn) inExpr.getChild(0);

		SQLValueList list = (SQLValueList) inExpr.getChild(1);

		int noOfChildren = list.getNumberChildren();

		// One EQ field per listed value, all with the same sign: col IN (1, 2, 3) yields three
		// fields with lows 1, 2 and 3.
		for (int index = 0; index < noOfChildren; index++) {
			SAPSelectionField field = new SAPSelectionField();

			SQLLiteral literal = (SQLLiteral) list.getChild(index);

			field.setSelectName(column.getName());

			field.setOption("EQ");

			field.setLow(literal.getValue().getString());

			setSign(field);

			filters.add(field);
		}
	}

	@Override
	public void handle(SQLComparison compExpr) {
		if (logger.isDebug()) {
			logger.debug("Processing SQLComparison " + compExpr.dumpToString());
		}
		SQLColumn col = (SQLColumn) compExpr.getChild(0);

		SQLLiteral lit = (SQLLiteral) compExpr.getChild(1);

		String fieldname = col.getName();

		String fieldvalue = lit.getValue().getString();

		double doubleFieldValue = 0;

		boolean isNumber = false;

		// Numeric only when a table name is known and the base class reports the column as
		// decimal; the literal must then parse as a double or NumberFormatException is thrown.
		if (tableName != null && isDecimalField(tableName, fieldname)) {

			doubleFieldValue = Double.parseDouble(fieldvalue);

			if (logger.isDebug()) {
				logger.debug("Double value parsed " + doubleFieldValue);
			}
			isNumber = true;
		}

		String operator = getOperator(compExpr.getSubType());

		FieldWrapper cnode = null;

		// if it is field name, opearator and a double value then compare and
		// set the filters
		if (isNumber && !isNotExpression()
				&& (operator.equals("<=") || operator.equals(">=")
						|| operator.equals("<") || operator.equals(">"))) {

			// The smaller upper bound wins: x < 10 then x <= 5 leaves 5 inclusive, while x <= 5
			// then x < 5 keeps the first, since 5 is not below 5.
			if (operator.equals("<=") || operator.equals("<")) {

				if (fieldWrapperMap.containsKey(fieldname)) {

					cnode = fieldWrapperMap.get(fieldname);

					// Validate the values

					if (cnode.isUpperLimitSet()) {

						if (doubleFieldValue < cnode.getUpperLimit()) {
							cnode.setUpperLimit(doubleFieldValue, operator);
						}
					} else {
						cnode.setUpperLimit(doubleFieldValue, operator);
					}
				} else {
					// The first bound on a column creates its wrapper; a later bound on the other
					// side fills the empty limit of that same wrapper.
					cnode = new SAPABAPWhereClauseHandler.FieldWrapper(
							fieldname, doubleFieldValue, operator);

					fieldWrapperMap.put(fieldname, cnode);
				}
			} else if (operator.equals(">=") || operator.equals(">")) {
				// Mirrors the upper case: the larger lower bound wins, so x > 3 then x >= 7 leaves
				// 7 inclusive.
				if (fieldWrapperMap.containsKey(fieldname)) {

					cnode = fieldWrapperMap.get(fieldname);

					if (cnode.isLowerLimitSet()) {

						if (doubleFieldValue > cnode.getLowerLimit()) {
							cnode.setLowerLimit(doubleFieldValue, operator);
						}
					} else {
						cnode.setLowerLimit(doubleFieldValue, operator);
					}
				} else {
					cnode = new SAPABAPWhereClauseHandler.FieldWrapper(
							fieldname, doubleFieldValue, operator);

					fieldWrapperMap.put(fieldname, cnode);
				}
			}

		} else {
			// Non-numeric fields, =, <> on numeric fields, and negated comparisons become one
			// filter each without merging.
			SAPSelectionField field = new SAPSelectionField();

			field.setSelectName(fieldname);

			field.setOption(getOption(operator));

			field.setLow(fieldvalue);

			setSign(field);

			filters.add(field);
		}
	}

	/**
	 * Any operator other than the six listed throws XQERuntimeException.
	 */
	private String getOption(String operator) {
		String option = null;

		if (operator.equals("=")) {
			option = "EQ";
		} else if (operator.equals("<>")) {
			option = "NE";
		} else if (operator.equals("<")) {
			option = "LT";
		} else if (operator.equals("<=")) {
			option = "LE";
		} else if (operator.equals(">")) {
			option = "GT";
		} else if (operator.equals(">=")) {
			option = "GE";
		} else {
			throw new XQERuntimeException();
		}

		return option;
	}

	@Override
	public void handle(SQLBetween betExpr) {
		if (logger.isDebug()) {
			logger.debug("Processing SQLBetween " + betExpr.dumpToString());
		}

		// Children must be column, low literal, high literal; the literal text is copied as is,
		// without the decimal parsing comparisons get.
		SQLColumn col = (SQLColumn) betExpr.getChild(0);

		SQLLiteral lit1 = (SQLLiteral) betExpr.getChild(1);

		SQLLiteral lit2 = (SQLLiteral) betExpr.getChild(2);

		// The BT option is set here along with sign, low and high.
		SAPSelectionField field = new SAPSelectionField();

		field.setSelectName(col.getName());

		field.setOption("BT");

		setSign(field);

		field.setLow(lit1.getValue().getString());

		field.setHigh(lit2.getValue().getString());

		filters.add(field);
	}

	/**
	 * The argument matters only on the first call; later calls return the same list, and bounds
	 * buffered afterwards never become fields. Range fields are added before processFilters, so
	 * they are renamed or dropped like the rest.
	 */
	public List<SAPSelectionField> getFilters(boolean isInfosetQuery) {

		if (!fieldWrappersProcessed) {
			processFieldWappers();
			processFilters(isInfosetQuery);
			fieldWrappersProcessed = true;
		}

		if (logger.isDebug()) {
			logger.debug("Filter List" + filters);
		}
		return filters;
	}

	/**
	 * Running bounds for one column; each limit has a set flag, since an unset limit still reads
	 * 0.0, and an inclusive flag from the operator that last stored it.
	 */
	private static class FieldWrapper {
		private String fieldName;

		private double upperLimit;

		private double lowerLimit;

		private boolean upperLimitSet = false;

		private boolean lowerLimitSet = false;

		private boolean upperLimitInclusive = true;

		private boolean lowerLimitInclusive = true;

		FieldWrapper(String name, double value, String operator) {
			fieldName = name;

			if (operator.equals("<=") || operator.equals("<")) {

				upperLimit = value;

				upperLimitSet = true;
			} else if (operator.equals(">=") || operator.equals(">")) {

				lowerLimit = value;

				lowerLimitSet = true;
			}

			if (operator.equals("<")) {

				upperLimitInclusive = false;
			} else if (operator.equals(">")) {

				lowerLimitInclusive = false;
			}
		}

		void setLowerLimit(double doubleFieldValue, String operator) {

			// Inclusive follows the operator of the bound that is stored.
			lowerLimitInclusive = !operator.equals(">");

			lowerLimit = doubleFieldValue;

			lowerLimitSet = true;
		}

		void setUpperLimit(double doubleFieldValue, String operator) {
			upperLimitInclusive = !operator.equals("<");

			upperLimit = doubleFieldValue;

			upperLimitSet = true;
		}

		String getFieldName() {
			return fieldName;
		}

		double getUpperLimit() {
			return upperLimit;
		}

		double getLowerLimit() {
			return lowerLimit;
		}

		boolean isUpperLimitSet() {
			return upperLimitSet;
		}

		boolean isLowerLimitSet() {
			return lowerLimitSet;
		}

		boolean isUpperLimitInclusive() {
			return upperLimitInclusive;
		}

		boolean isLowerLimitInclusive() {
			return lowerLimitInclusive;
		}
	}

	/**
	 * Both limits give a BT field plus one exclusion EQ field per strict bound: x > 5 and x < 10
	 * gives BT 5.0 to 10.0 and exclusions 5.0 and 10.0. Values use Java double formatting, so 5
	 * becomes 5.0; HashMap order sets the order across columns.
	 */
	private void processFieldWappers() {
		if (logger.isDebug()) {
			logger.debug("Processing field wrappers ");
		}

		for (FieldWrapper fieldWrapper : fieldWrapperMap.values()) {
			if (fieldWrapper.isUpperLimitSet()
					&& fieldWrapper.isLowerLimitSet()) {
				SAPSelectionField field = new SAPSelectionField();

				field.setSelectName(fieldWrapper.getFieldName());

				field.setOption("BT");

				field.setLow("" + fieldWrapper.getLowerLimit());

				field.setHigh("" + fieldWrapper.getUpperLimit());

				field.setSign(SAP_SELECTION_EQ);

				filters.add(field);

				// Create NE filters if the values are exclusive

				if (!fieldWrapper.isLowerLimitInclusive()) {
					SAPSelectionField f1 = new SAPSelectionField();

					f1.setSelectName(fieldWrapper.getFieldName());

					f1.setOption("EQ");

					f1.setLow("" + fieldWrapper.getLowerLimit());

					f1.setSign(SAP_SELECTION_NOT_EQ);

					filters.add(f1);

				}

				if (!fieldWrapper.isUpperLimitInclusive()) {
					SAPSelectionField f2 = new SAPSelectionField();

					f2.setSelectName(fieldWrapper.getFieldName());

					f2.setOption("EQ");

					f2.setLow("" + fieldWrapper.getUpperLimit());

					f2.setSign(SAP_SELECTION_NOT_EQ);

					filters.add(f2);
				}
			} else {

				// Only one limit is set: create a single open range filter

				SAPSelectionField field = new SAPSelectionField();

				field.setSelectName(fieldWrapper.getFieldName());

				field.setSign(SAP_SELECTION_EQ);

				// A one-sided bound goes into low with LE or LT, GE or GT by its inclusive flag: x
				// >= 7 alone gives GE with low 7.0.
				if (fieldWrapper.isUpperLimitSet()) {

					if (fieldWrapper.isUpperLimitInclusive()) {
						field.setOption("LE");
					} else {
						field.setOption("LT");
					}

					field.setLow("" + fieldWrapper.getUpperLimit());
				} else {

					if (fieldWrapper.isLowerLimitInclusive()) {
						field.setOption("GE");
					} else {
						field.setOption("GT");
					}

					field.setLow("" + fieldWrapper.getLowerLimit());
				}

				filters.add(field);
			}
		}
	}
}
