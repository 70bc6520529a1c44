package com.norbevia.xqe.util.symboltable;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemList;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.Iterator;

/**
 * maintains list of query items corresponding to an expression
 */
public class SymbolTableForRMQuery implements ISymbolTable {

	private RMQueryItemList queryItems;
	private IQuerySubject querySubject;
	private final IMetadata contextMetadata;
	private final boolean bOnlyInQS;

	/**
	 * maintains list of query items corresponding to an expression
	 * @param environment planning environment
	 * @param rmQuery <code>RMQuery</code> resource manager query
	 * @param c metadata for context
	 * @param bOnlyQS only in query subject
	 */
	public SymbolTableForRMQuery(IPlanningEnvironment environment, RMQuery rmQuery, IMetadata c, boolean bOnlyQS) {
		contextMetadata = c;
		// The environment is cast to the concrete PlanningEnvironment class, so another
		// IPlanningEnvironment implementation fails here with ClassCastException.
		queryItems = rmQuery.getRMQueryItemList((PlanningEnvironment) environment);
		querySubject = rmQuery.getQuerySubject();
		bOnlyInQS = bOnlyQS;
	}

	/**
	 * looks for the reference in table corresponding to the given name
	 * @param ref name of the query item
	 * @param stack <code>SymbolTableStack</code> the stack to resolve the name on
	 * @return <code>IMetadata</code> the metadata object corresponding to given name
	 */
	public IMetadata get(String ref, SymbolTableStack stack) {

		// Same Moser branch as SymbolTableForQS but with no overridable scope; the scope comes
		// only from bOnlyInQS.
		if (SymbolTableStack.bindInMoserQuerySubject(querySubject)) {
			MoserQuerySubject.SearchScope[] s = null;
			if (bOnlyInQS) {
				s = MoserQuerySubject.ONLY_IN_QUERYSUBJECT;
			} else {
				s = MoserQuerySubject.QUERYSUBJECT_AND_SOURCE_QUERYSUBJECT;
			}
			return ((MoserQuerySubject) querySubject).getReferencedMetadata(ref, contextMetadata, s);
		}

		String singleName = SymbolTableUtil.getSingleName(ref);
		if (singleName == null)
			return null;

		// Every child of the item list is assumed to be an RMQueryItem; any other node type throws
		// ClassCastException.
		Iterator<IXQEQueryNode> childIterator = queryItems.getChildrenIterator();
		while (childIterator.hasNext()) {
			IXQEQueryNode qi = childIterator.next();
			RMQueryItem rmQueryItem = (RMQueryItem) qi;
			// On a name match the underlying query item is returned, not the RMQueryItem wrapper.
			if (rmQueryItem.getName().equals(singleName)) {
				return rmQueryItem.getQueryItem();
			}
		}
		return null;
	}

	/**
	 * @return <code>IQuerySubject</code> the query subject
	 */
	public IQuerySubject getQuerySubject() {
		return querySubject;
	}

}
