/*
 * Defines the four edge-element type codes, 0 to 3, and a package-visible map from each element
 * name, such as "OLAPColumn", to its code for name-based creation.
 */
package com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory;

import java.util.HashMap;

public class EdgeElementTypeEnum {

	public static final int OLAPROW=0;
	
	public static final int OLAPROWCYCLE=1;
	
	public static final int OLAPCOLUMN=2;
	
	public static final int OLAPCONTEXTCOLUMN=3;
	
	static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();
	
	static {
		NAME_TO_TYPE_MAP.put("OLAPRow", OLAPROW);
		NAME_TO_TYPE_MAP.put("OLAPRowCycle", OLAPROWCYCLE);
		NAME_TO_TYPE_MAP.put("OLAPColumn", OLAPCOLUMN);
		NAME_TO_TYPE_MAP.put("OLAPContextColumn", OLAPCONTEXTCOLUMN);
	}
	
}
