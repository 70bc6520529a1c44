/*
 * Represents an except set call over two operands, with an optional all flag stored as a boolean
 * property. Its level info is that of the first operand alone, after a check that both operands
 * project the same hierarchies; a mismatch raises an XQERuntimeException.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.List;

public class V5ExceptFunction extends AbstractV5Set {

    public static final String NODE_TYPE_NAME = "V5ExceptFunction";

    public static final String PROP_BOOLEAN_ALL = "all";

    public V5ExceptFunction() {
    }

    // --------------------------------------------------------------------------------
    // Property accessor methods
    // --------------------------------------------------------------------------------
    public void setAll(boolean all) {
        // Unlike a removal, false is stored explicitly here; getAll reads false both then and when
        // the property was never set.
        setPropertyValue(PROP_BOOLEAN_ALL, Boolean.valueOf(all));
    }

    public boolean getAll() {
        Boolean bool = (Boolean) getPropertyValue(PROP_BOOLEAN_ALL);
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN;
    }

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    public MDXHierInfo getHierarchyInfo() {
        return getFirstChildHierarchyInfo();
    }

    public boolean isChildAtIndexProjected(int position) {
        // Only position 0 counts as projected, matching the result being operand 0's info.
        boolean isProjected = false;
        if (position == 0) {
            isProjected = true;
        }
        return isProjected;
    }

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo op1ExprInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        // An empty first operand returns at once, so the hierarchy check below never runs in that
        // case.
        if (op1ExprInfo.isEmpty()) {
            return op1ExprInfo;
        }

        MDXLevelInfo op2ExprInfo = getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
        // The second operand's info is used only for this comparison; whenever
        // compareProjectedHierarchies reports the two sides differ, the expression is rejected
        // rather than merged.
        if (!op1ExprInfo.getHierarchyInfo().compareProjectedHierarchies(op2ExprInfo.getHierarchyInfo())) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidExceptExpr);
        }

        return op1ExprInfo;
    }

}
