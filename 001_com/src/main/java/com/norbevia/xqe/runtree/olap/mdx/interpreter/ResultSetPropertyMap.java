package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import java.util.ArrayList;
import java.util.HashMap;

import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;

/**
 * The named properties of a result set (default value, cell properties, calculated members and
 * so on), keyed by property name. A copy of a result set shares its map. A new map holds the
 * two collections the result set fills in place: its tag tuple ordinals and its calculated
 * members.
 */
public class ResultSetPropertyMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public ResultSetPropertyMap() {
		// A small start, as a map holds two entries at once and few properties besides.
		super(8);
		// Both collections exist from construction, and copies sharing the map fill the same
		// instances.
		put("tagTupleOrdinals", new ArrayList<long[]>());
		put("calcedMembers", new HashMap<String, CalculatedMember>());
	}
}
