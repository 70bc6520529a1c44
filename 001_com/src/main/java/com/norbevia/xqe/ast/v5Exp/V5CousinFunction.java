/*
 * Marks a node as the cousin-function kind for type and category checks, and answers both
 * hierarchy questions by delegating to helpers inherited from AbstractV5Member, so the class adds
 * no hierarchy logic of its own.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5CousinFunction extends AbstractV5Member {

    public static final String NODE_TYPE_NAME = "V5CousinFunction";

    public V5CousinFunction() {
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN;
    }

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    // --------------------------------------------------------------------------------
    // Method
    // --------------------------------------------------------------------------------
    public MDXHierInfo getHierarchyInfo() {
        return getFirstChildHierarchyInfo();
    }

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        // Level info comes from child 0 only, with the caller's forHierarchy and fncs list passed
        // straight through to the inherited helper.
        return getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
    }

}
