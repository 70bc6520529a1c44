/*
 * Marks a relative time member by its own node type. isOfCategory adds that type as a category and
 * otherwise defers to the base class, and no capture is defined here.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;

public class V5ROLAPRelativeTimeMember extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5ROLAPRelativeTimeMember";
	public static final String V5_NODE_NAME = "rolapRelativeTimeMember";
	
	public boolean isOfCategory(final int category) {
        if (category == V5NodeTypeEnum.ROLAP_RELATIVE_TIME_MEMBER) {
            return true;
        }
        return super.isOfCategory(category);
    }
	
	public int getType() {
		return V5NodeTypeEnum.ROLAP_RELATIVE_TIME_MEMBER;
	}

	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}

}
