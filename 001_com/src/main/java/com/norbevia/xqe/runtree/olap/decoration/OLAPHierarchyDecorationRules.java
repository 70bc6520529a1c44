/*
 * Hierarchy decoration rules with type code 6, whose reset does nothing.
 */
package com.norbevia.xqe.runtree.olap.decoration;

public class OLAPHierarchyDecorationRules extends AbstractOLAPDecorationRules {

	public void reset(INestingVisitor nestingVisitor, boolean b) {
	}
	
	public boolean isHierarchyDecorationRules(){
		return true;
	}
	public int getType() {
		return 6;
	}
}
