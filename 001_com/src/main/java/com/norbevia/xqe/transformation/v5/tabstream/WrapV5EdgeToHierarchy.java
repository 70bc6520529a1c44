/*
 * Rewrites the edges of a query result definition that a tabular stream will serve. Each
 * non-measure data item that an edge groups on becomes a level of a generated dimension hierarchy,
 * and each measure is marked to be summarized or calculated. passesNodeCondition lets a node
 * through only while it carries "tabstreamDefinition" and its source's "needTabularStream" value
 * is a CubeWrapper, and apply removes that property when it finishes. For each edge, apply first
 * tries the path-based wrapping, then falls back to recursive per-group wrapping. Both routes
 * build levels through replaceV5DataItemExpressionToLevelWrapper, which swaps a data item's
 * expression for a members call on the new level.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * Wrap V5DataItem in an edge of query into a level in hierarchy.
 */
final public class WrapV5EdgeToHierarchy extends Transformation
{
    /**
     * Registers the transformation for planning pass 7, applied to query result definition nodes
     * only.
     */
    public WrapV5EdgeToHierarchy()
    {
        mName = "Wrap V5DataItem in an edge to levels of a hierarchy.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    /*
     * (non-Javadoc)
     *
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast
     * .IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Bundles the selection, tab selection, factory, cube and planning environment that every
        // helper below reads through env.
        TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, (V5QueryResultDefinition) node);
        V5Edge reportMeasureEdge = CreateExternalRollUp.getReportMeasureEdge(env, (V5QueryResultDefinition) node);
        if (null != reportMeasureEdge)
        {
            reportMeasureEdge.setPropertyValue("reportMeasure", Boolean.TRUE);
        }

