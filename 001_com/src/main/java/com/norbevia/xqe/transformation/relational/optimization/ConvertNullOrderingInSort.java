package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSearchedCase;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This class contains an RQP transformation that converts the null ordering in
 * a sort key node to a case expression.
 *
 * For example, if a sort key expression:
 *
 *   ORDERBY[SORTKEY[
 *         FID "P0_PRODUCT_DIM"."TIME_KEY"
 *         ASC
 *         NULLS FIRST
 *         ]]
 * it will be converted into:
 *
 *   ORDERBY[SORTKEY[
 *         CASEWHEN[WHENLIST[
 *                  IS NULL FID "P0_PRODUCT_DIM"."TIME_KEY"
 *                  ]]
 *                  ELSE
 *                  ENDCASE
 *          ASC[
 *          FID "P0_PRODUCT_DIM"."TIME_KEY"
 *         ]
 *        ]]
 *
 *
 */
public final class ConvertNullOrderingInSort extends RQETransformation {

	/**
	 * Runs in pass 7 on sorts (301019) and on aggregates (301034), whose window sort keys are
	 * handled separately.
	 */
	public ConvertNullOrderingInSort() {
		mName = "Convert Null Ordering Clause.";
		mPassNumbers = new int[] { 7 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLSORT,
				SQLNodeTypeEnum.SQLAGGREGATE };
	}

