/*
 * Replaces a group-by node with either an order-style group-by plan or a hash group-by plan,
 * inserting a pushable sort above its input where needed. It builds one ordering from the
 * non-literal group-by expressions and one from the merged sort keys of ordered aggregates.
 * Order-style grouping is chosen when there are no group-by keys, when the hint is ORDER, or when
 * a flatten node lies below. It is also chosen when the sort can be pushed to a foreign source and
 * the hint is not HASH. In that case both orderings are sorted together; otherwise only aggregate
 * keys are sorted. pushableSort borrows a pooled connection to check text-column collation and
 * returns it in a finally block.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPAbstractPlan;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;
import com.norbevia.xqe.transformation.relational.util.Ordering;

/**
 * Transform a group by into a group by plan. This transformation is performed
 * in a separate pass to ensure that all aggregation functions are transformed into
 * their corresponding accumulators.
 */
public class CreateGroupByPlan extends RQETransformation {

	/**
	 * Default constructor.
	 */
	public CreateGroupByPlan() {
		super();
		mName = "Create a group by plan.";
		// Runs in pass 2, a separate pass, so that aggregates are already accumulators when this
		// plan is built.
		mPassNumbers = new int[] {2};
		mTypes = new int[] {SQLNodeTypeEnum.SQLGROUPBY};
	}

	/*
	 * Transform a SQLGroupBy into a
	 *		group by plan
	 *
	 * Before transform:
	 *				 |
	 *			 groupby
	 *				/ \
	 *				 ...
	 * After transform:
	 *				 |
	 *			 aggregation plan
	 *				 |
	 *				 ...
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		QEPAbstractPlan plan = null;

		XQENodeFactory factory = environment.getNodeFactory();
		Planner planner = new Planner(environment);

		SQLGroupByList groupByList = ((SQLGroupBy)node).getGroupByList();
		SQLValueList valueList = ((SQLGroupBy)node).getValueList();

		// Aggregates are collected from the projection list only.
		IXQEQueryNode[] aggregates = valueList.getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, false);

		Ordering ordering = new Ordering();

		// Order by group by exprs because of one group by pass
		if (null != groupByList) {
			IXQEQueryNode[] children = groupByList.getChildren();

			for (IXQEQueryNode child : children) {
				// Literal group-by entries contribute no sort key.
				if (child.getType() != SQLNodeTypeEnum.SQLLITERAL) {
					Ordering.OrderItem item = new Ordering.OrderItem(child);
					ordering.addOrMerge(item);
				}
			}
		}

		// Merge all the sorter keys
		Ordering aggrOrdering = new Ordering();
		for (IXQEQueryNode aggr : aggregates) {

			// Only aggregates that carry their own sort key list add keys; keys from all of them
			// are merged into one ordering.
			SQLSortKeyList sortKeyList = (SQLSortKeyList)aggr.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
			if (sortKeyList != null) {
				IXQEQueryNode[] sortKeys = sortKeyList.getChildren();

				Ordering to = new Ordering(sortKeys);

				aggrOrdering.merge(to);
			}
		}

		SQLGroupBy.Hint hint = ((SQLGroupBy)node).getHint();
		// When there is no by we have to use order by style grouping
		if (null == groupByList || groupByList.getNumberChildren() == 0 
			|| hint == SQLGroupBy.Hint.ORDER) {

			// With no keys or an ORDER hint the plan is fixed here. That also makes bNoHash below
			// depend only on the flatten check, because pushableSort is then skipped.
			plan = planner.createPlan(QEPNodeTypeEnum.QEPGROUPBY);
		}

		// The group-by input, above which any sort is inserted.
		IXQEQueryNode child = node.getChild(0);

		// If no hints specifying hash group by and sorting can be pushed down to database, then use order by style grouping.
		boolean bNoHash = (plan == null) && (hint != SQLGroupBy.Hint.HASH) 
			&& pushableSort(environment.getExecutionEnvironment(), groupByList, child);

		// Do not hash the group by when...there is a scalar subquery in the input.
		bNoHash = bNoHash || node.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLFLATTEN, false) != null;

		if (bNoHash) {

			// Group keys come first and aggregate keys after them, so rows sort into groups and
			// then into aggregate order within each group.
			ordering.merge(aggrOrdering);

			createSort(factory, ordering, child);

			plan = planner.createPlan(QEPNodeTypeEnum.QEPGROUPBY);

			// We should try and order by the aggregation keys
		}
		else if (aggrOrdering.size() > 0) {

			// The hash path still sorts the input when some aggregate needs ordered values.
			createSort(factory, aggrOrdering, child);

		}

		// Reached with no hint forcing order, keys present and no pushable sort or flatten, so
		// hashing is used.
		if (plan == null) {

			// Else use default hashed group by
			plan = planner.createPlan(QEPNodeTypeEnum.QEPHASHGROUPBY);
		}

		node.exchange(plan, true);
	}

	/**
	 * Builds sort keys in the ordering's sequence; an empty ordering yields a sort with an empty
	 * key list.
	 */
	private void createSort(final XQENodeFactory factory, final Ordering ordering, final IXQEQueryNode root){

		SQLSortKeyList sortKeyList = (SQLSortKeyList)factory.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);

