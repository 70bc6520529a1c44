/*
 * For a relational selection specification that carries a businesHierarchy property, creates an
 * SQL select under the node's ancestor with one SQL column per hierarchy entry. It also records
 * the distinct tables those columns come from, then removes the property. The property acts as the
 * trigger: passesNodeCondition accepts the node only while it is present, so once apply clears it
 * the node is not projected again.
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
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an SQL projection to include all categories and attributes in the
 * business hierarchy.  Also adds a select element to the query specification
 * node.
 */
public class ProjectBusinessHierarchy extends SQLQueryRule
{
    public ProjectBusinessHierarchy()
    {
        mName = "Create SQLColumn nodes for the categories and attributes in a business hierarchy.";
        mPassNumbers = new int[] { SQLRuleLibrary.CONVERT_TO_AST };
        // selection specification nodes
        mTypes = new int[] { QueryNodeTypeEnum.SELECTIONSPEC };
        mMode = AbstractRule.Mode.INDEXED;
    }
    
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		if (!hasRelationalDataSource(node))
        {
        	traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
            return false;
        }
		
		SelectionSpecification selection = (SelectionSpecification)node;		
		// A missing property and an already projected hierarchy look the same here, because apply
		// removes the property when it finishes.
		INode[] hierarchy = (INode[])selection.getPropertyValue("businesHierarchy");
		if (hierarchy == null)
		{		
			traceNodeCondition(false, "No hierarchy was specified or the hierarchy has already been projected.", trace);
			return false;
		}
	
		traceNodeCondition(true, "The hierarchy needs to be projected as SQLColumns.", trace);
		return true;
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode querySpec = node.getAncestorOfType(0);
		SQLSelect sqlSelect = (SQLSelect)nodeFactory.createNode(QueryNodeTypeEnum.SQLSELECT, node);
		sqlSelect.setExtraNodes(new ArrayList<INode>());
		querySpec.addChild(sqlSelect);
		
    	SelectionSpecification selection = (SelectionSpecification)node;		
		INode[] hierarchy = (INode[])selection.getPropertyValue("businesHierarchy");
        List<String>tables = new ArrayList<String>();
		// Walks the hierarchy from its last entry and inserts each column at index 0, so the
		// columns end in hierarchy order: for [Year, Quarter, Month] the children grow [Month],
		// [Quarter, Month], [Year, Quarter, Month]. An empty array adds no columns and leaves the
		// table list empty.
		for (int i = hierarchy.length - 1; i >= 0; i--)
		{
			IDataItem dataItem = MetadataHelper.getDefaultDataItem(hierarchy[i]);
			SQLColumn column = (SQLColumn)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOLUMN);			
			column.setTableName(RelationalDataItems.getTableName(dataItem));
			column.setName(RelationalDataItems.getColumnName(dataItem));			
			column.setDataItem(dataItem);
			sqlSelect.addChild(column, 0);
            String tableName = RelationalDataItems.getTableName(dataItem);
            // Each table is kept once, at its first appearance in the backward walk, so if Year
            // and Quarter come from T1 and Month from T2, the list is [T2, T1].
            if (!tables.contains(tableName))
            	tables.add(tableName);			
		}		
		sqlSelect.setTables(tables);
		node.removeProperty("businesHierarchy");
	}
}
