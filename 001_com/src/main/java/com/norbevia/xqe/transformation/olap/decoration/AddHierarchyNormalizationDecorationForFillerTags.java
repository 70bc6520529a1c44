/*
 * Inserts a hierarchy normalization decoration for filler-tag calculated member references into
 * the chain of edge decorations above them. It runs in pass 34 on calculated member reference
 * nodes. passesNodeCondition admits a reference only when all of these hold: its definition is a
 * filler tag, it is projected by both its query and its edge, it is not yet marked as applied, and
 * it has an edge-decoration ancestor. apply climbs to the edge decoration whose edge and tuple
 * ordinals match the tag. It builds the new decoration from the tag's hierarchy, its first
 * projected level and a non-detail parent rowset. It then either wraps an ungrouped decoration
 * together with the new one under a sibling decoration, or inserts the new one as child 1. Both
 * outcomes of the walk set the applied property, which stops the node from being transformed
 * again.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public final class AddHierarchyNormalizationDecorationForFillerTags extends Transformation {
    /**
     * Property key that apply sets to Boolean.TRUE; passesNodeCondition tests it with a reference
     * comparison against that same constant.
     */
    public static final String PROP_TRANSFORMATION_APPLIED =
            "AddHierarchyNormalizationDecorationDecorationForFillerTagsApplied";

    public AddHierarchyNormalizationDecorationForFillerTags() {
        mName = "Add hierarchy calculation decoration for filler tags.";
        mPassNumbers = new int[]{34};
        // Only calculated member reference nodes are offered to this transformation, which is what
        // makes the casts in apply and passesNodeCondition hold.
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        MDXCalculatedMemberReference fillerTag = (MDXCalculatedMemberReference) node;
        MDXEdge mdEdge = (MDXEdge) fillerTag.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        MDXQuery mdQuerySpec = (MDXQuery) fillerTag.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // The edge's position in the query and the hierarchy's projected position on that edge; an
        // edge decoration must carry both ordinals to own this tag.
        int edgeOrdinal = mdQuerySpec.getEdgeOrdinal(mdEdge);
        MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo();
        int tupleOrdinal = edgeHierInfo.getProjectedHierarchyIndex(fillerTag.getHierarchy());

        // walk up the edge decorations until one matches this edge and tuple, or the outermost one is reached
        OLAPEdgeDecoration lastFound = (OLAPEdgeDecoration) node.getAncestorOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE);
        // Stops at the first ancestor whose edge and tuple ordinals both match, or at the top of
        // an unbroken chain of edge decorations. For example, a tag on edge 1, tuple 0, under
        // decorations (1,1) then (1,0), moves from (1,1) to (1,0) and stops. lastFound is not null
        // here because passesNodeCondition required such an ancestor.
        while (((lastFound.getEdgeOrdinalProperty() != edgeOrdinal || lastFound.getTupleOrdinalProperty() != tupleOrdinal) && (lastFound
                .getParent().isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE)))) {
            lastFound = (OLAPEdgeDecoration) lastFound.getParent();
        }

        // When the walk ends without a match, nothing is inserted, but the node is still marked as
        // applied.
        if (lastFound.getEdgeOrdinalProperty() == edgeOrdinal &&
            lastFound.getTupleOrdinalProperty() == tupleOrdinal) {
            // A suppress-row-using-edge-context decoration receives no normalization decoration,
            // although the node is still marked as applied.
            if (lastFound.getType() != LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT) {
                int nodeType = LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE;
                OLAPHierarchyNormalizationDecoration hierNormDeco =
                        (OLAPHierarchyNormalizationDecoration) nodeFactory.createNode(nodeType);
                hierNormDeco.setHierarchy(fillerTag.getHierarchy());
                MDXLevelInfo levelInfo = fillerTag.getLevelInfo();
                // Only the projected level at index 0 of the tag's hierarchy becomes the
                // decoration's level.
                hierNormDeco.getLevelsProperty().add(levelInfo.getProjectedLevel(fillerTag.getHierarchy(), 0));
                hierNormDeco.setMemberUniqueNameIsEmpty(false);

                // take the parent rowset of the hierarchy deco that holds the v5 context for the filler tag
                OLAPHierarchyDecoration parentHierDeco = fillerTag.getDefinition().getFillerTagContext();

                // use the closest non-detail rowset of the parent decoration as the parent rowset
                if (parentHierDeco != null) {
                    RSAPIEdgeRowset parentRowset = parentHierDeco.getRSAPIRowsetProperty();
                    // Skips detail rowsets up to the nearest non-detail ancestor; if the chain
                    // ends first, no parent rowset is set.
                    while (parentRowset != null && parentRowset.isDetailRowset()) {
                        parentRowset = parentRowset.getParentRowset();
                    }
                    if (parentRowset != null) {
                        hierNormDeco.setParentRSAPIRowsetProperty(parentRowset);
                    }
                }
                fillerTag.addOlapDecorationRef(hierNormDeco);

                hierNormDeco.setStrictMatchByName(true);

                // do work that is supposed to be done when the original hierarchy calculation decoration is created
                InitializeHierarchyCalcContext.initializeHierarchyCalcContext(fillerTag);
                // group the new decoration with an ungrouped hierarchy decoration under a sibling decoration,
                // otherwise add it as a child of the found decoration
                if ( ((lastFound.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) ||
                      (lastFound.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL) ||
                      (lastFound.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE)) &&
                     !lastFound.getIsGroupedDecoration()) {
                    // Wrapping case: the sibling decoration takes the found decoration's place and
                    // copies its edge and tuple ordinals and the edge's non-empty setting.
                    OLAPSiblingHierarchyDecoration siblingDeco =
                            (OLAPSiblingHierarchyDecoration) nodeFactory
                                    .createNode(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
                    siblingDeco.setEdgeOrdinal(edgeOrdinal);
                    siblingDeco.setTupleOrdinal(tupleOrdinal);
                    siblingDeco.setNonEmptyProperty(mdEdge.getMDXNonEmptyProperty());
                    List<IXQEQueryNode> children = new ArrayList<>();
                    // Detaches children from index 1 upward, last first so the lower indexes stay
                    // valid, inserting each at the front so the list keeps the original order. For
                    // example, children A,B,C give the list [B,C], and A stays with lastFound.
                    for (int childIdx = lastFound.getNumberChildren() - 1; childIdx >= 1; childIdx--) {
                        children.add(0, lastFound.detachChild(childIdx));
                    }
                    // The sibling decoration replaces lastFound in the tree; the new decoration
                    // then becomes its first child and lastFound its second.
                    lastFound.exchange(siblingDeco, true);
                    siblingDeco.addChild(hierNormDeco);
                    siblingDeco.addChild(lastFound);
                    // Reattaches the detached children after child 0 in their original order, so
                    // lastFound keeps its subtree beneath it.
                    for (int childIdx = 0; childIdx < children.size(); childIdx++) {
                        lastFound.addChild(children.get(childIdx));
                    }
                    // Once grouped, lastFound fails the ungrouped test, so a later filler tag
                    // matching it takes the insert-at-index-1 branch instead of wrapping again.
                    lastFound.setIsGroupedDecoration(true);
                    hierNormDeco.setIsGroupedDecoration(true);
                } else {
                    // Non-wrapping case: the new decoration goes directly after the found
                    // decoration's first child.
                    lastFound.addChild(hierNormDeco, 1);
                }
            }
            node.setPropertyValue(PROP_TRANSFORMATION_APPLIED, Boolean.TRUE);
        } else {
            node.setPropertyValue(PROP_TRANSFORMATION_APPLIED, Boolean.TRUE);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        MDXCalculatedMemberReference fillerTag = (MDXCalculatedMemberReference) node;

        if (!fillerTag.getDefinition().isFillerTag()) {
            traceNodeCondition(false, "The node is not a filler tag.", trace);
            return false;
        }
        MDXQuery mdxQuery = (MDXQuery) fillerTag.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (!mdxQuery.isProjectedDescendant(fillerTag)) {
            traceNodeCondition(false, "The filler tag is not projected by its query.", trace);
            return false;
        }

        MDXEdge mdEdge = (MDXEdge) fillerTag.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        int edgeOrdinal = mdxQuery.getEdgeOrdinal(mdEdge);
        // An edge missing from the query's edges yields -1, which is raised as a runtime error
        // rather than reported as a failed condition.
        if (edgeOrdinal == -1) {
            throw new XQERuntimeException();
        }

        if (!mdEdge.isProjectedDescendant(fillerTag)) {
            traceNodeCondition(false, "The node is not projected by its edge.", trace);
            return false;
        }
        
        if (node.getPropertyValue(PROP_TRANSFORMATION_APPLIED) == Boolean.TRUE) {
            traceNodeCondition(false, "AddHierarchyNormalizationDecorationForFillerTags has already been applied to the target node.", trace);
            return false;
        }

        //Search up the AST tree for an existing OLAPEdgeDecoration node
        OLAPEdgeDecoration aDecoration = (OLAPEdgeDecoration) node.getAncestorOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE);
        // apply's upward walk depends on this ancestor existing.
        if (aDecoration == null) {
            traceNodeCondition(false, "There are no other decorations for this query.", trace);
            return false;
        }

        traceNodeCondition(true, "The node is a filler tag.", trace);
        return true;
    }
}
