package com.norbevia.xqe.ast.olap.util;

import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches level info per node ID and hierarchy. Values are duplicated both when stored and when
 * returned, so callers never share an instance with the cache. Each get first clears every level
 * info map once the node factory has issued IDs past the saved snapshot.
 */
public class MDXLevelInfoCache {

    private Map<Integer, Map<IHierarchy, MDXLevelInfo>> levelInfoCache;

    private Map<Integer, Map<IHierarchy, MDXLevelInfo>> contextLevelInfoCache;

    private Map<Integer, Map<IHierarchy, Set<MDXLevelInfo>>> valueExpLevelInfoCache;

    /**
     * Starts at 0, so the first get resets the cache if the factory has issued any ID.
     */
    private int lastNodeIDGenerated = 0;

    private Map<Integer, List<IHierarchy>> nestedCalcs;

    private Set<MDXCalculatedMemberDefinition> nestedCalcNodes;

    private PlanningEnvironment env = null;

    /**
     * Constructor
     */
    public MDXLevelInfoCache(PlanningEnvironment environment) {
        levelInfoCache = new HashMap<Integer, Map<IHierarchy, MDXLevelInfo>>();
        contextLevelInfoCache = new HashMap<Integer, Map<IHierarchy, MDXLevelInfo>>();
        valueExpLevelInfoCache = new HashMap<Integer, Map<IHierarchy, Set<MDXLevelInfo>>>();
        nestedCalcs = new HashMap<Integer, List<IHierarchy>>();
        nestedCalcNodes = new HashSet<MDXCalculatedMemberDefinition>();
        env = environment;
    }

    /**
     * Reset the cache. Should be called if/when the MDX tree being cached changes.
     */
    public void reset() {
        resetLevelInfo();
        // A reset also drops every nested-calculation registration.
        nestedCalcs.clear();
        nestedCalcNodes.clear();
    }

    private void resetLevelInfo() {
        levelInfoCache.clear();
        valueExpLevelInfoCache.clear();
        contextLevelInfoCache.clear();
        // The snapshot is taken after clearing. With a snapshot of 40 and the factory at 42,
        // treeModified is true.
        lastNodeIDGenerated = env.getNodeFactory().getLastNodeIDGenerated();
    }

    /**
     * Check if the MDX tree has been modified since the cache was last reset.
     */
    public boolean treeModified() {
        // Only new node IDs count as a change; a change that creates no node leaves the entries in
        // place.
        return lastNodeIDGenerated < env.getNodeFactory().getLastNodeIDGenerated();
    }

    /**
     * Returns a copy of the cached level info, an empty level info for a cached null entry, or null if nothing is cached.
     */
    public MDXLevelInfo getLevelInfoCache(AbstractMDXNode node, IHierarchy hierarchy) {
        if (treeModified()) {
            resetLevelInfo();
        }

        Map<IHierarchy, MDXLevelInfo> hierToLevelInfo = levelInfoCache.get(node.getId());
        if (hierToLevelInfo != null) {
            MDXLevelInfo levelInfo = hierToLevelInfo.get(hierarchy);
            if (levelInfo != null) {
                return levelInfo.duplicate();
            } else if (hierToLevelInfo.containsKey(hierarchy)) {
                return new MDXLevelInfo();
            }
        }

        return null;
    }

    /**
     * Stores a copy of the level info for the node and hierarchy.
     * 
     * @param node
     * @param hierarchy
     * @param levelInfo
     */
    public void addLevelInfoCache(AbstractMDXNode node, IHierarchy hierarchy, MDXLevelInfo levelInfo) {
        // get current cache
        Map<IHierarchy, MDXLevelInfo> hierToLevelInfo = levelInfoCache.get(node.getId());
        if (hierToLevelInfo == null) {
            hierToLevelInfo = new HashMap<IHierarchy, MDXLevelInfo>();
            levelInfoCache.put(node.getId(), hierToLevelInfo);
        }

        // add entry to cache
        if (levelInfo == null) {
            hierToLevelInfo.put(hierarchy, null);
        } else {
            hierToLevelInfo.put(hierarchy, levelInfo.duplicate());
        }
    }

    /**
     * Returns copies of the cached value expression level infos, or null if nothing is cached.
     */
    public Set<MDXLevelInfo> getVELevelInfoCache(AbstractMDXNode node, IHierarchy hierarchy) {
        if (treeModified()) {
            resetLevelInfo();
        }

        Map<IHierarchy, Set<MDXLevelInfo>> hierToLevelInfo = valueExpLevelInfoCache.get(node.getId());
        if (hierToLevelInfo != null) {
            Set<MDXLevelInfo> levelInfo = hierToLevelInfo.get(hierarchy);
            if (levelInfo != null) {
                // LinkedHashSet keeps the iteration order of the stored set.
                Set<MDXLevelInfo> dupLevelInfo = new LinkedHashSet<MDXLevelInfo>();
                for (MDXLevelInfo levelToAdd : levelInfo) {
                    dupLevelInfo.add(levelToAdd.duplicate());
                }
                return dupLevelInfo;
            }
        }

        return null;
    }