		for (int i = 0; i < ordering.size(); i++) {
			Ordering.OrderItem orderItem = ordering.get(i);
			SQLSortKey sortKey = orderItem.createSortKey(factory);
			sortKeyList.addChild(sortKey);
		}

		SQLSort sort = (SQLSort) factory.createNode(SQLNodeTypeEnum.SQLSORT);
		sort.setCollationIdRequired(true);
		// Inserting the sort above the input first makes the input its first child; the key list
		// is added after it.
		root.insertParent(sort);
		sort.addChild(sortKeyList);
		sort.setPushable(true);
	}
	
	/*
	 * A group by plan can be created unless the parent query block is foreign.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();
		SQLQueryBlock pQueryBlock = ((SQLQueryNode)node).getParentQueryBlock();
		// A group-by without a parent query block counts as local.
		boolean status = (pQueryBlock == null || !pQueryBlock.isForeign());
	   
		if (status) {
			traceQueryCondition(status, "A group by plan can be created.", trace);
		}
		else {
			traceQueryCondition(status, "A group by plan cannot be created.", trace);
		}
		return status;
	}

	/**
	 * Returns true only when the input is a foreign query block not already headed by a sort,
	 * native SQL, SPARQL query or call. The source must also support sorting and every group-by
	 * column. Each text column additionally needs the local sort to be compatible with the
	 * server's.
	 */
	private boolean pushableSort(IExecutionEnvironment env, SQLGroupByList groupByList, IXQEQueryNode root) {
		if (root.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK || !((SQLQueryBlock) root).isForeign()) {
			return false;
		}

		IXQEQueryNode child = ((SQLQueryBlock) root).getChild(0);

		if ((child.getType() == SQLNodeTypeEnum.SQLSORT) 
				|| (child.getType() == SQLNodeTypeEnum.SQLNATIVESQL) 
				|| (child.getType() == SQLNodeTypeEnum.SQLSPARQLQUERY) 
				|| (child.getType() == SQLNodeTypeEnum.SQLCALL)) {
			return false;
		}

		IDataSource dataSource = ((SQLQueryBlock) root).getDataSource();
		boolean result = SQLSort.isFeatureSupported(dataSource.getCapabilities());

		if (result) {
			IRelationalDataProvider provider = ProviderManager.getInstance().getRelationalProvider(dataSource.getType());
			IConnectionPool connectionPool = env.getConnectionPool();
			ConnectionParameters parameters = new ConnectionParameters();
			parameters.put(new DataSourceParameter(dataSource));
			parameters.put(new RunLocaleParameter(env.getRequestEnvironment().getRunLocale(), false));

			IPooledConnection pooledConnection = 
					connectionPool.borrowConnection(provider.getProviderInstanceName(),
					parameters,
					provider.getConnectionSelector(),
					provider.getConnectionFactory());

			try {
				// The loop stops at the first false, so one unsupported or incompatible column
				// decides the result.
				for (int i = 0; i < groupByList.getNumberChildren() && result; i++) {
					SQLQueryNode gColumn = (SQLQueryNode)groupByList.getChild(i);
					if (!gColumn.isSupported(dataSource)) {
						result = false;
					}
					else {
						if (gColumn.getDataType().isTextType()) {
							result = env.getLocalSortIsCompatibleWithServer((AbstractConnection)pooledConnection.getConnection());
						}
					}
				}
			} finally {
				// Returned in finally so the borrowed connection goes back to the pool even if a
				// check throws.
				pooledConnection.returnConnection();
			}
		}
		return result;
	}
}
