package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Push SQLWith entries down to foreign query blocks.
 */
public class PushSQLWith extends RQETransformation {

	private static final String PUSH_SQLWITH = "pushSQLWith";

	/**
	 * Construct init values.
	 */
	public PushSQLWith() {
		mName = "Push and distribute WITH clause to foreign query blocks.";
		mPassNumbers = new int[] { 21 };
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mTypes = new int[] { SQLNodeTypeEnum.SQLWITH };
	}

	/**
	 * Copies the referenced WITH clause entries into every foreign query block
	 * of the main query. If the main query itself no longer references any
	 * entry, the WITH clause is removed; otherwise the enclosing query block
	 * is marked for decomposition.
	 * 
	 * @param node
	 *            the SQLWith node
	 * @param env
	 *            the planning environment
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
		IXQENodeFactory fact = env.getNodeFactory();

		// The last child of a SQLWith is always its main query; the children before it are the
		// WITH entries.
		SQLWith sw = (SQLWith) node;
		IXQEQueryNode mainQuery = node
				.getChild(node.getNumberChildren() - 1);
		IXQEQueryNode[] qBlocks = mainQuery.getDescendantsOfType(
				SQLNodeTypeEnum.SQLQUERYBLOCK, false);
		// Only unnamed foreign blocks get a copy; a foreign block with a correlation name is
		// itself an entry or a derived table.
		for (int i = 0; i < qBlocks.length; i++) {
			SQLQueryBlock qBlock = (SQLQueryBlock) qBlocks[i];
			if (qBlock.isForeign() && qBlock.getCorrelationName() == null) {

				makeSQLWith(sw, qBlock, fact);
			}
		}
		// References are gathered after the copies are made, so only the main query's own uses,
		// not those now resolved by the pushed copies, decide whether the clause stays.
		Queue<IXQEQueryNode> localReferences = getReferences(sw,
				(SQLQueryBlock) sw.getChild(node.getNumberChildren() - 1));
		if (localReferences.isEmpty()) {
			// Entries are detached from the end backwards so the indexes of the ones still to
			// visit don't shift.
			for (int i = sw.getNumberChildren() - 2; i >= 0; i--) {
				SQLQueryBlock qb = (SQLQueryBlock) sw.getChild(i);
				qb.detach();
			}
			SQLQueryBlock qb = (SQLQueryBlock) sw.getParent();
			// The main query is the only child left once the entries are gone, so child 0 is it
			// here.
			if (qb.getParent().getType() == SQLNodeTypeEnum.SQLPRODUCT) {
				sw.getChild(0).extract();
				sw.extract();
			} else {
				sw.getParent().extract();
				sw.extract();
			}
		} else {
			// Setting the name list back to itself keeps the stored list as the getter returns it;
			// the enclosing block is then flagged so passesNodeCondition skips it on later passes.
			sw.setNameList(sw.getNameList());
			SQLQueryBlock qBlock = (SQLQueryBlock) node
					.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
			qBlock.setPropertyValue("decomposeSQLWith", Boolean.TRUE);
		}
	}

	/**
	 * Wraps the body of a query block in a new SQLWith node that holds copies
	 * of every entry of the withClause reachable from the references under the
	 * query block, in the order of the withClause's name list. The original
	 * body becomes the last child of the new SQLWith node:
	 * 
	 * <pre>
	 *                    queryBlock
	 *                        |
	 *                     SQLWith
	 *                        |
	 *           qb1      qb2          qb3 ...       original body
	 * </pre>
	 * 
	 * If the first child of the query block is a SORT node, the new SQLWith
	 * node is placed below it.
	 * 
	 * @param withClause
	 *            the SQLWith node
	 * @param queryBlock
	 *            the top query block
	 * @param fact
	 *            the factory used to create the new SQLWith node and the
	 *            copies of the query blocks added to it.
	 */
	void makeSQLWith(SQLWith withClause, IXQEQueryNode queryBlock,
			IXQENodeFactory fact) {
		// With no references under the block, nothing is copied and no SQLWith node is added, so
		// collectCTEs never sees an empty queue from here.
		Queue<IXQEQueryNode> references = getReferences(withClause, queryBlock);
		if (references.isEmpty()) {
			return;
		}
		List<SQLQueryBlock> resultList = collectCTEs(withClause, references,
				fact);
		List<String> names = new LinkedList<String>();
		IXQEQueryNode child = queryBlock.getChild(0);
		// When the body starts with a SORT, the new SQLWith goes below it so the ordering stays
		// outermost.
		if (child.getType() == SQLNodeTypeEnum.SQLSORT) {
			child = child.getChild(0);
		}
		SQLWith with = (SQLWith) fact
				.createNode(SQLNodeTypeEnum.SQLWITH);
		child.insertParent(with);
		for (int i = 0; i < resultList.size(); i++) {

			SQLQueryBlock node = resultList.get(i);
			with.addChild(node);
			names.add(node.getCorrelationName());
		}
		// insertParent leaves the original body as child 0; moving it to the end makes it the main
		// query after the copied entries.
		with.addChild(with.getChild(0).detach());
		queryBlock.setPropertyValue(PUSH_SQLWITH, Boolean.TRUE);
	}

