/*
 * Turns an SQLSort node into an XSort run-tree node whose sort keys are OrderBy entries built from
 * FID or ordinal sort keys. Before building them, apply fills in any unspecified null ordering on
 * the sort keys from the capabilities of the matching relational data source, unless that model
 * data source's nullValueSorting metadata holds a value other than unspecified. The data sources
 * come from an enclosing QuerySet or, failing that, from the metadata connection's model data
 * sources with macro names expanded. After the exchange, an XSort under a merge or stitch join has
 * member-by-caption sorting turned off, and passesQueryCondition accepts the node only outside a
 * vectorized value decoration.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOrdinal;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XSort;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A run-tree transformation object that transforms an {@link SQLSort} node to
 * an {@link XSort} object.
 */
public final class GenerateXSort extends RQETransformation {

    /**
     * Name of the metadata property for null value sorting
     */
    private static final String NULLVALUESORTING = "nullValueSorting";

    /**
     * Unspecified nullValueSorting value
     */
    private static final String UNSPECIFIED = "unspecified";

    /**
     * Name of property on SQLFid for DataSource
     */
    private static final String DATASOURCE = "dataSource";

    /**
     * Ctor for GenerateXSort.
     */
    public GenerateXSort() {	
        // Registers the transformation for SQLSORT nodes only, in the single pass listed in
        // mPassNumbers.
        mName = "Generate XSort node.";
        mPassNumbers = new int[]{ 9 };
        mTypes = new int[]{ SQLNodeTypeEnum.SQLSORT };
    }

