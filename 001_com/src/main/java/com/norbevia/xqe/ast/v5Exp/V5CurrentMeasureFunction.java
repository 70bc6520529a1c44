/*
 * Represents a current-measure call whose value type is always double and whose hierarchy is taken
 * not from a child but from the measures hierarchy of the cube referenced by the nearest ancestor
 * MDXQuery. getHierarchyLevelInfo builds on that hierarchy info: it reports the requested
 * hierarchy with no levels when it matches the measures hierarchy, and returns an empty result
 * otherwise.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

public class V5CurrentMeasureFunction extends AbstractV5Member {

    public static final String NODE_TYPE_NAME = "V5CurrentMeasureFunction";

    public V5CurrentMeasureFunction() {
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN;
    }

    // ************************************* NODE TYPE NAME ***********************************

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    public IDataType getDataType() {
        return DoubleType.DOUBLETYPE;
    }

    public MDXHierInfo getHierarchyInfo() {
        MDXHierInfo hierInfo = new MDXHierInfo();

        // The projected hierarchy is the measures hierarchy of the cube
        // referenced by the ancestor MDXQuery
        MDXQuery mdxQuery = (MDXQuery) this.getAncestorOfType(V5NodeTypeEnum.MDXQUERY);
        // Outside an MDXQuery subtree no hierarchy is appended, so the returned info has no
        // projected hierarchy.
        if (mdxQuery != null) {
            IHierarchy hierarchy = mdxQuery.getReferencedCube().getMeasuresHierarchy();
            hierInfo.appendProjectedHierarchy(hierarchy);
        }

        return hierInfo;
    }

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo levelInfo = new MDXLevelInfo();

        MDXHierInfo hier = getHierarchyInfo();

        // Only index 0 of each side's projected hierarchies is compared; a match adds that
        // hierarchy with no levels, and a mismatch leaves levelInfo empty.
        if (forHierarchy.getHierarchyInfo().getProjectedHierarchy(0).equals(hier.getProjectedHierarchy(0))) {
            levelInfo.addProjectedHierarchyNoLevels(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0));
        }
        return levelInfo;
    }

}
