/*
 * Static helpers that rewrite a SQL query tree so an order column can be added, carried upward and
 * sorted on, plus checks that decide whether that work applies. createOrderColumn puts an ordinal
 * decoration above a node's input, and propagateOrderColumn then walks from that column's fid
 * toward the enclosing project. On the way it renumbers columns across products, and it cuts the
 * column off below a DISTINCT or set operator. createSortByOrderColumn sorts ascending on the last
 * value-list column. The remaining methods inspect the tree: explicitlySortedResultset looks for
 * an existing numeric sort, getTopMostQuerySet finds the outermost query set, and isOlapBased
 * looks for flatten nodes.
 */
package com.norbevia.xqe.transformation.relational.optimization.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOrdinalDecoration;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.data.types.DataTypeFactory;

import java.util.ArrayList;
import java.util.List;

public class RestoreOlapMemberOrderUtil {

	/*
	 * Creates the order column and inserts it as parent of the first child of the node
	 */ 
	public static SQLOrdinalDecoration createOrderColumn(IXQEQueryNode node, XQENodeFactory nodeFactory) {
		SQLOrdinalDecoration orderColumn = (SQLOrdinalDecoration)nodeFactory.createNode(SQLNodeTypeEnum.SQLORDINALDECORATION);
		// The decoration goes between the node and its first child, so it wraps the node's input;
		// it is returned so the caller can reach it.
		node.getChild(0).insertParent(orderColumn);
		return orderColumn;
	}
	
