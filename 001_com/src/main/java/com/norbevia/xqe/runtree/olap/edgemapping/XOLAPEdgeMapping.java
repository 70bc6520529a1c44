/*
 * Reshapes one edge (axis) of a cube result according to row and column mapping rules. During
 * planning, `capture` reads an edgeMapping XML element into a tree rooted at a row cycle, and the
 * node's state can be persisted and restored. At execution the node wraps the cube result in an
 * `EdgeMappingResultSet`: axes other than this edge pass through unchanged, and this edge gets an
 * `OLAPEdgeMappingIterator` that maps each source tuple through its own copy of the rule tree.
 * While iterating, the iterator can insert crosstab spacer tuples around spans of output and run
 * an ancestor query when member parents are not available on the source tuples. It can also
 * correct member unique names of rule descriptors with a missing-member validation query. The edge
 * ordinal must be set, and the root row cycle created, before execution or row capture use them.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXStatement;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXParserUtility;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.decoration.DecorationResultSet;
import com.norbevia.xqe.runtree.olap.decoration.OLAPDecorationAxisIterator;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerCoordinates;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.InsertCrosstabSpacer;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.runtree.olap.querytemplates.AncestorQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.MissingMemberValidateQuery;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class supports the OLAPEdgeMapping node, which represents model object(s) -> crosstab mappings for an
 * edge.
 */
public class XOLAPEdgeMapping extends XOLAPEdgeDecoration
{

    /**
     * Attribute names used as keys when persisting and restoring this node's scalar state;
     * `edgeOrdinal` is also the attribute `capture` requires on the input element, so both paths
     * depend on the same spelling.
     */
    private static final String ATTRIBUTE_EDGE_ORDINAL = "edgeOrdinal"; //$NON-NLS-1$
    private static final String ATTRIBUTE_CUBE = "cube"; //$NON-NLS-1$
    private static final String ATTRIBUTE_MUN_DESCRIPTOR_FIXED = "stMUNDescriptorsFixed"; //$NON-NLS-1$
    private static final String ATTRIBUTE_COG_MDX_GROUPS_REMOVED = "cogMDXGroupsRemoved"; //$NON-NLS-1$
    private static final String ATTRIBUTE_EDGE_HAS_MDX_NON_EMPTY = "edgeHasMDXNonEmpty"; //$NON-NLS-1$
    private static final String ATTRIBUTE_IS_LIST_REPORT = "isListReport"; //$NON-NLS-1$

    /**
     * Element property names written as the `pname` of persisted object-valued state and matched
     * again in `restoreElementProperty`; persist and restore must use the same string for each
     * property or the value is handed to the superclass on restore.
     */
    private static final String ELEMENT_ROOT_ROW_CYCYLE = "rootRowCycle"; //$NON-NLS-1$
    private static final String ELEMENT_ANCESTOR_QUERY = "ancestorQuery"; //$NON-NLS-1$
    private static final String ELEMENT_MISSING_MEMBER_QUERY = "missingMemberQuery"; //$NON-NLS-1$
    private static final String ELEMENT_MUN_DESCRIPTOR_LIST = "munDescriptorList"; //$NON-NLS-1$
    private static final String ELEMENT_EDGE_LEVEL_INFO = "edgeLevelInfo"; //$NON-NLS-1$
    private static final String ELEMENT_V5_HIERARCHIES = "v5Hierarchies"; //$NON-NLS-1$

    /**
     * Separator placed between the parts of the diagnostic messages built in `nextImpl` and
     * `nextTuple`, for example between an exception class name and its message.
     */
    private static final String DELIMITER = " - "; //$NON-NLS-1$
    private final boolean extendedCheckSum = false;

    private static final long serialVersionUID = -2440076583505987303L;

    public static final int INITIAL_ARRAY_CAPACITY = 2;

    /**
     * Sentinel for an edge ordinal that has not been set; `getEdgeOrdinal` throws while the field
     * still holds it, so a real ordinal can never be -1.
     */
    public static final int UNKNOWN_INT_VALUE = -1;

    public static final String MISSINGMEMBERVALIDATEQUERYREQUIRED = "missingMemberValidateQueryRequired"; //$NON-NLS-1$

    /**
     * Set by `capture`, `setEdgeOrdinal` or attribute restore; until then it holds the sentinel
     * and every path that reads it through `getEdgeOrdinal` fails.
     */
    private int edgeOrdinal = UNKNOWN_INT_VALUE;

    /**
     * Root of the mapping rule tree, created once by `createRootRowCycle`. All captured rows are
     * added to it. Each iterator works on an exact copy, so mapping state such as rendered columns
     * never touches this tree.
     */
    private OLAPRowCycle rootRowCycle = null;
    private ICube cube = null;

    /**
     * Cached interface id of the cube's data source, filled lazily by `getInterfaceId`;
     * `createAncestorsMap` calls that getter first so its direct reads of this field see the
     * filled value.
     */
    String interfaceId = null;

    private XMdx ancestorQuery = null; // returns the ancestors of members that are missing from the edge

    XMdx missingMemberQuery = null; // validates the MUNs of member descriptors that could not be used

    /**
     * Null means the descriptors have not been collected yet.
     * `isMissingMemberValidateQueryRequired` fills it once. The iterator constructor builds its
     * own descriptor list only when this list is non-null, and `fixMUNDescriptors` updates
     * matching entries in place.
     */
    private List<EdgeMappingRules.MemberDescriptor> munDescriptorList = null; // all member descriptors of the
                                                                               // root row cycle

    private boolean stMUNDescriptorsFixed = false;

    /**
     * Level information for the edge; the iterator's `getLowestProjectedLevel` dereferences it, so
     * it must be set before that call.
     */
    private MDXLevelInfo edgeLevelInfo = null;

    /**
     * Hierarchies recorded for the edge; the iterator constructor takes its size, so it must be
     * non-null before any iterator is created.
     */
    private Set<IHierarchy> v5Hierarchies = null;

    private boolean cogMDXGroupsRemoved = false;

    /**
     * Provider ids for which `createAncestorsMap` swaps the ancestor query for a planned subquery
     * copy before running it.
     */
    private static final String[] LOLAP_ANCESTORSQUERY_PROVIDERS = { "BW", "DO", "EB" };

    /**
     * Persisted and restored with the node's attributes and otherwise only stored and returned
     * through `hasEdegeMDXNonEmpty` and its setter.
     */
    private boolean edgeHasMDXNonEmpty = false;

    /**
     * Stored, persisted and restored only; nothing in this class branches on it.
     */
    private boolean isListReport = false;

    /**
     * @return Returns the isListReport.
     */
    public boolean isListReport()
    {
        return isListReport;
    }

    /**
     * @param value The isListReport to set.
     */
    public void setListReport(boolean value)
    {
        this.isListReport = value;
    }

