/*
 * Models the V5 set node for the WTD function. Its hierarchy comes from its first child, and none
 * of its children is reported as projected. Its level information is the first child's, shifted by
 * one on the first projected hierarchy.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5WTDFunction extends AbstractV5Set {
    public static final String NODE_TYPE_NAME = "V5WTDFunction";

    @Override
    public boolean isOfCategory(int category) {
        if (category == V5ExpNodeTypeEnum.V5_EXP_WTD_FCN) {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_WTD_FCN;
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    public MDXHierInfo getHierarchyInfo() {
    	return getFirstChildHierarchyInfo();
    }
    
    @Override
    public boolean isChildAtIndexProjected(int position) {
        return false;
    }

    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        // Level info comes from child 0. An empty result is returned as is; otherwise its
        // projected levels on the first projected hierarchy are adjusted by an offset of one.
        MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        if (!levelInfo.isEmpty()) {
            levelInfo.adjustProjectedLevelsByOffset(levelInfo.getHierarchyInfo().getProjectedHierarchy(0), 1);
        }
        
        return levelInfo;
    }
}
