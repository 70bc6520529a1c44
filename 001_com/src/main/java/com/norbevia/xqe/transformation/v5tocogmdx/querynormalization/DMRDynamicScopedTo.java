/*
 * Splits the hierarchy references of a DMR MDX query into separate copies of their dimension, one
 * copy per dynamic scope group, and then tells each dynamically scoped measure how deep to scope
 * along those dimensions and which applyTo values to use per level. passesNodeCondition lets apply
 * run only once per query, and only for non-reusable DMR queries over a CubeWrapper cube that have
 * at least one bound-to-metadata node carrying DynamicScopedTo or applyToDSQS. apply reads the V5
 * query's DynamicScopedTo map and groups the bound nodes by hierarchy and by scope group. It then
 * clones dimensions and moves nodes to them through rebind, and derives measure override scopes
 * through getDynamicScopes. Finally it copies applyToDSQS values onto the level wrappers.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.DynamicDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.binding.ConvertV5ExpressionToBinary;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This transformation handles DynamicScopedTo in DMR.
 *
 */
public final class DMRDynamicScopedTo extends AbstractV5ToCogMDXTransformation
{
    /**
     * Property key that apply sets on the MDX query and passesNodeCondition checks, so a query
     * that has already been transformed is not transformed again.
     */
    private static final String STR_DYNAMIC_SCOPED_TO_APPLIED = "dynamicScopedToApplied";

