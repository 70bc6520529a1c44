/*
 * Gives access to cached result sets, looked up first by calculated member and then by an array of
 * member sets.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;

import java.util.HashMap;
import java.util.HashSet;

public interface CalculationCache {
	HashMap<IMember, HashMap<HashSet<IMember>[], IResultSet>> getCalcsToSelectionsToResults();
}
