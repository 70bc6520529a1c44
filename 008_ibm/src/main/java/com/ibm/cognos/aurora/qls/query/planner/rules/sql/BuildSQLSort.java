/*
 * Turns the sort requests under a relational SQL select into one SQLSort node with a
 * SQLSortKeyList, in planning pass 4. The requests are SORT nodes with their sort keys,
 * SORT_BY_DATA and SORT_BY_ATTRIBUTE. Each requested attribute is resolved to its default data
 * item, looked up in the select's column mapping, and referenced as a generated column named C
 * followed by the mapped number. Source sort nodes are removed from the tree as they are consumed.
 * The SQLSort is inserted above the select's first child.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.ISQLQueryNode;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRangeVar;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSortKey;
import com.ibm.cognos.aurora.qls.query.planner.rules.sql.util.SQLUtil;
import com.ibm.cognos.aurora.qls.query.queryspec.ExpressionAttributeValue;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByData;
import com.ibm.cognos.aurora.qls.query.queryspec.SortKey;

import java.util.List;
import java.util.Map;

public class BuildSQLSort extends SQLQueryRule {

	public BuildSQLSort() {
		mName = "Construct a SQLSort node.";
	    mPassNumbers = new int[] {4};
	    mTypes = new int[] {QueryNodeTypeEnum.SQLSELECT};
	}
	
	@Override
	public boolean passesNodeCondition (IXQEQueryNode xQueryNode, PlanningEnvironment environment) {
		XQETrace tracer = environment.getTrace();

		if (!hasRelationalDataSource(xQueryNode)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", tracer);
			return false;
		}
		
		boolean status = false;
		
		// Fires only when the select's first child is neither an AXISSPEC nor an existing SQLSORT,
		// and at least one sort request lies below the select.
		if (xQueryNode.getChild(0).getType() != QueryNodeTypeEnum.AXISSPEC
				&& xQueryNode.getChild(0).getType() != QueryNodeTypeEnum.SQLSORT) {
			if (xQueryNode.getDescendantsOfType(QueryNodeTypeEnum.SORT, false).length > 0
					|| xQueryNode.getDescendantsOfType(QueryNodeTypeEnum.SORT_BY_DATA, false).length > 0
					|| xQueryNode.getDescendantsOfType(QueryNodeTypeEnum.SORT_BY_ATTRIBUTE, false).length > 0) {
				status = true;
			}
		}
		
        // Trace the node's status.
        if (status) {
            traceNodeCondition(true, "SQLSort node needs to be constructed.", tracer);
        } else {
            traceNodeCondition(false, "SQLSort node has already been constructed.", tracer);
        }
		
		return status;
	}
	
	
	@Override
    public void apply (IXQEQueryNode xQueryNode, PlanningEnvironment environment) {

		XQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLSelect selectNode = (SQLSelect)xQueryNode;
		
		Map<IDataItem, Integer> mapping = selectNode.getColumnMapping();
	    List<INode> extraNodes = selectNode.getExtraNodes();
	    
	    // With extra nodes present, the name of the first matching SQLRANGEVAR descendant
	    // qualifies every sort column; otherwise the columns get a null table name.
	    SQLRangeVar rangeVar = null;
	    if (extraNodes.size() > 0) {
	    	// assume that there is only one range variable
	    	rangeVar = (SQLRangeVar)selectNode.getDescendantsOfType(QueryNodeTypeEnum.SQLRANGEVAR, false, 3021)[0];
	    }

	    // Collect the sort nodes
	    List<IXQEQueryNode> sorts = xQueryNode.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SORT, false);
	    List<IXQEQueryNode> sortByData = xQueryNode.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SORT_BY_DATA, false);
	    List<IXQEQueryNode> sortByAttribute = xQueryNode.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SORT_BY_ATTRIBUTE, false);
	    
	    if (sorts.size() > 0 || sortByData.size() > 0 || sortByAttribute.size() > 0) {
			// Create the SQLSort that generates the sort and a SQLSortKeyList to store the sortKeys
			ISQLQueryNode sortNode = (ISQLQueryNode)nodeFactory.createNode(QueryNodeTypeEnum.SQLSORT);
			ISQLQueryNode sortKeyList = (ISQLQueryNode)nodeFactory.createNode(QueryNodeTypeEnum.SQLSORTKEYLIST);

			String tableName = null;
			if (null != rangeVar) {
				tableName = rangeVar.getName();
			}
			
			// First loop through the sortByData
			for (IXQEQueryNode sortItem : sortByData) {
				SortByData sbd = (SortByData) sortItem;
				IXQEQueryNode[] sortChildren = sbd.getChildren();
				ISortKey sKey = (ISortKey)sortChildren[0];
				// A SortByData node holds its sort key as child 0 and the attribute value as child
				// 1.
				ExpressionAttributeValue av = (ExpressionAttributeValue)sortChildren[1];
				createSortKeyForAttribute(nodeFactory, mapping, sortKeyList, tableName, sKey, av.getAttribute());
				sortItem.extract();
			}

			// Then loop through the sortByAttribute
			for (IXQEQueryNode sortItem : sortByAttribute) {
				ISortByAttribute sba = (ISortByAttribute)sortItem;
				ISortKey sKey = sba.getSortKey();
				createSortKeyForAttribute(nodeFactory, mapping, sortKeyList, tableName, sKey, sba.getAttribute());
				sortItem.detach();
            }

			// Finally loop through the sortKeys of the Sort nodes
			for (IXQEQueryNode sort : sorts) {
				IXQEQueryNode[] keys = sort.getChildren();
				for (IXQEQueryNode key : keys) {
					SortKey sKey = (SortKey)key;
					// The key's first child is extracted as a category metric node, whose node is
					// the attribute to sort on; the key itself and then its Sort node are
					// extracted afterwards.
					ICategoryMetricNode cmNode = (ICategoryMetricNode)sKey.getChild(0).extract();
					createSortKeyForAttribute(nodeFactory, mapping, sortKeyList, tableName, sKey, cmNode.getNode());
					sKey.extract();
				}
				sort.extract();
			}

			
			// The SQLSort becomes the parent of the select's former first child, and the key list
			// is added after it, so the sort node's children are the wrapped node followed by the
			// key list.
			selectNode.getChild(0).insertParent(sortNode);
			sortNode.addChild(sortKeyList);
	    }
	}
	
	/**
	 * Builds one sort key on the mapped output column of an attribute, copying the ascending flag
	 * from the request, and appends it to the list.
	 */
	private void createSortKeyForAttribute (XQENodeFactory nodeFactory, Map<IDataItem, Integer> mapping,
			ISQLQueryNode sortKeyList, String tableName, ISortKey sKey, INode attribute) {
		
		IDataItem dataItem = MetadataHelper.getDefaultDataItem(attribute);
		// The attribute's default data item must have an entry in the column mapping; a mapped
		// value of 2 with range variable T0 gives column C2 of T0.
		int columnNo = mapping.get(dataItem);
		
		// Construct a SQLColumn with the given columnNo
		SQLColumn column = SQLUtil.createSQLColumn(nodeFactory, tableName, String.format("C%d", columnNo));
		SQLSortKey sortKey = (SQLSortKey)nodeFactory.createNode(QueryNodeTypeEnum.SQLSORTKEY);
		sortKey.addChild(column);
		sortKey.setAscending(sKey.isAscending());
		sortKeyList.addChild(sortKey);
	}

}
