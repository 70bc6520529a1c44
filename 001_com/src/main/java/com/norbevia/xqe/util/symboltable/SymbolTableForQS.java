package com.norbevia.xqe.util.symboltable;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.List;

/**
 * maintains list of query items corresponding to a query subject
 */
public class SymbolTableForQS implements ISymbolTable {

	private final IQuerySubject querySubject;
	private final IMetadata contextMetadata;
	private final boolean bOnlyInQS;
	// search scopes to apply to name resolution; when unset, derived from bOnlyInQS
	private MoserQuerySubject.SearchScope[] scope = null;

	/**
	 * maintains list of query items corresponding to a query subject
	 * @param qs query subject
	 * @param c context metadata
	 * @param b only in query subject
	 */
	public SymbolTableForQS(IQuerySubject qs, IMetadata c, boolean b) {
		querySubject = qs;
		contextMetadata = c;
		bOnlyInQS = b;
	}

	/**
	 * @param s the search scopes to use for name resolution
	 */
	public void setScope(MoserQuerySubject.SearchScope[] s) {
		scope = s;
	}

	/**
	 * searches the table to find reference with given name
	 * @param ref the name of the reference in query
	 * @param stack tells if the reference was bound in other symbol table ie from a different query subject
	 * @return <code>IMetadata</code> the metadata corresponding to the given name
	 */
	public IMetadata get(String ref, SymbolTableStack stack) {

		// MoserQuerySubject resolves names with its own scope rules, so the item scan below is
		// skipped for it.
		if (SymbolTableStack.bindInMoserQuerySubject(querySubject)) {
			// An explicit scope set through setScope takes precedence over the bOnlyInQS flag.
			MoserQuerySubject.SearchScope[] s = scope;
			if (s == null) {
				if (bOnlyInQS) {
					s = MoserQuerySubject.ONLY_IN_QUERYSUBJECT;
				} else {
					s = MoserQuerySubject.QUERYSUBJECT_AND_SOURCE_QUERYSUBJECT;
				}
			}
			return ((MoserQuerySubject) querySubject).getReferencedMetadata(ref, contextMetadata, s);
		}

		// Only unqualified names are matched here; a qualified reference yields null and lets the
		// stack try the next table.
		String singleName = SymbolTableUtil.getSingleName(ref);
		if (singleName == null)
			return null;

		List<IMetadata> queryItems = querySubject.getQueryItemsAndMeasures();
		// First item with an exactly equal, case-sensitive name wins.
		for (IMetadata qi : queryItems) {
			if (qi.getName().equals(singleName)) {
				return qi;
			}
		}
		return null;
	}

	/**
	 * @return querysubject
	 */
	public IQuerySubject getQuerySubject() {
		return querySubject;
	}

}