        IXQEQueryNode[] edges = node.getChildrenOfType(V5NodeTypeEnum.EDGE);
        for (IXQEQueryNode edge : edges)
        {
            // The path-based wrapping either rewrites the whole edge or changes nothing and
            // returns false, so the recursive fallback never runs on an edge that was already
            // wrapped.
            boolean wrappedNew = wrapV5DataItemsInEdgeNew(env, edge);
            if(!wrappedNew)
            {
                wrapV5DataItemsInEdge(env, edge);
            }
        }
        // Dropping this property makes passesNodeCondition fail for this node from now on, so the
        // node is not wrapped a second time.
        node.removeProperty("tabstreamDefinition");
    }

    /**
     * @param edge
     */
    protected boolean wrapV5DataItemsInEdgeNew(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode edge)
    {
        // Each entry is one root-to-leaf chain of edge groups, ordered from outermost to
        // innermost.
        ArrayList<List<IXQEQueryNode>> flatList = new ArrayList<List<IXQEQueryNode>>();
        IXQEQueryNode[] allGrps = edge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
        for(IXQEQueryNode g : allGrps)
        {
            // Only leaf groups, those with no nested edge group, start a chain.
            IXQEQueryNode v5GrpTmp = g.getFirstChildByType(V5NodeTypeEnum.EDGEGROUP);
            if(null == v5GrpTmp)
            {
                ArrayList<IXQEQueryNode> list = new ArrayList<IXQEQueryNode>();
                list.add(g);
                // Climbs to the enclosing edge and collects only edge-group ancestors, so other
                // node types in between are skipped.
                for(IXQEQueryNode parent = g.getParent(); null != parent && parent.getType() !=  V5NodeTypeEnum.EDGE; parent = parent.getParent())
                {
                    if(parent.getType() ==  V5NodeTypeEnum.EDGEGROUP)
                    {
                        list.add(parent);
                    }
                }

                // The chain was built leaf first; reversing puts the outermost group at index 0,
                // which the next method treats as the measure position.
                Collections.reverse(list);
                flatList.add(list);
            }
        }

        boolean wrapped = wrapV5DataItemsInEdgeTopMeasuresSamePath(env, flatList);
        return wrapped;
    }

    protected boolean wrapV5DataItemsInEdgeTopMeasuresSamePath(TabStreamUtil.WrapCommonObjects env, ArrayList<List<IXQEQueryNode>> flatList)
    {
        boolean wrapped = false;
        // Needs at least two chains, and the first must have a group below its top one; a single
        // chain or a one-level edge returns false and goes to the fallback.
        if(flatList.size() > 1 && (flatList.get(0).size() > 1))
        {
            //check all top dataItems are measure
            for(List<IXQEQueryNode> p : flatList)
            {
                // Every chain's top group must reference a non-OLAP fact item; any other kind
                // aborts with false before anything is changed.
                V5ValueSet valueSet = (V5ValueSet) p.get(0).getFirstChildByType(V5NodeTypeEnum.VALUESET);
                String refDataItem = valueSet.getRefDataItemProperty();
                V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refDataItem);
                if(!v5DataItem.isOLAPConstruct() && TabStreamUtil.isFactItem(v5DataItem))
                {
                    //measure
                }
                else
                {
                    return false;
                }
            }

            //check rest dataItems are all dimension and identification
            HashMap<List<String>, List<List<IXQEQueryNode>>> groupedByPathDataItems = new HashMap<List<String>, List<List<IXQEQueryNode>>>();
            // Groups the chains by the ordered list of data item names below their top group, e.g.
            // [Sales, Region, City] and [Cost, Region, City] share the key [Region, City].
            for(List<IXQEQueryNode> p : flatList)
            {
                ArrayList<String> diPath = new ArrayList<String>();
                for (int i=1; i<p.size(); i++)
                {
                    V5ValueSet valueSet = (V5ValueSet) p.get(i).getFirstChildByType(V5NodeTypeEnum.VALUESET);
                    String refDataItem = valueSet.getRefDataItemProperty();
                    V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refDataItem);
                    // Any OLAP construct or fact item below the top level aborts the whole
                    // attempt, again before any node is modified.
                    if(v5DataItem.isOLAPConstruct() ||  TabStreamUtil.isFactItem(v5DataItem))
                    {
                        //return false if found calculation data item
                        return false;
                    }
                    diPath.add(refDataItem);
                }

                List<List<IXQEQueryNode>> grouped = groupedByPathDataItems.get(diPath);
                if(null == grouped)
                {
                    grouped = new ArrayList<List<IXQEQueryNode>>();
                    groupedByPathDataItems.put(diPath,  grouped);
                }
                grouped.add(p);
            }

            // Proceeds only when every chain has the same dimension path, so one hierarchy can
            // serve all the measures; with two or more distinct paths, wrapped stays false.
            if (groupedByPathDataItems.size() == 1)
            {
                wrapped = true;
                Dimension dimension = ensureDimension(env, null);
                V5DataItemToLevelWrapper[] wrappedLevels = null;
                Boolean[] itemsInBodySort = null;
                V5ValueSet[] vSets = null;
                List<V5ValueSet>[] relatedVS = null;
                for(List<IXQEQueryNode> p : flatList)
                {
                    V5ValueSet valueSet = (V5ValueSet) p.get(0).getFirstChildByType(V5NodeTypeEnum.VALUESET);
                    String refDataItem = valueSet.getRefDataItemProperty();
                    V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refDataItem);
                    setV5DataItemInValueSetToMeasure(env, v5DataItem);

                    // The first chain builds the levels, and later chains reuse them by position;
                    // this relies on every chain having the same length, which the single-key
                    // check guarantees.
                    if(null == wrappedLevels)
                    {
                        // Index 0 of these arrays, the measure position, is never filled.
                        wrappedLevels = new V5DataItemToLevelWrapper[p.size()];
                        itemsInBodySort = new Boolean[p.size()];
                        vSets = new V5ValueSet[p.size()];
                        relatedVS = new List[p.size()];

                        for (int i=1; i<p.size(); i++)
                        {
                            vSets[i] = (V5ValueSet) p.get(i).getFirstChildByType(V5NodeTypeEnum.VALUESET);
                            // When the group directly above holds the same data item, no new level
                            // is created: the position shares the earliest level of that run, and
                            // this value set is recorded as related to it.
                            Integer exist = getExistsTopValuesetSameRefDataItem(vSets, i);
                            V5DataItemToLevelWrapper lvl = null;
                            int lvlPos = i;
                            if(null == exist)
                            {
                                lvl = wrapV5DataItemInValueSetToLevel(env, vSets[i], dimension);
                            }
                            else
                            {
                                lvlPos = exist;
                                lvl = wrappedLevels[exist];
                                if(null == relatedVS[lvlPos])
                                {
                                    relatedVS[lvlPos] = new ArrayList();
                                }
                                relatedVS[lvlPos].add(vSets[i]);
                            }

                            wrappedLevels[i] = lvl;
                            // Any group-body or sort items seen at a position are credited to the
                            // shared level position lvlPos, not to i.
                            TreeSet<String> tmp = new TreeSet<String>();
                            TabStreamUtil.collectItemsInGroupBodySort(vSets[i], tmp);
                            if(!tmp.isEmpty())
                            {
                                itemsInBodySort[lvlPos] = Boolean.TRUE;
                            }
                        }
                    }
                    else
                    {
                        for (int i=1; i<p.size(); i++)
                        {
                            // Later chains get no new levels; their value sets are scoped to the
                            // level built for the same position from the first chain.
                            valueSet = (V5ValueSet) p.get(i).getFirstChildByType(V5NodeTypeEnum.VALUESET);
                            valueSet.setPropertyValue("scope", wrappedLevels[i]);
                            int lvlPos = i;
                            // The run check uses the first chain's value sets, which carry the
                            // same names at every position because all chains share one key.
                            Integer exist = getExistsTopValuesetSameRefDataItem(vSets, i);
                            if(null != exist)
                            {
                                lvlPos = exist;
                            }
                            if(null == relatedVS[lvlPos])
                            {
                                relatedVS[lvlPos] = new ArrayList();
                            }
                            relatedVS[lvlPos].add(valueSet);
                            TreeSet<String> tmp = new TreeSet<String>();
                            TabStreamUtil.collectItemsInGroupBodySort(valueSet, tmp);
                            if(!tmp.isEmpty())
                            {
                                itemsInBodySort[lvlPos] = Boolean.TRUE;
                            }
                        }
                    }
                }

                // Only level positions whose value sets have body or sort items are handled here;
                // the first chain's value set at that position is marked "none" and given the list
                // of other value sets on the same level.
                for(int i=1; i<itemsInBodySort.length; i++)
                {
                    if( Boolean.TRUE.equals(itemsInBodySort[i]))
                    {
                        vSets[i].setPropertyValue("wrapTo", "none");
                        if(null != relatedVS[i])
                        {
                            vSets[i].setPropertyValue("sameLevelValueSets", relatedVS[i]);
                        }
                    }
                }
            }
        }
        return wrapped;
    }


    //return the position of Exists Same RefDataItem, or return null if not exisit
    private Integer getExistsTopValuesetSameRefDataItem(V5ValueSet[] vSets,
            int endPos)
    {
        // Walks back from endPos minus 1 toward index 1 while the names match, and returns the
        // lowest index of that unbroken run. For names A, B, B, B at positions 1 to 4 and endPos
        // 4, the walk visits 3 and 2, stops at 1, and returns 2.
        String itemName = vSets[endPos].getRefDataItemProperty();
        Integer rt = null;
        // Index 0 is left out because it holds the measure position; when endPos is 1, or the
        // previous name differs, the result is null.
        for(int i=endPos-1; i>0; i--)
        {
            String itemNm = vSets[i].getRefDataItemProperty();
            if(!itemNm.equals(itemName))
            {
                break; //skip in between
            }
            rt = new Integer(i);
        }
        return rt;
    }

    /**
     * @param edge
     */
    protected void wrapV5DataItemsInEdge(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode edge)
    {
        // The recursion starts with no dimension, and the first non-fact group creates one.
        Dimension dimension = null;
        ArrayList<HashSet<String>> scope = TabStreamUtil.getScopeProperty(edge);
        // More than one scope set on the edge means sibling groups may each need their own
        // dimension.
        boolean sibling = (scope != null && scope.size() > 1);
        wrapV5DataItemInEdgeGroup(env, edge, dimension, sibling);
    }

    /**
     * @param node
     */
    protected void wrapV5DataItemInEdgeGroup(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode node, Dimension dimension, boolean sibling)
    {
        // The edge node itself is not an edge group, so for it only the recursion into children at
        // the end runs.
        if (node.getType() == V5NodeTypeEnum.EDGEGROUP)
        {
            V5ValueSet valueSet = (V5ValueSet)node.getFirstChildByType(V5NodeTypeEnum.VALUESET);
            String refDataItem = valueSet.getRefDataItemProperty();
            V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refDataItem);
            if (!v5DataItem.isOLAPConstruct())
            {
                if (!TabStreamUtil.isFactItem(v5DataItem))
                {
                    // A group with a non-fact sibling under the same parent gets a fresh
                    // dimension; otherwise it reuses the dimension passed down from its ancestors,
                    // or creates one when none exists yet.
                    if (sibling && hasSiblingsNonFact(env, node))
                    {
                        dimension = TabStreamUtil.createDimensionWrapper(env.mCube);
                        setNullsSuppressionOnEdge(node);
                    }
                    else
                    {
                        dimension = ensureDimension(env, dimension);
                    }

                    RSAPIDataItem rsapiDataItem = valueSet.getRSAPIDataItem();
                    // A fact-usage item that is grouped on here is treated as an identifier.
                    if (rsapiDataItem.getUsage() == RSAPIUsage.FACT)
                    {
                        rsapiDataItem.setUsage(RSAPIUsage.IDENTIFIER);
                    }

                    wrapV5DataItemInValueSetToLevel(env, valueSet, dimension);

                    setFlagForGroupBodySort(valueSet);
                }
                else
                {
                    setV5DataItemInValueSetToMeasure(env, v5DataItem);
                }
            }
            else if (! TabStreamUtil.useSameDataItemAsParent(refDataItem, node.getParent()))
            {
                //set attribute with its owner dataItem.
                V5DataItem tabDataItem = env.mTabSelection.getDataItemByRefName(refDataItem);

                // When the item already appears in the tab stream's list query, its column there
                // is reused instead of adding a new one.
                if (null != tabDataItem)
                {
                    //the expression is already added to List Query in tabsteam
                    Integer colPos = TabStreamUtil.getDataItemPos(env.mTabSelection, refDataItem);

                    //attach valueSet item to replace DataItem.
                    //rename it, add it as sibling to DataItem in V5Selection.
                    String newName = refDataItem + valueSet.getNameProperty();
                    v5DataItem = (V5DataItem) env.mFactory.deepCopyNode(v5DataItem);
                    v5DataItem.setNameProperty(newName);
                    v5DataItem.setPropertyValue("orgName", refDataItem);
                    env.mSelection.addChild(v5DataItem);
                    valueSet.setRefDataItemProperty(newName);

                    if (sibling && hasSiblingsNonFact(env, node))
                    {
                        dimension = TabStreamUtil.createDimensionWrapper(env.mCube);
                        setNullsSuppressionOnEdge(node);
                    }
                    else
                    {
                        dimension = ensureDimension(env, dimension);
                    }

                    // The level takes its data type from the tab stream's data item and its
                    // caption from the original name.
                    V5DataItemToLevelWrapper level = replaceV5DataItemExpressionToLevelWrapper(env, v5DataItem, dimension,
                            refDataItem, tabDataItem.getDataType(), colPos);
                    valueSet.setPropertyValue("scope", level);

                    //replace the refItem hold by groupBody and sort by newName
                    //for example, for product sort info, area measure get sorted by region, we need to update
                    // the item "name" From area measure to newly created subItem, later groupBody and sortItem factory
                    // will take this value instead.
                    updateGroupBodySort(valueSet, refDataItem, newName);
                    setFlagForGroupBodySort(valueSet);
                }
                else
                {
                    // the attribute is not used any where in tabstream, we wrapTo later
                    valueSet.setPropertyValue("wrapTo","TBAggregate_");

                    v5DataItem.setPropertyValue("wrapTo","TBAggregate_" + valueSet.getNameProperty());
                    if (TabStreamUtil.needDecompose(env.mEnvironment, v5DataItem))
                    {
                        v5DataItem.setPropertyValue("needDecompose", Boolean.TRUE);
                    }
                }
            }
        }

        // Children receive the dimension chosen at this group, so nested groups add levels to the
        // same hierarchy unless a sibling check creates a new one.
        IXQEQueryNode[] children = node.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
        for (IXQEQueryNode aChild : children)
        {
            wrapV5DataItemInEdgeGroup(env, aChild, dimension, sibling);
        }
    }

    /**
     * @param node
     */
    private void setNullsSuppressionOnEdge(IXQEQueryNode node)
    {
        // Only groups nested inside another group set the flag; siblings placed directly under the
        // edge leave it unchanged.
        if (node.getParent().getType() != V5NodeTypeEnum.EDGEGROUP)
        {
            return;
        }
        IXQEQueryNode edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (null != edge) {
            edge.setPropertyValue("suppressNullsForSiblings", Boolean.TRUE);
        }
    }

    /**
     * @param env
     * @param valueSet
     * @param dimension
     * @return level from dimension
     */
    protected V5DataItemToLevelWrapper wrapV5DataItemInValueSetToLevel(TabStreamUtil.WrapCommonObjects env, V5ValueSet valueSet,
            Dimension dimension)
    {
        String refDataItem = valueSet.getRefDataItemProperty();
        V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refDataItem);
        Integer colPos = null;
        //check if colPos has already been allocated
        ArrayList<String> seen = (ArrayList) env.mTabSelection.getPropertyValue("scope");
        if (seen != null)
        {
            int idx = seen.indexOf(v5DataItem.getNameProperty());
            if(-1 != idx)
            {
                colPos = XQEIntegerPool.getInteger(idx);

                ArrayList<String> getFromSeen = (ArrayList) env.mTabSelection.getPropertyValue("relationalCrossTab");
                if(null == getFromSeen)
                {
                   getFromSeen = new ArrayList<String>();
                   env.mTabSelection.setPropertyValue("relationalCrossTab", getFromSeen);
                }
                getFromSeen.add(v5DataItem.getNameProperty());
            }
        }

        if(null == colPos)
        {
            // A new column takes the tab selection's data item count taken before the copy is
            // added, e.g. 3 existing items give column position 3.
            colPos = XQEIntegerPool.getInteger(env.mTabSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM).length);
            V5DataItem tabDataItem = (V5DataItem) env.mFactory.deepCopyNode(v5DataItem);
            TabStreamUtil.addItemToListQuery(env, tabDataItem);
        }

        V5DataItemToLevelWrapper level = replaceV5DataItemExpressionToLevelWrapper(env, v5DataItem, dimension, refDataItem,
            v5DataItem.getDataType(), colPos);
        valueSet.setPropertyValue("scope", level);
        return level;
    }

    /**
     * @param env
     * @param dimension
     */
    protected Dimension ensureDimension(TabStreamUtil.WrapCommonObjects env, Dimension dimension)
    {
        if (dimension != null)
        {
            return dimension;
        }
        return TabStreamUtil.createDimensionWrapper(env.mCube);
    }

    /**
     * @param v5DataItem
     * @param dimension
     */
    protected V5DataItemToLevelWrapper replaceV5DataItemExpressionToLevelWrapper(TabStreamUtil.WrapCommonObjects env,  V5DataItem v5DataItem, Dimension dimension, String caption,
            IDataType dataType, Integer colPos)
    {
        // Level names are numbered by the dimension's current level count, so a dimension that
        // already has 2 levels names the new one TBlevel_2.
        int levelId = dimension.getLevelCount();
        String levelName = "TBlevel_" + levelId;
        // The column position is passed as a string and ties the level to a column of the tab
        // stream.
        V5DataItemToLevelWrapper levelwrapper = new V5DataItemToLevelWrapper(dimension, dimension.getCube()
                .getConnection(), levelName,  caption, dataType, Integer.toString(colPos));

        ((Hierarchy) dimension.getDefaultHierarchy()).addLevel(levelwrapper);
        levelwrapper.setProperty("ReturnRaw", Boolean.TRUE);

        V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        newNode.setIdentifier(levelwrapper.getV5UniqueName());
        newNode.setMetadata(levelwrapper);

        IXQEQueryNode v5MembersNode = env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
        // The bound identifier is wrapped in a members function node, and that node replaces the
        // data item's first child.
        newNode.insertParent(v5MembersNode);

        // This assumes the data item's expression is child 0; the original expression is discarded
        // from the data item.
        v5DataItem.exchangeChildNode(v5DataItem.getChild(0), v5MembersNode);

        return levelwrapper;
    }

    /**
     * @param env
     * @param v5DataItem
     */
    protected void setV5DataItemInValueSetToMeasure(TabStreamUtil.WrapCommonObjects env, V5DataItem v5DataItem)
    {
        // Items that need decomposing are marked "calculated", and all other measures are marked
        // "summarize".
        if (TabStreamUtil.needDecompose(env.mEnvironment, v5DataItem))
        {
            v5DataItem.setPropertyValue("wrapTo", "calculated");
        }
        else
        {
            v5DataItem.setPropertyValue("wrapTo", "summarize");
        }
    }

    /**
     * @param valueSet
     */
    protected void setFlagForGroupBodySort(V5ValueSet valueSet)
    {
        TreeSet<String> itemsInBodySort = new TreeSet<String>();
        TabStreamUtil.collectItemsInGroupBodySort(valueSet,
                itemsInBodySort);
        // A value set whose group bodies or sorts reference any items is marked "none" so it is
        // not wrapped later.
        if (!itemsInBodySort.isEmpty())
        {
            valueSet.setPropertyValue("wrapTo","none");
        }
    }

    /**
     * @param valueSet
     * @param refDataItem
     * @param newName
     */
    protected void updateGroupBodySort(V5ValueSet valueSet, String refDataItem, String newName)
    {
        // Only direct group-body and sort-item children are rewritten, and only references whose
        // name equals refDataItem exactly.
        IXQEQueryNode[] groupBodys = valueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
        for (IXQEQueryNode aBody : groupBodys)
        {
            V5GroupBody groupBody = (V5GroupBody) aBody;
            IXQEQueryNode[] refItems = groupBody
                    .getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
            for (IXQEQueryNode aItem : refItems)
            {
                V5DataItemRef ref = (V5DataItemRef) aItem;
                String refName = ref.getDataItemRefProperty();
                if (refDataItem.equals(refName))
                {
                    ref.setPropertyValue("refDataItem", newName);
                }
            }
        }

        IXQEQueryNode[] sorts = valueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
        for (IXQEQueryNode aSort : sorts)
        {
            String refName = ((V5SortItem)aSort).getRefDataItem();
            if (refDataItem.equals(refName))
            {
                aSort.setPropertyValue("refDataItem", newName);
            }
        }
    }
    protected boolean hasSiblingsNonFact(TabStreamUtil.WrapCommonObjects env, IXQEQueryNode edgeGroup)
    {
        // Looks at the other edge groups under the same parent; one non-OLAP, non-fact item is
        // enough to return true.
        IXQEQueryNode[] edgeGroups = edgeGroup.getParent().getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
        for (IXQEQueryNode child : edgeGroups)
        {
            if (child != edgeGroup)
            {
                V5ValueSet valueSet = (V5ValueSet)child.getFirstChildByType(V5NodeTypeEnum.VALUESET);
                String refDataItem = valueSet.getRefDataItemProperty();
                V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refDataItem);
                if (!v5DataItem.isOLAPConstruct() && !TabStreamUtil.isFactItem(v5DataItem))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // Both a tab stream definition and a CubeWrapper under the source's "needTabularStream"
        // property are required; either one missing yields false.
        Object tabDef = node.getPropertyValue("tabstreamDefinition");
        if (tabDef != null)
        {
            V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;

            V5Query v5Query = v5QRD.getV5Query();
            V5Source src = v5Query.getV5Source();
            Object cube = src.getPropertyValue("needTabularStream");
            status = cube instanceof CubeWrapper;
        }

        if (status)
        {
            traceNodeCondition(status, "need to wrap V5DataItems in an edge to levels of a hierarchy.", trace);
        }
        else {
            traceNodeCondition(status, "don't wrap edge in relatioanl crosstab to hierarchy.", trace);
        }

        return status;
    }
}
