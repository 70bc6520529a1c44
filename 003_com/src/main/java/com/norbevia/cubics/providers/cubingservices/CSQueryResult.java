package com.norbevia.cubics.providers.cubingservices;

import java.util.ArrayList;

/**
 *
 * This class is the wrapper for any result that is returned from an endeavour
 * to execute an MDX query into the simple, (cell) driven output that BloxOLAP
 * expects. It holds either a result array list or a query group.
 *
 */
public class CSQueryResult {

	private ArrayList result = null;
    private CSQueryGroup queryGroup = null;

	public CSQueryResult () {
	}

	public CSQueryResult (ArrayList aResult) {
		this.result = aResult;
	}

    public CSQueryResult (CSQueryGroup group) {
        this.queryGroup = group;
    }

	/**
	 *
	 * Returns the result array list, or the result of the first query
	 * of the group if this result wraps a query group.
	 *
	 * @return The result array list.
	 */
	public ArrayList toArrayList() {

        // For a group, getResult(0) throws if the group has no queries and returns null if the
        // first query has no stored result.
        if (queryGroup == null)
            return result;
        else
            return queryGroup.getResult(0);
            

	}
}