    /**
     * Return true if the provider is BW, DO or EB.
     * 
     * Used to check whether to create a V5 subquery for the ancestor query.
     * 
     * @param providerId The provider ID to check.
     * @return True if provideID is one of (BW, DO, EB), false otherwise.
     */
    public static boolean isLolapAncestorQueryProviders(String providerId)
    {
        // Exact, case-sensitive comparison against each listed id; a null `providerId` gives false
        // because `equals` is called on the constant, not on the argument.
        for (String currProvideId : LOLAP_ANCESTORSQUERY_PROVIDERS)
        {
            if (currProvideId.equals(providerId))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XOLAPEDGEMAPPING;
    }

    public boolean areCogMDXGroupRemoved()
    {
        return cogMDXGroupsRemoved;
    }

    public void setCogMDXGroupRemoved(boolean aCogMDXGroupRemoved)
    {
        cogMDXGroupsRemoved = aCogMDXGroupRemoved;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#setEdgeOrdinal(int)
     */
    @Override
    public void setEdgeOrdinal(int anEdgeOrdinal)
    {
        edgeOrdinal = anEdgeOrdinal;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#getEdgeOrdinal()
     */
    @Override
    public int getEdgeOrdinal()
    {
        // Failing fast here means `getCacheHints`, checksum building and axis routing in the
        // result set can never act on the -1 sentinel as if it were an axis number.
        if (edgeOrdinal == UNKNOWN_INT_VALUE)
        {
            throw new IllegalStateException();
        }
        return edgeOrdinal;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The edge ordinal is mandatory; without it capture stops with `IllegalStateException`
        // before any child element is read or the root row cycle is created.
        Attribute attribute = inputNode.attribute(ATTRIBUTE_EDGE_ORDINAL);
        if (attribute == null)
        {
            throw new IllegalStateException();
        }
        // Parsed as a decimal integer, so non-numeric text throws `NumberFormatException`; the
        // boxed value is unboxed when passed to `setEdgeOrdinal` and later to each row's
        // `capture`.
        Integer anEdgeOrdinal = new Integer(attribute.getStringValue());
        setEdgeOrdinal(anEdgeOrdinal);
        attribute = inputNode.attribute("edgeName"); //$NON-NLS-1$
        if (attribute != null)
        {
            setEdgeName(attribute.getStringValue());
        }
        attribute = inputNode.attribute("id"); //$NON-NLS-1$
        if (attribute != null)
        {
            // Node ids are parsed from the id attribute and taken from the shared integer pool
            // rather than boxed anew.
            setNodeId(XQEIntegerPool.getInteger(Integer.parseInt(attribute.getValue())));
        }

        // loop over the elements under <edgeMapping>
        List<Element> childList = inputNode.elements();
        // Children are visited in document order, which is also the order in which rows are
        // appended to the root row cycle.
        ListIterator<Element> listIterator = childList.listIterator();

        XQENodeFactory nodeFactory = env.getNodeFactory();

        AbstractOLAPEdgeElement row = null;

        EdgeElementFactory edgeElementFactory = env.getEdgeElementFactory();

        // Must run before the loop because `addRow` delegates to the root row cycle; when a root
        // cycle already exists the call leaves it unchanged.
        createRootRowCycle(env);

        while (listIterator.hasNext())
        {

            Element anElement = listIterator.next();

            String elementName = anElement.getName();

            // Each child is first offered to the edge element factory. Names it does not know fall
            // back to the general node factory, and a name neither factory knows is skipped
            // without error.
            row = edgeElementFactory.createEdgeElementByName(elementName);

            if (row != null)
            {

                // Columns may only appear inside rows; a column directly under the edge mapping
                // aborts capture.
                if (row.isColumn())
                {

                    // only rows are allowed directly under the edge mapping
                    throw new IllegalStateException();
                }

                // The row captures its own subtree and receives this edge's ordinal before it is
                // attached to the root cycle.
                row.capture(env, anElement, anEdgeOrdinal);

                // Rows are appended with the capture flag set, the same flag the root cycle
                // receives from any later caller of `addRow`.
                addRow((AbstractOLAPRow)row, true);

            }
            else
            {
                // Non-row children become ordinary child nodes of this decoration, so `dump` and
                // `getChild` traverse them after the row cycle.
                XNode xNode = (XNode)nodeFactory.createNodeByName(anElement.getName());
                if (xNode != null)
                {
                    xNode.capture(env, anElement);
                    addChild(xNode);
                }
            }

        }
    }

    @Override
    public void dump(XQETrace trace, boolean includeRuntimeSpecifics)
    {

        // Without runtime specifics the element is opened with -1 instead of the node id, so the
        // dump does not depend on ids assigned at run time.
        Integer nodeID = -1;
        if (includeRuntimeSpecifics)
        {
            nodeID = getId();
        }
        trace.beginElement(getNodeTypeName(), nodeID);

        // dump properties
        dumpExtraInfo(trace, includeRuntimeSpecifics);

        // dump sub-elements

        if (rootRowCycle != null)
        {
            // Dump order is attributes, then the row cycle, then the ancestor query wrapped in its
            // own element, then ordinary children; the missing-member query is not dumped here.
            rootRowCycle.dump(trace);
        }

        if (getAncestorQuery() != null)
        {
            trace.beginElement(ELEMENT_ANCESTOR_QUERY);
            getAncestorQuery().dump(trace);
            trace.endElement();
        }

        for (int i = 0; i < getNumberChildren(); i++)
        {
            (getChild(i)).dump(trace, includeRuntimeSpecifics);
        }

        trace.endElement();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {

        super.dumpExtraInfo(trace, includeRuntimeSpecifics);

        if (getEdgeName() != null)
        {
            trace.attribute("edgeName", getEdgeName()); //$NON-NLS-1$
        }
        if (getCube() != null)
        {
            trace.attribute(ATTRIBUTE_CUBE, getCube().getName());
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.XQEQueryNode#getCacheHints()
     */
    @Override
    protected CacheHints getCacheHints()
    {
        // Only this edge's axis is cached and no cells; the call goes through `getEdgeOrdinal`, so
        // cache hints cannot be built before the ordinal is set.
        return CacheHints.cacheOneAxisNoCells(getEdgeOrdinal());
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#executeImpl(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.resultset.interfaces.ICubeResultSet)
     */
    @Override
    protected DecorationResultSet executeImpl(XDataContext context, ICubeResultSet cubeResult)
    {
        // Every execution creates a new result set bound to this node; being an inner class, it
        // reads the node's row cycle and queries through `XOLAPEdgeMapping.this`.
        return new EdgeMappingResultSet(context, cubeResult, this);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#isDecorationNode()
     */
    @Override
    public boolean isDecorationNode()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#release()
     */
    @Override
    public void release()
    {
        super.release();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.XQEQueryNode#getCheckSumPropertiesMap()
     */
    @Override
    public SortedMap<String, String> getCheckSumPropertiesMap()
    {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
        // Edge ordinal and edge name are added to the inherited checksum properties, so two
        // mappings that differ only in the edge they decorate get different checksums.
        propertiesMap.put(ATTRIBUTE_EDGE_ORDINAL, XQEIntegerPool.getInteger(getEdgeOrdinal()).toString());
        propertiesMap.put("edgeName", getEdgeName()); //$NON-NLS-1$
        return propertiesMap;
    }

    /**
     * Creates the root cycle only once. The factory result is cast to `OLAPRowCycle`, which the
     * factory must return for the type code passed. The cycle is marked as its own root and linked
     * back to this node as its parent node.
     */
    public void createRootRowCycle(PlanningEnvironment planningEnvironment)
    {
        EdgeElementFactory edgeElementFactory = planningEnvironment.getEdgeElementFactory();
        if (rootRowCycle == null)
        {
            rootRowCycle = (OLAPRowCycle)edgeElementFactory.createEdgeElementByType(1);
            rootRowCycle.setRootRowCycle(rootRowCycle);
            rootRowCycle.setParentXNode(this);

        }
    }

    public OLAPRowCycle getRootRowCycle()
    {

        return rootRowCycle;
    }

    /**
     * Requires `createRootRowCycle` to have run, since rows are handed straight to the root cycle.
     */
    public void addRow(AbstractOLAPRow aRow, boolean isCapture)
    {
        rootRowCycle.addRow(aRow, isCapture);
    }

    /**
     * This method and the rebuild and clean methods below all delegate to the root row cycle and
     * do nothing while no root cycle exists.
     */
    public void rebuildMUNRules(EdgeElementFactory edgeElementFactory)
    {

        if (rootRowCycle != null)
        {
            rootRowCycle.rebuildMUNRules(edgeElementFactory);
        }

    }

    public void rebuildMUNRulesForPowerCubeRootAliases()
    {
        if (rootRowCycle != null)
        {
            rootRowCycle.rebuildMUNRulesForPowerCubeRootAliases();
        }

    }

    public void rebuildMUNRulesForNoMember()
    {
        if (rootRowCycle != null)
        {
            rootRowCycle.rebuildMUNRulesForNoMember();
        }

    }

    public void rebuildMUNRulesForReplacedRootMember(BaseMember replacedRootMember,
        AbstractMDXMember replacement,
        ActionFactory actionFactory)
    {
        if (rootRowCycle != null)
        {
            rootRowCycle.rebuildMUNRulesForReplacedRootMember(replacedRootMember, replacement, actionFactory);
        }

    }

    public void cleanDeletedMemberDescriptors()
    {
        if (rootRowCycle != null)
        {
            rootRowCycle.cleanDeletedMemberDescriptors();
        }

    }

    /**
     * True when no rows were captured; unlike the rebuild methods it has no null check, so it
     * requires the root cycle to exist.
     */
    public boolean isEmpty()
    {
        return rootRowCycle.getNumberOfRows() == 0;
    }

    public ICube getCube()
    {
        // The cube is taken from the root row cycle on first use and cached; if the cycle yields
        // null, the lookup is repeated on the next call.
        if (cube == null && rootRowCycle != null)
        {
            setCube(rootRowCycle.getCube());
        }
        return cube;
    }

    protected void setCube(ICube aCube)
    {
        this.cube = aCube;
    }

    public IModelDataSource getDataSource()
    {
        ICube aCube = getCube();
        if (aCube == null)
        {
            return null;
        }
        return aCube.getModelDataSource();
    }

    public String getInterfaceId()
    {
        // Returns null without caching while there is no data source; once a data source exists,
        // its interface id is read once and reused.
        if (getDataSource() == null)
        {
            return null;
        }
        if (interfaceId == null)
        {
            interfaceId = getDataSource().getInterface();
        }
        return interfaceId;
    }

    public XMdx getAncestorQuery()
    {
        return ancestorQuery;
    }

    public void setAncestorQuery(XMdx anAncestorQuery)
    {
        ancestorQuery = anAncestorQuery;
    }

    public XMdx getMissingMemberQuery()
    {
        return missingMemberQuery;
    }

    public void setMissingMemberQuery(XMdx aMissingMemberQuery)
    {
        missingMemberQuery = aMissingMemberQuery;
    }

    public MDXLevelInfo getEdgeLevelInfo()
    {
        return edgeLevelInfo;
    }

    public void setEdgeLevelInfo(MDXLevelInfo anEdgeLevelInfo)
    {
        edgeLevelInfo = anEdgeLevelInfo;
    }

    public Set<IHierarchy> getV5Hierarchies()
    {
        return v5Hierarchies;
    }

    public void setV5Hierarchies(Set<IHierarchy> aV5Hierarchies)
    {
        v5Hierarchies = aV5Hierarchies;
    }

    // True if no ancestor query has been set yet and the root row cycle needs one.
    public boolean isAncestorsQueryRequired()
    {
        // Both conditions must hold: no ancestor query attached yet, and the root row cycle
        // reporting that it needs one; the root cycle must exist.
        return ancestorQuery == null && rootRowCycle.isAncestorsQueryRequired();
    }

    /**
     * Provider ids checked by `isLolapQueryProviders`; the entries are the same as those in
     * `LOLAP_ANCESTORSQUERY_PROVIDERS`.
     */
    private static final String[] LOLAP_QUERY_PROVIDERS = { "BW", "DO", "EB" };

    /**
     * Return true if the provider is BW, DO or EB.
     * 
     * @param providerId The provider ID to check.
     * @return True if provideID is one of (BW, DO, EB), false otherwise.
     */
    public static boolean isLolapQueryProviders(String providerId)
    {
        // Same exact, case-sensitive scan as `isLolapAncestorQueryProviders`; null gives false.
        for (String currProvideId : LOLAP_QUERY_PROVIDERS)
        {
            if (currProvideId.equals(providerId))
            {
                return true;
            }
        }
        return false;
    }

    // Collects the member descriptors on first use; a validate query is needed when there are any.
    public boolean isMissingMemberValidateQueryRequired()
    {
        // Once a missing-member query is attached, this reports false, so callers do not create a
        // second one.
        if (getMissingMemberQuery() != null)
        { // the query has already been created, return false
            return false;
        }
        if (munDescriptorList == null)
        {

            // The first call collects the root cycle's member descriptors into a new list and
            // keeps it; later calls reuse it. Running this also enables each later iterator to
            // build its own descriptor list, and an empty list means no validation query is
            // needed.
            munDescriptorList = new ArrayList<EdgeMappingRules.MemberDescriptor>();
            rootRowCycle.colleactMUNDescriptors(munDescriptorList);
            return !munDescriptorList.isEmpty();
        }
        return !munDescriptorList.isEmpty();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.XQEQueryNode#toString()
     */
    @Override
    public String toString()
    {
        // The string is built from the class's simple name and node id, so every instance with the
        // same id prints the same.
        return EdgeMappingUtils.createNodeIdString(getClass().getSimpleName(), getId()).toString();
    }

    public boolean hasEdegeMDXNonEmpty()
    {
        return edgeHasMDXNonEmpty;
    }

    public void setEdgeHasMDXNonEmpty(boolean value)
    {
        edgeHasMDXNonEmpty = value;

    }

    /**
     * The result set that maps the decorated edge through the edge mapping rules.
     */

    final class EdgeMappingResultSet extends DecorationResultSet
    {

        /**
         * Ancestor members keyed by member unique name, accumulated across all lookups of the
         * MISSING fetch type for the lifetime of this result set.
         */
        private Map<String, IMember> ancestorMembersMap;
        /**
         * Ancestor maps of the FOR_LEVEL fetch type, one per level unique name; each map is
         * replaced rather than merged when that level is fetched again.
         */
        private Map<String, Map<String, IMember>> ancestorMembersMapForLevel;
        /**
         * -1 marks the tabular measure count as not yet computed; `getNumTabularMeasures` fills it
         * once.
         */
        private int numberOfTabularMeasures = -1;

        private EdgeMappingResultSet(XDataContext context, ICubeResultSet result, XOLAPEdgeDecoration owner)
        {
            super(context, result, owner);
        }

        @Override
        public XIterator getAxisIterator(int axisNumber)
        {
            // Only this node's edge is remapped; any other axis number is answered directly by the
            // base result set's iterator.
            if (axisNumber == XOLAPEdgeMapping.this.getEdgeOrdinal())
            {
                // A new iterator is created on every call, and each one builds its own copy of the
                // root row cycle.
                return new OLAPEdgeMappingIterator(axisNumber, parentNode, this);
            }
            else
            {
                return getBaseResultSet().getAxisIterator(axisNumber);
            }
        }

        @Override
        public int getNumTabularMeasures()
        {
            if (numberOfTabularMeasures == -1)
            {
                // Computed once: the base count plus the distinct data items the row cycle adds.
                // Items are gathered in a set, so an item reported twice counts once; for example
                // a base of 3 plus items A, B and A again gives 5.
                numberOfTabularMeasures = super.getNumTabularMeasures();
                // add the tabular measures contributed by the edge mapping
                Set<RSAPIDataItem> tabularMeasures = new HashSet<RSAPIDataItem>();
                XOLAPEdgeMapping.this.rootRowCycle.getTabularMeasures(tabularMeasures);
                numberOfTabularMeasures += tabularMeasures.size();
            }
            return numberOfTabularMeasures;
        }

        @Override
        public int getNumDataItemForSummary(int rowsetId)
        {
            // Not cached, and indexes are gathered in a list, so repeated indexes each count; a
            // base of 2 with three indexes returned for the rowset gives 5.
            int numDataItems = mOlapResultSet.getNumDataItemForSummary(rowsetId);
            List<Integer> dataItemIdexes = new ArrayList<Integer>();
            XOLAPEdgeMapping.this.rootRowCycle.getDataItemIdexesForSummary(rowsetId, dataItemIdexes);
            numDataItems += dataItemIdexes.size();
            return numDataItems;
        }

        protected Map<String, IMember> getAncestorMembersMap()
        {
            return ancestorMembersMap;
        }

        protected void addToAncestorMembersMap(String parentUniqueName, IMember parent)
        {
            // The map is created on first insert; a later insert under the same unique name
            // overwrites the earlier member.
            if (this.ancestorMembersMap == null)
            {
                this.ancestorMembersMap = new HashMap<String, IMember>();
            }
            this.ancestorMembersMap.put(parentUniqueName, parent);
        }

        protected Map<String, IMember> getAncestorMembersMapForLevel(String aLUN)
        {
            // Returns null both when no level map has been stored at all and when none exists for
            // that level, and `getMemberAncestry` treats the two cases alike.
            if (ancestorMembersMapForLevel == null)
            {
                return null;
            }
            return ancestorMembersMapForLevel.get(aLUN);
        }

        protected void setAncestorMembersMapForLevel(String aLUN, Map<String, IMember> ancestorMap)
        {
            if (ancestorMembersMapForLevel == null)
            {
                ancestorMembersMapForLevel = new HashMap<String, Map<String, IMember>>();
            }
            ancestorMembersMapForLevel.put(aLUN, ancestorMap);
        }

        protected XIterator getSourceIterator()
        {
            // Each call opens a new iterator on the base edge; the ancestor fetch methods scan it
            // to the end and release it themselves.
            return getBaseResultSet().getAxisIterator(XOLAPEdgeMapping.this.getEdgeOrdinal());
        }

        /* (non-Javadoc)
         * @see com.norbevia.xqe.runtree.olap.decoration.DecorationResultSet#releaseImpl()
         */
        @Override
        public void releaseImpl()
        {
            // The ancestor caches are emptied before the base result set is released.
            if (ancestorMembersMap != null)
            {
                ancestorMembersMap.clear();
            }

            if (ancestorMembersMapForLevel != null)
            {
                ancestorMembersMapForLevel.clear();
            }
            super.releaseImpl();
        }
    }

    /**
     * The actual OLAPEdgeMappingIterator for Axis Iterator
     */
    public final class OLAPEdgeMappingIterator extends OLAPDecorationAxisIterator
    {
        /**
         * Message used when a spacer descriptor reports a position that none of the spacer
         * branches handles.
         */
        private static final String UNKNOWN_SPACER_POSITION = "spacerPosition?"; //$NON-NLS-1$

        private EdgeMappingResultSet resultSet;
        /**
         * Fetch types passed to `getMemberAncestry`; `createAncestorsMap` accepts only these two
         * values and throws for any other.
         */
        public static final int MISSING = 0;
        public static final int FOR_LEVEL = 1;

        /**
         * `axisSizes` is filled in the constructor only for axes numbered below this edge, and
         * `cellIterator` is the base result set's cell iterator, released in `release`.
         */
        private int numAxes;
        private long[] axisSizes;
        private XCellIterator cellIterator;
        private ICell cachedCell;

        /**
         * Per-iterator copy of the rule tree; `release` resets it and drops the reference.
         */
        private OLAPRowCycle itRootRowCycle = null;
        private List<EdgeMappingRules.MemberDescriptor> itMUNDescriptorList = null;

        /**
         * Reset to -1 before every `map` call on the row cycle and read back through the getter
         * while mapping.
         */
        private int stIndexOfLastMappedMember = -1;

        private int numOfV5Hierarchies = -1;

        /**
         * `endOfAxis` becomes true on the first null read from the source and never goes back.
         * `retrySameTupleIn` asks `nextTuple` to map the same input tuple once more.
         */
        boolean endOfAxis = false;
        boolean retrySameTupleIn = false;

        public boolean isEndOfAxis()
        {
            return endOfAxis;
        }

        public void setEndOfAxis(boolean value)
        {
            this.endOfAxis = value;
        }

        public boolean isRetrySameTupleIn()
        {
            return retrySameTupleIn;
        }

        public void setRetrySameTupleIn(boolean value)
        {
            retrySameTupleIn = value;
        }

        // Spacer part for the OLAPEdgeMappingIterator

        protected class SpacerBuilder
        {
            /**
             * Holds one matched spacer: its descriptor, the member the spacer is built against, an
             * optional nesting context, the tuple position where the descriptor matched, and
             * whether the match came through a generated context member.
             */
            private CrosstabSpacerDescriptor descriptor = null;
            private ContextMember targetMember = null; // eg. Product.Brand,
            private ContextMember nestingTargetMember = null; // eg. Revenue
            private int tuplePositionMatchingSpacerDescriptor = -1;
            private boolean matchingGeneratedContextMember = false;

            public boolean isMatchedByAGeneratedContextMember()
            {
                return matchingGeneratedContextMember;
            }

            public void setMatchedByAGeneratedContextMember(boolean value)
            {
                this.matchingGeneratedContextMember = value;
            }

            public SpacerBuilder(CrosstabSpacerDescriptor aDescriptor,
                ContextMember aTargetMember,
                ContextMember aNestingTargetMember,
                int aTuplePosition,
                boolean isMatchedByAGeneratedContextMember)
            {
                descriptor = aDescriptor;
                setTargetMember(aTargetMember);
                nestingTargetMember = aNestingTargetMember;
                setTuplePositionMatchingSpacerDescriptor(aTuplePosition);
                setMatchedByAGeneratedContextMember(isMatchedByAGeneratedContextMember);
            }

            /**
             * In the ABOVE case the spacer replaces the member just before the matched position,
             * or the matched member itself at position 0. It takes its context from the nearest
             * earlier member that has a rowset; if none has one, the search ends on member 0. For
             * example, with a matched position of 2 the spacer goes into slot 1.
             */
            protected ITuple buildCrossTabSpacerTuple(ITuple tupleOut)
            {
                IMember[] members = tupleOut.getMembers();
                IMember[] newMembers = new IMember[members.length];
                ContextMember spacerMember = this.getTargetMember();
                if (getSpacerPosition() == CrosstabSpacerCoordinates.ABOVE)
                {
                    newMembers = members;
                    for (int i = getTuplePositionMatchingSpacerDescriptor() - 1; i > -1; i--)
                    {
                        spacerMember = (ContextMember)members[i];
                        if (spacerMember.getRowset() != null)
                        {
                            break;
                        }
                    }
                    int spacerPosition = getTuplePositionMatchingSpacerDescriptor() - 1;
                    if (getTuplePositionMatchingSpacerDescriptor() - 1 < 0)
                    {
                        spacerPosition = getTuplePositionMatchingSpacerDescriptor();
                    }
                    ContextMember spacer =
                        descriptor.buildSpacer(spacerMember, spacerPosition, getTuplePositionMatchingSpacerDescriptor());
                    spacer.setContextMember(spacerMember);
                    newMembers[spacerPosition] = spacer;
                }
                else
                {
                    // Finds where the target member sits in the tuple by unique name, taking the
                    // first match; -1 means it is not there.
                    int spacerMemberPosition = -1;
                    String spacerMUN = spacerMember.getUniqueName();

                    for (int i = 0; i < members.length; i++)
                    {
                        if (members[i].getUniqueName().equals(spacerMUN))
                        {
                            spacerMemberPosition = i;
                            break;
                        }
                    }

                    // Copies every member except the slot the spacer will fill. Copies after that
                    // slot lose their rowset. A copy left without a rowset, or whose rowset has no
                    // parent, loses its context member. For example, with three members, a target
                    // not found and a matched position of 1, members 0 and 2 are copied and member
                    // 2 is detached.
                    for (int i = 0; i < members.length; i++)
                    {
                        if ((spacerMemberPosition != -1 || i != getTuplePositionMatchingSpacerDescriptor())
                            && spacerMemberPosition != i)
                        {
                            newMembers[i] = (IMember)members[i].copy();

                            if (spacerMemberPosition == -1 && i > getTuplePositionMatchingSpacerDescriptor())
                            {
                                ((ContextMember)newMembers[i]).setRowset(null);
                            }
                            if (spacerMemberPosition > -1 && i > spacerMemberPosition)
                            {
                                ((ContextMember)newMembers[i]).setRowset(null);
                            }

                            RSAPIEdgeRowset rowSet = (RSAPIEdgeRowset)((ContextMember)newMembers[i]).getRowset();
                            if (rowSet == null || rowSet.getParentRowset() == null)
                            {
                                ((ContextMember)newMembers[i]).setContextMember(null);
                            }

                        }
                    }

                    if (getTuplePositionMatchingSpacerDescriptor() > 0) // otherwise spacerMember is already set to the
                                                                         // target member
                    {
                        if (spacerMemberPosition > -1)
                        {
                            spacerMember = (ContextMember)spacerMember.copy();
                        }
                        else
                        {
                            spacerMember = (ContextMember)newMembers[getTuplePositionMatchingSpacerDescriptor() - 1];
                        }
                    }
                    // The spacer is built from the chosen context member, the target's found
                    // position (-1 when absent) and the matched position.
                    ContextMember spacer =
                        descriptor.buildSpacer(spacerMember, spacerMemberPosition, getTuplePositionMatchingSpacerDescriptor());

                    // For BENEATH the target member itself stays in the matched slot and carries
                    // the spacer as its context. Otherwise the spacer takes the slot, either the
                    // target's own slot when it was found in the tuple or the matched one.
                    if (getSpacerPosition() == CrosstabSpacerCoordinates.BENEATH)
                    {
                        getTargetMember().setContextMember(spacer);
                        newMembers[getTuplePositionMatchingSpacerDescriptor()] = getTargetMember();
                    }
                    else if (nestingTargetMember == null)
                    {
                        if (spacerMemberPosition == -1)
                        {
                            newMembers[getTuplePositionMatchingSpacerDescriptor()] = spacer;
                        }
                        else
                        {
                            newMembers[spacerMemberPosition] = spacer;
                        }
                    }
                    else
                    { // nesting: the spacer takes the nesting target member as its context when its rowset is
                      // nested under a parent rowset
                        ContextMember newNestingTargetMember = (ContextMember)nestingTargetMember.copy();
                        // A nested spacer only gets the copied nesting target as its context when
                        // the descriptor's rowset is nested under a parent rowset.
                        if (descriptor.getRSAPIEdgeRowset().getParentRowset() != null)
                        {
                            spacer.setContextMember(newNestingTargetMember);
                        }
                        newMembers[getTuplePositionMatchingSpacerDescriptor()] = spacer;
                    }
                }
                // A new tuple is always returned; the tuple passed in is not replaced.
                ITuple newTupleOut = new Tuple(newMembers);
                return newTupleOut;
            }

            public int getSpacerPosition()
            {
                return descriptor.getPosition();
            }

            public CrosstabSpacerDescriptor getDescriptor()
            {
                return descriptor;
            }

            public int getTuplePositionMatchingSpacerDescriptor()
            {
                return tuplePositionMatchingSpacerDescriptor;
            }

            public void setTuplePositionMatchingSpacerDescriptor(int aTuplePosition)
            {
                this.tuplePositionMatchingSpacerDescriptor = aTuplePosition;
            }

            public ContextMember getTargetMember()
            {
                return targetMember;
            }

            public void setTargetMember(ContextMember aTargetMember)
            {
                this.targetMember = aTargetMember;
            }

        }

        // spacer state
        AbstractOLAPRow stSpacerParent = null;
        /**
         * The spacer parent is the row whose `INSERT_CROSSTAB_SPACER` action supplies the
         * descriptors; `buildSpacerBuilder` dereferences it, so it must be set whenever a builder
         * is searched. A pending parent is promoted to spacer parent only when input runs out.
         */
        AbstractOLAPRow stPendingSpacerParent = null;
        SpacerBuilder stSpacerBuilder = null;
        protected ITuple stOutputTupleForSpacer = null; // same tuple is re-used for each rows in a 'span'
        /**
         * The last rendered tuple is set after every `nextImpl` call, including to null once the
         * axis ends.
         */
        protected ITuple stLastRenderedTuple = null;
        protected ITuple stCachedInputTuple = null; // for after spacer handling

        public ITuple getCachedInputTuple()
        {
            return stCachedInputTuple;
        }

        public void setCachedInputTuple(ITuple aTuple)
        {
            stCachedInputTuple = aTuple;
        }

        public AbstractOLAPRow getSpacerParent()
        {
            return stSpacerParent;
        }

        public void setSpacerParent(AbstractOLAPRow row)
        {
            stSpacerParent = row;
        }

        public AbstractOLAPRow getPendingSpacerParent()
        {
            return stPendingSpacerParent;
        }

        public void setPendingSpacerParent(AbstractOLAPRow row)
        {
            stPendingSpacerParent = row;
        }

        public SpacerBuilder getSpacerBuilder()
        {
            return stSpacerBuilder;
        }

        public void setSpacerBuilder(SpacerBuilder aSpacerBuilder)
        {
            stSpacerBuilder = aSpacerBuilder;
        }

        public ITuple getOutputTupleForSpacer()
        {
            return stOutputTupleForSpacer;
        }

        protected void setOutputTupleForSpacer(ITuple aTuple)
        {
            stOutputTupleForSpacer = aTuple;
        }

        public ITuple getLastRenderedTuple()
        {
            return stLastRenderedTuple;
        }

        public void setLastRenderedTuple(ITuple aTuple)
        {
            stLastRenderedTuple = aTuple;
        }

        public int getIndexOfLastMappedMember()
        {
            return stIndexOfLastMappedMember;
        }

        public void setIndexOfLastMappedMember(int index)
        {
            stIndexOfLastMappedMember = index;
        }

        /**
         * Creates an iterator. This constructor is private because it is nested within the EdgeMapping instance
         * which only creates a new iterator.
         */

        private OLAPEdgeMappingIterator(int ordinal, XOLAPEdgeDecoration parent, DecorationResultSet aResultSet)
        {
            // The result set passed in must be an `EdgeMappingResultSet`, since the cast here
            // fails otherwise.
            super(ordinal, parent, aResultSet, XOLAPEdgeMapping.this.getId());
            this.resultSet = (EdgeMappingResultSet)aResultSet;
            // The hierarchy count is read from the node at construction; later changes to the
            // node's set are not seen by this iterator.
            XOLAPEdgeMapping xOLAPEdgeMapping = getXParent();
            // number of V5 hierarchies used on the edge
            numOfV5Hierarchies = xOLAPEdgeMapping.getV5Hierarchies().size();

            // The copy is built with a new factory, given a back reference to this iterator, and
            // marked as its own root, so rule state changes while mapping stay inside this
            // iterator.
            EdgeElementFactory edgeElementFactory = new EdgeElementFactory();
            itRootRowCycle = (OLAPRowCycle)xOLAPEdgeMapping.getRootRowCycle().exactCopy(edgeElementFactory);
            itRootRowCycle.setIterator(this);
            itRootRowCycle.setRootRowCycle(itRootRowCycle);

            // Builds this iterator's descriptor list from the copied tree only when the node's
            // list was already collected; otherwise it stays null.
            if (XOLAPEdgeMapping.this.munDescriptorList != null)
            {
                itMUNDescriptorList = new ArrayList<EdgeMappingRules.MemberDescriptor>();
                itRootRowCycle.colleactMUNDescriptors(itMUNDescriptorList);
            }
            try
            {
                ICubeResultSet baseResultSet = resultSet.getBaseResultSet();
                numAxes = baseResultSet.getNumAxes();
                axisSizes = new long[numAxes];
                // Only axes numbered below this edge get their size; for edge 1 of 2 axes,
                // `axisSizes[0]` holds the base size and `axisSizes[1]` stays 0.
                for (int i = 0; i < ordinal; i++)
                {
                    axisSizes[i] = baseResultSet.getAxisSize(i);
                }
                cellIterator = baseResultSet.getCellIterator();
            }
            catch (RuntimeException e)
            {
                // If reading the base result set fails, the iterator is released before the
                // exception is rethrown, so the copied tree and cell iterator do not outlive the
                // failed constructor.
                release(); // Prevent leaks
                throw e;
            }
        }

        public XCellIterator getSourceCellIterator()
        {
            return cellIterator;
        }

        public long getSourceCoordinate()
        {
            // The source coordinate is `oldCoordinate`, which counts the source tuples consumed so
            // far, adjusted for re-read and postponed tuples.
            return oldCoordinate;
        }

        @Override
        public Object nextImpl()
        {

            // Wraps `nextTuple` with tracing and coordinate mapping. Each non-null output advances
            // `newCoordinate` and records which source position produced it; for example, the
            // third output built from the fifth source tuple maps 3 to 5. A null result closes the
            // iterator trace.
            openIteratorTrace(parentXNode, parentXNode.getEdgeOrdinal(), parentXNode.getEdgeName(), true);
            openNextImplTrace(++callId);
            ITuple tupleResult = null;

            try
            {
                tupleResult = nextTuple();
                // Save the last rendered tuple.
                setLastRenderedTuple(tupleResult);

                if (tupleResult != null)
                {
                    coordinateMap.map(++newCoordinate, oldCoordinate);
                }
                traceOutTuple(tupleResult, oldCoordinate, newCoordinate);
                closeNextImplTrace();
                if (tupleResult == null)
                {
                    traceCountOfSourceTuples(sourceTupleCount);
                    closeIteratorTrace();
                }
            }
            catch (XQERuntimeException rte)
            {
                // On any failure the traces are closed and tracing is switched off before the
                // error propagates, so later calls do not write into a half-closed trace.
                closeNextImplTrace();
                traceCountOfSourceTuples(sourceTupleCount);
                closeIteratorTrace();
                setTraceOpen(false);
                throw rte;
            }
            catch (Throwable t)
            {
                closeNextImplTrace();
                traceCountOfSourceTuples(sourceTupleCount);
                closeIteratorTrace();
                setTraceOpen(false);
                // Errors other than `XQERuntimeException` are reported as an internal error whose
                // text joins the exception class name and localized message with `DELIMITER`.
                StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
                sb.append(DELIMITER);
                sb.append(t.getLocalizedMessage());

                getXParent().throwInternalError(sb.toString(), t);
            }
            return tupleResult;
        }

        /**
         * The loop emits pending spacer output first, then reads an input tuple. It handles the
         * end-of-input spacer cases and holds an input back when it starts a new span under an
         * AFTER spacer. Otherwise it maps the input through the copied row cycle, repeating until
         * a tuple is produced, the axis ends, or mapping fails.
         */
        protected ITuple nextTuple()
        {
            ITuple tupleOut = null;
            ITuple tupleIn;
            boolean getTuple = true;
            while (getTuple)
            {
                if (getOutputTupleForSpacer() != null)
                {
                    // A spacer is in progress: this is repeatedly called until the spacer rows for the tuple are
                    // all rendered.
                    tupleOut = handleSpacerRowAfterTheFirstTime();
                    if (tupleOut != null)
                    {
                        traceMappingTreeState();
                        return tupleOut;
                    }
                }

                // Input comes from the held-back tuple, then a postponed unbalanced tuple, then
                // the source, in that order of preference.
                tupleIn = nextFromBaseImpl();

                // At the end of the input with a spacer builder still pending, render the spacer from the last
                // rendered tuple.
                if (tupleIn == null && getSpacerBuilder() != null)
                {
                    // The `continue` returns to the top of the loop, where the pending spacer
                    // output is handed to `handleSpacerRowAfterTheFirstTime`.
                    setOutputTupleForSpacer(getLastRenderedTuple());
                    continue;
                }

                // At the end of the input with a pending spacer parent, move it into the spacer parent and build
                // its spacer from the last rendered tuple.
                if (tupleIn == null && getPendingSpacerParent() != null)
                {
                    // The pending parent is promoted and a builder is searched against the last
                    // rendered tuple; if none matches, control falls through to the end-of-input
                    // handling below.
                    setSpacerParent(getPendingSpacerParent());
                    setPendingSpacerParent(null);

                    ITuple lastRenderedTuple = getLastRenderedTuple();
                    buildSpacerBuilder(lastRenderedTuple);
                    if (getSpacerBuilder() != null)
                    {
                        setOutputTupleForSpacer(lastRenderedTuple);
                        continue;
                    }
                }
                else if (tupleIn != null && getSpacerBuilder() != null)
                {
                    // Check whether the current tuple starts a new span, in which case a pending 'after' spacer
                    // has to be rendered first.
                    boolean foundPendingAFTERSpacer = false;
                    // Single-member tuples are checked through column ids and context chains,
                    // while wider tuples compare the members in front of the spacer's tuple
                    // position.
                    if (tupleIn.getMembers().length == 1)
                    {
                        ContextMember lastRenderedMember = (ContextMember)getLastRenderedTuple().getMember(0);
                        int columnId = lastRenderedMember.getOlapEdgeMappingColumnId();
                        AbstractOLAPRow spacerParentRow = getSpacerParent();
                        // For a plain row a new span starts when the last rendered member came
                        // from the row's first column.
                        if (!spacerParentRow.isCycle())
                        {
                            foundPendingAFTERSpacer =
                                spacerParentRow.getFirstColumn().getId().intValue() == columnId;
                        }
                        else
                        {
                            OLAPRowCycle spacerParentRowCycle = (OLAPRowCycle)spacerParentRow;
                            // For a cycle that has advanced, a new span starts when the previously
                            // visited row is done and one of its non-MUN-rule columns produced the
                            // last rendered member.
                            if (spacerParentRowCycle.getNextRowIndex() > 0)
                            {
                                AbstractOLAPRow lastRenderedRow =
                                    spacerParentRowCycle.getRow(spacerParentRowCycle.getNextRowIndex() - 1);
                                if (lastRenderedRow.isDone())
                                {
                                    for (int j = 0; j < lastRenderedRow.getNumberOfColumns(); j++)
                                    {
                                        if (lastRenderedRow.getColumn(j).getRulesType() != EdgeMappingRules.MUN_TYPE
                                            && lastRenderedRow.getColumn(j).getId().intValue() == columnId)
                                        {
                                            foundPendingAFTERSpacer = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            else if (spacerParentRowCycle.isNestingSameHierarchy()
                                && getSpacerBuilder().getDescriptor().getPosition() == CrosstabSpacerCoordinates.AFTER)
                            {
                                // When the cycle nests the same hierarchy and the spacer is AFTER,
                                // this walks the last rendered member's context chain to the
                                // member from the cycle's first rowset. A new span starts if the
                                // incoming member is on that member's level but has a different
                                // unique name.
                                ContextMember previousMember = null;
                                while (lastRenderedMember.getContextMember() != null)
                                {
                                    if (lastRenderedMember.getContextMember().getRowset() != null
                                        && lastRenderedMember.getContextMember().getRowset().getRowsetId() == spacerParentRowCycle.getFirstRowset().getRowsetId())
                                    {
                                        previousMember = lastRenderedMember.getContextMember();
                                        break;
                                    }
                                    lastRenderedMember = lastRenderedMember.getContextMember();
                                }
                                IMember currentMember = tupleIn.getMember(0);
                                if (previousMember != null
                                    && currentMember.getLevel().equals(previousMember.getLevel())
                                    && !currentMember.getUniqueName().equals(previousMember.getUniqueName()))
                                {
                                    foundPendingAFTERSpacer = true;
                                }
                            }
                            else if (getSpacerBuilder().getDescriptor().getPosition() == CrosstabSpacerCoordinates.AFTER
                                && spacerParentRowCycle.getFirstColumn() == null // rows cycle has no columns
                                && lastRenderedMember.getContextMember() != null
                                && !spacerParentRowCycle.getRow(0).isCycle()
                                && spacerParentRowCycle.getRow(0).getNumberOfColumns() == 1
                                && spacerParentRowCycle.getRow(0).getFirstColumn().doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE))
                            {
                                // For a cycle whose only row is a single generate-context column,
                                // a new span starts when the incoming member's parent is on the
                                // level of the builder's previous context member but is a
                                // different member.
                                ContextMember previousOutMember = getSpacerBuilder().getTargetMember().getContextMember();
                                IMember currentInMember = tupleIn.getMember(0);
                                if (currentInMember.getParentLevelNumber() == previousOutMember.getLevel().getIndex()
                                    && !currentInMember.getParentUniqueName().equals(previousOutMember.getUniqueName()))
                                {
                                    foundPendingAFTERSpacer = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        // For wider tuples, a new span starts when any member before the spacer's
                        // position differs from the member under the last rendered tuple. Members
                        // are compared by reference, not by name; with position 2, members 0 and 1
                        // are checked.
                        int tuplePosition = getSpacerBuilder().getTuplePositionMatchingSpacerDescriptor();
                        if (tuplePosition != 0)
                        {
                            for (int i = 0; i < tuplePosition; i++)
                            {
                                IMember lastMember =
                                    ((ContextMember)getLastRenderedTuple().getMember(i)).getMember();
                                if (tupleIn.getMember(i) != lastMember)
                                {
                                    foundPendingAFTERSpacer = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // At position 0 the comparison is by unique name against the spacer
                            // parent's mapped tuple, and only when the parent's first column sits
                            // at position 0 and a mapped tuple exists.
                            if (getSpacerParent().getFirstColumn() != null
                                && getSpacerParent().getFirstColumn().getTuplePosition() == tuplePosition
                                && getSpacerParent().getMappedTuple() != null)
                            {
                                IMember previousMember =
                                    getSpacerParent().getMappedTuple().getMember(tuplePosition);
                                IMember currentMember = tupleIn.getMember(tuplePosition);
                                if (!currentMember.getUniqueName().equals(previousMember.getUniqueName()))
                                {
                                    foundPendingAFTERSpacer = true;
                                }
                            }
                        }
                    }

                    if (foundPendingAFTERSpacer)
                    {
                        // The input is held back and read again first by `nextFromBaseImpl` after
                        // the AFTER spacer has been rendered from the last rendered tuple.
                        setCachedInputTuple(tupleIn);
                        tupleIn = null;
                        setOutputTupleForSpacer(getLastRenderedTuple());
                        continue;
                    }
                }

                if (tupleIn == null)
                {
                    // The unbalanced tuple does not come from a new source read, so
                    // `oldCoordinate` is stepped back to undo the increment made for the null
                    // read. The tuple is then recorded against the last real source position.
                    sourceTupleCount = oldCoordinate;
                    if (itRootRowCycle.getUnbalancedTuple() != null)
                    {
                        // A tuple postponed while handling an unbalanced hierarchy is still to be rendered.
                        tupleOut = itRootRowCycle.getUnbalancedTuple();
                        itRootRowCycle.clearUnbalancedTuple();

                        traceMappingTreeState(); // trace
                        XOLAPEdgeMapping.this.setSourceTupleCount(sourceTupleCount);
                        oldCoordinate--;
                        return tupleOut;
                    }
                    // end of input reached and no postponed unbalanced tuple left
                    XOLAPEdgeMapping.this.setSourceTupleCount(sourceTupleCount);
                    // End of the axis with nothing postponed: the copied tree is reset and null is
                    // returned, which ends the iteration.
                    itRootRowCycle.reset();
                    return tupleOut;
                }

                // Reset this variable, so it will be handled within the RootRowCycle.map call chain.
                setIndexOfLastMappedMember(-1);

                // A rule may ask for the same input to be mapped again; this happens at most once
                // per input, since the flag is cleared after the second mapping whatever it
                // requests.
                boolean mapSuccess = itRootRowCycle.map(tupleIn);
                if (isRetrySameTupleIn())
                { // if we received from a member rule a 'repeat yourself' status, we
                    setRetrySameTupleIn(false); // use it again.
                    setIndexOfLastMappedMember(-1);
                    mapSuccess = itRootRowCycle.map(tupleIn);
                    setRetrySameTupleIn(false);
                }
                if (mapSuccess)
                {
                    tupleOut = itRootRowCycle.getMappedTuple();
                    if (tupleOut != null)
                    {
                        // When the row cycle postponed this input for unbalanced handling, the
                        // coordinate is stepped back. `nextFromBaseImpl` steps it forward again
                        // when the tuple is re-read; for example, 7 becomes 6 here and 7 again on
                        // re-read.
                        if (itRootRowCycle.getstPostponedInputForHandlingPrevUnbalanced() != null)
                        {
                            // the postponed input tuple will be read again
                            oldCoordinate--;
                        }
                        // Keep the latest sourceTupleCount.
                        sourceTupleCount = oldCoordinate;
                        getTuple = false;
                        // Columns are flagged as rendered before spacer handling, which may
                        // replace the output with a spacer tuple.
                        itRootRowCycle.flagRenderedColumns(tupleOut);

                        // Extra handling for the spacer row.
                        if (getSpacerParent() != null)
                        {
                            // Spacer handling may return a spacer tuple instead and keep the real
                            // output in `stOutputTupleForSpacer` for the following calls.
                            tupleOut = handleSpacerRowForTheFirstTime(tupleOut);
                        }
                    }
                    else
                    {
                        getTuple = true;
                        // Keep the latest sourceTupleCount when the tuple was suppressed.
                        if (itRootRowCycle.wasSuppressed())
                        {
                            // A suppressed tuple produces no output but still counts as consumed,
                            // so the source count keeps up with it.
                            sourceTupleCount = oldCoordinate;
                        }
                    }
                }
                traceMappingTreeState(); // trace
                if (!mapSuccess)
                {
                    // A mapping failure is logged twice: once as a summary naming the report, edge
                    // and input tuple, and once with each member's unique, level and hierarchy
                    // names plus a dump of the copied tree. It is then thrown as an internal error
                    // carrying the summary.
                    StringBuilder errorMsg = new StringBuilder("!mapSuccess"); //$NON-NLS-1$
                    errorMsg.append(DELIMITER);
                    IRequestEnvironment requestEnvironment =
                        getResultSet().getDataContext().getEnvironment().getRequestEnvironment();
                    String reportName = requestEnvironment.getReportName();
                    if (reportName != null)
                    {
                        errorMsg.append("reportName="); //$NON-NLS-1$
                        errorMsg.append(reportName);
                        errorMsg.append(DELIMITER);
                    }
                    if (getXParent().getEdgeName() != null)
                    {
                        errorMsg.append("edgeName="); //$NON-NLS-1$
                        errorMsg.append(getXParent().getEdgeName());
                        errorMsg.append(DELIMITER);
                    }
                    errorMsg.append("edgeOrdinal="); //$NON-NLS-1$
                    errorMsg.append(getXParent().getEdgeOrdinal());
                    errorMsg.append(DELIMITER);
                    if (tupleIn != null)
                    {
                        errorMsg.append("tuple="); //$NON-NLS-1$
                        errorMsg.append(tupleIn.toString());
                    }
                    errorMsg.append(".");//$NON-NLS-1$
                    mErrorLogger.log(errorMsg.toString());

                    StringBuilder errorXInfo = new StringBuilder("\nTuple{"); //$NON-NLS-1$
                    for (int i = 0; i < tupleIn.getMembers().length; i++)
                    {
                        if (tupleIn.getMember(i) != null)
                        {
                            errorXInfo.append("\nMUN:");//$NON-NLS-1$
                            errorXInfo.append(tupleIn.getMember(i).getUniqueName());
                            if (tupleIn.getMember(i).getLevel() != null)
                            {
                                errorXInfo.append("\nLUN:");//$NON-NLS-1$
                                errorXInfo.append(tupleIn.getMember(i).getLevel().getUniqueName());
                            }
                            if (tupleIn.getMember(i).getHierarchy() != null)
                            {
                                errorXInfo.append("\nHUN:");//$NON-NLS-1$
                                errorXInfo.append(tupleIn.getMember(i).getHierarchy().getUniqueName());
                            }
                        }
                        else
                        {
                            errorXInfo.append("null");//$NON-NLS-1$
                        }
                        if (i < tupleIn.getMembers().length - 1)
                        {
                            errorXInfo.append(",");//$NON-NLS-1$
                        }
                    }
                    errorXInfo.append("}");//$NON-NLS-1$

                    errorXInfo.append("\nOLAPEdgeMappingIterator:\n");//$NON-NLS-1$
                    errorXInfo.append(itRootRowCycle.dumpToString());
                    mErrorLogger.log(errorXInfo.toString());

                    throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        errorMsg.toString());
                }
            }
            return tupleOut;
        }

        protected ITuple nextFromBaseImpl()
        {
            ITuple tupleIn = null;

            // The tuple held back by span detection is returned once and cleared; `oldCoordinate`
            // is unchanged because it was already counted.
            if (getCachedInputTuple() != null)
            {
                tupleIn = getCachedInputTuple();
                setCachedInputTuple(null);
            }
            else if (itRootRowCycle.getstPostponedInputForHandlingPrevUnbalanced() != null)
            {

                // Re-reading a postponed tuple steps the coordinate forward, cancelling the step
                // back made in `nextTuple` when it was postponed.
                tupleIn = itRootRowCycle.getstPostponedInputForHandlingPrevUnbalanced();
                itRootRowCycle.setstPostponedInputForHandlingPrevUnbalanced(null);
                oldCoordinate++;
            }
            else
            {
                tupleIn = nextFromSourceIterator();
            }
            traceInTuple(tupleIn, oldCoordinate);
            return tupleIn;
        }

        // Called while an output tuple for a spacer is set.
        private ITuple handleSpacerRowAfterTheFirstTime()
        {
            // Returns the next spacer tuple for the stored output, or null, which tells
            // `nextTuple` to read more input; the stored output and builder are cleared as each
            // span closes.
            ITuple tupleOut = getOutputTupleForSpacer();

            int spacerPosition = CrosstabSpacerCoordinates.UNKNOWN;
            SpacerBuilder spacerBuilder = getSpacerBuilder();
            if (spacerBuilder != null)
            {
                spacerPosition = spacerBuilder.getSpacerPosition();
            }

            boolean afterCase = spacerPosition == CrosstabSpacerCoordinates.BETWEEN_AFTER || spacerPosition == CrosstabSpacerCoordinates.AFTER;

            // Spacers matched through a generated context member in an after position are closed
            // in `handleSpacerRowForTheFirstTime`, so here nothing is emitted and the state is
            // left as is.
            if (spacerBuilder != null && spacerBuilder.isMatchedByAGeneratedContextMember() && afterCase)
            {
                return null;
            }

            if (spacerBuilder == null)
            {
                // No spacer builder yet: look for a spacer matching the output tuple.
                buildSpacerBuilder(tupleOut);
                spacerBuilder = getSpacerBuilder();
                if (spacerBuilder == null)
                {
                    // No spacer applies to the stored output, so the spacer parent is finished. At
                    // end of axis, or with a held-back input, the output is dropped instead of
                    // repeated.
                    setSpacerParent(null); // finished this spacerParent series, next will find a new one.
                    setOutputTupleForSpacer(null);
                    if (isEndOfAxis()|| getCachedInputTuple() != null)
                    {
                        tupleOut = null;
                        setSpacerBuilder(null);
                    }
                }
                else
                {
                    spacerPosition = spacerBuilder.getSpacerPosition();
                    // 'before' spacers are handled in handleSpacerRowForTheFirstTime(ITuple)
                    if (spacerPosition == CrosstabSpacerCoordinates.BEFORE
                        || spacerPosition == CrosstabSpacerCoordinates.BETWEEN_BEFORE)
                    {
                        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "CrosstabSpacerCoordinates.BEFORE"); //$NON-NLS-1$
                    }

                    // With input still flowing and nothing held back, the span continues, so the
                    // stored output is discarded and no spacer is emitted yet.
                    if (!isEndOfAxis() && getCachedInputTuple() == null)
                    {
                        // The span is still ongoing.
                        tupleOut = null;
                        setOutputTupleForSpacer(null);
                    }
                    else
                    {
                        // The span ended, so the spacer is built from the stored output and the
                        // builder is cleared.
                        tupleOut = spacerBuilder.buildCrossTabSpacerTuple(tupleOut);
                        setSpacerBuilder(null);
                    }
                }
            }

            // 'after' spacers
            else if (spacerPosition != CrosstabSpacerCoordinates.BEFORE
                && spacerPosition != CrosstabSpacerCoordinates.BETWEEN_BEFORE)
            {
                // Only AFTER and BETWEEN_AFTER are valid here; any other position value is an
                // internal error.
                if (spacerPosition != CrosstabSpacerCoordinates.AFTER
                    && spacerPosition != CrosstabSpacerCoordinates.BETWEEN_AFTER)
                {
                    throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        UNKNOWN_SPACER_POSITION);
                }

                buildSpacerBuilder(tupleOut);
                spacerBuilder = getSpacerBuilder();

                // A builder found for a different position is discarded and nothing is emitted;
                // the stored output is kept.
                if (spacerBuilder != null && spacerPosition != spacerBuilder.getSpacerPosition())
                {
                    setSpacerBuilder(null);
                    tupleOut = null;
                }

                // No spacer applies any more: reset the spacer descriptors of the spacer parent so they can be
                // applied again.
                else if (spacerBuilder == null)
                {
                    tupleOut = null;
                    // The spacer parent must carry an `INSERT_CROSSTAB_SPACER` action, since the
                    // result is cast without a check.
                    InsertCrosstabSpacer insertCrosstabSpacer =
                        (InsertCrosstabSpacer)getSpacerParent().getActionOfTypeForMUN(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null);
                    insertCrosstabSpacer.resetCrosstabSpacerDescriptors();
                    setSpacerParent(null);
                    setOutputTupleForSpacer(null);
                }
                else if (!isEndOfAxis() && getCachedInputTuple() == null)
                {
                    // It's still the same span case
                    tupleOut = null;
                    // No change in getSpacerParent()
                    setOutputTupleForSpacer(null);
                }

                else
                {
                    // An AFTER builder is kept after emitting, while a BETWEEN_AFTER builder is
                    // cleared once its spacer is emitted.
                    tupleOut = spacerBuilder.buildCrossTabSpacerTuple(tupleOut);
                    if (spacerPosition != CrosstabSpacerCoordinates.AFTER)
                    {
                        setSpacerBuilder(null);
                    }
                }
            }

            // 'before' spacers
            else
            {
                // For BEFORE positions the real tuple was held back while its spacer went out
                // first. When no builder matches any more, that held-back tuple is emitted and the
                // spacer state cleared. A builder of another position is discarded, and a
                // still-matching builder emits another spacer.
                buildSpacerBuilder(tupleOut);
                spacerBuilder = getSpacerBuilder();
                if (spacerBuilder != null && spacerPosition != spacerBuilder.getSpacerPosition())
                {
                    setSpacerBuilder(null);
                }
                else if (getSpacerBuilder() == null)
                {
                    tupleOut = getOutputTupleForSpacer();
                    setSpacerParent(null);
                    setOutputTupleForSpacer(null);
                }
                else
                {
                    // Still applicable.
                    tupleOut = getSpacerBuilder().buildCrossTabSpacerTuple(tupleOut);
                }
            }

            return tupleOut;
        }

        /**
         * Called with each freshly mapped output while a spacer parent is set; returns either that
         * output or a spacer tuple, and updates the stored output and builder.
         */
        private ITuple handleSpacerRowForTheFirstTime(ITuple tupleOut)
        {
            SpacerBuilder spacerBuilder = getSpacerBuilder();
            if (spacerBuilder != null && !spacerBuilder.getDescriptor().isApplied())
            {
                // For generated-context matches, this walks up the context chains of the previous
                // and new target members while their unique names agree. At the first difference
                // the spacer for the previous output is emitted, the new output is stored, and the
                // builder is cleared.
                if (spacerBuilder.isMatchedByAGeneratedContextMember())
                {
                    ContextMember newTargetMember =
                        (ContextMember)tupleOut.getMember(spacerBuilder.getTuplePositionMatchingSpacerDescriptor());
                    ContextMember oldTargetMember =
                        (ContextMember)getOutputTupleForSpacer().getMember(spacerBuilder.getTuplePositionMatchingSpacerDescriptor());

                    boolean sameContext =
                        oldTargetMember.getContextMember().getUniqueName().equals(newTargetMember.getContextMember().getUniqueName());
                    while (sameContext
                        && oldTargetMember.getContextMember() != null
                        && newTargetMember.getContextMember() != null)
                    {
                        sameContext =
                            oldTargetMember.getContextMember().getUniqueName().equals(newTargetMember.getContextMember().getUniqueName());
                        if (sameContext)
                        {
                            oldTargetMember = oldTargetMember.getContextMember();
                            newTargetMember = newTargetMember.getContextMember();
                        }
                    }
                    if (!sameContext)
                    { // If the context is no longer the same, close off the one that was started
                        ITuple tupleOutTemp = tupleOut;
                        tupleOut = spacerBuilder.buildCrossTabSpacerTuple(getOutputTupleForSpacer());
                        setOutputTupleForSpacer(tupleOutTemp);
                        setSpacerBuilder(null); // reset for the next spacer builder
                        return tupleOut;
                    }
                }
            }

            buildSpacerBuilder(tupleOut);
            spacerBuilder = getSpacerBuilder();
            if (spacerBuilder != null)
            {
                // When the descriptor applies to the first rowset, the output is stored and
                // BEFORE, BETWEEN_BEFORE and ABOVE spacers are emitted ahead of it. ABOVE clears
                // all spacer state at once, since it is emitted a single time.
                int indexOfApplicableRowset = spacerBuilder.getDescriptor().getIndexOfApplicableRowset();
                if (indexOfApplicableRowset == 0)
                {
                    setOutputTupleForSpacer(tupleOut);
                    int spacerPosition = spacerBuilder.getSpacerPosition();

                    if (spacerPosition == CrosstabSpacerCoordinates.BEFORE
                        || spacerPosition == CrosstabSpacerCoordinates.BETWEEN_BEFORE
                        || spacerPosition == CrosstabSpacerCoordinates.ABOVE)
                    {
                        tupleOut = spacerBuilder.buildCrossTabSpacerTuple(tupleOut);
                        if (spacerPosition == CrosstabSpacerCoordinates.ABOVE)
                        {
                            setOutputTupleForSpacer(null);
                            setSpacerBuilder(null);
                            setSpacerParent(null);
                        }
                    }
                }
                else
                {
                    // For other rowsets, BEFORE-type spacers store the output and emit first.
                    // BENEATH returns a tuple whose target member carries the spacer, without
                    // storing anything, and clears the builder.
                    int spacerPosition = spacerBuilder.getSpacerPosition();

                    if (spacerPosition == CrosstabSpacerCoordinates.BEFORE
                        || spacerPosition == CrosstabSpacerCoordinates.BETWEEN_BEFORE
                        || spacerPosition == CrosstabSpacerCoordinates.ABOVE)
                    {
                        setOutputTupleForSpacer(tupleOut);
                        tupleOut = spacerBuilder.buildCrossTabSpacerTuple(tupleOut);
                    }
                    if (spacerPosition == CrosstabSpacerCoordinates.BENEATH)
                    {
                        tupleOut = spacerBuilder.buildCrossTabSpacerTuple(tupleOut);
                        setSpacerBuilder(null);
                    }
                }
            }
            return tupleOut;
        }

        /**
         * Members are scanned in tuple order, and for each one its context chain, up to the first
         * rowset that has a spacer descriptor. A different descriptor creates a new builder; the
         * same one keeps the existing builder and only refreshes its target. No match anywhere
         * clears the builder.
         */
        private void buildSpacerBuilder(ITuple tupleOut)
        {
            InsertCrosstabSpacer insertCrosstabSpacer =
                (InsertCrosstabSpacer)getSpacerParent().getActionOfTypeForMUN(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null);
            IMember[] members = tupleOut.getMembers();

            int index = -1;
            CrosstabSpacerDescriptor spacerDescriptor = null;
            for (IMember member : members)
            {
                index++;
                ContextMember innerMember = (ContextMember)member;
                ContextMember outerMember = (ContextMember)member;

                while (outerMember != null)
                {

                    RSAPIEdgeRowset rowSet = (RSAPIEdgeRowset)outerMember.getRowset();

                    if (rowSet != null
                        && (spacerDescriptor = insertCrosstabSpacer.findSpacerForRSAPIRowset(rowSet, true)) != null)
                    {
                        if (getSpacerBuilder() == null || spacerDescriptor != getSpacerBuilder().getDescriptor())
                        {
                            ContextMember context = null;

                            // A match found on a context member, rather than on the tuple member
                            // itself, records that context as the nesting target, unless the
                            // spacer is matched through generated context members.
                            if (innerMember != outerMember
                                && !insertCrosstabSpacer.isMatchedByAGeneratedContextMember())
                            {
                                context = outerMember;
                            }

                            setSpacerBuilder(new SpacerBuilder(spacerDescriptor,
                                innerMember,
                                context,
                                index,
                                insertCrosstabSpacer.isMatchedByAGeneratedContextMember()));
                        }
                        // End of checking outerMember's contexts
                        break;
                    }
                    innerMember = outerMember;
                    outerMember = outerMember.getContextMember();
                }

                if (spacerDescriptor != null)
                {
                    // The target becomes the member at the tuple position of the column that gives
                    // the spacer its context, defaulting to 0. If that position is where the match
                    // occurred, the context-chain member just below the match is used. For
                    // example, a match on member 1's context with the context column at 0 targets
                    // member 0.
                    int spacerContextTuplePosition = 0;
                    AbstractOLAPColumn columnProvidingContextToSpacer =
                        OLAPRow.getColumnProvidingContextToSpacer(getSpacerParent(), spacerDescriptor);
                    if (columnProvidingContextToSpacer != null)
                    {
                        spacerContextTuplePosition = columnProvidingContextToSpacer.getTuplePosition();
                    }

                    ContextMember targetMember = null;
                    if (index == spacerContextTuplePosition)
                    {
                        targetMember = innerMember;
                    }
                    else
                    {
                        targetMember = (ContextMember)members[spacerContextTuplePosition];
                    }
                    getSpacerBuilder().setTargetMember(targetMember);
                    break;
                }
            } // End of going through tuple members and looking for a matched CrosstabSpacerDescriptor.

            if (spacerDescriptor == null)
            {
                setSpacerBuilder(null);
            }
        }

        private ITuple nextFromSourceIterator()
        {
            ITuple currTuple = null;
            // With tracing on, source failures are wrapped as `XQERuntimeException` so `nextImpl`
            // closes its traces through its first catch branch.
            if (isTraceOpen())
            {
                try
                {
                    currTuple = (ITuple)sourceIterator.next();
                }
                catch (Exception t)
                {
                    throw XQERuntimeException.wrap(t);
                }
            }
            else
            {
                currTuple = (ITuple)sourceIterator.next();
            }

            if (currTuple == null && !isEndOfAxis())
            {
                setEndOfAxis(true);
            }

            // At the end of the axis, oldCoordinate is only advanced when no spacer builder is pending.
            if (currTuple != null || getSpacerBuilder() == null)
            {
                oldCoordinate++;
            }

            return currTuple;
        }

        protected void traceMappingTreeState()
        {
            // Failures while writing the trace are logged and switch tracing off, so tracing
            // problems never stop the iteration.
            if (isTraceOpen())
            {
                try
                {
                    iteratorTrace.beginElement("mappingTreeState", -1);
                    itRootRowCycle.dump(iteratorTrace);
                    iteratorTrace.endElement();
                    iteratorTrace.flush();
                }
                catch (Throwable t)
                {
                    mErrorLogger.log(t);
                    setTraceOpen(false);
                }
            }
        }

        /**
         * Releases the iterator and its mapping state.
         */
        @Override
        public void release()
        {
            // The superclass is released first, then the copied tree, descriptor list, cell
            // iterator and spacer state; the tree reference is null afterwards.
            super.release();

            itRootRowCycle.reset();
            itRootRowCycle = null;
            if (itMUNDescriptorList != null)
            {
                itMUNDescriptorList.clear();
            }
            itMUNDescriptorList = null;
            sourceTupleCount = 0;
            cachedCell = null;
            if (cellIterator != null)
            {
                cellIterator.release();
                cellIterator = null;
            }

            stLastRenderedTuple = null;
            stCachedInputTuple = null;
            stPendingSpacerParent = null;
            stSpacerBuilder = null;
            stSpacerParent = null;
        }

        public EdgeMappingResultSet getResultSet()
        {
            return resultSet;
        }

        public Set<IMember> getMemberAncestry(IMember aMember, int tuplePosition, int lowesMostLevelNumber, int fetchType)
        {
            // A member whose parent unique name is null has no ancestors and gets an empty set
            // without any query.
            Set<IMember> ancestryList = new HashSet<IMember>();
            String parentUniqueName = aMember.getParentUniqueName();
            if (parentUniqueName == null)
            {
                return ancestryList;
            }

            Map<String, IMember> membersMap = new HashMap<String, IMember>();
            // Ancestors linked on the member itself are used first; the ancestor query is
            // consulted only when that chain is empty.
            IMember ancestor = aMember.getParent();
            while (ancestor != null)
            {
                membersMap.put(ancestor.getUniqueName(), ancestor);
                ancestor = ancestor.getParent();
            }
            if (membersMap.isEmpty() && XOLAPEdgeMapping.this.getAncestorQuery() != null)
            {

                if (fetchType == XOLAPEdgeMapping.OLAPEdgeMappingIterator.FOR_LEVEL)
                {
                    membersMap = resultSet.getAncestorMembersMapForLevel(aMember.getLevel().getUniqueName());
                }
                else
                {
                    membersMap = resultSet.getAncestorMembersMap();
                }

                // The query runs only when no cached map exists or the cached map lacks the direct
                // parent. MISSING results are merged into the shared map, while FOR_LEVEL results
                // replace the map stored under the member's level.
                if (membersMap == null || !membersMap.containsKey(parentUniqueName))
                {

                    membersMap = createAncestorsMap(aMember, tuplePosition, lowesMostLevelNumber, fetchType);

                    if (fetchType == XOLAPEdgeMapping.OLAPEdgeMappingIterator.FOR_LEVEL)
                    {
                        resultSet.setAncestorMembersMapForLevel(aMember.getLevel().getUniqueName(), membersMap);
                    }
                    else
                    {
                        for (Map.Entry<String, IMember> entry : membersMap.entrySet())
                        {
                            resultSet.addToAncestorMembersMap(entry.getKey(), entry.getValue());
                        }
                    }

                }
            }

            // Follows parent unique names through the map until one is missing. For a member M
            // with parent P whose parent Q has no parent, the result is {P, Q}. It is a hash set,
            // so the order is not kept.
            while (parentUniqueName != null)
            {
                IMember parentMember = membersMap.get(parentUniqueName);
                if (parentMember == null)
                {
                    break;
                }
                ancestryList.add(parentMember);
                parentUniqueName = parentMember.getParentUniqueName();
            }

            // An empty ancestry at this point, meaning a parent name exists but no source yielded
            // that parent, is treated as an internal error.
            if (ancestryList.isEmpty())
            {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "ancestryList.isEmpty()"); //$NON-NLS-1$
            }

            return ancestryList;
        }

        /**
         * Builds the member name list, hierarchy name and edge dimension properties on the
         * ancestor query. It runs the query and returns the axis-0 members keyed by unique name,
         * with the iterator and result released in `finally`.
         */
        private Map<String, IMember> createAncestorsMap(IMember member, int tuplePosition, int lowesMostLevelNum, int fetchType)
        {
            Set<String> munsOfMembersAtHigherLevels = null;

            // initializes the cached interface id
            XOLAPEdgeMapping.this.getInterfaceId();

            // The query and its parameters are read through `getAncestorQuery`, which must be set,
            // since its MDX query is cast to `AncestorQuery`.
            AncestorQuery query = (AncestorQuery)XOLAPEdgeMapping.this.getAncestorQuery().getMDXQuery();

            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            boolean isTM1102Compatible = false;

            if (config != null)
            {
                isTM1102Compatible = config.getBooleanProperty("TM1_102CompatibilityMode", false);
            }

            // Parent unique names are collected unless the interface is classified by
            // `DataSourceTypeEnum.isTM` and the compatibility property read from the configuration
            // is off. It defaults to false when no configuration is found.
            boolean useParentUniqueName =
                isTM1102Compatible || !DataSourceTypeEnum.isTM(XOLAPEdgeMapping.this.getInterfaceId());

            if (fetchType == OLAPEdgeMappingIterator.MISSING)
            {
                munsOfMembersAtHigherLevels = fetchMembersAtHigherLevels(tuplePosition, lowesMostLevelNum, useParentUniqueName);

            }
            else if (fetchType == OLAPEdgeMappingIterator.FOR_LEVEL)
            {
                munsOfMembersAtHigherLevels = fetchParentMembersForGivenLevel(member.getLevel(), tuplePosition, useParentUniqueName);
            }
            else
            {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "fetchType != FOR_LEVEL"); //$NON-NLS-1$
            }

            // The member list, hierarchy name and dimension properties are set on the current
            // query before the provider check below builds any subquery copy.
            query.setMemberNameList(munsOfMembersAtHigherLevels);

            String hierarchyName = member.getHierarchy().getUniqueName();

            // Two interface ids get the hierarchy name unicode-escaped; the field read here was
            // filled by the `getInterfaceId` call at the start.
            if ("PC".equals(XOLAPEdgeMapping.this.interfaceId) || "TM".equals(XOLAPEdgeMapping.this.interfaceId))
            {
                hierarchyName = StringSubstitutionEngine.unicodeEscapeString(hierarchyName);
            }

            query.setHierarchyName(hierarchyName);

            XOLAPEdgeMapping xParent = getXParent();

            // The dimension properties come from the first XMdx descendant of this node and are
            // indexed by edge ordinal, so that list must hold an entry for this edge.
            @SuppressWarnings("unchecked")
            List<MDXDimensionProperties> dimPropertiesForAncestorQuery =
                ((XMdx)xParent.getDescendantsOfCategory(XNodeTypeEnum.XMDX, false).get(0)).getDimPropertiesForAncestorQuery();

            // use the dimension properties collected for this edge
            query.setDimensionProperties(dimPropertiesForAncestorQuery.get(xParent.getEdgeOrdinal()));

            // For the listed providers the node's ancestor query is replaced by a planned subquery
            // copy and the local reference switches to it; the replacement stays on the node for
            // later lookups.
            if (XOLAPEdgeMapping.isLolapAncestorQueryProviders(XOLAPEdgeMapping.this.interfaceId))
            { // LOLAP source, create LOLAP ancestor query.
                XOLAPEdgeMapping.this.setAncestorQuery(buildAncetorsQueryForLOLAP());
                query = (AncestorQuery)XOLAPEdgeMapping.this.getAncestorQuery().getMDXQuery();
            }

            IHybridResultSet queryResult = null;

            queryResult = query.execute(resultSet.getDataContext(), XOLAPEdgeMapping.this.getAncestorQuery());

            XIterator membersIterator = null;

            try
            {
                membersIterator = queryResult.getAxisIterator(0);

                IMember aMember;
                ITuple aTuple;

                Map<String, IMember> membersMap = new HashMap<String, IMember>();

                // Member 0 of each axis-0 tuple is keyed by its unique name; when names repeat,
                // the later member wins.
                while ((aTuple = (ITuple)membersIterator.next()) != null)
                {
                    aMember = aTuple.getMember(0);
                    membersMap.put(aMember.getUniqueName(), aMember);
                }
                return membersMap;
            }
            finally
            {
                if (membersIterator != null)
                {
                    membersIterator.release();
                }
                queryResult.release();
            }
        }

        // For the LOLAP case, builds and plans a V5 subquery copy of the ancestors query.
        private XMdxLocal buildAncetorsQueryForLOLAP()
        {
            // The copy is planned in a subquery environment derived from the execution environment
            // and the ancestor query's planning environment.
            ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)getResultSet().getDataContext().getEnvironment();
            PlanningEnvironment planningEnvironment =
                (PlanningEnvironment)XOLAPEdgeMapping.this.getAncestorQuery().getPlanningEnvironment();
            PlanningEnvironment subQueryEnvironment =
                V5SubQueryBuilder.createPlanningEnvironment(executionEnvironment, planningEnvironment);

            XMdxLocal newSecondaryQuery =
                (XMdxLocal)subQueryEnvironment.getNodeFactory().deepCopyNode(XOLAPEdgeMapping.this.getAncestorQuery());

            String mdx = newSecondaryQuery.getMDXQuery().getMDX();
            ASTMDXStatement mdxStatement = (ASTMDXStatement)MDXParserUtility.parseMDX(mdx, subQueryEnvironment,
                MDXParserUtility.ParseType.STATEMENT);
            subQueryEnvironment.getNodeIndex().addNode(newSecondaryQuery);

            // Transferring ownership of nodes from MDX OM to secondary query.
            IXQEQueryNode[] children = mdxStatement.getChildren();
            // The parsed statement's children are detached and added under the copy before
            // planning, so the planner sees the query tree parsed from the copy's MDX.
            for (int i = 0; i < children.length; i++)
            {
                IXQEQueryNode childNode = children[i];
                newSecondaryQuery.addChild(childNode.detach());
            }

            QueryPlanner.getInstance().plan(newSecondaryQuery, subQueryEnvironment);

            return newSecondaryQuery;
        }

        private Set<String> fetchMembersAtHigherLevels(int tuplePosition, int lowesMostLevelNumber, boolean useParentUniqueName)
        {

            Set<String> missingParentsSet = new HashSet<String>();

            // Level number 0 yields an empty set at once, before the source edge is scanned.
            if (lowesMostLevelNumber == 0)
            {
                return missingParentsSet;

            }

            // collect the parents above the lowest projected level of the members on the source edge
            XIterator iterator = resultSet.getSourceIterator();

            // Scans the whole source edge and collects members whose parent's level number is
            // below the limit. With limit 2, a member whose parent is at level 1 qualifies and one
            // whose parent is at level 2 does not. The member's own unique name is collected
            // instead when parent names are not used.
            try
            {
                ITuple aTuple = (ITuple)iterator.next();
                IMember aMember;
                String parentUniqueName;
                int parentLevelNumber;
                while (aTuple != null)
                {

                    aMember = aTuple.getMember(tuplePosition);

                    parentUniqueName = aMember.getParentUniqueName();

                    if (parentUniqueName != null)
                    {
                        parentLevelNumber = aMember.getParentLevelNumber();

                        if (parentLevelNumber < lowesMostLevelNumber)
                        {
                            if (!useParentUniqueName)
                            {
                                parentUniqueName = aMember.getUniqueName();
                            }
                            missingParentsSet.add(parentUniqueName);
                        }
                    }
                    aTuple = (ITuple)iterator.next();

                }
            }
            finally
            {
                iterator.release();
            }
            return missingParentsSet;
        }

        private Set<String> fetchParentMembersForGivenLevel(ILevel targetLevel, int tuplePosition, boolean useParentUniqueName)
        {
            // A null level is rejected before the source edge is opened.
            if (targetLevel == null)
            {
                throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL, "targetLevel == null"); //$NON-NLS-1$
            }

            Set<String> memberSet = new HashSet<String>();

            XIterator iterator = resultSet.getSourceIterator();

            try
            {
                ITuple aTuple = (ITuple)iterator.next();
                IMember aMember = null;
                String memberUniqueName = null;
                String targetLUN = targetLevel.getUniqueName();
                // Collects, for every source member on exactly the target level (matched by level
                // unique name), either its parent's unique name or its own, into a set that drops
                // repeats.
                while (aTuple != null)
                {
                    aMember = aTuple.getMember(tuplePosition);
                    if (aMember.getLevel().getUniqueName().equals(targetLUN))
                    {
                        if (useParentUniqueName)
                        {
                            memberUniqueName = aMember.getParentUniqueName();
                        }
                        else
                        {
                            memberUniqueName = aMember.getUniqueName();
                        }

                        memberSet.add(memberUniqueName);
                    }
                    aTuple = (ITuple)iterator.next();
                }
            }
            finally
            {
                iterator.release();
            }
            return memberSet;
        }

        public ILevel getLowestProjectedLevel(IHierarchy hierarchy)
        {
            // Requires the node's level information to be set.
            return XOLAPEdgeMapping.this.getEdgeLevelInfo().getLowestProjectedLevel(hierarchy);
        }

        public boolean isAncestorsQueryRequired()
        {
            // Without an ancestor query the answer is false; otherwise it is the copied tree's own
            // answer, so this iterator's state decides it, not the node's tree.
            if (XOLAPEdgeMapping.this.getAncestorQuery() != null)
            {
                return itRootRowCycle.isAncestorsQueryRequired();
            }
            return false;
        }

        public boolean fixMUNDescriptors(List<EdgeMappingRules.MemberDescriptor> descriptorList)
        {

            XOLAPEdgeMapping xOLAPEdgeMapping = getXParent();
            boolean success = false;

            // Without a missing-member query, or when its MDX query is null, nothing is validated
            // and false is returned.
            if ((getXParent().getMissingMemberQuery()) == null)
            {
                return success;
            }
            MissingMemberValidateQuery missingMemberValidateQuery =
                (MissingMemberValidateQuery)getXParent().getMissingMemberQuery().getMDXQuery();
            if (missingMemberValidateQuery == null)
            {
                return success;
            }

            // Descriptors that are fixed, calculated, already used successfully, marked as no
            // member, or without a unique name are skipped. Each remaining one runs the validation
            // query once.
            for (EdgeMappingRules.MemberDescriptor descriptor : descriptorList)
            {
                if (descriptor.isFixed() || descriptor.isCalculation() || descriptor.wasSucessfullyUsed()
                    || descriptor.isNoMember())
                {
                    continue;
                }
                String mun = descriptor.getMUN();
                if (mun == null)
                {
                    continue;
                }
                missingMemberValidateQuery.setMemberName(mun);
                IHybridResultSet queryResult = null;
                String correctMUN = null;
                try
                {
                    queryResult =
                        missingMemberValidateQuery.execute(resultSet.getDataContext(), getXParent().getMissingMemberQuery());
                    correctMUN = getCorrectMUN(queryResult, mun);
                }
                catch (Throwable t)
                {
                    // Any failure skips this descriptor and leaves it unfixed, so a later call
                    // validates it again.
                    continue;
                }
                finally
                {
                    if (queryResult != null)
                    {
                        queryResult.release();
                    }
                }

                // now try to find the descriptor in the list of member descriptors of the edge mapping node
                for (EdgeMappingRules.MemberDescriptor xDescriptor : xOLAPEdgeMapping.munDescriptorList)
                {
                    if (xDescriptor.isFixed() || xDescriptor.isCalculation() || xDescriptor.wasSucessfullyUsed()
                        || xDescriptor.isNoMember())
                    {
                        continue;
                    }
                    String xMun = xDescriptor.getMUN();
                    if (xMun == null || !xMun.equals(mun))
                    {
                        continue;
                    }
                    // A differing name from the query renames both descriptors and makes the
                    // result true. An identical name, or no row at all, only marks both as fixed.
                    if (correctMUN != null && !mun.equals(correctMUN))
                    {
                        xDescriptor.setMUN(correctMUN);
                        descriptor.setMUN(correctMUN);
                        success = true;
                    }
                    xDescriptor.setFixed(true);
                    descriptor.setFixed(true);
                    break;
                }
            }
            return success;
        }

        public ICell getCachedCell()
        {
            return cachedCell;
        }

        public void setCachedCell(ICell aCell)
        {
            cachedCell = aCell;
        }

        // ///////////////////////////////////
        // getters and setters
        // ///////////////////////////////////
        public int getNumAxes()
        {
            return numAxes;
        }

        public long[] getAxisSizes()
        {
            return axisSizes;
        }

        public XOLAPEdgeMapping getXParent()
        {
            return (XOLAPEdgeMapping)parentXNode;//returns the node itself, not necessarily its parent
        }

        public int getNumOfV5Hierarchies()
        {
            return numOfV5Hierarchies;
        }
    }

    /**
     * Returns the unique name of member 0 of the first axis-0 tuple, or null when the axis is
     * empty; the given name is returned only when it equals that member's name. The iterator is
     * released in every case.
     */
    public static String getCorrectMUN(IHybridResultSet queryResult, String mun)
    {
        XIterator membersIterator = null;

        try
        {
            membersIterator = queryResult.getAxisIterator(0);

            IMember aMember;
            ITuple aTuple;
            String aMUN;

            aTuple = (ITuple)membersIterator.next();
            if (aTuple == null)
            {
                return null;
            }

            aMember = aTuple.getMember(0);
            aMUN = aMember.getUniqueName();
            if (!mun.equals(aMUN))
            {
                return aMUN;
            }
            return mun;
        }
        finally
        {
            if (membersIterator != null)
            {
                membersIterator.release();
            }
        }

    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        super.persistAttributeProperties(ctx);
        // The edge ordinal is written even while it still holds -1; the interface id and cached
        // counts are not persisted and are rebuilt lazily after restore.
        ctx.property(ATTRIBUTE_EDGE_ORDINAL, Integer.valueOf(edgeOrdinal));
        ctx.property(ATTRIBUTE_CUBE, cube);
        ctx.property(ATTRIBUTE_MUN_DESCRIPTOR_FIXED, Boolean.valueOf(stMUNDescriptorsFixed));
        ctx.property(ATTRIBUTE_COG_MDX_GROUPS_REMOVED, Boolean.valueOf(cogMDXGroupsRemoved));
        ctx.property(ATTRIBUTE_EDGE_HAS_MDX_NON_EMPTY, Boolean.valueOf(edgeHasMDXNonEmpty));
        ctx.property(ATTRIBUTE_IS_LIST_REPORT, Boolean.valueOf(isListReport));
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);
        // Only non-null object state is written, so absent elements leave the restored fields at
        // their null defaults.
        if (rootRowCycle != null)
        {
            ctx.elementProperty(ELEMENT_ROOT_ROW_CYCYLE, rootRowCycle);
        }
        if (ancestorQuery != null)
        {
            ctx.elementProperty(ELEMENT_ANCESTOR_QUERY, ancestorQuery);
        }
        if (missingMemberQuery != null)
        {
            ctx.elementProperty(ELEMENT_MISSING_MEMBER_QUERY, missingMemberQuery);
        }
        if (munDescriptorList != null)
        {
            ctx.elementProperty(ELEMENT_MUN_DESCRIPTOR_LIST, munDescriptorList);
        }
        if (edgeLevelInfo != null)
        {
            ctx.elementProperty(ELEMENT_EDGE_LEVEL_INFO, edgeLevelInfo);
        }
        if (v5Hierarchies != null)
        {
            ctx.elementProperty(ELEMENT_V5_HIERARCHIES, v5Hierarchies);
        }
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        Object value;
        String attname = att.getName();
        // Each known attribute name is matched and its value cast to the field's type, unboxing
        // for primitive fields; any other name goes to the superclass.
        if (attname.equals(ATTRIBUTE_EDGE_ORDINAL))
        {
            value = ctx.attributeValue(att);
            this.edgeOrdinal = (Integer)value;
        }
        else if (attname.equals(ATTRIBUTE_CUBE))
        {
            value = ctx.attributeValue(att);
            this.cube = (ICube)value;
        }
        else if (attname.equals(ATTRIBUTE_MUN_DESCRIPTOR_FIXED))
        {
            value = ctx.attributeValue(att);
            this.stMUNDescriptorsFixed = (Boolean)value;
        }
        else if (attname.equals(ATTRIBUTE_COG_MDX_GROUPS_REMOVED))
        {
            value = ctx.attributeValue(att);
            this.cogMDXGroupsRemoved = (Boolean)value;
        }
        else if (attname.equals(ATTRIBUTE_EDGE_HAS_MDX_NON_EMPTY))
        {
            value = ctx.attributeValue(att);
            this.edgeHasMDXNonEmpty = (Boolean)value;
        }
        else if (attname.equals(ATTRIBUTE_IS_LIST_REPORT))
        {
            value = ctx.attributeValue(att);
            this.isListReport = (Boolean)value;
        }
        else
        {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        Object value;
        // The `pname` attribute selects the field, and unknown names go to the superclass; the
        // list and set casts are unchecked.
        String pname = node.attributeValue("pname"); //$NON-NLS-1$
        if (pname.equals(ELEMENT_ROOT_ROW_CYCYLE))
        {
            value = ctx.elementValue(node);
            this.rootRowCycle = (OLAPRowCycle)value;
        }
        else if (pname.equals(ELEMENT_ANCESTOR_QUERY))
        {
            value = ctx.elementValue(node);
            this.ancestorQuery = (XMdx)value;
        }
        else if (pname.equals(ELEMENT_MISSING_MEMBER_QUERY))
        {
            value = ctx.elementValue(node);
            this.missingMemberQuery = (XMdx)value;
        }
        else if (pname.equals(ELEMENT_MUN_DESCRIPTOR_LIST))
        {
            value = ctx.elementValue(node);
            this.munDescriptorList = (List<EdgeMappingRules.MemberDescriptor>)value;
        }
        else if (pname.equals(ELEMENT_EDGE_LEVEL_INFO))
        {
            value = ctx.elementValue(node);
            this.edgeLevelInfo = (MDXLevelInfo)value;
        }
        else if (pname.equals(ELEMENT_V5_HIERARCHIES))
        {
            value = ctx.elementValue(node);
            this.v5Hierarchies = (Set<IHierarchy>)value;
        }
        else
        {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}