    @Override
    public void apply(final IXQEQueryNode node,
            final IPlanningEnvironment environment) {

        // Set Null Ordering property on the sort keys
        setNullOrderingProperty(node, environment);

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XSort xNode = (XSort) nodeFactory.createXNode(XNodeTypeEnum.XSORT);
        // The sort key list is taken from child index 1 and turned into one OrderBy per key, in
        // the same order, so position i of orderByList matches key i.
        SQLSortKeyList sortKeyList = (SQLSortKeyList) node.detachChild(1);
        int nSortKeys = sortKeyList.getNumberChildren();
        OrderBy[] orderByList = new OrderBy[nSortKeys];
        for (int i = 0; i < nSortKeys; i++) {
            SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);
        	
            // A sort key whose data type is a blob stops the whole transformation with a runtime
            // exception before any OrderBy is built.
            if (sortKey.getDataType().isBlob()) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_GroupByNotAllowed);
			}
            
            IXQEQueryNode child = sortKey.getChild(0);
            // Stays -1 for FID keys, which take their column from the FID itself; only the ordinal
            // branch assigns it.
            int virtualColumnNo = -1;
            SQLSortKey.NullOrdering nullOrder = sortKey.getNullOrder(); 
            
            // if the parent of the SQLSort node is of type 901014 then default an unspecified nullOrder to NULLS_FIRST
           	if  ((node.getParent().getType() == QEPNodeTypeEnum.QEPMERGEJOIN) && (nullOrder == SQLSortKey.NullOrdering.UNSPECIFIED)) {
           		nullOrder = SQLSortKey.NullOrdering.NULLS_FIRST;
           	}
            // A key whose child is neither a FID nor an ordinal gets no OrderBy, so its slot in
            // orderByList stays null.
            if (child.getType() == SQLNodeTypeEnum.SQLFID) {
                // we have a FID sort key
                SQLFid fid = (SQLFid) child;
                orderByList[i] = new OrderBy(
                        fid.getVirtualColumnNo(),
                        sortKey.isAscending(),
                        nullOrder);
            } else if (child.getType() == SQLNodeTypeEnum.SQLORDINAL) {
                // we have a Ordinal sort key
                SQLOrdinal ordinal = (SQLOrdinal) child;
                // Ordinals are 1-based and OrderBy columns 0-based, so an ordinal of 3 becomes
                // virtual column 2.
                virtualColumnNo = ordinal.getValue() - 1;
                orderByList[i] = new OrderBy(
                        virtualColumnNo,
                        sortKey.isAscending(),
                        nullOrder);
            }
        }
        // The distinct flag is copied from the SQLSort before the exchange replaces it with xNode.
        xNode.setDistinct(((SQLSort) node).isDistinct());
        xNode.setSortKeyList(orderByList);
        node.exchange(xNode, true);        

        int[] ancestorsToSortByMUN = new int[]{XNodeTypeEnum.XMERGEJOIN, XNodeTypeEnum.XSTITCHJOIN, QEPNodeTypeEnum.QEPMERGEJOIN, QEPNodeTypeEnum.QEPSTITCHJOIN}; 
        
        // The ancestor check runs after the exchange, since only then does xNode sit in the tree
        // and have ancestors to search.
        if ( xNode.getAncestorOfTypes(ancestorsToSortByMUN) != null ) {            
            xNode.setSortMemberByCaption(false);            
        }

    }

    /**
     * Set Null Ordering property on the sort keys below the given node
     */
    public static void setNullOrderingProperty(IXQEQueryNode node, IPlanningEnvironment environment) {

        ExecutionEnvironment execEnv =
            (ExecutionEnvironment) environment.getExecutionEnvironment();
        // All sort keys are collected up front so that either branch below can fill in their null
        // order.
        IXQEQueryNode[] sortKeyNodes = node.getDescendantsOfType(SQLNodeTypeEnum.SQLSORTKEY, true);
        MetadataConnection mdConnection = (MetadataConnection)environment.getMetadataConnection();
        List<IModelDataSource> modelDSs =
        	mdConnection.getModelDataSources();

        // Without model data sources there is nothing to match against, so every key keeps its
        // current null order.
        if (modelDSs == null) {
        	return;
        }

        Set<IDataSource> dataSources = new HashSet<IDataSource>();
        IXQEQueryNode querySet = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (querySet != null) {
            // An enclosing QuerySet supplies the data sources directly; if it yields null, the
            // fallback below builds the set instead.
            dataSources = ((V5QuerySet) querySet).getDataSources();
        }
        if (querySet == null || dataSources == null) {
            
            // No data sources from a query set; get the information
            // straight from the metadata
        	Iterator<IModelDataSource> modelDataSourcesIter = modelDSs.iterator();
        	dataSources = new HashSet<IDataSource>();
            while (modelDataSourcesIter.hasNext()) {
                IModelDataSource modelDS = modelDataSourcesIter.next();
                String modelDSCMName = modelDS.getCMDataSourceName();
                // Macro names are expanded so that the lookup in the execution environment uses
                // the resolved name; names that end up null are skipped.
                if (MacroExpander.isMacro(modelDSCMName)) {
                    MacroExpander me = new MacroExpander();
                    modelDSCMName = me.expand(null, environment, modelDSCMName);
                }               
                if (modelDSCMName != null) {
                    IDataSource ds = execEnv.getDataSource(modelDSCMName);
                    dataSources.add(ds);
                }
            } 
        }
        	
        if (dataSources == null) {
        	return;
        }
            

        Iterator<IDataSource> dataSourcesIter = dataSources.iterator();
        Iterator<IModelDataSource> modelDataSourcesIter = modelDSs.iterator();

        // With exactly one data source, the first model data source whose expanded name equals the
        // relational source's name decides the null ordering for every sort key at once. With an
        // empty set neither branch runs and nothing changes.
        if (dataSources.size() == 1) {
            IModelDataSource modelDS = null;
            IDataSourceCapabilities capabilities = null;
            while (dataSourcesIter.hasNext()) {
                IDataSource dataSource = dataSourcesIter.next();
                if (dataSource.isRelational()) {
                    String datasourceCMName = dataSource.getCMDataSourceName();
                    while (modelDataSourcesIter.hasNext()) {
                        modelDS = modelDataSourcesIter.next();
                        String modelDataSourceCMName = modelDS.getCMDataSourceName();
                        //Support macro for modelDataSourceCMName                        
                        if (MacroExpander.isMacro(modelDataSourceCMName)) {
                           MacroExpander me = new MacroExpander();
                           modelDataSourceCMName = me.expand(null, environment, modelDataSourceCMName);
                        } 
                        if (datasourceCMName.equals(modelDataSourceCMName)) {
                            capabilities = dataSource.getCapabilities();
                            Map<String, Object> properties =
                                modelDS.getMetadataProperties();
                            if (properties != null) {
                                if( properties.get(
                                    NULLVALUESORTING) != null) {

                                    if( !properties.get(
                                        NULLVALUESORTING).toString().equals(
                                        UNSPECIFIED)) {
                                        
                                        // A nullValueSorting value other than unspecified means
                                        // the metadata fixes null ordering, so this model data
                                        // source is passed over and the keys are left as they are.
                                        continue;
                                    }
                                }
                            }
                            
                            // set the nullOrder
                            for (IXQEQueryNode sortKeyNode : sortKeyNodes) {
                                SQLSortKey sortKey = (SQLSortKey) sortKeyNode;                                                               
                                // Keys that already carry an explicit null order are kept; only
                                // UNSPECIFIED keys take the order from the capabilities.
                                if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED) {
                                    setNullOrder(capabilities, sortKey);
                                }
                            }
                            // Once a matching model data source has filled the keys, no further
                            // data source or model data source is examined.
                            return;
                        }
                    }
                }
            }
        }
        // With several data sources, each unspecified key finds its own model data source through
        // the dataSource property of its FID, instead of sharing one.
        if (dataSources.size() > 1) {
            for (IXQEQueryNode sortKeyNode : sortKeyNodes) {
                SQLSortKey sortKey = (SQLSortKey) sortKeyNode;                
                if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED) {
                    IDataSourceCapabilities capabilities = null;
                    // A sort key without a FID child (such as an ordinal sort key) yields no
                    // model data source and is left unspecified.
                    SQLFid sqlFid = (SQLFid) sortKey.getFirstChildByType(
                        SQLNodeTypeEnum.SQLFID);
                    IModelDataSource modelDS = (sqlFid == null) ? null
                        : (IModelDataSource) sqlFid.getPropertyValue(DATASOURCE);
                    if (modelDS != null) {
                        Map<String, Object> properties = modelDS.getMetadataProperties();
                        while (dataSourcesIter.hasNext()) {
                            IDataSource dataSource = dataSourcesIter.next();
                            if (dataSource.isRelational()) {
                                String modelDataSourceCMName = modelDS.getCMDataSourceName();
                                //Support macro for modelDataSourceCMName                        
                                if (MacroExpander.isMacro(modelDataSourceCMName)) {
                                    MacroExpander me = new MacroExpander();
                                    modelDataSourceCMName = me.expand(null, environment, modelDataSourceCMName);
                                } 
                                // The model name is expanded before the comparison, so a macro
                                // name that resolves to the relational source's name still
                                // matches.
                                if (modelDataSourceCMName.equals(dataSource.getCMDataSourceName())) {
                                    capabilities = dataSource.getCapabilities();
                                    if (capabilities != null) {
                                        // Null order is filled only when the metadata is silent or
                                        // explicitly unspecified, which mirrors the skip rule of
                                        // the single-source branch.
                                        if ((properties == null)
                                            || (properties.get(NULLVALUESORTING) == null)
                                            || properties.get(NULLVALUESORTING).
                                            toString().equals(UNSPECIFIED) ) {
                                            setNullOrder(capabilities, sortKey);
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the Null Ordering info on SQLSortKey
     */
    private static void setNullOrder(IDataSourceCapabilities capabilities,
            SQLSortKey sortKey) {
    	
        // The high check runs after the low check, so if both are supported the high rule wins: an
        // ascending key ends up NULLS_LAST and a descending one NULLS_FIRST.
        if (capabilities.isSupported("general.nullsAreSortedLow")) {
            if (sortKey.isAscending()) {
                sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
            } else {
                sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
            }
        }
        if (capabilities.isSupported("general.nullsAreSortedHigh")) {
            if (sortKey.isAscending()) {
                sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
            } else {
                sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
            }
        }
        
        // The at-start and at-end capabilities only apply when neither the low nor the high
        // capability has already set an order, and at-start is checked first.
        if ((sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED)
            && capabilities.isSupported("general.nullsAreSortedAtStart")) {
              sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_FIRST);
        }
        if ((sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED)
            && capabilities.isSupported("general.nullsAreSortedAtEnd")) {
              sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
        }
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) {

        final XQETrace trace = environment.getTrace();

        // The nearest XValueDecoration ancestor decides the result; with none present the
        // condition passes.
        XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // True when there is no decoration or it is not vectorized; a vectorized decoration makes
        // the transformation decline the node.
        boolean status = (valueDecorationNode == null 
                || valueDecorationNode.isVectorized() == false );

        // Both outcomes are traced, with the message stating whether vectorized execution applies
        // to this sort.
        if( status ) {             
            traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        } else {
            traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        }                

        return status;
    }
}
