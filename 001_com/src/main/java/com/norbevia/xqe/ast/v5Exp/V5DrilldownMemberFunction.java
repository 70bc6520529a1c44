/*
 * Represents a drill-down set call over two operands, with an optional recursive flag kept in the
 * property map only while true. Its level info is the first operand's levels unioned with the
 * second operand's levels after these are adjusted by an offset of 1.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

public class V5DrilldownMemberFunction extends AbstractV5Set {

    public static final String NODE_TYPE_NAME = "V5DrilldownMemberFunction";

    public static final String PROP_BOOLEAN_RECURSIVE = "recursive";

    public V5DrilldownMemberFunction() {
    }

    public void setRecursive(boolean recursive) {
        // Clearing removes the property instead of storing false, so getRecursive reads false
        // through its null branch.
        if (!recursive) {
            removeProperty(PROP_BOOLEAN_RECURSIVE);
            return;
        }
        setPropertyValue(PROP_BOOLEAN_RECURSIVE, Boolean.valueOf(recursive));
    }

    public boolean getRecursive() {
        Boolean bool = (Boolean) getPropertyValue(PROP_BOOLEAN_RECURSIVE);
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN;
    }

    // ************************************* NODE TYPE NAME ***********************************

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    // --------------------------------------------------------------------------------
    // Method
    // --------------------------------------------------------------------------------
    public MDXHierInfo getHierarchyInfo() {
        return getFirstChildHierarchyInfo();
    }

    public boolean isChildAtIndexProjected(int position) {
        boolean isProjected = false;
        // Only position 0 counts as projected.
        if (position == 0) {
            isProjected = true;
        }
        return isProjected;
    }

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo op1Info = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        // Nothing from operand 0 means nothing for this hierarchy, and operand 1 is then never
        // evaluated.
        if (op1Info.isEmpty()) {
            return op1Info;
        }

        MDXLevelInfo op2Info = getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
        // An empty second operand leaves the first operand's info unchanged.
        if (op2Info.isEmpty()) {
            return op1Info;
        }
        IHierarchy op2Hierarchy = op2Info.getHierarchyInfo().getProjectedHierarchy(0);
        // The offset of 1 is applied to the second operand's first hierarchy before its
        // hierarchies are unioned into op1Info, which is modified in place and returned.
        op2Info.adjustProjectedLevelsByOffset(op2Hierarchy, 1);
        op1Info.unionProjectedHierarchies(op2Info);
        return op1Info;
    }

}