    /**
     * Stores copies of the value expression level infos for the node and hierarchy.
     * 
     * @param node
     * @param hierarchy
     * @param levelInfo
     */
    public void addVELevelInfoCache(AbstractMDXNode node, IHierarchy hierarchy, Set<MDXLevelInfo> levelInfo) {

        // Unlike addLevelInfoCache, a null set is rejected. Each element must also be non-null,
        // because each one is duplicated.
        if (node == null || levelInfo == null) {
            throw new IllegalArgumentException();
        }

        // get current cache
        Map<IHierarchy, Set<MDXLevelInfo>> hierToLevelInfo = valueExpLevelInfoCache.get(node.getId());
        if (hierToLevelInfo == null) {
            hierToLevelInfo = new HashMap<IHierarchy, Set<MDXLevelInfo>>();
            valueExpLevelInfoCache.put(node.getId(), hierToLevelInfo);
        }

        // add entry to cache
        Set<MDXLevelInfo> dupLevelInfo = new LinkedHashSet<MDXLevelInfo>();
        for (MDXLevelInfo levelToAdd : levelInfo) {
            dupLevelInfo.add(levelToAdd.duplicate());
        }

        hierToLevelInfo.put(hierarchy, dupLevelInfo);

    }

    /**
     * Returns a copy of the cached context level info, an empty level info for a nested calculation, or null.
     */
    public MDXLevelInfo getCalcMemContextLevelInfoCache(AbstractMDXNode node, IHierarchy hierarchy) {
        if (treeModified()) {
            resetLevelInfo();
        }

        Integer nodeId = node.getId();
        Map<IHierarchy, MDXLevelInfo> hierToLevelInfo = contextLevelInfoCache.get(nodeId);
        if (hierToLevelInfo != null) {
            MDXLevelInfo levelInfo = hierToLevelInfo.get(hierarchy);
            // A cached null is not told apart here: it falls through to the nested check and then
            // returns null.
            if (levelInfo != null) {
                return levelInfo.duplicate();
            }
        }

        // A node registered as a nested calculation for this hierarchy gets an empty level info
        // instead of null.
        if (nestedCalcs.containsKey(nodeId) && nestedCalcs.get(nodeId).contains(hierarchy)) {
            return new MDXLevelInfo();
        }

        return null;
    }

    /**
     * Stores a copy of the context level info for the node and hierarchy.
     * 
     * @param node
     * @param hierarchy
     * @param levelInfo
     */
    public void addCalcMemContextLevelInfoCache(AbstractMDXNode node, IHierarchy hierarchy, MDXLevelInfo levelInfo) {
        // get current cache
        Map<IHierarchy, MDXLevelInfo> hierToLevelInfo = contextLevelInfoCache.get(node.getId());
        if (hierToLevelInfo == null) {
            hierToLevelInfo = new HashMap<IHierarchy, MDXLevelInfo>();
            contextLevelInfoCache.put(node.getId(), hierToLevelInfo);
        }

        // add entry to cache
        if (levelInfo == null) {
            hierToLevelInfo.put(hierarchy, null);
        } else {
            hierToLevelInfo.put(hierarchy, levelInfo.duplicate());
        }
    }

    public void addNestedCalculation(MDXCalculatedMemberDefinition calc, IHierarchy hierarchy) {
        List<IHierarchy> hierarchies = nestedCalcs.get(calc.getId());
        if (hierarchies == null) {
            hierarchies = new ArrayList<IHierarchy>();
        }

        // Duplicates are kept, so each add needs its own remove before the entry goes away.
        hierarchies.add(hierarchy);

        nestedCalcs.put(calc.getId(), hierarchies);
        nestedCalcNodes.add(calc);
    }

    public void removeNestedCalculation(MDXCalculatedMemberDefinition calc, IHierarchy hierarchy) {
        // The calculation must have been added first; otherwise the list is null.
        List<IHierarchy> hierarchies = nestedCalcs.get(calc.getId());
        hierarchies.remove(hierarchy);

        if (hierarchies.isEmpty()) {
            nestedCalcs.remove(calc.getId());
            nestedCalcNodes.remove(calc);
        }
    }

    /**
     * 
     * @return set of MDXCalculatedMemberDefinition
     */
    final public Set<MDXCalculatedMemberDefinition> getNestedCalculation() {
        // Returns the live set, not a copy.
        return nestedCalcNodes;
    }

    /**
     * Removes all nested calculations from the cache
     */
    public void clearNestedCalcNodes() {
        // Clears only the node set; nestedCalcs is kept, so getCalcMemContextLevelInfoCache still
        // returns empty level infos for those nodes.
        this.nestedCalcNodes.clear();

    }

}