	/*
	 * Creates an ascending sort on the order column, which is the last column of the value list
	 */
	public static void createSortByOrderColumn(IXQEQueryNode node, XQENodeFactory nodeFactory) {
		SQLSort sortRN = (SQLSort)nodeFactory.createNode(SQLNodeTypeEnum.SQLSORT);
		sortRN.setCollationIdRequired(false);
		SQLSortKeyList sortKeyList = (SQLSortKeyList)nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
		SQLSortKey sortKey = (SQLSortKey)nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY); 
		// The order column is taken to be the last value-list entry: with four columns columnNo is
		// 3, and the fid reads source 0, column 3, typed as a long.
		SQLValueList valueList = (SQLValueList)node.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
		int columnNo = valueList.getNumberChildren() - 1;
		SQLFid fid = (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID); 
		fid.setName(valueList.getName(columnNo)); 
		fid.setSourceNo(0); 
		fid.setColumnNo(columnNo); 
		fid.setVirtualColumnNo(columnNo); 
		fid.setDataType(DataTypeFactory.getLongType());
		sortKey.addChild(fid);
		sortKey.setAscending(true);
		// The sort is spliced in above the node first, and the key list is attached to it
		// afterwards.
		node.insertParent(sortRN);
		sortKeyList.addChild(sortKey);
		sortRN.addChild(sortKeyList);
	}

	/*
	 * Propagates the fid that contains the member order up to the enclosing project node,
	 * stopping early at certain node types
	 */
	public static void propagateOrderColumn(SQLFid fid, XQENodeFactory nodeFactory) {
		int[] types = {SQLNodeTypeEnum.SQLPROJECT, QEPNodeTypeEnum.QEPHASHGROUPBY};
		// The walk starts at the nearest project or hash group-by above the fid and climbs from
		// its parent, with prev one step behind so the branch being left is known.
		IXQEQueryNode prev = fid.getAncestorOfType(types);
		IXQEQueryNode node = prev.getParent();
		// The walk ends at the first SQLPROJECT above, and that project itself is not altered
		// here.
		while (node.getType() != SQLNodeTypeEnum.SQLPROJECT) {
			if (node.getType() == SQLNodeTypeEnum.SQLPRODUCT) {
				// Shift the columns of the sources that follow the branch carrying the order column
				int pos = node.getPositionOfChild(prev);
				IXQEQueryNode[] fids = node.getAncestorOfType(SQLNodeTypeEnum.SQLPROJECT).getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST).getChildren();
				for (IXQEQueryNode f : fids) {
					SQLFid fi = (SQLFid) f;
					if (fi.getSourceNo() > pos)
						fi.setVirtualColumnNo(fi.getVirtualColumnNo()+1);
				}
			} else if (node.getType() == SQLNodeTypeEnum.SQLDISTINCT) {
				// Below a DISTINCT or set operator, a new project over prev drops the order
				// column, and the walk ends.
				stopPropagationByProject (fid, prev, nodeFactory);
				return;
			} else if (node.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
				stopPropagationByProject (fid, prev, nodeFactory);
				return;
			} else if (node.getType() == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE) {
				// Reaching the value decoration ends the walk with no further change.
				return;
			}
			prev = node;
			node = node.getParent();
		}
	}

	/*
	 * Blocks the order column propagation through a project node
	 */
	static void stopPropagationByProject(SQLFid fid, IXQEQueryNode node, XQENodeFactory nodeFactory) {
		IXQEQueryNode project = nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
		// The new project sits directly above the branch below the blocking operator and gets a
		// fresh value list.
		node.insertParent(project);
		SQLValueList list = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST); 
		project.addChild(list);
		SQLValueList valueListWithOrderColumn = (SQLValueList) fid.getAncestorOfType(SQLNodeTypeEnum.SQLVALUELIST);
		List<SQLAlias> listAlias = valueListWithOrderColumn.getAliasList();
		IXQEQueryNode[] columns = valueListWithOrderColumn.getChildren();
		list.setAliasList(new ArrayList<SQLAlias>());
		// Every column except the last, which is taken as the order column, is re-exposed as a fid
		// over source 0 with the same position, alias name and data type. For example, columns a,
		// b, ord give a new list with a at 0 and b at 1. The alias list must have an entry for
		// each of these columns.
		for (int columnNo = 0; columnNo < columns.length - 1; columnNo++) {
			SQLAlias alias = listAlias.get(columnNo);
			SQLFid fidNew = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
			fidNew.setName(alias.getName());
			fidNew.setSourceNo(0);
			fidNew.setColumnNo(columnNo); 
			fidNew.setVirtualColumnNo(columnNo);
			fidNew.setDataType(((SQLQueryNode)columns[columnNo]).getDataType());
			
			list.addChild(fidNew);
			SQLAlias aliasNode = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS); 
			aliasNode.setName(alias.getName());
			list.getAliasList().add(aliasNode);
		}
	}
	
	/*
	 * Checks if the resultset is explicitly sorted by a numeric sort key
	 */
	public static boolean explicitlySortedResultset(IXQEQueryNode node) {
		int[] ancestorType = {SQLNodeTypeEnum.SQLSORT, SQLNodeTypeEnum.SQLPROJECT};
		// Only sort and project ancestors are visited, nearest first.
		IXQEQueryNode current = node.getAncestorOfTypes(ancestorType);
		while (current != null) {
			if (current.getType() == SQLNodeTypeEnum.SQLSORT) {
				Boolean att = current.getBooleanPropertyValue("window.aggregate");
				// Sorts flagged as window aggregates are skipped, and an absent flag counts as not
				// flagged.
				if (att == null || att == Boolean.FALSE) {
					IXQEQueryNode[] sortKeys = ((SQLSort)current).getSortKeyList().getChildren();
					for (IXQEQueryNode key : sortKeys) {
						// Each key's first child is cast to a fid, and the first numeric key makes
						// the result count as explicitly sorted.
						SQLFid fid = (SQLFid)key.getChild(0);
						if (fid.getDataType().isNumeric())
							return true;
					}
				}
			} else if (((SQLProject)current).getMemberOrdered()) {
				// A member-ordered project ends the search with false before any outer sort is
				// looked at.
				return false;
			}
			current = current.getAncestorOfTypes(ancestorType);
		}
		return false;
	}
	
	/*
	 * Returns the top most QuerySet
	 */
	public static V5QuerySet getTopMostQuerySet(IXQEQueryNode node) {
		IXQEQueryNode qs = null;
		// The loop climbs through every QUERYSET ancestor and keeps the last one found; the result
		// is null when there is none.
		IXQEQueryNode current = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		while (current != null) {
			qs = current;
			current = current.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		}
		return (V5QuerySet)qs;
	}

	/*
	 * Checks if the sql tree is based on an OLAP server
	 */
	public static boolean isOlapBased(IXQEQueryNode node) {
		// A flatten anywhere below the node is enough.
		boolean ret = node.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLFLATTEN, false) != null;
		if (!ret) {
			IXQEQueryNode[] sqlRelations = node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
			IXQEQueryNode sqlWith = node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
			if (sqlWith != null) {
				ArrayList<String> queriesOlap = new ArrayList<String>();
				IXQEQueryNode[] sqlQB = sqlWith.getChildren();
				// Otherwise, inside a WITH, each child except the last that contains a flatten
				// adds the name of its first query block.
				for (int i = 0; i < sqlQB.length - 1; i++) {
					IXQEQueryNode flatten = sqlQB[i].getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLFLATTEN, false);
					if (flatten != null) {
						SQLQueryBlock qB = (SQLQueryBlock)sqlQB[i].getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLQUERYBLOCK, true); 
						queriesOlap.add(qB.getName());
					}
				}
				// The tree counts as OLAP based when a relation below the node carries one of
				// those names as its name property.
				for (IXQEQueryNode current : sqlRelations) {
					if (queriesOlap.contains(current.getPropertyValue("name"))) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

}