    public DMRDynamicScopedTo() {
        mName = "DMR Dynamic scoped to.";
        // The transformation runs in pass 5 and is offered only nodes of the types listed in
        // mTypes, which is MDX queries alone.
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] {
                OLAPNodeTypeEnum.MDX_QUERY
        };
    }

    /*
     * Moves the hierarchy nodes of every dynamic scope group but the first of each
     * hierarchy into a cloned dynamic dimension, then sets the override scopes and
     * applyTo values of the dynamically scoped measures.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The cast relies on mTypes admitting only MDX_QUERY nodes.
        MDXQuery mdxQuery = (MDXQuery) node;
        V5Query v5Query = mdxQuery.getRefV5Query();
        // The outer key is a DynamicScopedTo name and the inner key is a group name. Each Pair
        // holds an include set and an exclude set, and each of those is a set of Pairs of data
        // item name and applyTo expression. When the query has no such map, globalMap is null, the
        // scoping steps are skipped and only the applyToDSQS handling runs.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Pair>> globalMap =
            (Map<String, Map<String, Pair>>) v5Query.getPropertyValue("DynamicScopedTo");
        // Set property indicating that transformation applied.
        mdxQuery.setPropertyValue(STR_DYNAMIC_SCOPED_TO_APPLIED, Boolean.TRUE);

        // passesNodeCondition has already required a non-null CubeWrapper, which
        // cloneToDynamicDimension later needs.
        CubeWrapper cube = this.getCubeWrapper(mdxQuery);
        // Map with hierarchies as keys and their nodes, grouped by scope name, as values.
        HashMap<IHierarchy, TreeMap<String, List<V5BoundToMetadata>>> dynamicsHiers =
            new HashMap<IHierarchy, TreeMap<String, List<V5BoundToMetadata>>>();
        // Map with DynamicScopedTo names as keys and measure V5BoundToMetadata's as values.
        HashMap<String, List<V5BoundToMetadata>> dynamicsMeasures =
            new HashMap<String, List<V5BoundToMetadata>>();
        // Set once any bound node carries applyToDSQS, which turns on the final pass over the
        // level wrappers.
        boolean bHasAppliedTo = false;

        // First Preprocessing Step.
        List<IXQEQueryNode> nodes = mdxQuery.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
        // This loop records applyToDSQS on every node, even when globalMap is null, before it
        // skips the scoping work.
        for (IXQEQueryNode n : nodes)
        {
            // Record if any of the queries have any 'applyToDSQS' property.
            Object applyTo = n.getPropertyValue("applyToDSQS");
            if (applyTo != null)
                bHasAppliedTo = true; // it'll be set multiple times if multiple occurrences of applyToDSQS.
            
            // No Dynamic Scopes....
            if (globalMap == null)
                continue;

            V5BoundToMetadata metaNode = (V5BoundToMetadata) n;
            // Nodes whose metadata resolves to no hierarchy take no part in scoping.
            IHierarchy hier = V5BoundModelIdentifier.getHierarchyFromIMetadata(metaNode.getMetadata());
            if (hier == null)
                continue;
            // An empty name means the node is not dynamically scoped. Such nodes are grouped under
            // the empty key and are never added to dynamicsMeasures.
            String ns = ""; // DynamicScopedTo data item name.
            if (metaNode.getPropertyValue("DynamicScopedTo") != null)
                ns = (String) metaNode.getPropertyValue("DynamicScopedTo");

            // Measures are only gathered here, keyed by their raw DynamicScopedTo name, and are
            // handled after the hierarchies have been cloned.
            if (hier.getDimension().isMeasuresDimension())
            { // ====================== Measure Expressions. ===================
              // Measures are put in the dynamicsMeasures HashMap.
                if (!ns.isEmpty())
                {
                    List<V5BoundToMetadata> ms = dynamicsMeasures.get(ns);
                    if (ms == null)
                    {
                        ms = new ArrayList<V5BoundToMetadata>();
                        dynamicsMeasures.put(ns, ms);
                    }
                    ms.add(metaNode);
                }
            }
            else
            { // ==================== Hierarchy Expressions. ===================
                // Second Level Map is used to separate the mdx nodes corresponding to the
                // dimension in question into different groups based on the DynamicScoped_to
                // concept that the nodes mention.
                TreeMap<String, List<V5BoundToMetadata>> p = dynamicsHiers.get(hier);
                // A TreeMap keeps the group names sorted, so the group that stays on the original
                // hierarchy is always the smallest key. That is the empty key whenever unscoped
                // nodes of the hierarchy exist.
                if (p == null)
                {
                    p = new TreeMap<String, List<V5BoundToMetadata>>();
                    dynamicsHiers.put(hier, p);
                }
                // Use the name of the group that contains ns, if any.
                ns = getDynamicScopeGroupName(globalMap, ns, metaNode);
                // ns now holds the group name when the data item belongs to a group. For example,
                // if a group G1 includes data item A, a node scoped to A lands under key G1.
                // Otherwise the raw name, which may be empty, is kept.
                List<V5BoundToMetadata> m = p.get(ns);
                if (m == null)
                {
                    m = new ArrayList<V5BoundToMetadata>();
                    p.put(ns, m);
                }
                m.add(metaNode);
            }
        }
        // ---------------------------------------------------------------------
        // Second Processing Step.
        if (globalMap != null)
        {
            // This map contains, per dynamic scope group, the scoped hierarchy nodes
            // of each hierarchy.
            // Note: expressions corresponding to first group in the DynamicsHiers map remain
            // in the ex-CubeWrapper. The 'rest' of expressions are moved to clones.
            TreeMap<String, HashMap<IHierarchy, List<V5BoundToMetadata>>> conceptHier =
                new TreeMap<String, HashMap<IHierarchy, List<V5BoundToMetadata>>>();
            
            // For each hierarchy expression.
            for (Map.Entry<IHierarchy, TreeMap<String, List<V5BoundToMetadata>>> entry : dynamicsHiers.entrySet())
            {
                // A hierarchy may be visited with only a single non-empty group. No clone is made
                // then, because only groups after the first are cloned, but its nodes are still
                // recorded in conceptHier.
                IHierarchy hier = entry.getKey();
                TreeMap<String, List<V5BoundToMetadata>> m = entry.getValue();
                // Create a clone for each concept.
                if (m.size() <= 1)
                {
                    // a single group without a scope name needs no processing
                    if (m.size() == 0)
                        continue; // shouldn't happen.
                    // A single group with the empty key means no node of this hierarchy is scoped,
                    // so there is nothing to clone or record.
                    if (m.size() == 1)
                    {
                        Set<String> contextSet = m.keySet();
                        String contextKey = contextSet.iterator().next();
                        if (contextKey.isEmpty())
                            continue;
                    }
                }
                
                // for each list with context key.
                int i = 0;
                for (Map.Entry<String, List<V5BoundToMetadata>> e1 : m.entrySet())
                {
                    // we will clone a new dimension for each group
                    String conceptKey = e1.getKey();
                    // Every group after the first gets its own clone named after its key. With
                    // groups "", G1 and G2, the "" group stays on the original hierarchy and G1
                    // and G2 each get a separate dynamic dimension.
                    if (i > 0)
                    {
                        // The cast assumes the cube's hierarchies are HierarchyWrapper instances,
                        // as cloneToDynamicDimension requires.
                        DynamicDimensionWrapper sc = cube.cloneToDynamicDimension((HierarchyWrapper) hier, conceptKey);
                        for (V5BoundToMetadata aM : e1.getValue())
                        {
                            this.rebind(aM, sc);
                        }
                    }
                    ++i;
                    // record the scoped nodes under their dynamic scope group.
                    for (V5BoundToMetadata aM : e1.getValue())
                    {
                        // Recording happens after rebinding, so nodes moved to a clone are
                        // recorded under the clone's hierarchy. Nodes without a DynamicScopedTo
                        // property are never recorded.
                        String ns = (String) aM.getPropertyValue("DynamicScopedTo");
                        if (ns != null)
                        {
                            ns = getDynamicScopeGroupName(globalMap, ns, aM);
                            HashMap<IHierarchy, List<V5BoundToMetadata>> hierMp = conceptHier.get(ns);
                            if (hierMp == null)
                            {
                                hierMp = new HashMap<IHierarchy, List<V5BoundToMetadata>>();
                                conceptHier.put(ns, hierMp);
                            }
                            // For a rebound node this resolves to the clone's hierarchy, so the
                            // measure's override scope is keyed by the cloned dimension.
                            IHierarchy h = V5BoundModelIdentifier.getHierarchyFromIMetadata(aM.getMetadata());
                            List<V5BoundToMetadata> l = hierMp.get(h);
                            if (l == null)
                            {
                                l = new ArrayList<V5BoundToMetadata>();
                                hierMp.put(h, l);
                            }
                            l.add(aM);
                        }
                    }
                }
            }
            // Set the scopes of each measure that has a DynamicScopedTo property.
            for (Map.Entry<String, List<V5BoundToMetadata>> e1 : dynamicsMeasures.entrySet())
            {
                for (V5BoundToMetadata m : e1.getValue())
                {
                    IMetadata mt = m.getMetadata();
                    if (!(mt instanceof MeasureWrapper))
                        continue;
                    // The allocation rule is set before the globalMap lookup, so a scoped measure
                    // gets CONSTANT even when its name has no entry in globalMap.
                    MeasureWrapper mr = (MeasureWrapper) mt;
                    // Dynamically scoped measures use the constant allocation rule.
                    mr.setAllocationRule(AllocationRule.CONSTANT);
                    Map<String, Pair> allDynamicGroups = globalMap.get(e1.getKey());
                    if (allDynamicGroups == null)
                        continue;
                    // applyTo collects values across all groups of this measure. A later group
                    // that maps the same level unique name overwrites the earlier value.
                    HashMap<String, String> applyTo = new HashMap<String, String>();
                    for (String groupName : allDynamicGroups.keySet())
                    {
                        // Groups in which no hierarchy node was recorded contribute no scope.
                        HashMap<IHierarchy, List<V5BoundToMetadata>> scopedHiers = conceptHier.get(groupName);
                        if (scopedHiers == null)
                            continue;
                        HashMap<IDimension, Integer> dynScope =
                            getDynamicScopes(environment, allDynamicGroups.get(groupName), scopedHiers, applyTo);
                        for (Map.Entry<IDimension, Integer> e2 : dynScope.entrySet())
                            mr.setOverrideScope(e2.getKey(), e2.getValue());
                    }
                    for (Map.Entry<String, String> appto : applyTo.entrySet())
                        mr.addLevelApplyTo(appto.getKey(), appto.getValue());
                }
            }
        }
        
        //====================================================================
        // Pass the applyToDSQS values on to the level wrappers; levels without
        // one apply to all.
        //
        if (bHasAppliedTo)
        {
            // Every node found in the first step is revisited here, whether or not it is scoped.
            for (IXQEQueryNode n : nodes)
            {
                V5BoundToMetadata boundToMetadata = (V5BoundToMetadata) n;
                ILevel level = V5BoundModelIdentifier.getLevelFromIMetadata(boundToMetadata.getMetadata());
                // Only LevelWrapper levels can carry an applyTo value; any other metadata is left
                // alone.
                if (level instanceof LevelWrapper)
                {
                    LevelWrapper levelWrapper = (LevelWrapper)level;
                    Object applyTo = n.getPropertyValue("applyToDSQS");
                    if (applyTo != null)
                    {
                        levelWrapper.setApplyTo((String)applyTo);
                    }
                    else if (levelWrapper.getApplyTo() == null)
                    {
                        // The default is set only when the level has no value yet. If several
                        // nodes share one level wrapper, an explicit value from a later node still
                        // replaces this default, but a default never replaces an explicit value.
                        levelWrapper.setApplyTo("apply_To_All_DSQS");
                    }
                }
            }
        }
    }


    //====================================================================================
    // calculate the scope to be applied to the measure.
    //
    protected HashMap<IDimension, Integer> getDynamicScopes(PlanningEnvironment environment,
                                                            Pair def,
                                                            HashMap<IHierarchy, List<V5BoundToMetadata>> mp,
                                                            HashMap<String, String> applyTo)
    {
        // For each hierarchy in the group, the scope is the largest level index among nodes whose
        // data item name is in the group's include set, starting from 0. Nodes at level indexes 1
        // and 3 give 3, and a hierarchy with no matching node gets 0. The exclude set plays no
        // part here.
        HashMap<IDimension, Integer> rt = new HashMap<IDimension, Integer>();
        for (Map.Entry<IHierarchy, List<V5BoundToMetadata>> e : mp.entrySet())
        {
            IDimension dim = e.getKey().getDimension();
            List<V5BoundToMetadata> nodes = e.getValue();
            Integer dynamicScopedTo = new Integer(0);
            for (V5BoundToMetadata aM : nodes)
            {
                IMetadata metadataObj = aM.getMetadata();
                // The caller passes only nodes recorded with a non-null DynamicScopedTo, which
                // containsDataItemName needs because it calls equals on this name.
                String ns = (String) aM.getPropertyValue("DynamicScopedTo");

                Set<Pair> incl = (Set<Pair>) def.getFirst();
                // A one-element array serves as an out-parameter that receives the matched pair's
                // applyTo expression.
                String[] arr = new String[] { null };
                if (this.containsDataItemName(ns, incl, arr))
                {
                    ILevel l = V5BoundModelIdentifier.getLevelFromIMetadata(metadataObj);
                    if (l != null)
                    {
                        int lvlPos = l.getIndex();
                        if (dynamicScopedTo.intValue() < lvlPos)
                        {
                            dynamicScopedTo = new Integer(lvlPos);
                        }

                        // An applyTo expression is converted only when the matched pair carries
                        // one. The result is keyed by the level's unique name in the map shared
                        // with apply.
                        if (arr[0] != null)
                        {
                            String lvlUName = l.getUniqueName();
                            String atValue =
                                ConvertV5ExpressionToBinary.getApplyToValue(environment, arr[0]);
                            applyTo.put(lvlUName, atValue);
                        }
                    }
                }
            }
            rt.put(dim, dynamicScopedTo);
        }
        return rt;
    }
    
    /**
     * Searches every group of every DynamicScopedTo name and returns the first group whose include
     * or exclude set names this data item, in the maps' iteration order. When nothing matches, the
     * name itself is returned, so unscoped or unknown items keep their own key.
     */
    protected String getDynamicScopeGroupName(Map<String, Map<String, Pair>> globalMap, String ns, V5BoundToMetadata metaNode)
    {
        for (Map<String, Pair> m : globalMap.values())
            for (Map.Entry<String, Pair> entry : m.entrySet())
            {
                Pair p = entry.getValue();
                Set<Pair> incl = (Set<Pair>)p.getFirst();
                Set<Pair> excl = (Set<Pair>)p.getSecond();
                if (this.containsDataItemName(ns, incl, null) ||
                    this.containsDataItemName(ns, excl, null))
                    return entry.getKey();
            }
        return ns;
    }

    /**
     * A linear scan comparing diName with the first element of each pair, so diName must be
     * non-null. When atRt is null, the caller wants only the yes or no answer.
     */
    private boolean containsDataItemName(String diName, Set<Pair> s, String[] atRt)
    {
        for (Pair p : s)
            if (diName.equals(p.getFirst()))
            {
                if (atRt != null)
                    atRt[0] = (String) p.getSecond();
                return true;
            }
        return false;
    }

    /**
     * Rebind the metadata object of the V5BoundMetadata node given the cloned
     * dimension
     * 
     * @param m
     *            Node to be rebound, bound to the original cube
     * @param sc
     *            The cloned dynamic dimension
     */
    protected void rebind(V5BoundToMetadata m, DynamicDimensionWrapper sc)
    {
        // Finds the counterpart of the node's metadata in the clone. A hierarchy maps to the
        // clone's default hierarchy, a level to the same-named level, the dimension to the clone
        // itself, and a property to the property of the same role on the same-named level.
        IMetadata metadataObj = m.getMetadata();
        IMetadata dynamicMeta = null;

        MetadataType objectType = metadataObj.getObjectType();
        switch (objectType)
        {
        case HIERARCHY:
            dynamicMeta = sc.getDefaultHierarchy();
            break;
        case LEVEL:
            dynamicMeta = sc.getLevel(metadataObj.getName());
            break;
        case DIMENSION:
            dynamicMeta = sc;
            break;
        case QUERY_ITEM:
            if (metadataObj instanceof IProperty)
            {
                ILevel level = ((IProperty) metadataObj).getLevel();
                ILevel srcLevel = sc.getLevel(level.getName());
                if (srcLevel != null)
                {
                    dynamicMeta = MetadataUtil.getPropertyByRole(srcLevel, metadataObj.getName());
                }
            }
            break;
        default:
            break;
        }

        // Other metadata types, or a counterpart missing from the clone, leave the node bound to
        // the original cube.
        if (dynamicMeta == null)
        {
            return;
        }
        m.setMetadata(dynamicMeta);
        if (m instanceof V5BoundMemberUniqueName)
        {
            V5BoundMemberUniqueName mun = (V5BoundMemberUniqueName) m;
            // Only member unique names need rewriting, because they spell out the dimension they
            // belong to.
            String sMun = mun.getExternalMemberUniqueName();

            if (sMun != null)
            {
                String[] parts;
                try
                {
                    // A parse failure is rethrown unchecked, which aborts the whole
                    // transformation.
                    parts = UniqueNameParser.parse(sMun, -1);
                }
                catch (UniqueNameParserException e)
                {
                    throw new XQERuntimeException(e);
                }
                IHierarchy hier =
                    V5BoundModelIdentifier.getHierarchyFromIMetadata(dynamicMeta);
                String dimName = hier.getDimension().getName();
                // Only the first part is replaced by the clone's dimension name. If the parts were
                // D, H and M, the rebuilt name is the clone's name followed by H and M.
                parts[0] = dimName;
                String newMun = UniqueNameGenerator.createUniqueName(parts);
                mun.setExternalMemberUniqueName(newMun);
                // The native name is kept equal to the external name so that both point at the
                // clone.
                mun.setNativeName(newMun);
            }
        }
    }

    /**
     * Returns null when the query's cube is not a CubeWrapper. passesNodeCondition uses this to
     * refuse such queries, because cloning needs the wrapper.
     */
    private CubeWrapper getCubeWrapper(MDXQuery mdxQuery)
    {
        MDXFromCube fromCube = mdxQuery.getMDXFrom();

        ICube cube = fromCube.getCube();
        if (cube instanceof CubeWrapper)
        {
            return (CubeWrapper) cube;
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node;

        Object applied = mdxQuery.getPropertyValue(STR_DYNAMIC_SCOPED_TO_APPLIED);

        // All four conditions must hold: not applied yet, DMR, cube reuse disabled, and a wrapped
        // cube. Failing any of them reports the single non-reusable-DMR trace message.
        if (applied == null && mdxQuery.isDMR() && !mdxQuery.isDMRCubeReuseEnabled() && getCubeWrapper(mdxQuery) != null)
        {
            boolean b = false;
            // One node carrying either property is enough, because apply handles applyToDSQS even
            // without dynamic scopes.
            List<IXQEQueryNode> nodes = mdxQuery.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
            for (IXQEQueryNode n : nodes)
            {
                V5BoundToMetadata metaNode = (V5BoundToMetadata) n;
                if (metaNode.getPropertyValue("DynamicScopedTo") != null ||
                    metaNode.getPropertyValue("applyToDSQS") != null)
                {
                    b = true;
                    break;
                }
            }
            if (!b)
            {
                traceQueryCondition(false, "MDXQuery does not have DynamicScopedTo.", trace);
                return false;
            }
            traceQueryCondition(true, "MDXQuery has DynamicScopedTo.", trace);
            return true;
        }
        traceQueryCondition(false, "The transformation applies only to non-reusable DMR.", trace);
        return false;
    }
}
