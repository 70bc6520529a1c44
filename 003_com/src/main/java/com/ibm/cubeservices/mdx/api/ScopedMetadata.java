package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.ArrayList;

/**
 * The calculated members a query defined for itself (query scope); members look here for
 * relations the cube on the server does not know.
 */
public class ScopedMetadata {
	private ICalcMember[] queryScopeCalcMembers;

	public ScopedMetadata(ICalcMember[] queryScopeCalcMembers) {
		// Null becomes an empty array, so the lookups need no null check.
		this.queryScopeCalcMembers = queryScopeCalcMembers == null ? new ICalcMember[0] : queryScopeCalcMembers;
	}

	public ICalcMember[] getQueryScopeCalculatedMembers() {
		return queryScopeCalcMembers;
	}

	/**
	 * The query-scope calculated members whose parent is the given member, or null if none.
	 */
	public ArrayList getCalcMemberChildren(String parentUniqueName) throws MDXException {
		// Returns null, not an empty list, when nothing matches, so callers must check for it.
		ArrayList children = null;
		for (int i = 0; i < queryScopeCalcMembers.length; i++) {
			ICalcMember cm = queryScopeCalcMembers[i];
			// Only Member instances are compared. The parent's unique name must match exactly,
			// including case.
			if (cm instanceof Member && ((Member) cm).getParentName().equals(parentUniqueName)) {
				if (children == null)
					children = new ArrayList();
				children.add(cm);
			}
		}
		return children;
	}
}
