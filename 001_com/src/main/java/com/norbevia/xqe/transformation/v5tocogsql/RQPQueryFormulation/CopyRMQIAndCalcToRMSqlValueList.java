/*
 * For each query item whose list sits directly under an RMSqlCalcFilter or RMQueryOperation, adds
 * an aliased projection to the RMSqlValueList under the list's related SQL node.
 * passesNodeCondition selects the items, apply locates the value list and the owning query, and
 * addItemToValueList builds the alias. An item with no expression becomes a table-qualified column
 * named by its unique name; otherwise a copy of its first expression gets a generated unique
 * alias. When the query carries a determinant and the item is not part of the determinant key, the
 * projection is wrapped in a minimum summary function.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemList;
import com.norbevia.xqe.ast.rqp.RMSqlValueList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation copies query items and embedded expressions in to RMSqlValueList
 * @see {@link RMQueryItem}
 */
public class CopyRMQIAndCalcToRMSqlValueList extends RQPTransformation {
	public CopyRMQIAndCalcToRMSqlValueList() {
		mName = "Copy Query Items and Embedded Expressions to RMSQLValueList node";
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { RQPNodeTypeEnum.RMQUERYITEM };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.
	 * IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode n, PlanningEnvironment environment) {
		RMQueryItem rmQueryItem = (RMQueryItem) n;
		// The value list is the first RMSqlValueList below the SQL node related to the item's
		// parent list. It is null when no SQL node is linked to that list.
		RMSqlValueList rmSqlValueList = getRMSqlValueList(rmQueryItem,
				environment);
		// The owning query is looked up from the value list, not from the item. The nearest
		// RMSqlCalcFilter ancestor is used, with an RMQueryOperation ancestor as the fallback, and
		// addItemToValueList reads its hasDeterminant property.
		IXQEQueryNode rmQuery = rmSqlValueList
				.getAncestorOfType(RQPNodeTypeEnum.RMSQLCALCFILTER);
		if (rmQuery == null) {
			rmQuery = rmSqlValueList.getAncestorOfType(RQPNodeTypeEnum.RMQUERYOPERATION);
		}
		addItemToValueList(rmSqlValueList, rmQuery, rmQueryItem, environment);

	}

	/**
	 * Get the RMSqlValueList under the SQL node related to the query item's list
	 * 
	 * @param rmQueryItem
	 * @param environment
	 * @return the value list, or null if there is no related SQL node
	 */
	public RMSqlValueList getRMSqlValueList(RMQueryItem rmQueryItem,
			PlanningEnvironment environment) {
		RMQueryItemList rmQueryItemList = (RMQueryItemList) rmQueryItem
				.getParent();
		IXQEQueryNode range = rmQueryItemList.getRelatedSQLASTNode();
		
		if (range != null) {
			return (RMSqlValueList) range
					.getFirstDescendantOfTypeOrdered(
							RQPNodeTypeEnum.RMSQLVALUELIST, false);
		}

		return null;
	}

