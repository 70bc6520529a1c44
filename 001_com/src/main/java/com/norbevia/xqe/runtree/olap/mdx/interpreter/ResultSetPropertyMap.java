package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import java.util.HashMap;

/**
 * The named properties of a result set (default value, cell properties, calculated members and
 * so on), keyed by property name. A copy of a result set shares its map.
 */
public class ResultSetPropertyMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public ResultSetPropertyMap() {
		super(8);
	}
}
