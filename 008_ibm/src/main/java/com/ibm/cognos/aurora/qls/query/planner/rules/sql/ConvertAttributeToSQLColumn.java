/*
 * Replaces each selection-action attribute under a relational source with a SQLColumn during
 * planning pass 1, visiting nodes top-down. apply resolves the attribute's default data item and
 * records the attribute in the enclosing axis specification through a new AxisNodeMap. It builds
 * the column from the item's table and column names. The column keeps both the data item, which
 * BuildSQLProduct reads in pass 3 to collect tables, and the map that ties it to its axis entry.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisNodeMap;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionAttribute;

public class ConvertAttributeToSQLColumn extends SQLQueryRule {
	
	public ConvertAttributeToSQLColumn() {
		mName = "Convert an attribute node to SQLColumn node.";
	    mPassNumbers = new int[] {1};
	    mTypes = new int[] {QueryNodeTypeEnum.SELECTION_ACTION_ATTRIBUTE};
	    mMode = AbstractRule.Mode.TOP_DOWN;
	}
	
	@Override
	public boolean passesNodeCondition (IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		
		XQETrace tracer = environment.getTrace();

		if (!hasRelationalDataSource(xQueryNode)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", tracer);
			return false;
		}
		
		// Every selection-action attribute on a relational source is converted; there is no
		// further condition.
		boolean status = true;
		
        traceNodeCondition(true, "SelectionActionAttribute needs to be converted to SQLColumn.", tracer);
		
		return status;
	}
	
	@Override
    public void apply(IXQEQueryNode xQueryNode, PlanningEnvironment environment) {

		XQENodeFactory nodeFactory = environment.getNodeFactory();
		SelectionActionAttribute selectAttribute = (SelectionActionAttribute)xQueryNode;
		INode attribute = selectAttribute.getAttribute();
		IDataItem dataItem = MetadataHelper.getDefaultDataItem(attribute);

		// Add the attribute to the AxisSpecification
		AxisNodeMap map = new AxisNodeMap(attribute);
		// The attribute must sit under an AXISSPEC ancestor, whose node list grows by one entry
		// per converted attribute, in visiting order.
		AxisSpecification axisSpec = (AxisSpecification)xQueryNode.getAncestorOfType(QueryNodeTypeEnum.AXISSPEC);
		axisSpec.getNodeList().add(map);
		
		// Convert the SelectionActionAttribute to a SQLColumn
		SQLColumn column = (SQLColumn)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOLUMN);
		column.setTableName(RelationalDataItems.getTableName(dataItem));
		column.setName(RelationalDataItems.getColumnName(dataItem));
		column.setDataItem(dataItem);
		column.setAxisNodeMap(map);
		// Swaps the new column into the attribute's position in the tree.
		xQueryNode.exchange(column, true);
	}

}