	/**
	 * Adds an aliased column or expression for the query item to the value list
	 * 
	 * @param valueList
	 * @param rmQuery
	 * @param rmQueryItem
	 * @param environment
	 */
	@SuppressWarnings("restriction") 
	public static void addItemToValueList(IXQEQueryNode valueList,
			IXQEQueryNode rmQuery, RMQueryItem rmQueryItem,
			PlanningEnvironment environment) {

		SQLAlias sqlAlias = (SQLAlias) environment.getNodeFactory().createNode(
				SQLNodeTypeEnum.SQLALIAS);
		// proj is the node that receives the column or expression: either the alias itself, or the
		// summary function when one is added below the alias.
		IXQEQueryNode proj = sqlAlias;
		// Example: on a query with hasDeterminant set, an item without isUsedInDeterminantKey
		// yields alias, then minimum, then column. An item used in the key, or any item on a query
		// without the property, yields the alias directly over the column.
		if (null != rmQuery.getPropertyValue("hasDeterminant")
				&& null == rmQueryItem
						.getPropertyValue("isUsedInDeterminantKey")) {
			V5ValueSummaryFunction summaryFunction = (V5ValueSummaryFunction) environment
					.getNodeFactory().createNode(
							V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
			summaryFunction.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);
			proj = summaryFunction;
			sqlAlias.addChild(proj);
		}
		// Only the expression branch uses this length, as the limit passed to the unique alias
		// generator.
		int maxColumnNameLength = RQPUtilities
				.getMaxColumnNameLength(environment);

		IXQEQueryNode[] v5Expression = rmQueryItem.getChildren();

		// An item with no children is projected as a column of the range variable that holds the
		// value list; otherwise only its first child expression is copied.
		if (v5Expression.length == 0) {
			// 1. if there is no expression, simple add a column name to sqlalias
			valueList.addChild(sqlAlias);
			String caption = rmQueryItem.getCaption();
			// For a MoserQueryItem, the item's name replaces the caption in both branches.
			if(rmQueryItem.getQueryItem() instanceof MoserQueryItem) {
				caption = rmQueryItem.getName();
			}
			String uName = rmQueryItem.getUniqueName();
			sqlAlias.setName(uName);
			// The alias is always the unique name; the caption is recorded as the original column
			// name only when the two differ.
			if (!uName.equals(caption)) {
				sqlAlias.setOrigColumnName(caption);
			}

			SQLColumn sqlColumn = (SQLColumn) environment.getNodeFactory()
					.createNode(SQLNodeTypeEnum.SQLCOLUMN);
			proj.addChild(sqlColumn);
			sqlColumn.setName(rmQueryItem.getUniqueName());
			
            // The value list needs an SQLRangeVar ancestor, because its name qualifies the column.
            SQLRangeVar sqlRangeVar = (SQLRangeVar) valueList
					.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
			sqlColumn.setTableName(sqlRangeVar.getName());
		} else {
			// 2. there is an expression
			proj.addChild(environment.getNodeFactory().deepCopyNode(v5Expression[0]));
			String caption = rmQueryItem.getCaption();
			if(rmQueryItem.getQueryItem() instanceof MoserQueryItem)
				caption = rmQueryItem.getName();
			// The alias is generated within the scope of the query, so the rmQuery argument has to
			// be an RMQuery in this branch.
			String alias = RQPNameGenerator.generateUniqueAliasName(
					(RMQuery) rmQuery, caption, maxColumnNameLength);

			// If the generator returns a string different from the caption, that string becomes
			// the name and the caption is kept as the original column name. An identical result
			// leaves the caption alone as the name.
			if (!alias.equals(caption)) {

				sqlAlias.setName(alias);
				sqlAlias.setOrigColumnName(caption);
			} else {
				sqlAlias.setName(caption);
			}
			valueList.addChild(sqlAlias);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.
	 * norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesNodeCondition(IXQEQueryNode n,
			PlanningEnvironment environment) {
		RMQueryItem rmQueryItem = (RMQueryItem) n;
		RMQueryItemList rmQueryItemList = (RMQueryItemList) rmQueryItem
				.getParent();
		// The nested ifs reject the item unless its list's parent is an RMSqlCalcFilter or an
		// RMQueryOperation; that parent is then cast to RMQuery.
		if (rmQueryItemList.getParent().getType() != RQPNodeTypeEnum.RMSQLCALCFILTER) 
			if( rmQueryItemList.getParent().getType() != RQPNodeTypeEnum.RMQUERYOPERATION)
			return false;
		RMQuery rmQuery = (RMQuery) rmQueryItemList.getParent();
		// Nothing is copied when the query has no RMSqlValueList anywhere below it.
		if (!rmQuery
				.hasDescendantOfType(RQPNodeTypeEnum.RMSQLVALUELIST, false))
			return false;

		// An item whose count is zero is skipped unless the query is marked with
		// aggregateQuerySubject.
		if (rmQueryItem.getCount() == 0
				&& rmQuery.getPropertyValue("aggregateQuerySubject") == null)
			return false;
		return true;
	}
}