	/**
	 * Collect query blocks that exist in the withClause from the list
	 * queryRefs, including those query blocks that are referenced from this
	 * list and exist in the withClause.
	 * 
	 * @param withClause
	 *            where cte's exist
	 * @param queryRefs
	 *            query block references to start the search from
	 * @param fact
	 *            SQLQueryNode factory
	 * @return list of copied SQLQueryBlock objects collected, or null if
	 *         queryRefs is empty.
	 */
	List<SQLQueryBlock> collectCTEs(SQLWith withClause,
			Queue<IXQEQueryNode> queryRefs, IXQENodeFactory fact) {
		// An empty queue yields null rather than an empty list.
		if (queryRefs.size() == 0) {
			return null;
		}
		List<SQLQueryBlock> resultList = new LinkedList<SQLQueryBlock>();
		Map<String, SQLQueryBlock> collection = new HashMap<String, SQLQueryBlock>();
		// Breadth-first walk: each entry reached for the first time adds its own references to the
		// queue, so entries used only by other entries are copied too. Each name is copied once;
		// later hits only raise its reference count, e.g. three references to one name give a
		// count of 3.
		while (!queryRefs.isEmpty()) {
			IXQEQueryNode queryRef = queryRefs.remove();
			String queryName = ((SQLRelation) queryRef).getName();
			SQLQueryBlock cte = collection.get(queryName);
			if (cte != null) {
				cte.incrementReferenceCount();
			} else {
				// The references are read from the entry in the withClause before copying, so the
				// walk follows the withClause's nodes.
				cte = withClause.getQueryByName(queryName);

				Queue<IXQEQueryNode> tmp = getReferences(withClause, cte);
				queryRefs.addAll(tmp);
				cte = (SQLQueryBlock) fact.deepCopyNode(cte);
				cte.setReferenceCount(1);
				collection.put(queryName, cte);
			}
		}

		/**
		 * Place the collected entries into the result list in the order in
		 * which they occur in the withClause's name list.
		 */
		List<String> names = withClause.getNameList();
		// Ordering by the name list keeps an entry ahead of the entries that use it, as in the
		// withClause itself.
		for (Iterator<String> iterator = names.iterator(); iterator.hasNext();) {
			String name = iterator.next();
			SQLQueryBlock cte = collection.get(name);
			if (cte != null) {
				resultList.add(cte);
			}
		}
		return resultList;
	}

	/**
	 * Get all the references under queryBlock to query blocks of the
	 * withClause, i.e. references whose nearest enclosing SQLWith defining
	 * the referenced name is the withClause.
	 * 
	 * @param withClause
	 *            SQLWith node
	 * @param queryBlock
	 *            IXQEQueryNode node
	 * @return Queue of the matching relation references
	 */
	Queue<IXQEQueryNode> getReferences(SQLWith withClause,
			IXQEQueryNode queryBlock) {
		List<IXQEQueryNode> tempList = queryBlock
				.getDescendantsOfTypeOrdered(
						SQLNodeTypeEnum.SQLRELATION, false);
		LinkedList<IXQEQueryNode> resultList = new LinkedList<IXQEQueryNode>();
		for (Iterator<IXQEQueryNode> iterator = tempList.iterator(); iterator
				.hasNext();) {
			SQLRelation relation = (SQLRelation) iterator.next();
			if (relation.isWithClauseQueryRef()) {
				SQLWith w = (SQLWith) relation
						.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);

				// A reference belongs to the nearest enclosing SQLWith that defines its name; an
				// inner definition with the same name shadows the withClause.
				while (w != null) {
					if (null != w.getQueryByName(relation.getName())) {
						break;
					}
					w = (SQLWith) w
							.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
				}
				if (w == withClause) {
					resultList.add(relation);
				}
			}
		}
		return resultList;
	}

	/**
	 * Check to see if the WITH clause can be pushed down to foreign query
	 * blocks.
	 * 
	 * @param node
	 *            With clause.
	 * @param env
	 *            Pass the environment to get the trace.
	 * 
	 * @return boolean Failed when the enclosing query block has no relational
	 *         data source, is foreign or is already marked for decomposition.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
		XQETrace trace = env.getTrace();
		boolean status = true;
		SQLQueryBlock qBlock = (SQLQueryBlock) node
				.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = qBlock.getDataSource();
		// A block without a data source counts as non-relational and fails.
		if (dataSource == null || !dataSource.isRelational()) {
			status = false;
		}
		if (status) {
			status = !qBlock.isForeign();
		}
		if (status) {
			Boolean isDecomposed = qBlock
					.getBooleanPropertyValue("decomposeSQLWith");
			// A block already marked by apply is not handled again.
			if (isDecomposed != null && isDecomposed == true) {
				status = false;
			}
		}
		if (status) {
			traceQueryCondition(status,
					"The With clause can be pushed to foreign query blocks",
					trace);
		} else {
			traceQueryCondition(status,
					"The With clause cannot be pushed to foreign query blocks",
					trace);
		}

		return status;
	}

}
