package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.AbstractTagBasedDecorationRule;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.OLAPMeasureDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPMemberDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPQueryCalculationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPSetDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OLAPHierarchyDecoration extends OLAPEdgeDecoration
{
    public static final String PROPERTY_RSAPIROWSET    = "rsapiRowSet";
    public static final String PROPERTY_DATAITEM_REF   = "referencedDataItem";
    public static final String PROPERTY_ORIGINAL_DECORATION = "originalDecoration";
    public static final String PROPERTY_TARGET_SET = "targetSet";
    public static final String PROPERTY_LEVELS = "levels";
    public static final String PROPERTY_ASSOCIATED_DATAITEM_INDICES = "associatedDataItemIndices";
    public static final String PROPERTY_ASSOCIATED_DECORATIONS_SAME_HIER = "associatedDecorationsSameHier";
    public static final String PROPERTY_ASSOCIATED_DECORATIONS_DIFF_HIER = "associatedDecorationsDiffHier";
    public static final String PROPERTY_ALTERNATE_DECORATIONS = "alternateDecorations";
    public static final String PROPERTY_EMBEDDED_DECORATIONS = "embeddedDecorations";
    public static final String PROPERTY_CONTEXT_FOR_NESTED_LEVEL_DECO = "isContextForNestedLevelDeco";
    public static final String PROPERTY_NESTING_SAME_HIER_EMPTY_SET = "nestingSameHierEmptySet";
    

    /**
     * Returns the node type.
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY;
    }

    /**
     * Returns whether this node is of a certain category (which may be equal to
     * the node type or a superset of the node type).
     *
     * @param oType The node type to check.
     * @return Whether this node is of the passed category.
     */
    public boolean isOfCategory(int oType)
    {
        if (oType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY)
            return true;

        return super.isOfCategory(oType);
    }
    public void setDataItemProperty(RSAPIDataItem rsapiDataItemRef)
    {
        setPropertyValue(PROPERTY_DATAITEM_REF, rsapiDataItemRef);
    }

    public RSAPIDataItem getDataItemProperty()
    {
        return (RSAPIDataItem) getPropertyValue(PROPERTY_DATAITEM_REF);
    }
    /**
     * Hierarchy decorations report no hierarchy; the data item and rowset identify what they
     * decorate.
     */
    @Override
    public IHierarchy getHierarchy()
    {
        return null;
    }

    public void setRSAPIRowsetProperty(RSAPIEdgeRowset rsapiRowset)
    {
        setPropertyValue(PROPERTY_RSAPIROWSET, rsapiRowset);
    }

    public RSAPIEdgeRowset getRSAPIRowsetProperty()
    {
        return (RSAPIEdgeRowset) getPropertyValue(PROPERTY_RSAPIROWSET);
    }

    /**
     * Throws NullPointerException if the rowset property was never set.
     */
    public int getDataItemOrdinal()
    {
        return getRSAPIRowsetProperty().getDataItemOrdinal(getDataItemProperty());
    }

    public void setOriginalDecorationProperty(OLAPHierarchyDecoration deco)
    {
        setPropertyValue(PROPERTY_ORIGINAL_DECORATION, deco);
    }

    public OLAPHierarchyDecoration getOriginalDecorationProperty()
    {
        return (OLAPHierarchyDecoration) getPropertyValue(PROPERTY_ORIGINAL_DECORATION);
    }
    
    public AbstractMDXSet getTargetSetProperty()
    {
    	return (AbstractMDXSet)getPropertyValue(PROPERTY_TARGET_SET);
    }
    
    /**
     * A null target set is ignored rather than clearing an existing one, so a set target cannot be
     * removed this way.
     */
    public void setTargetSetProperty(AbstractMDXSet targetSet)
    {
    	if(targetSet != null)
    		setPropertyValue(PROPERTY_TARGET_SET, targetSet);
    }
    
    /**
     * The projected levels of the decorated set; an empty set is created on first use.
     */
    @SuppressWarnings("unchecked")
    public Set<ILevel> getLevelsProperty()
    {
        Set<ILevel> levels = (Set<ILevel>) getPropertyValue(PROPERTY_LEVELS);
        if (levels == null)
        {
            levels = new LinkedHashSet<ILevel>();
            setPropertyValue(PROPERTY_LEVELS, levels);
        }
        return levels;
    }

    public void addLevelsProperty(Collection<ILevel> levels)
    {
        getLevelsProperty().addAll(levels);
    }

    /**
     * The indices of the data items associated with this decoration, by the id of their rowset, or
     * null when there are none.
     */
    @SuppressWarnings("unchecked")
    public Map<Integer, List<Integer>> getAssociatedDataItemIndices()
    {
        return (Map<Integer, List<Integer>>) getPropertyValue(PROPERTY_ASSOCIATED_DATAITEM_INDICES);
    }

    public void addAssociatedDataItemIndex(int rowsetId, int dataItemIndex)
    {
        Map<Integer, List<Integer>> indices = getAssociatedDataItemIndices();
        if (indices == null)
        {
            indices = new LinkedHashMap<Integer, List<Integer>>();
            setPropertyValue(PROPERTY_ASSOCIATED_DATAITEM_INDICES, indices);
        }
        List<Integer> rowsetIndices = indices.get(rowsetId);
        if (rowsetIndices == null)
        {
            rowsetIndices = new ArrayList<Integer>();
            indices.put(rowsetId, rowsetIndices);
        }
        if (!rowsetIndices.contains(dataItemIndex))
        {
            rowsetIndices.add(dataItemIndex);
        }
    }

    public void addAssociatedDataItemIndices(Map<Integer, List<Integer>> indices)
    {
        if (indices != null)
        {
            for (Map.Entry<Integer, List<Integer>> entry : indices.entrySet())
            {
                for (Integer index : entry.getValue())
                {
                    addAssociatedDataItemIndex(entry.getKey(), index);
                }
            }
        }
    }

    /**
     * The decorations (of other sets of the same hierarchy) that provide context to this one.
     */
    @SuppressWarnings("unchecked")
    public List<OLAPHierarchyDecoration> getAssociatedDecorationsSameHier()
    {
        return (List<OLAPHierarchyDecoration>) getPropertyValue(PROPERTY_ASSOCIATED_DECORATIONS_SAME_HIER);
    }

    public void setAssociatedDecorationsSameHier(List<OLAPHierarchyDecoration> decorations)
    {
        setPropertyValue(PROPERTY_ASSOCIATED_DECORATIONS_SAME_HIER, decorations);
    }

    /**
     * The decorations of sets of other hierarchies that provide context to this one.
     */
    @SuppressWarnings("unchecked")
    public List<OLAPHierarchyDecoration> getAssociatedDecorationsDiffHier()
    {
        return (List<OLAPHierarchyDecoration>) getPropertyValue(PROPERTY_ASSOCIATED_DECORATIONS_DIFF_HIER);
    }

    public void setAssociatedDecorationsDiffHier(List<OLAPHierarchyDecoration> decorations)
    {
        setPropertyValue(PROPERTY_ASSOCIATED_DECORATIONS_DIFF_HIER, decorations);
    }

    /**
     * All associated decorations: those of the same hierarchy, then those of other hierarchies.
     */
    public List<OLAPHierarchyDecoration> getAssociatedDecorations()
    {
        List<OLAPHierarchyDecoration> decorations = new ArrayList<OLAPHierarchyDecoration>();
        if (getAssociatedDecorationsSameHier() != null)
        {
            decorations.addAll(getAssociatedDecorationsSameHier());
        }
        if (getAssociatedDecorationsDiffHier() != null)
        {
            decorations.addAll(getAssociatedDecorationsDiffHier());
        }
        return decorations;
    }

    /**
     * Where this decoration takes the place of the given one, the decorations associated with it
     * are pointed at this one instead.
     */
    public void updateAssociatedDecorations(OLAPHierarchyDecoration replaced)
    {
        for (OLAPHierarchyDecoration deco : getAssociatedDecorations())
        {
            for (List<OLAPHierarchyDecoration> list : Arrays.asList(deco.getAssociatedDecorationsSameHier(),
                                                                    deco.getAssociatedDecorationsDiffHier()))
            {
                if (list != null && list.contains(replaced))
                {
                    list.set(list.indexOf(replaced), this);
                }
            }
        }
    }

    /**
     * Other decorations of the same rowset this one stands for (the original decoration of each
     * is this one), or null.
     */
    @SuppressWarnings("unchecked")
    public List<OLAPHierarchyDecoration> getAlternateDecorationsProperty()
    {
        return (List<OLAPHierarchyDecoration>) getPropertyValue(PROPERTY_ALTERNATE_DECORATIONS);
    }

    /**
     * The calculation decorations embedded in this one (not children: their container is this
     * decoration), or null.
     */
    @SuppressWarnings("unchecked")
    public List<OLAPHierarchyCalculationDecoration> getEmbeddedDecorationsProperty()
    {
        return (List<OLAPHierarchyCalculationDecoration>) getPropertyValue(PROPERTY_EMBEDDED_DECORATIONS);
    }

    public void addEmbeddedDecoration(OLAPHierarchyCalculationDecoration deco)
    {
        List<OLAPHierarchyCalculationDecoration> decorations = getEmbeddedDecorationsProperty();
        if (decorations == null)
        {
            decorations = new ArrayList<OLAPHierarchyCalculationDecoration>();
            setPropertyValue(PROPERTY_EMBEDDED_DECORATIONS, decorations);
        }
        decorations.add(deco);
    }

    /**
     * Marks this decoration as the context of a nested level decoration.
     */
    public void setIsContextForNestedLevelDeco(boolean isContext)
    {
        setPropertyValue(PROPERTY_CONTEXT_FOR_NESTED_LEVEL_DECO, Boolean.valueOf(isContext));
    }

    public boolean isContextForNestedLevelDeco()
    {
        return Boolean.TRUE.equals(getPropertyValue(PROPERTY_CONTEXT_FOR_NESTED_LEVEL_DECO));
    }

    /**
     * Whether a set of this decoration's hierarchy nested in the decorated set turned out empty
     * (it projects no level of the hierarchy, so its decoration was dropped).
     */
    public boolean isNestingSameHierEmptySet()
    {
        return Boolean.TRUE.equals(getPropertyValue(PROPERTY_NESTING_SAME_HIER_EMPTY_SET));
    }

    /**
     * Called for a set whose decoration was dropped: the decoration of the closest enclosing set
     * of the same hierarchy is flagged as nesting an empty set of its own hierarchy.
     */
    public static void ifRequiredFlagDecorationNestingSameHierEmptySet(AbstractMDXSet emptySet)
    {
        MDXHierInfo hierInfo = emptySet.getHierarchyInfo();
        if (hierInfo.getNumProjectedHierarchies() == 0)
        {
            return;
        }
        IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
        for (IXQEQueryNode node = emptySet.getParent(); node != null; node = node.getParent())
        {
            if (node instanceof AbstractMDXSet)
            {
                AbstractMDXSet set = (AbstractMDXSet) node;
                OLAPHierarchyDecoration deco = set.getOLAPHierarchyDecorationProperty();
                if (deco != null && set.getHierarchyInfo().projectsHierarchy(hierarchy))
                {
                    deco.setPropertyValue(PROPERTY_NESTING_SAME_HIER_EMPTY_SET, Boolean.TRUE);
                    return;
                }
            }
        }
    }

    public static final String PROPERTY_CALCULATION_TAG_MUN = "calculationTagMUN";

    /**
     * The unique name of the tag member that precedes the decorated members, or null when the
     * decorated set is not tagged.
     */
    public String getCalculationTagMUN()
    {
        return (String) getPropertyValue(PROPERTY_CALCULATION_TAG_MUN);
    }

    /**
     * A rule of the given factory type made for this decoration: it carries this decoration's
     * rowset and data item and its associations, and is not yet in a nesting.
     */
    public AbstractOLAPDecorationRules createAbstractOLAPDecorationRules(int ruleType)
    {
        AbstractOLAPDecorationRules rule = ((PlanningEnvironment) getPlanningEnvironment()).getRuleFactory().createRule(ruleType);
        rule.mapDecorationToRule(this);
        rule.setAssociatedDecorations(getAssociatedDecorations());
        if (getRSAPIRowsetProperty() != null)
        {
            rule.setRowset(getRSAPIRowsetProperty(), getDataItemProperty());
        }
        rule.setIsNestingSameHierEmptySet(isNestingSameHierEmptySet());
        // The decorated hierarchy: this decoration's own, else that of its decorated levels.
        IHierarchy hierarchy = getHierarchy();
        if (hierarchy == null && !getLevelsProperty().isEmpty())
        {
            hierarchy = getLevelsProperty().iterator().next().getHierarchy();
        }
        rule.setHierarchy(hierarchy);
        return rule;
    }

    /**
     * Creates a rule of the given type for this decoration and adds it to the nesting.
     */
    public AbstractOLAPDecorationRules addAbstractOLAPDecorationRules(Nesting nesting, int ruleType)
    {
        AbstractOLAPDecorationRules rule = createAbstractOLAPDecorationRules(ruleType);
        nesting.addRule(rule);
        rule.setOwner(nesting.getOwnerDecoration());
        return rule;
    }

    /**
     * Gives a member rule this decoration's levels and tag; with a nesting its owner owns the rule.
     */
    public void setUpOLAPMemberDecorationRules(Nesting nesting, OLAPMemberDecorationRules rule)
    {
        setUpTagBasedRules(nesting, rule);
    }

    /**
     * Gives a set rule this decoration's levels and tag; with a nesting its owner owns the rule.
     */
    public void setUpOLAPSetDecorationRules(Nesting nesting, OLAPSetDecorationRules rule)
    {
        setUpTagBasedRules(nesting, rule);
    }

    private void setUpTagBasedRules(Nesting nesting, AbstractTagBasedDecorationRule rule)
    {
        for (ILevel level : getLevelsProperty())
        {
            rule.addLevel(level);
        }
        if (getCalculationTagMUN() != null)
        {
            rule.setPrecedingMemberName(getCalculationTagMUN());
            rule.setTagType(getTagType());
        }
        if (nesting != null)
        {
            rule.setOwner(nesting.getOwnerDecoration());
        }
    }

    /**
     * The rule of a single hierarchy decoration node: every member at the decorated position gets
     * this decoration's rowset and data item.
     */
    @Override
    public void buildDecorationRules(XOLAPEdgeDecoration xNode)
    {
        AbstractOLAPDecorationRules rule = createAbstractOLAPDecorationRules(6);
        xNode.addDecorationRules(rule);
        rule.setOwner(xNode);
        passGroupBodyMeasureDecoration(xNode);
    }

    /**
     * One member rule per explicit member, or a set rule over the decorated levels when there is
     * none.
     */
    @Override
    public void buildRules(Nesting nesting)
    {
        List<String> muns = getExplicitMUNs();
        if (muns.isEmpty())
        {
            addOLAPSetDecorationRules(nesting, getCalculationTagMUN());
        }
        for (String mun : muns)
        {
            OLAPMemberDecorationRules rule = (OLAPMemberDecorationRules) addAbstractOLAPDecorationRules(nesting, 9);
            setUpOLAPMemberDecorationRules(nesting, rule);
            rule.setMemberUniqueName(mun);
        }
        passGroupBodyMeasureDecoration(nesting.getOwnerDecoration());
    }

    /**
     * The set rule over the decorated levels, following the tag when one is given.
     */
    protected void addOLAPSetDecorationRules(Nesting nesting, String tagName)
    {
        OLAPSetDecorationRules rule = (OLAPSetDecorationRules) addAbstractOLAPDecorationRules(nesting, 12);
        setUpOLAPSetDecorationRules(nesting, rule);
    }

    /**
     * A measure rule naming the explicit measures of this decoration.
     */
    @Override
    public void buildOLAPMeasureDecorationRules(Nesting nesting)
    {
        OLAPMeasureDecorationRules rule = (OLAPMeasureDecorationRules) addAbstractOLAPDecorationRules(nesting, 8);
        rule.addMeasureMemberUniqueNames(getExplicitMUNs());
        for (ILevel level : getLevelsProperty())
        {
            rule.addLevel(level);
        }
        if (getCalculationTagMUN() != null)
        {
            rule.setPrecedingMemberName(getCalculationTagMUN());
            rule.setTagType(getTagType());
        }
        passGroupBodyMeasureDecoration(nesting.getOwnerDecoration());
    }

    /**
     * A set rule for the decorated set with the query calculation rules of the embedded
     * calculation decorations in it.
     */
    public void buildOLAPSetDecorationRules(Nesting nesting)
    {
        OLAPSetDecorationRules setRule = (OLAPSetDecorationRules) addAbstractOLAPDecorationRules(nesting, 12);
        setUpOLAPSetDecorationRules(nesting, setRule);
        List<AbstractOLAPDecorationRules> embeddedRules = new ArrayList<AbstractOLAPDecorationRules>();
        for (OLAPHierarchyCalculationDecoration deco : getEmbeddedDecorationsProperty())
        {
            for (String calculationName : deco.getExplicitMUNs())
            {
                OLAPQueryCalculationRules calculationRule = (OLAPQueryCalculationRules) deco.createAbstractOLAPDecorationRules(11);
                calculationRule.setTuplePosition(deco.getTupleOrdinalProperty());
                calculationRule.setSummary(deco.isSummaryRowset());
                calculationRule.setMemberName(calculationName);
                calculationRule.setV5QueryCalculation(deco.isQueryCalculation());
                calculationRule.setContainerRule(setRule);
                calculationRule.setOwner(nesting.getOwnerDecoration());
                embeddedRules.add(calculationRule);
            }
        }
        setRule.setEmbeddedDecoRules(embeddedRules);
        passGroupBodyMeasureDecoration(nesting.getOwnerDecoration());
    }

    /**
     * Hands the group body measure decorations that enclose this decoration to the runtree node
     * built from it, which builds their rules later.
     */
    public void passGroupBodyMeasureDecoration(XOLAPEdgeDecoration xNode)
    {
        for (IXQEQueryNode node = getParent(); node != null && node.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE); node = node.getParent())
        {
            if (node instanceof OLAPGroupBodyMeasureDecoration)
            {
                xNode.addGroupBodyMeasureDecoration((OLAPGroupBodyMeasureDecoration) node);
            }
        }
    }

    /**
     * Hands this decoration's associated data item indices to the rule.
     */
    public void addAssociatedDataItemIndices(AbstractOLAPDecorationRules rule)
    {
        rule.addAssociatedDataItemIndices(getAssociatedDataItemIndices());
    }

    public void setTagType(String type)
    {
    	setPropertyValue("tagTypeReq", type);
    }
    
    public String getTagType()
    {
    	return (String)getPropertyValue("tagTypeReq");    	
    }
    

    /**
     * Cleans up around the given hierarchy decoration: lets its parent validate
     * its children, and removes the empty value set and empty row decorations
     * up the tree that belong to the rowset of the given decoration.
     */
    public static void removeDecoration(OLAPEdgeDecoration decoToRemove)
    {
        if (decoToRemove == null)
        {
            return;
        }
        // Only hierarchy decorations (category 601009) may be passed; anything else raises an
        // internal error.
        if (decoToRemove.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY) == false)
        {
            decoToRemove.throwInternalError("decoToRemove.getType()");
        }

        IXQEQueryNode parentDeco = decoToRemove.getParent();
        if (parentDeco == null)
        {
            return;
        }

        // Let the parent edge decoration drop children that are no longer valid
        if (parentDeco.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        {
            ((OLAPEdgeDecoration) parentDeco).validateChildren();
        }
        // The parent is validated a second time after the first pass.
        if (parentDeco.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        {
            ((OLAPEdgeDecoration) parentDeco).validateChildren();
        }

        // Extract the parent if it no longer holds any edge decorations
        if (parentDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL
            && parentDeco.getDescendantsOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE, false).isEmpty())
        {
            // Extracting a 601010 parent with no edge decorations left keeps empty wrappers out of
            // the tree; the walk below still starts from it.
            parentDeco.extract();
        }

        // search up the tree until we find a empty value set or empty row decoration that has our rowset
        while (parentDeco != null)
        {
            if (decoToRemove.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY))
            {
                OLAPHierarchyDecoration hierDecoToRemove = (OLAPHierarchyDecoration) decoToRemove;
                RSAPIEdgeRowset hierDecoToRemoveRowset = hierDecoToRemove.getRSAPIRowsetProperty();

                // An empty value set matches when it shares our rowset, or when it has no data
                // item of its own and its parent rowset is ours.
                if (parentDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET)
                {
                	OLAPEmptyValueSetDecoration emptyValueSetDeco = (OLAPEmptyValueSetDecoration) parentDeco;
                	RSAPIEdgeRowset emptyValueSetDecoRowset = (RSAPIEdgeRowset) emptyValueSetDeco.getRSAPIRowsetProperty();
                	
                	// The cast assumes an edge rowset; a null rowset here throws
                	// NullPointerException in the second test.
                	boolean isMatchingEmptyValueSet = emptyValueSetDecoRowset == hierDecoToRemoveRowset
                									  ||
                									  emptyValueSetDecoRowset.getRefDataItem() == null && emptyValueSetDecoRowset.getParentRowset() == hierDecoToRemoveRowset;
                	
                	if (isMatchingEmptyValueSet)
                	{
                		// Remove the found node
                		parentDeco = parentDeco.getParent();
                		// Steps to the ancestor first, then extracts its first child, which
                		// assumes the matched node is child 0 of its parent; the walk continues
                		// from that ancestor.
                		parentDeco.getChild(0).extract();
                		continue;
                	}                	
                }
                else if (parentDeco.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW)
                {
                	OLAPEmptyRowDecoration emptyRowDecoration = (OLAPEmptyRowDecoration) parentDeco;
                	RSAPIEdgeRowset emptyRowDecoRowset = (RSAPIEdgeRowset) emptyRowDecoration.getRSAPIRowsetProperty();

                	// An empty row matches on the same rowset, or when it is a header or footer
                	// rowset whose grouping rowset is ours.
                	boolean isMatchingEmptyRowDeco = emptyRowDecoRowset == hierDecoToRemoveRowset
                									 ||	(((emptyRowDecoRowset.isFooterRowset() || emptyRowDecoRowset.isHeaderRowset()) && 
                									 emptyRowDecoRowset.getGroupingRowset() ==  hierDecoToRemoveRowset));
                													
                	if (isMatchingEmptyRowDeco)
                	{
                		// Remove the found node
                		parentDeco = parentDeco.getParent();
                		// Same pattern as above: the matched node is taken to be the ancestor's
                		// first child.
                		parentDeco.getChild(0).extract();
                		continue;                		
                	}                	
                }
            }

            // if not found then keep looking up the tree
            parentDeco = parentDeco.getParent();
        }
    }

}
