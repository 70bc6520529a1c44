/*
 * A planner rule that rewrites year-, quarter- and month-to-date set functions on a relational
 * source into a calendar-table join plus filter predicates. passesNodeCondition accepts only YTD,
 * QTD or MTD functions whose SQLSELECT ancestor already has an SQLPRODUCT child. apply relies on
 * that check when it takes the first product. It adds a range variable over the calendar table to
 * that product and builds comparisons between that range variable's date columns and those of
 * range variable "T1". It then ANDs the comparisons into the select's filter and extracts the set
 * function node.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.DateHierarchyHelper;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLComparison;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRangeVar;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRelation;
import com.ibm.cognos.aurora.qls.query.planner.rules.sql.util.SQLUtil;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

import java.util.ArrayList;
import java.util.List;

public class BuildSQLForTimeSeriesFunctions extends SQLQueryRule {
	
	public BuildSQLForTimeSeriesFunctions() {
		mName = "Construct SQL for time series set functions.";
		// The rule runs only in planning pass 3 and is offered only SET_FUNCTION nodes.
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { QueryNodeTypeEnum.SET_FUNCTION };
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!hasRelationalDataSource(node)) {
			traceNodeCondition(false,
					"Node is not associated with a relational data source.", trace);
			return false;
		}
		// The cast assumes every SET_FUNCTION node is a SetFunction.
		ESetFunction type = ((SetFunction) node).getFunctionType() ;
		IXQEQueryNode selectNode = node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) ;
		// The product check guarantees that apply can index the first SQLPRODUCT child without
		// bounds failure.
		boolean status = (type == ESetFunction.YTD || type == ESetFunction.QTD || type == ESetFunction.MTD) && 
				selectNode.getChildrenOfType(QueryNodeTypeEnum.SQLPRODUCT).length > 0;

		if (status) {
			traceNodeCondition(true,
					"SQL needs to be constructed for time series set functions.", trace);
		} else {
			traceNodeCondition(false,
					"SQL does not need to be constructed for time series set functions.", trace);
		}
		return status;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		SetFunction function = (SetFunction) node;
		IXQEQueryNode selectNode = node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT) ;
		// Only the first product receives the new calendar range variable.
		IXQEQueryNode productNode = selectNode.getChildrenOfType(QueryNodeTypeEnum.SQLPRODUCT)[0] ;
		IXQEQueryNode filterNode = null ;
		// Only the first filter is extended; when the select has none, a new filter is created
		// after the predicates are built.
		IXQEQueryNode[] children = selectNode.getChildrenOfType(QueryNodeTypeEnum.SQLFILTER) ;
		if(children.length > 0) {
			filterNode = children[0] ;
		}
		List<IXQEQueryNode> predicates = new ArrayList<IXQEQueryNode>() ;
		
		// The function's first child must extract to an attribute value, or the cast throws.
		IQuerySpecAttributeValue attrValue = (IQuerySpecAttributeValue)function.getChild(0).extract() ;
		INode category = attrValue.getAttribute() ;
		IConcept concept = category.getConcept() ;
		DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(category) ;
		// The calendar table comes from the "__calendarTable" property of the date category; the
		// assert is checked only when assertions are enabled.
		String calTableIdent = (String) dateHelper.getDateCategory().getProperty("__calendarTable") ;
		assert null != calTableIdent ;
		SQLRelation relation = (SQLRelation)nodeFactory.createNode(QueryNodeTypeEnum.SQLRELATION) ;
		relation.setTableName(calTableIdent) ;
		// The name is taken from the product's child count before the new range variable is added,
		// e.g. a product with 2 range variables yields "T2" for its third child.
		String name = String.format("T%d", productNode.getNumberChildren()) ;
		SQLRangeVar rangeVar = (SQLRangeVar)nodeFactory.createNode(QueryNodeTypeEnum.SQLRANGEVAR) ;
		rangeVar.setName(name) ;
		rangeVar.addChild(relation) ;
		productNode.addChild(rangeVar) ;
		// This first predicate pins the calendar row: the new range variable's default column for
		// the category must equal the literal value held by the attribute.
		IValue value = attrValue.getValue() ;
		IDataItem dataItem = MetadataHelper.getDefaultDataItem(category) ;
		SQLColumn lChild = SQLUtil.createSQLColumn(nodeFactory, name, RelationalDataItems.getColumnName(dataItem)) ;
		SQLLiteral rChild = (SQLLiteral)nodeFactory.createNode(QueryNodeTypeEnum.SQLLITERAL) ;
		rChild.setValue(value) ;
		SQLComparison vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
		vExpr.setSubType(SQLComparison.SubType.EQUAL) ;
		vExpr.addChild(lChild) ;
		vExpr.addChild(rChild) ;
		predicates.add(vExpr) ;

		// All four column names resolve through the same date hierarchy, so both sides of each
		// comparison use the same column name.
		String yearColName = RelationalDataItems.getColumnName(dateHelper.getYearIdentifier().getDataItem()) ;
		String quarterColName = RelationalDataItems.getColumnName(dateHelper.getQuarterIdentifier().getDataItem()) ;
		String monthColName = RelationalDataItems.getColumnName(dateHelper.getMonthIdentifier().getDataItem()) ;
		String dayOfMonthColName = RelationalDataItems.getColumnName(dateHelper.getDayOfMonthIdentifier().getDataItem()) ;

		// Year equality is added for every function type, so all later range comparisons stay
		// inside the selected year.
		vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
		vExpr.setSubType(SQLComparison.SubType.EQUAL) ;
		vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", yearColName)) ;
		vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, yearColName)) ;
		predicates.add(vExpr) ;
		switch(function.getFunctionType()) {
		case YTD :
			String cName = null ;
			// At day level a single comparison cannot express "on or before this day", so the rule
			// builds T1.month < month OR (T1.month = month AND T1.day <= day); e.g. for month 5
			// day 10 it keeps months 1 to 4 plus days 1 to 10 of month 5.
			if(concept.getName().equals("cDayOfMonth")) {
				vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				vExpr.setSubType(SQLComparison.SubType.LESS) ;
				vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", monthColName)) ;
				vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, monthColName)) ;
				SQLComparison cExpr1 = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				cExpr1.setSubType(SQLComparison.SubType.EQUAL) ;
				cExpr1.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", monthColName)) ;
				cExpr1.addChild(SQLUtil.createSQLColumn(nodeFactory, name, monthColName)) ;
				SQLComparison cExpr2 = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				cExpr2.setSubType(SQLComparison.SubType.LESSEQUAL) ;
				cExpr2.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", dayOfMonthColName)) ;
				cExpr2.addChild(SQLUtil.createSQLColumn(nodeFactory, name, dayOfMonthColName)) ;
				SQLLogical lExpr1 = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL) ;
				lExpr1.setSubType(SQLLogical.SubType.AND) ;
				lExpr1.addChild(cExpr1) ;
				lExpr1.addChild(cExpr2) ;
				SQLLogical lExpr2 = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL) ;
				lExpr2.setSubType(SQLLogical.SubType.OR) ;
				lExpr2.addChild(vExpr) ;
				lExpr2.addChild(lExpr1) ;
				predicates.add(lExpr2) ;
				// Breaking here skips the single-column comparison built below for month and
				// quarter levels.
				break ;
			}
			else if (concept.getName().equals("cMonth")) {
				cName = monthColName ;
			}
			else if (concept.getName().equals("cQuarter")) {
				cName = quarterColName ;
			}
			vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
			vExpr.setSubType(SQLComparison.SubType.LESSEQUAL) ;
			vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", cName)) ;
			vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, cName)) ;	
			predicates.add(vExpr) ;
			break ;
			
		// QTD first requires the same quarter as the selected row, and then narrows by month or
		// day within it.
		case QTD:
			vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
			vExpr.setSubType(SQLComparison.SubType.EQUAL) ;
			vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", quarterColName)) ;
			vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, quarterColName)) ;
			predicates.add(vExpr) ;
			// At month level, T1.month <= month keeps the months of the quarter up to the selected
			// one.
			if(concept.getName().equals("cMonth")) {
				vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				vExpr.setSubType(SQLComparison.SubType.LESSEQUAL) ;
				vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", monthColName)) ;
				vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, monthColName)) ;
				predicates.add(vExpr) ;
				break ;
			} else if(concept.getName().equals("cDayOfMonth")) {
				vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				vExpr.setSubType(SQLComparison.SubType.LESS) ;
				vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", monthColName)) ;
				vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, monthColName)) ;
				SQLComparison cExpr1 = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				cExpr1.setSubType(SQLComparison.SubType.EQUAL) ;
				cExpr1.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", monthColName)) ;
				cExpr1.addChild(SQLUtil.createSQLColumn(nodeFactory, name, monthColName)) ;
				SQLComparison cExpr2 = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				cExpr2.setSubType(SQLComparison.SubType.LESSEQUAL) ;
				cExpr2.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", dayOfMonthColName)) ;
				cExpr2.addChild(SQLUtil.createSQLColumn(nodeFactory, name, dayOfMonthColName)) ;
				SQLLogical lExpr1 = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL) ;
				lExpr1.setSubType(SQLLogical.SubType.AND) ;
				lExpr1.addChild(cExpr1) ;
				lExpr1.addChild(cExpr2) ;
				SQLLogical lExpr2 = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL) ;
				lExpr2.setSubType(SQLLogical.SubType.OR) ;
				lExpr2.addChild(vExpr) ;
				lExpr2.addChild(lExpr1) ;
				predicates.add(lExpr2) ;
				break ;
			} else {
				predicates.add(vExpr) ;
			}
			break ;
			
		// MTD requires the same month; this comparison is not yet added to the list, because the
		// day-level branch wraps it in an AND.
		case MTD:
			vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
			vExpr.setSubType(SQLComparison.SubType.EQUAL) ;
			vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", monthColName)) ;
			vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, monthColName)) ;
			// At day level the result is T1.month = month AND T1.day <= day, e.g. day 10 keeps
			// days 1 to 10 of the selected month.
			if (concept.getName().equals("cDayOfMonth")) {
				SQLComparison cExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON) ;
				cExpr.setSubType(SQLComparison.SubType.LESSEQUAL) ;
				cExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, "T1", dayOfMonthColName)) ;
				cExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, dayOfMonthColName)) ;
				SQLLogical lExpr1 = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL) ;
				lExpr1.setSubType(SQLLogical.SubType.AND) ;
				lExpr1.addChild(vExpr) ;
				lExpr1.addChild(cExpr) ;
				predicates.add(lExpr1) ;
				break ;
			} else {
				predicates.add(vExpr) ;
			}
		// The MTD case falls through here after its else branch, which only breaks.
		default: break ;	
		}
		// This loop folds the list into a left-nested AND chain, e.g. [a, b, c] becomes AND(AND(a,
		// b), c); a single predicate is used as is.
		IXQEQueryNode predicate = null ;
		for(int i=0; i<predicates.size(); i++) {
			if(null == predicate) {
				predicate = predicates.get(i) ;
			} else {
				SQLLogical logical = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL);
				logical.setSubType(SQLLogical.SubType.AND) ;
				logical.addChild(predicate) ;
				logical.addChild(predicates.get(i)) ;
				predicate = logical ;
			}
		}
		// With no existing filter, a new SQLFILTER holding the chain is appended to the select.
		if (filterNode == null) {
			filterNode = nodeFactory.createNode(QueryNodeTypeEnum.SQLFILTER) ;
			filterNode.addChild(predicate) ;
			selectNode.addChild(filterNode) ;
		}
		else {
			SQLLogical logical = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL);
			logical.setSubType(SQLLogical.SubType.AND) ;
			// The new AND is inserted above the filter's current first child, and the chain is
			// then added as its second operand, giving AND(existing, new).
			filterNode.getChild(0).insertParent(logical) ;
			logical.addChild(predicate) ;
		}
		// Once the predicates and the calendar join carry its meaning, the set function node is
		// removed from the tree.
		node.extract() ;
    }
}
