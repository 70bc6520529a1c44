/*
 * Builds the decoration rules for one nested level, together with rules for the context
 * decorations that sit outside it, into a Nesting owned by an XOLAPSetsDecoration. All state lives
 * in the node's property map: the innermost flag and the list of context decorations.
 * addOLAPSetDecorationRules chooses a member rule or a set rule and passes it to
 * setupNestedLevelDecorationRules. That method attaches the single level and the data item
 * indices, then calls addContextRules, which adds one context rule for each context decoration.
 * Context decorations must be registered through addConstextDeco before rules are built, otherwise
 * getConstextDecos raises an internal error.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.AbstractTagBasedDecorationRule;
import com.norbevia.xqe.runtree.olap.decoration.INestedLevelDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.OLAPMemberDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPNestedLevelMemberDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPNestedLevelSetDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPSetDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OLAPNestedLevelDecoration extends OLAPHierarchyDecoration {
    /**
     * getType and isOfCategory both use OLAP_DECORATION_EMPTY_ROW; any other category is passed to
     * the parent check, so the node also matches the parent's categories.
     */
    public int getType() {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW;
    }

    public boolean isOfCategory(int category) {
        if (category == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Only true is ever stored, so passing false leaves any earlier value in place and cannot
     * clear the flag.
     */
    public void setIsInnermost(boolean value) {
        if (value) {
            setPropertyValue(PROPERTY_IS_INNERMOST, Boolean.TRUE);
        }
    }

    /**
     * The list is created on the first call and then grows on each call, keeping duplicates; the
     * order of addition is the order addContextRules visits the decorations.
     */
    public void addConstextDeco(OLAPHierarchyDecoration contextDeco) {
        @SuppressWarnings("unchecked")
        List<OLAPHierarchyDecoration> constextDecos = (List<OLAPHierarchyDecoration>) getPropertyValue(PROPERTY_CONTEXT_DECOS);
        if (constextDecos == null) {
            constextDecos = new ArrayList<OLAPHierarchyDecoration>();
        }
        constextDecos.add(contextDeco);
        setPropertyValue(PROPERTY_CONTEXT_DECOS, constextDecos);
    }

    /**
     * Precondition: at least one context decoration has been added. The list returned is the
     * stored property itself, not a copy made here.
     */
    public List<OLAPHierarchyDecoration> getConstextDecos() {
        @SuppressWarnings("unchecked")
        List<OLAPHierarchyDecoration> constextDecos = (List<OLAPHierarchyDecoration>) getPropertyValue(PROPERTY_CONTEXT_DECOS);
        if (constextDecos == null || constextDecos.isEmpty()) {
            throwInternalError("constextDecos == null || constextDecos.isEmpty()");
        }
        return constextDecos;
    }

    /**
     * Measure rules are not supported for a nested level, so any call raises an internal error.
     */
    public void buildOLAPMeasureDecorationRules(Nesting nesting) {
        throwInternalError(NOT_IMPLEMENTED);
    }

    /**
     * With explicit MUNs a member rule of kind 14 is built and exactly one MUN is allowed; without
     * them a set rule of kind 13 is built. Both paths then share the same level and context setup.
     */
    protected void addOLAPSetDecorationRules(Nesting nest, String tagName) {
        if (!getExplicitMUNs().isEmpty()) {
            OLAPNestedLevelMemberDecorationRules nestedLevelRule = (OLAPNestedLevelMemberDecorationRules)addAbstractOLAPDecorationRules(nest, 14);
            setupNestedLevelDecorationRules(nest, tagName, nestedLevelRule);
            List<String> explicitMUNs = getExplicitMUNs();
            if (explicitMUNs.size() > 1) {
                throwInternalError(INVALID_NUM_OF_MUNS);
            }
            nestedLevelRule.setMemberUniqueName(explicitMUNs.get(0));
        } else {
            OLAPNestedLevelSetDecorationRules nestedLevelRule = (OLAPNestedLevelSetDecorationRules)addAbstractOLAPDecorationRules(nest, 13);
            setupNestedLevelDecorationRules(nest, tagName, nestedLevelRule);
        }
    }

    /**
     * The decoration must carry exactly one level, which becomes the rule's innermost level. Tag
     * name and tag type are set only when tagName is non-null. Context rules are added last, so
     * the rule already has its level when addContextRules reads getInnermostLevel.
     */
    private void setupNestedLevelDecorationRules(Nesting nest, String tagName, INestedLevelDecorationRules nestedLevelRule) {
        Set<ILevel> levels = getLevelsProperty();
        if (levels.size() != 1) {
            throwInternalError("levels.length != 1");
        }
        ILevel innerMostLevel = levels.iterator().next();
        ((AbstractTagBasedDecorationRule) nestedLevelRule).addLevel(innerMostLevel);
        addAssociatedDataItemIndices(((AbstractTagBasedDecorationRule) nestedLevelRule));
        if (tagName != null) {
            ((AbstractTagBasedDecorationRule) nestedLevelRule).setPrecedingMemberName(tagName);
            ((AbstractTagBasedDecorationRule) nestedLevelRule).setTagType(getTagType());
        }
        addContextRules(nest, nestedLevelRule);
    }

    private void addContextRules(Nesting nest, INestedLevelDecorationRules nestedLevelRule) {
        List<OLAPHierarchyDecoration> constextDecos = getConstextDecos();
        // This starts true when there are two or more context decorations, and then the
        // per-decoration level check below is skipped.
        boolean ancestorsQueryRequired = (constextDecos.size() > 1);
        for (OLAPHierarchyDecoration contextDeco : constextDecos) {
            // With a single context decoration, that decoration must have exactly one level. The
            // flag becomes true unless the outer level sits directly above the innermost one: an
            // outer index of 2 with an innermost index of 3 gives false, and 1 with 3 gives true.
            if (!ancestorsQueryRequired) {
                Set<ILevel> outerLevels = contextDeco.getLevelsProperty();
                if (outerLevels.size() != 1) {
                    throwInternalError("outerLevels.length != 1");
                }
                ILevel outerLevel = outerLevels.iterator().next();
                ILevel innerMostLevel = nestedLevelRule.getInnermostLevel();
                ancestorsQueryRequired = ((outerLevel.getIndex() != (innerMostLevel.getIndex() - 1)));
            }
            // A context decoration with an explicit MUN gives a member rule of kind 9 limited to
            // one MUN; otherwise a set rule of kind 12 is added.
            if (!contextDeco.getExplicitMUNs().isEmpty()) {
                {
                    OLAPMemberDecorationRules contextRule = (OLAPMemberDecorationRules)contextDeco.createAbstractOLAPDecorationRules(9);
                    contextDeco.setUpOLAPMemberDecorationRules(null, contextRule);
                    List<String> explicitMUNs = contextDeco.getExplicitMUNs();
                    if (explicitMUNs.size() > 1) {
                        throwInternalError(INVALID_NUM_OF_MUNS);
                    }
                    contextRule.setMemberUniqueName(explicitMUNs.get(0));
                    nestedLevelRule.addConstextRule(contextRule);
                    // The XOLAPSETSDECORATION descendants of the enclosing dataset are scanned
                    // until one already requires a missing-member validate query. Only if none
                    // does is the nest's owner decoration marked, and only for a non-DMR query
                    // with local query processing turned off.
                    RSAPIDataset rsapiDataset = (RSAPIDataset)getAncestorOfType(RSAPINodeTypeEnum.DATASET);
                    IXQEQueryNode[] xOLAPSetsDecorations = rsapiDataset.getDescendantsOfType(XNodeTypeEnum.XOLAPSETSDECORATION, false);
                    boolean foundMissingMemberValidateQuery = false;
                    for (IXQEQueryNode xOLAPSetsDecoration : xOLAPSetsDecorations) {
                        if (((XOLAPSetsDecoration)xOLAPSetsDecoration).isMissingMemberValidateQueryRequired()) {
                            foundMissingMemberValidateQuery = true;
                            break;
                        }
                    }
                    if (!foundMissingMemberValidateQuery) {
                        XOLAPSetsDecoration ownerDecoration = nest.getOwnerDecoration();
                        if (!DMRUtilities.isQueryDMR(this) && (this.getPlanningEnvironment().getUseLocalQueryProcessing() == Boolean.FALSE.booleanValue())) {
                            ownerDecoration.setMissingMemberValidateQueryRequired(true);
                        }
                    }
                }
            } else {
                {
                    OLAPSetDecorationRules contextRule = (OLAPSetDecorationRules)contextDeco.createAbstractOLAPDecorationRules(12);
                    contextDeco.setUpOLAPSetDecorationRules(null, contextRule);
                    nestedLevelRule.addConstextRule(contextRule);
                }
            }
        }
        // Once all context rules are added, the owner decoration is always marked as requiring an
        // ancestors query.
        XOLAPSetsDecoration xNode = nest.getOwnerDecoration();
        xNode.setAncestorsQueryRequired(true);
    }
    public static final String PROPERTY_IS_INNERMOST = "isInnermost";
    public static final String PROPERTY_CONTEXT_DECOS = "constextDecos";
    private static final String NOT_IMPLEMENTED = "notImplemented";
    private static final String INVALID_NUM_OF_MUNS = "explicitMUNs.size() > 1";
}
