package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DimensionType;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This is a base class for the actual QuerySet processing.
 *
 */
@SuppressWarnings("all")
public abstract class AbstractProcessor
{
    // Hierarchy/Dimension/Level prefixes.
    public static final String DIM_PRE = "TBdimension_";
    public static final String HIER_PRE = "TBhierarchy_";
    public static final String PREFIX_LEVELNAME = "TBlevel_";
    public static final String PREFIX_PROPNAME = "TBproperty_";
    public static final String PREFIX_MEASURENAME = "TBmeasure_";
    public static final String ALL_ROWS = "allRows";
    public static final String COLUMN = "column";
    public static final String NONE = "none";

    // Reference to the TabStreamWrapper parent object.
    protected TabStreamWrapper mParentWrapper = null;

    // Data structures with keeping Dimension
    protected ArrayList<CubeDimension> mCubeDimensions = new ArrayList<CubeDimension>();
    // Data structures with Measures
    protected ArrayList<CubeItem> mCubeMeasures = new ArrayList<CubeItem>();

    // The expression Locale
    protected Object mExprLocale = null;
    // The Model path
    protected Object mModelPath = null;

    // First Source in source list
    protected V5Source mOriginalV5Source = null;
    // Internal counter to create unique Tabular Data Items
    protected int mNextCubeItemId = 0;

    // Planning Environment
    protected PlanningEnvironment mEnvironment = null;
    // QuerySet Node Factory
    protected IXQENodeFactory mNodeFactory = null;

    /**
     * Process the QuerySet.
     * 
     * @param environment
     * @param nodeFactory
     * @param v5QuerySet
     * @param v5QRD
     * @param v5Query
     */
    public void process(
        PlanningEnvironment environment,
        IXQENodeFactory nodeFactory,
        V5QuerySet v5QuerySet,
        V5QueryResultDefinition v5QRD,
        V5Query v5Query)
    {
        // The environment and factory are held only for the duration of this call. Helpers that
        // use mNodeFactory, including createCubeItem, fail outside process().
        mEnvironment = environment;
        mNodeFactory = nodeFactory;

        // The steps run in a fixed order: sources, then the result definition, then the slicer,
        // then filters. Later steps can look up cube levels and measures built by earlier ones.
        initializeProcess(v5QuerySet);

        processSource(v5Query);

        processQRD(v5QRD, v5Query);

        processSlicer(v5Query);

        processFilters(v5QRD, v5Query);

        finalizeProcess();

        // These fields are cleared only on normal completion. If a step throws, they keep their
        // values.
        mEnvironment = null;
        mNodeFactory = null;
    }

    //
    // Abstract methods
    //

    /**
     * One-time processing called at the beginning of the process() operation
     */
    protected abstract void initializeProcess(V5QuerySet v5QuerySet);

    /**
     * Process the sources of the V5Query.
     */
    protected abstract void processSource(V5Query v5Query);

    /**
     * Process the V5QueryResultDefinition.
     */
    protected abstract void processQRD(V5QueryResultDefinition v5QRD, V5Query v5Query);

    /**
     * Process the slicer of the V5Query.
     */
    protected abstract void processSlicer(V5Query v5Query);

    /**
     * Process the filters in V5QueryResultDefinition and V5Query.
     */
    protected abstract void processFilters(V5QueryResultDefinition v5QRD, V5Query v5Query);

    /**
     * Extra method called at the end of the process() operation
     */
    protected abstract void finalizeProcess();

    /**
     * Abstract method to create the V5QuerySet
     * 
     * @param environment
     * @param querySets
     * @param packageName
     * @param saveAsProcess
     * @return
     */
    protected abstract V5QuerySet createV5QuerySet(
        PlanningEnvironment environment,
        List<IMetadata> querySets,
        String packageName,
        boolean saveAsProcess);

    /**
     * Creates a new CubeDimension item in mCubeDimensions
     * 
     * @param name
     * @return
     */
    protected CubeDimension createCubeDimension(String name)
    {
        CubeDimension aCubeDim = new CubeDimension();

        aCubeDim.mName = name;
        // The new dimension is appended to mCubeDimensions, whose size supplies later name
        // suffixes.
        mCubeDimensions.add(aCubeDim);

        return aCubeDim;
    }

    /**
     * Get metadata Level in dimension (if any)
     */
    public ILevel getWrapperLevel(IDimension dimension)
    {
        CubeDimension aDim = getCubeDimension(dimension, false);
        if (aDim != null && aDim.mLevels.size() > 0)
        {
            // The last level added to the dimension's flat level list is taken as its wrapper
            // level.
            return aDim.mLevels.get(aDim.mLevels.size() - 1).mDMRLevel;
        }
        return null;
    }