	/**
	 * Replaces unsupported null ordering in sort keys with generated case
	 * expression sort keys.
	 *
	 * @param pNode
	 *            : The node to which the transformation can be applied.
	 * @param pEnv
	 *            : transformation environment
	 */
	@Override
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv) {

		IXQENodeFactory pNodeFactory = pEnv.getNodeFactory();
		SQLQueryBlock pQueryBlock = (SQLQueryBlock) pNode
				.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		// The cast assumes the node sits inside a query block, which passesNodeCondition has
		// already checked.
		IDataSource pDataSource = pQueryBlock.getDataSource();
		SQLValueList pValueList = pQueryBlock.getOutputList();
		SQLSortKeyList pSortKeyList = null;
		if (pNode instanceof SQLAggregate) {
			SQLWindow pWindow = (SQLWindow) pNode
					.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
			pSortKeyList = (SQLSortKeyList) pWindow
					.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);

			// Inserting at i pushes the original key to i+1; its null order is then cleared, so it
			// is skipped on the next loop step and no key is rewritten twice.
			for (int i = 0; i < pSortKeyList.getNumberChildren(); i++) {
				SQLSortKey pSortKey = (SQLSortKey) pSortKeyList.getChild(i);
				// If this sort key has NULL Ordering and not supported
				if (pSortKey.getNullOrder() != SQLSortKey.NullOrdering.UNSPECIFIED) {
					// Window specifications use their own support check, apart from the one for
					// ORDER BY.
					if (!pSortKey.isNullOrderingSupportedInWindowSpecification(pDataSource)) {
						// Passing null makes the case expression test the sort key's own child
						// expression.
						SQLSortKey pNewSortKey = createNewSortKeyForNullOrdering(
								pNodeFactory, pSortKey, null);
						// Add the generated sort key at the position of the unsupported one
						pSortKeyList.addChild(pNewSortKey, i);
						// Set the nullOrder of the original sort key to unspecified
						pSortKey.setNullOrder(SQLSortKey.NullOrdering.UNSPECIFIED);
					}
				}

			}
		} else if (pNode instanceof SQLSort) {
			// Sort keys of a plain sort can refer to select list columns, so the expression can
			// come from the output list.
			pSortKeyList = (SQLSortKeyList) pNode
					.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);

			for (int i = 0; i < pSortKeyList.getNumberChildren(); i++) {
				SQLSortKey pSortKey = (SQLSortKey) pSortKeyList.getChild(i);
				// If this sort key has NULL Ordering and not supported
				if (pSortKey.getNullOrder() != SQLSortKey.NullOrdering.UNSPECIFIED) {
					if (!pSortKey.isNullOrderingSupported(pDataSource)) {
						IXQEQueryNode pSortNode = pSortKey.getChild(0);
						// With no alias support the null test must repeat the select list
						// expression found by the key's column number.
						if (!pDataSource.getCapabilities().getBooleanValue(
								"supports.aliasInOrderByExpression")) {
							// Aliases are not allowed in order by expressions,
							// so use the select list expression instead
							pSortNode = pValueList.getChild(pSortKey
									.getColumnNo());
						}
						SQLSortKey pNewSortKey = createNewSortKeyForNullOrdering(
								pNodeFactory, pSortKey, pSortNode);
						// Add the generated sort key at the position of the unsupported one
						pSortKeyList.addChild(pNewSortKey, i);
						// Set the nullOrder of the original sort key to unspecified
						pSortKey.setNullOrder(SQLSortKey.NullOrdering.UNSPECIFIED);
					}
				}

			}

		}
	}

	/**
	 * Create a new sort key with case whenNode ordering in order by clause
	 * @param pNodeFactory
	 *            : node factory
	 * @param pSortNode
	 *            : the sort key node with the null ordering
	 * @param pUsedExpression : the expression used in order by
	 * @return the new created sort Key
	 */
	private SQLSortKey createNewSortKeyForNullOrdering(
			IXQENodeFactory pNodeFactory, SQLSortKey pSortNode, IXQEQueryNode pUsedExpression) {
		// Builds CASE WHEN expr IS NULL THEN a ELSE b END, sorted ahead of the original key so
		// that it decides where nulls go.
		SQLSortKey pNewSortKey = (SQLSortKey) pNodeFactory
				.createNode(SQLNodeTypeEnum.SQLSORTKEY);
		SQLSearchedCase pSearchCase = (SQLSearchedCase) pNodeFactory
				.createNode(SQLNodeTypeEnum.SQLSEARCHEDCASE);
		SQLValueList pValueList = (SQLValueList) pNodeFactory
				.createNode(SQLNodeTypeEnum.SQLVALUELIST);
		SQLWhen pWhenNode = (SQLWhen) pNodeFactory
				.createNode(SQLNodeTypeEnum.SQLWHEN);
		SQLIsNull pIsNull = (SQLIsNull) pNodeFactory
				.createNode(SQLNodeTypeEnum.SQLISNULL);
		// If the pUsedExpression is not null, use this expression to check null predicate
		// Otherwise use the expression in the sort node
		if (pUsedExpression != null) {
			// A deep copy is used so that the case expression and the original key never share a
			// node.
			pIsNull.addChild(pNodeFactory.deepCopyNode(pUsedExpression));
		} else {
			pIsNull.addChild(pNodeFactory.deepCopyNode(pSortNode.getChild(0)));
		}
		pWhenNode.addChild(pIsNull);
		pValueList.addChild(pWhenNode);
		pSearchCase.addChild(pValueList);
		// Integer literals 1 and 0 used as the case results
		SQLLiteral p1 = (SQLLiteral) pNodeFactory
				.createNode(SQLNodeTypeEnum.SQLLITERAL);
		p1.setDataType(IntegerType.INTEGERTYPE);
		p1.setValue("1");
		SQLLiteral p0 = (SQLLiteral) pNodeFactory
				.createNode(SQLNodeTypeEnum.SQLLITERAL);
		p0.setDataType(IntegerType.INTEGERTYPE);
		p0.setValue("0");

		// NULLS FIRST gives null 0 and other values 1, so nulls sort first under the default
		// ascending order; NULLS LAST gives the reverse, null 1 and others 0.
		if (pSortNode.getNullOrder() == SQLSortKey.NullOrdering.NULLS_FIRST) {
			pWhenNode.addChild(p0, 1);
			pSearchCase.addChild(p1, 1);
		} else {
			pWhenNode.addChild(p1, 1);
			pSearchCase.addChild(p0, 1);
		}
		pNewSortKey.addChild(pSearchCase);
		// Marked as generated so it can be told apart from user written sort keys.
		pNewSortKey.setGenerated(true);
		return pNewSortKey;
	}

	/**
	 * This checks the environment and node for transformation.
	 *
	 * @param pNode
	 *            : The node being considered.
	 * @param pEnv
	 *            : transformation environment
	 * @return <code>true</code> if it passes only.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv) {
		XQETrace pTrace = pEnv.getTrace();
		boolean status = false;

		SQLQueryBlock pQueryBlock = (SQLQueryBlock) pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		if (pQueryBlock != null && pQueryBlock.isForeign()) {
			IDataSource pDataSource = pQueryBlock.getDataSource();
			IDataSourceCapabilities pCapability = pDataSource.getCapabilities();
			// The rewrite places an expression in ORDER BY, so it is only done where the source
			// accepts expressions there.
			if (pDataSource.isRelational() &&
				 pCapability.getBooleanValue("supports.expressionsInOrderBy")) {
				if (pNode instanceof SQLSort) {
					SQLSortKeyList pSortKeyList = (SQLSortKeyList) pNode
							.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
					// The whole key list must otherwise be supported; only its null ordering is
					// being rewritten here.
					if (pSortKeyList.isSupported(pDataSource)
							&& pSortKeyList
									.containNotSupportedNullOrdering(pDataSource)) {
						status = true;
					}
				} else if (pNode instanceof SQLAggregate) {
					if (((SQLAggregate) pNode).isWindowedAggregate()) {
						SQLWindow pWindow = (SQLWindow) pNode
								.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
						SQLSortKeyList pSortKeyList = (SQLSortKeyList) pWindow
								.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
						// A windowed aggregate may have no sort key list, so null is checked here,
						// unlike in the sort branch.
						if (pSortKeyList != null && pSortKeyList
								.containNotSupportedNullOrderingInWindowSpecification(pDataSource)) {
							status = true;
						}
					}
				}
			}
		}
		if (status) {
			traceQueryCondition(status, "Null Ordering Clause needs to be converted.", pTrace);
		} else {
			traceQueryCondition(status, "Null Ordering Clause doesn't need to be converted.", pTrace);
		}

		return status;
	}
}