    /**
     * Get key data item (tabular expression) in level's key item set
     * 
     * @param level
     * @return aDataItem
     */
    protected CubeItem getCubeLevelKeyItem(ILevel level)
    {
        CubeLevel aCubeLevel = getHierarchyLevel(level, false);
        if (aCubeLevel != null)
        {
            // The first key item is returned. mergeKeyItems inserts its union item at index 0, so
            // after a merge this is the union.
            return aCubeLevel.mKeyItems.get(0);
        }

        return null;
    }

    /**
     * Find Tabular Level in which Key item has the specified V5DataItem expression.
     * 
     * @param expr
     * @return
     */
    protected CubeLevel getCubeLevelByKeyExpr(IXQEQueryNode expr)
    {
        // Key expressions are compared after stripping single-child wrappers of both listed types.
        // Measures strip only 101004, in getCubeMeasureByExpr.
        int[] types = new int[]{V5NodeTypeEnum.DATAITEM, V5NodeTypeEnum.EXPRESSION};
        for (CubeDimension aDim : mCubeDimensions)
        {
            for (CubeLevel aLevel : aDim.mLevels)
            {
                for (CubeItem aItem : aLevel.mKeyItems)
                {
                    if (isSameExpression(expr, aItem.mTabExpr, types))
                    {
                        return aLevel;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Check the input expressions for sameness while skipping single-child nodes of the given types
     * 
     * @param node1
     * @param node2
     * @param types
     * @return
     */
    protected boolean isSameExpression(IXQEQueryNode node1, IXQEQueryNode node2, int[] types)
    {
        if (node1 == node2)
        {
            return true;
        }

        // Wrapper nodes of the given types that hold exactly one child are peeled off both sides
        // before comparing. An expression therefore matches the same expression nested inside such
        // a wrapper.
        node1 = skipNodes(node1, types);
        node2 = skipNodes(node2, types);
        // After peeling, both sides may reach the same node instance, which short-circuits the
        // structural walk.
        if (node1 == node2)
        {
            return true;
        }

        if (isSameDefinition(node1, node2))
        {
            boolean bRt = true;
            IXQEQueryNode[] children1 = node1.getChildren();
            IXQEQueryNode[] children2 = node2.getChildren();
            int idx = 0;
            while (bRt && (idx < children1.length))
            {
                // The loop runs only over the first node's children; the two child counts are
                // already known to be equal because isSameDefinition compared them. The
                // post-increment advances idx after both arrays are indexed, and the loop stops at
                // the first mismatch.
                bRt = isSameExpression(children1[idx], children2[idx++], types);
            }

            return bRt;
        }

        return false;
    }

    /**
     * Check for sameness in a set of the node properties that are definitive in a given use case
     * 
     * @param node1
     * @param node2
     * @return
     */
    protected boolean isSameDefinition(IXQEQueryNode node1, IXQEQueryNode node2)
    {
        // Type, child count and syntax properties must all agree before any type-specific check
        // runs. The casts below rely on node2 having the same type as node1.
        if (node1.getType() == node2.getType() && node1.getNumberChildren() == node2.getNumberChildren() && ((XQEBaseQueryNode)node1).isSameSyntaxProperties(node2))
        {
            boolean bRt = true;
            String s1 = null;
            String s2 = null;

            switch (node1.getType())
            {
                case V5NodeTypeEnum.DATAITEM:
                    // Two nodes of this type match when their names are equal, or when both the
                    // aggregate and the rollup aggregate are equal even though the names differ. A
                    // getter returning null here would throw.
                    bRt = ((V5DataItem)node1).getNameProperty().equals(((V5DataItem)node2).getNameProperty()) ||
                        (((V5DataItem)node1).getAggregateProperty().equals(((V5DataItem)node2).getAggregateProperty()) &&
                        ((V5DataItem)node1).getRollupAggregateProperty().equals(((V5DataItem)node2).getRollupAggregateProperty()));
                    break;

                case V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP:
                    bRt = ((V5ComparisonExpression)node1).getOption() == ((V5ComparisonExpression)node2).getOption();
                    break;

                case V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP:
                    s1 = ((V5ValueExpression)node1).getNodeSubTypeName();
                    s2 = ((V5ValueExpression)node2).getNodeSubTypeName();
                    // Two null subtype names count as equal; a null name never equals a non-null
                    // one.
                    bRt = ((s1 == null && s2 == null) ||
                        (s1 != null && s2 != null && s1.equals(s2)));
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE:
                case V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN:
                    bRt = node1.isSameExpression(node2, false);
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:
                    // Reference identity is used, not equality: both nodes must point at the very
                    // same data item object.
                    bRt = ((V5BoundDataItemReference)node1).getRefDataItem() == ((V5BoundDataItemReference)node2).getRefDataItem();
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE:
                    bRt = ((V5BoundQueryItemReference)node1).getRefQueryItem() == ((V5BoundQueryItemReference)node2).getRefQueryItem();
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
                    s1 = ((V5BoundModelIdentifier)node1).getIdentifier();
                    s2 = ((V5BoundModelIdentifier)node2).getIdentifier();
                    // A null identifier on either side never matches, even when both sides are
                    // null.
                    bRt = s1 != null && s2 != null && s1.equals(s2);
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
                    s1 = ((V5BoundMemberUniqueName)node1).getExternalMemberUniqueName();
                    s2 = ((V5BoundMemberUniqueName)node2).getExternalMemberUniqueName();
                    bRt = s1 != null && s2 != null && s1.equals(s2);
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION:
                    bRt = ((V5AggregateFunction)node1).getPrefilter() == ((V5AggregateFunction)node2).getPrefilter() &&
                        ((V5AggregateFunction)node1).getDistinct() == ((V5AggregateFunction)node2).getDistinct();
                    break;
                default:
                    // Types with no case of their own only get the extra identifier check when
                    // they belong to category 201115. Otherwise the type, child count and syntax
                    // check above decides alone.
                    if (node1.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER))
                    {
                        s1 = ((V5BoundMultiPartIdentifier)node1).getIdentifier();
                        s2 = ((V5BoundMultiPartIdentifier)node2).getIdentifier();
                        bRt = s1 != null && s2 != null && s1.equals(s2);
                    }
                    break;
            }

            return bRt;
        }

        return false;
    }

    /**
     * Skip nodes with specified types in PForm tree until real expression is reached
     * 
     * @param expr
     * @param types
     * @return
     */
    protected IXQEQueryNode skipNodes(IXQEQueryNode expr, int[] types)
    {
        IXQEQueryNode realExpr = expr;
        // Only a node with exactly one child is unwrapped. A matching node with zero or several
        // children stops the walk, so the result may still be of one of the skipped types.
        while (realExpr.isOfTypes(types) && realExpr.getNumberChildren() == 1)
        {
            realExpr = realExpr.getChild(0);
        }

        return realExpr;
    }

    /**
     * Find a measure in CubeMeasures list with the specified name
     * 
     * @param measureName
     * @return
     */
    protected CubeItem getCubeMeasure(String measureName)
    {
        for (CubeItem aCubeItem : mCubeMeasures)
        {
            // mDMRMeasure must be set on every entry. createCubeMeasure sets it before returning,
            // and a null measureName would throw.
            if (measureName.equals(aCubeItem.mDMRMeasure.getName()))
            {
                return aCubeItem;
            }
        }

        return null;
    }

    /**
     * Find a measure in CubeMeasure list with the specified expresssion
     * 
     * @param expr
     * @return
     */
    protected CubeItem getCubeMeasureByExpr(IXQEQueryNode expr)
    {
        int[] types = new int[]{V5NodeTypeEnum.EXPRESSION};
        for (CubeItem aMeasure : mCubeMeasures)
        {
            if (isSameExpression(expr, aMeasure.mTabExpr, types))
            {
                return aMeasure;
            }
        }

        return null;
    }

    /**
     * This method create DMR Dimension,
     * Hierarchy, Level and expression,
     * returns DMR Level
     * 
     * @param name
     * @param tabExpr
     * @param dataType
     * @return
     */
    protected CubeLevel createCubeDimHierLevel(String name, V5DataItem tabExpr, IDataType dataType)
    {
        // The current dimension count becomes the numeric suffix. For example, with 2 dimensions
        // already present, the names are TBdimension_2, TBhierarchy_2 and TBlevel_2. Removing
        // dimensions from the list could later reuse a suffix.
        int lastDimIndex = mCubeDimensions.size();
        String levelName = PREFIX_LEVELNAME + lastDimIndex;
        if (name == null)
        {
            name = levelName;
        }
        CubeDimension cubeDim = createCubeDimension(DIM_PRE + lastDimIndex);
        cubeDim.mDMRDimension = new Dimension(DIM_PRE + lastDimIndex);
        cubeDim.mDMRDimension.setType(DimensionTypeEnum.REGULAR);
        cubeDim.mDMRDimension.setProperty("isManual", "true");
        cubeDim.mDMRDimension.setConnection(mParentWrapper.mCubeWrapper.getConnection());
        mParentWrapper.mCubeWrapper.addDimension(cubeDim.mDMRDimension);
        CubeHierarchy cubeHierarchy = cubeDim.createCubeHierarchy(HIER_PRE + lastDimIndex);
        cubeHierarchy.mDMRHierarchy = new Hierarchy(HIER_PRE + lastDimIndex);
        cubeHierarchy.mDMRHierarchy.setDimension(cubeDim.mDMRDimension);
        cubeHierarchy.mDMRHierarchy.setProperty("isManual", "true");
        cubeDim.mDMRDimension.addHierarchy(cubeHierarchy.mDMRHierarchy);
        cubeDim.mDMRDimension.setDefaultHierarchy(cubeHierarchy.mDMRHierarchy);

        // Level 0 of the new hierarchy is taken as already existing and becomes the holder of the
        // "all" member. The new data level is appended after it.
        Level level = (Level)cubeHierarchy.mDMRHierarchy.getLevel(0);
        level.setProperty("isManual", "true");
        Member allMember = new Member("all");
        allMember.setUniqueName(UniqueNameGenerator.appendUniqueName(cubeHierarchy.mDMRHierarchy.getUniqueName(), "all"));
        level.addMember(allMember, allMember);
        level.addChildMetadataObject(allMember);
        // The "all" member becomes the hierarchy default, so a query that does not mention this
        // dimension is not restricted by it.
        cubeHierarchy.mDMRHierarchy.setDefaultMember(allMember);

        // The level is registered both in the dimension's flat list and in the hierarchy's list.
        // Lookups by metadata search the hierarchy list, while getWrapperLevel reads the dimension
        // list.
        CubeLevel cubeLevel = cubeDim.createCubeLevel(levelName);
        cubeHierarchy.mLevels.add(cubeLevel);
        cubeLevel.mDMRLevel = new V5DataItemToLevelWrapper(cubeDim.mDMRDimension, mParentWrapper.mCubeWrapper.getConnection(), levelName, name, dataType, Integer.toString(lastDimIndex));
        cubeHierarchy.mDMRHierarchy.addLevel(cubeLevel.mDMRLevel);
        CubeItem cubeItem = createCubeItem(name, tabExpr, tabExpr.getAggregateProperty(), tabExpr.getRollupAggregateProperty(), cubeLevel);
        // The level's binary expression is the deep copy stored in the cube item, not the caller's
        // tabExpr.
        cubeLevel.mDMRLevel.setBinaryExpression(cubeItem.mTabExpr);
        cubeLevel.mKeyItems.add(cubeItem);
        cubeLevel.setContextDependent(tabExpr);
        return cubeLevel;
    }

    /**
     * This method adds the item as a key item to the level bound by its metadata expression
     * 
     * @param item
     * @return
     */
    protected CubeLevel createCubeDimHierLevel(V5DataItem item)
    {
        CubeLevel level = null;
        IDataType dataType = item.getDataType();
        // Only items whose data type has the metadata subtype are bound to a level. For any other
        // item this returns null and nothing is created.
        if (dataType != null && dataType.getSubType() == DataSubType.METADATATYPE)
        {
            int[] types = new int[]{V5NodeTypeEnum.DATAITEM, V5NodeTypeEnum.EXPRESSION};
            IXQEQueryNode exp = skipNodes(item, types);
            // The cast is guarded by category 201029. When the unwrapped expression lacks it,
            // level stays null and nothing is added.
            if (exp.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA))
                level = getOrCreateCubeLevelInContext((V5BoundToMetadata)exp, true);
            if (level != null)
            {
                CubeItem cubeItem = createCubeItem(item.getNameProperty(), item, item.getAggregateProperty(), item.getRollupAggregateProperty(), level);
                level.mKeyItems.add(cubeItem);
                // Each added key item overwrites the level's binary expression, so the most
                // recently added item's expression wins.
                level.mDMRLevel.setBinaryExpression(cubeItem.mTabExpr);
            }
        }
        return level;
    }

    void addCustomProperty(V5DataItem property, CubeLevel level)
    {
        level.addCustomProperty(property);
    }

    /**
     * Walk up the metadata parents until an object of the given type is reached
     */
    IMetadata getParentMetadata(IMetadata md, IDataType type)
    {
        // Walks level to hierarchy to dimension to cube until the requested type is reached. Any
        // other data type, or a null parent, ends the walk with null. Types are compared by
        // identity.
        while (md != null && md.getDataType() != type)
        {
            if (md.getDataType() == LevelType.LEVELTYPE)
            {
                md = ((ILevel)md).getHierarchy();
            }
            else if (md.getDataType() == HierarchyType.HIERARCHYTYPE)
            {
                md = ((IHierarchy)md).getDimension();
            }
            else if (md.getDataType() == DimensionType.DIMENSIONTYPE)
            {
                md = ((IDimension)md).getCube();
            }
            else
            {
                md = null;
            }
        }
        return md;
    }

    /**
     * Retrieve or create cube level according to metadata identifier of V5BoundToMetadata expression
     * 
     * @param expBM
     * @param bCreate
     * @return
     */
    protected CubeLevel getOrCreateCubeLevelInContext(V5BoundToMetadata expBM, boolean bCreate)
    {
        IMetadata md = expBM.getMetadata();
        // Metadata that is not below a level, or is above one, yields null and no cube level.
        ILevel levelOrg = (ILevel)getParentMetadata(md, LevelType.LEVELTYPE);
        CubeLevel level = null;

        if (levelOrg != null)
        {
            level = getHierarchyLevel(levelOrg, bCreate);
        }

        return level;
    }

    //
    // Current implementation of a pool containing different metadata structures
    // used to store the information about objects contained in DMR Dimension/Hierarchy
    //

    /**
     * Find a dimension wrapper by metadata dimension. If bCreate is true,
     * the method will create a new dimension wrapper if no existing one is found.
     * 
     * @param dim
     * @param bCreate
     * @return
     */
    protected CubeDimension getCubeDimension(IDimension dim, boolean bCreate)
    {
        String name = dim.getName();
        for (CubeDimension current : mCubeDimensions)
        {
            // Dimensions are matched by name only. Two different metadata dimensions with the same
            // name share one wrapper.
            if (current.mName.equals(name))
            {
                return current;
            }
        }

        CubeDimension aCubeDim = null;
        // When not creating, a missing dimension yields null, and callers up the chain return null
        // too.
        if (bCreate)
        {
            aCubeDim = new CubeDimension();
            aCubeDim.mName = name;
            mCubeDimensions.add(aCubeDim);
            aCubeDim.mDMRDimension = new Dimension(name);
            aCubeDim.mDMRDimension.setType(DimensionTypeEnum.REGULAR);
            aCubeDim.mDMRDimension.setProperty("isManual", "true");
            aCubeDim.mDMRDimension.setConnection(mParentWrapper.mCubeWrapper.getConnection());
            mParentWrapper.mCubeWrapper.addDimension(aCubeDim.mDMRDimension);
        }

        return aCubeDim;
    }

    /**
     * Find a hierarchy wrapper by metadata hierarchy. If bCreate is true,
     * the method will create a new hierarchy wrapper if no existing one is found.
     * 
     * @param hierarchy
     * @param bCreate
     * @return
     */
    protected CubeHierarchy getDimensionHierarchy(IHierarchy hierarchy, boolean bCreate)
    {
        IDimension dimOrg = hierarchy.getDimension();
        // Passing bCreate down means a lookup for a missing hierarchy can also create its missing
        // dimension.
        CubeDimension dim = getCubeDimension(dimOrg, bCreate);
        if (dim == null)
        {
            return null;
        }

        String name = hierarchy.getName();
        for (CubeHierarchy current : dim.mHierarchies)
        {
            if (current.mName.equals(name))
            {
                return current;
            }
        }

        CubeHierarchy aDimHierarchy = null;
        if (bCreate)
        {
            aDimHierarchy = new CubeHierarchy();
            aDimHierarchy.mName = name;
            aDimHierarchy.mParentDimension = dim;
            dim.mHierarchies.add(aDimHierarchy);
            
            aDimHierarchy.mDMRHierarchy = new Hierarchy(name);
            aDimHierarchy.mDMRHierarchy.setDimension(dim.mDMRDimension);
            aDimHierarchy.mDMRHierarchy.setProperty("isManual", "true");
            dim.mDMRDimension.addHierarchy(aDimHierarchy.mDMRHierarchy);
            // Each newly created hierarchy replaces the dimension's default hierarchy, so the last
            // one created is the default.
            dim.mDMRDimension.setDefaultHierarchy(aDimHierarchy.mDMRHierarchy);
            
            // Add default Level
            Level level = (Level)aDimHierarchy.mDMRHierarchy.getLevel(0);
            level.setProperty("isManual", "true");
            Member allMember = new Member("all");
            allMember.setUniqueName(UniqueNameGenerator.appendUniqueName(aDimHierarchy.mDMRHierarchy.getUniqueName(), "all"));
            level.addMember(allMember, allMember);
            level.addChildMetadataObject(allMember);
            aDimHierarchy.mDMRHierarchy.setDefaultMember(allMember);
        }

        return aDimHierarchy;
    }

    /**
     * Find a hierarchy level wrapper by metadata level. If bCreate is true,
     * the method will create a new level wrapper if no existing one is found.
     * 
     * @param level
     * @param bCreate
     * @return
     */
    protected CubeLevel getHierarchyLevel(ILevel level, boolean bCreate)
    {
        IHierarchy hierarchyOrg = level.getHierarchy();
        CubeHierarchy hierarchy = getDimensionHierarchy(hierarchyOrg, bCreate);
        if (hierarchy == null)
        {
            return null;
        }

        String name = level.getName();
        for (CubeLevel current : hierarchy.mLevels)
        {
            if (current.mName.equals(name))
            {
                return current;
            }
        }

        CubeLevel aHierarchyLevel = null;
        if (bCreate)
        {
            aHierarchyLevel = new CubeLevel();
            aHierarchyLevel.mName = name;
            aHierarchyLevel.mParentDimension = hierarchy.mParentDimension;
            hierarchy.mLevels.add(aHierarchyLevel);
            // Like createCubeLevel, the level is added to both the hierarchy list and the parent
            // dimension's flat list.
            hierarchy.mParentDimension.mLevels.add(aHierarchyLevel);
            // The level name is passed in for several wrapper arguments, and the data type is
            // LevelType.LEVELTYPE rather than a value type.
            aHierarchyLevel.mDMRLevel = new V5DataItemToLevelWrapper(
                aHierarchyLevel.mParentDimension.mDMRDimension,
                mParentWrapper.mCubeWrapper.getConnection(),
                name,
                name,
                LevelType.LEVELTYPE,
                name);

            hierarchy.mDMRHierarchy.addLevel(aHierarchyLevel.mDMRLevel);
        }

        return aHierarchyLevel;
    }

    //
    // These are creators for CubeItem and CubeLevel items
    //

    /**
     * Create the CubeItem structure for the CubeLevel according to input attributes
     * 
     * @param name
     * @param tabExpr
     * @param aggr
     * @param rollUp
     * @param cubeLevel
     * @return
     */
    protected CubeItem createCubeItem(String name, IXQEQueryNode tabExpr, String aggr, String rollUp, CubeLevel cubeLevel)
    {
        CubeItem cubeItem = new CubeItem();

        // Ids come from a per-processor counter that only increases, so ids are unique within this
        // processor instance but never reset.
        cubeItem.mId = XQEIntegerPool.getInteger(mNextCubeItemId++);
        cubeItem.mParentLevel = cubeLevel;
        cubeItem.mName = name;
        // A non-data-item expression is wrapped in a new data item named after the cube item. In
        // both branches the stored expression is a deep copy, so later edits to the caller's tree
        // do not leak in.
        if (tabExpr.getType() != V5NodeTypeEnum.DATAITEM)
        {
            cubeItem.mTabExpr = mNodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            cubeItem.mTabExpr.addChild(mNodeFactory.deepCopyNode(tabExpr));
            ((V5DataItem)cubeItem.mTabExpr).setNameProperty(name);
        }
        else
        {
            cubeItem.mTabExpr = mNodeFactory.deepCopyNode(tabExpr);
        }

        cubeItem.mAggr = aggr;
        cubeItem.mRollUpAggr = rollUp;

        return cubeItem;
    }

    /**
     * Create the CubeItem structure representing a measure (cube expression)
     * and add it to the "Measures" DMRDimension
     * 
     * @param name
     * @param tabExpr
     * @param aggr
     * @param rollUp
     * @param dataType
     */
    protected CubeItem createCubeMeasure(String name, IXQEQueryNode tabExpr, String aggr, String rollUp, IDataType dataType)
    {
        int lastMeasureIndex = mCubeMeasures.size();
        String measureName = PREFIX_MEASURENAME + lastMeasureIndex;

        if (name == null)
        {
            name = measureName;
        }

        CubeItem cubeItem = createCubeItem(name, tabExpr, aggr, rollUp, null);
        mCubeMeasures.add(cubeItem);
        // aggr and rollUp must be non-null here, or equals throws. "none" becomes "calculated" on
        // the cube item, and on its expression too when that is a data item.
        if (aggr.equals("none"))
        {
            cubeItem.mAggr = "calculated";
            if (cubeItem.mTabExpr.getType() == V5NodeTypeEnum.DATAITEM)
            {
                ((V5DataItem)cubeItem.mTabExpr).setAggregateProperty("calculated");
            }
        }
        if (rollUp.equals("none"))
        {
            cubeItem.mRollUpAggr = "calculated";
            if (cubeItem.mTabExpr.getType() == V5NodeTypeEnum.DATAITEM)
            {
                ((V5DataItem)cubeItem.mTabExpr).setRollupAggregateProperty("calculated");
            }
        }

        Dimension measuresDim = mParentWrapper.mCubeWrapper.createAndReturnMeasuresDimension();
        // The measure wrapper is built from the original rollUp argument, not the possibly
        // rewritten "calculated" value.
        cubeItem.mDMRMeasure = new V5DataItemToMeasureWrapper(this, measuresDim, mParentWrapper.mCubeWrapper.getConnection(), measureName, name, dataType, rollUp);
        cubeItem.mDMRMeasure.setBinaryExpression(cubeItem.mTabExpr);
        cubeItem.mDMRMeasure.setParentMetadataObject(measuresDim);
        Hierarchy measuresHier = (Hierarchy)measuresDim.getDefaultHierarchy();
        Level measuresLevel = (Level)measuresHier.getLevels().get(0);
        measuresLevel.addMember(cubeItem.mDMRMeasure, null);
        // Each new measure becomes the default member of the measures hierarchy, so the last one
        // created wins.
        measuresHier.setDefaultMember(cubeItem.mDMRMeasure);
        measuresDim.addChildMetadataObject(cubeItem.mDMRMeasure);

        return cubeItem;
    }

    /**
     * Replace V5DataItem expression with bound expression to the proper DMRLevel
     * 
     * @param oldNode
     * @param cubeLevel
     */
    protected void replaceV5DataItemExprWithLevelWrapper(IXQEQueryNode oldNode, CubeLevel cubeLevel)
    {
        V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)mNodeFactory.<IXQEQueryNode> createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        newNode.setIdentifier(cubeLevel.mDMRLevel.getV5UniqueName());
        newNode.setMetadata(cubeLevel.mDMRLevel);

        // Wrap the level reference in a members node
        IXQEQueryNode v5MembersNode = mNodeFactory.<IXQEQueryNode> createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
        // The level identifier is placed under a new parent node before the exchange, so the old
        // node is replaced by that parent along with its child.
        newNode.insertParent(v5MembersNode);

        oldNode.exchange(v5MembersNode);
    }

    /**
     * Replace V5DataItem expression with bound expression to the proper DMRMeasure
     * 
     * @param oldNode
     * @param measureItem
     */
    protected void replaceV5DataItemExprWithMeasureWrapper(IXQEQueryNode oldNode, CubeItem measureItem)
    {
        V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)mNodeFactory.<IXQEQueryNode> createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        newNode.setIdentifier(measureItem.mDMRMeasure.getV5UniqueName());
        newNode.setMetadata(measureItem.mDMRMeasure);

        // Unlike the level case, the measure identifier replaces the old node directly, with no
        // wrapping parent.
        oldNode.exchange(newNode);
    }

    /**
     * Create a result definition for the query in the query set and return its group body node
     * 
     * @param nodeFactory
     * @param querySet
     * @param queryName
     * @return
     */
    protected IXQEQueryNode createV5GroupBody(XQENodeFactory nodeFactory, V5QuerySet querySet, String queryName)
    {
        IXQEQueryNode qrd = nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // The result definition is attached to the query set before it is filled. Its name and
        // refQuery both use queryName.
        querySet.addChild(qrd);
        qrd.setPropertyValue("name", queryName);
        qrd.setPropertyValue("refQuery", queryName);
        qrd.setPropertyValue("transferMembers", true);

        IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        edge.setPropertyValue("name", queryName);
        qrd.addChild(edge);

        IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        edge.addChild(edgeGroup);

        V5ValueSet valueSet = (V5ValueSet)nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.setNameProperty(queryName);
        edgeGroup.addChild(valueSet);

        IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        groupBody.setPropertyValue("name", queryName);
        valueSet.addChild(groupBody);

        return groupBody;
    }

    //
    // Internal structs
    //

    /**
     * Internal structure keeping the DMR wrapper for Dimension and other contextual information
     */
    protected class CubeDimension
    {
        protected ArrayList<CubeHierarchy> mHierarchies = new ArrayList<CubeHierarchy>();
        protected ArrayList<CubeLevel> mLevels = new ArrayList<CubeLevel>();
        protected String mName;
        protected Dimension mDMRDimension = null;

        protected CubeLevel createCubeLevel(String levelName)
        {
            CubeLevel cubeLevel = new CubeLevel();
            cubeLevel.mName = levelName;
            cubeLevel.mParentDimension = this;
            mLevels.add(cubeLevel);

            return cubeLevel;
        }

        protected CubeHierarchy createCubeHierarchy(String hierarchyName)
        {
            CubeHierarchy cubeHierarchy = new CubeHierarchy();
            cubeHierarchy.mName = hierarchyName;
            // Unlike getDimensionHierarchy, this does not set mParentDimension; callers that need
            // it must set it themselves.
            mHierarchies.add(cubeHierarchy);

            return cubeHierarchy;
        }
    }

    /**
     * Internal structure keeping the DMR wrapper for Hierarchy and other contextual information
     */
    protected class CubeHierarchy
    {
        protected CubeDimension mParentDimension;
        protected ArrayList<CubeLevel> mLevels = new ArrayList<CubeLevel>();
        protected String mName;
        protected Hierarchy mDMRHierarchy;
    }

    /**
     * Internal stucture keeping the DMR wrapper for DMRLevel and other contextual information.
     * It also keeps the list of V5DataItem expression used as tabular expression in this Level
     */
    protected class CubeLevel
    {
        protected CubeDimension mParentDimension;
        protected ArrayList<CubeHierarchy> mUsedInHierarchies = new ArrayList<CubeHierarchy>();
        protected String mName;
        protected ArrayList<CubeItem> mKeyItems = new ArrayList<CubeItem>();
        V5DataItemToLevelWrapper mDMRLevel;
        private ArrayList<V5DataItem> mCustomProperties;
        
        private boolean mContextDependent = false;
        
        
        public boolean isContextDependent(){
        	return mContextDependent;
        }
        
        protected void setContextDependent(IXQEQueryNode expr){
        	// the level is context dependent if the expression tree contains nodes of this type
        	mContextDependent = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false).length != 0;
        }
        
        void addCustomProperty(V5DataItem property)
        {
            if (mCustomProperties == null)
            {
                mCustomProperties = new ArrayList<V5DataItem>();
            }
            mCustomProperties.add(property);
        }

        V5DataItem getCustomProperty(int idx)
        {
            // Indexes beyond the list, or a level with no custom properties, return null instead
            // of throwing.
            if (mCustomProperties != null && idx < mCustomProperties.size())
            {
                return mCustomProperties.get(idx);
            }
            else
            {
                return null;
            }
        }

        /**
         * aux method to discover non-trivial expression tree with member unique names and re-wrap as union of sets of such members
         */
        void mergeKeyItems()
        {
        	// Nothing is merged unless there are at least two key items.
        	if(mKeyItems.size()<=1)
        		return;
        	   
	        IXQEQueryNode union = mNodeFactory.<IXQEQueryNode> createNode(V5ExpNodeTypeEnum.V5_EXP_UNION_FCN);
            for(CubeItem item : mKeyItems){
        		// Each key item's expression is expected to be a wrapper whose first child is the
        		// real expression. Only children of type 201117 are collected, each in its own set
        		// under the union.
        		IXQEQueryNode exp = item.mTabExpr.getChild(0);
        		if (exp.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME){
        			IXQEQueryNode set = mNodeFactory.<IXQEQueryNode> createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
        			// The child node itself is added under the new set, not a copy; createCubeItem
        			// deep-copies the union afterwards.
        			set.addChild(exp);
                    union.addChild(set);
        		}
        	}
            
            // A union with fewer than two member sets is not worth merging, so the key items stay
            // unchanged.
            if (union.getNumberChildren()<=1)
            	return;
	        // Aggregate and rollup are null on the merged item. It is inserted at index 0 so that
	        // getCubeLevelKeyItem returns it.
	        CubeItem cubeItem = createCubeItem( mKeyItems.get(0).mName, union, null, null, mKeyItems.get(0).mParentLevel);        	            
            mKeyItems.add(0, cubeItem);            
        }
    }

    /**
     * Internal structure keeping the tabular expression properties and the back-reference to the parent Level
     */
    protected class CubeItem
    {
        protected Integer mId = null;
        protected CubeLevel mParentLevel = null;
        protected String mName; // name from property
        protected IXQEQueryNode mTabExpr; // tabular expression
        protected String mAggr; // aggregate from property
        protected String mRollUpAggr; // rollup aggregate from property
        protected V5DataItemToMeasureWrapper mDMRMeasure = null;
    }
}
