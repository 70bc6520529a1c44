package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaOrderAttributeRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecurityLookupQueryCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.RolapV5Builder;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Builds and executes the V5 query that fetches members for a ROLAP cube,
 * including an optional filter expression.
 */
public class ROLAPMemberQuery implements IROLAPQuery {
  /** Standard XQE Logger. */
  private static XQELogger sLogger = XQELog.getLogger(ServiceEnumeration.XQE, 
          "XQE", "QueryProcessing", LogLevel.TRACE);
  /**
   * Name given to the query node and the QRD, and the name getDataset uses to pick the result
   * dataset back out of the planned query set.
   */
  private static final String QUERY_NAME = "ROLAPMemberQuery";

  public static final String DATAITEM_AGGREGATE_NONE = "none";
  public static final String CUBE_MODEL_SORT_ORDER_DESC = "desc";
  public static final String CUBE_MODEL_SORT_ORDER_ASC = "asc"; 
  public static final String V5_SORT_ORDER_ASCENDING = "ascending";
  public static final String V5_SORT_ORDER_DESCENDING = "descending";
  public static final String ALL_ROWS = "allRows";

  private final ROLAPMetaMdSchema metaMdSchema;
  private ArrayList<String[]> dataItemsInfo;
  
  private final String cubeName;
  private final List<ROLAPMetaAttribute> selectAttributes;
  private final List<ROLAPMetaObject> sortAttributes;
  private final String requestID;
  private ROLAPHierarchy mHierarchy;
  private boolean mGetRecursiveRootMbr = false;
  private ROLAPMetaAttribute mParentKey = null;
  private ROLAPMetaAttribute mMemberKey = null;
  private String mFilterExpression = null;
  
  private ROLAPCube cube = null;
  
  public ROLAPMemberQuery(ROLAPMetaMdSchema schema, ROLAPCube baseCube) {
    metaMdSchema = schema;
    cube = baseCube;
    cubeName = cube.getName();
    // A fresh UID per instance, so every execution of this object reports the same request ID,
    // while different member queries report different ones.
    requestID = new UID().toString();
    selectAttributes = new ArrayList<ROLAPMetaAttribute>();
    sortAttributes = new ArrayList<ROLAPMetaObject>();
  }
  
  /**
   * Returns the list of columns selected by this Member Query.
   * @return List<ROLAPMetaAttribute> - data columns to be selected by this Query.
   */
  public List<ROLAPMetaAttribute> getAttributeSelections() {
    return selectAttributes;
  }
  
  @Override
  public List<ROLAPMetaAttribute> getAttributeSelections(QueryTarget target) {
    return getAttributeSelections();
  }

  /**
   * Add an attribute(data column) to the list of attributes to be selected by
   * this Member Query.
   * @param attrib - the attribute to add
   */
  @Override
  public void addAttribute(ROLAPMetaAttribute attrib, QueryTarget target) {
    addAttribute(attrib);
  }

  public void addAttribute(ROLAPMetaAttribute attrib) {
    this.selectAttributes.add(attrib);
  }
  
  @Override
  public int addAttributeAvoidingDuplicates(ROLAPMetaAttribute metaAttribute,
                                             QueryTarget target) {
    // The target passed in is ignored; attributes always go to the COMMON target, matching the
    // single selection list this class keeps.
    return metaAttribute.addAttributeAvoidingDuplicates(this, QueryTarget.COMMON);
  }
  
  /**
   * Adds an attribute upon which this Query will sort results.
   * @param metaObject - the data column to use for sorting results in this Query.
   */
  @Override
  public void addSortAttribute(ROLAPMetaObject metaObject) {
    // Duplicates are dropped by equals(), so the same sort column never yields two sort items.
    if (!sortAttributes.contains(metaObject))
      sortAttributes.add(metaObject);
  }
  
  public void addParentKey(ROLAPMetaAttribute attrib) {
    this.mParentKey = attrib;
  }
  
  public ROLAPMetaAttribute getParentKey() {
    return mParentKey;
  }
  
  public void addMemberKey(ROLAPMetaAttribute attrib) {
    this.mMemberKey = attrib;
  }
  
  public ROLAPMetaAttribute getMemberKey() {
    return mMemberKey;
  }
  
  /**
   * Set flag to indicate that root member values for a recursive hierarchy are
   * to be retrieved.  Default value is false.
   */
  public void setRecursiveRootMbrFlag() {
    this.mGetRecursiveRootMbr = true;    
  }
  
  public void resetRecursiveRootMbrFlag() {
    this.mGetRecursiveRootMbr = false;    
  }
  
  /**
   * Sets the data items that will be selected for this member query.
   * @param dataItems - a list of data items the member query will select.
   */
  public void setDataItemInfo(ArrayList<String[]> dataItems) {
    this.dataItemsInfo = dataItems;
  }
  
  /**
   * Executes this Member Query instance and returns the IROLAPQueryResultIterator
   * for the results.
   * @return IROLAPQueryResultIterator - the result of the Member Query as an
   * iterator to be passed back to the MDX Query engine for processing.
   */
  @Override
  public IROLAPQueryResultIterator execute() {
    // With no cache, the security lookup is skipped and a result iterator is always attempted.
    return execute(null, null, null, null);
  }

  /**
   * When cache is non-null, queryRef and memberSetRef must be non-null too, since both are set on
   * the cache path. A null return means either a cache hit, found through memberSetRef, or that
   * the planned query had no datasets.
   */
  public IROLAPQueryResultIterator execute(SecurityLookupQueryCache cache,
                                           AtomicReference<String> queryRef, 
                                           AtomicReference<SecurityLookupQueryCache.MemberSetEntry> memberSetRef,
                                           String queryPrefix) {
    // The timer may be null, so stop() is guarded; the finally block stops it even when execution
    // throws.
    ZipiTimer zipiTimer = ZipiBridge.startTimer("DCMemberQuery", ZipiContext.getQRDName());
    try {
      return tryToExecute(cache, queryRef, memberSetRef, queryPrefix);
    } finally {
      if (zipiTimer != null) {
        zipiTimer.stop();
      }
    }
  }

  private IROLAPQueryResultIterator tryToExecute(SecurityLookupQueryCache cache,
                                                 AtomicReference<String> queryRef, 
                                                 AtomicReference<SecurityLookupQueryCache.MemberSetEntry> memberSetRef,
                                                 String queryPrefix) {

    // Enter a separate trace context for the member query.
    TraceContext traceCtx = TraceContext.enter();

    try {
      // Create and initialize the member query environment.
      QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
      // The environment must be configured before setUpEnvironment, which creates the execution
      // and request environments read just below.
      envHelper.setInternalUse(false);
      envHelper.setUpEnvironment(false);
  
      // Get hold of the created ExecutionEnvironment and RequestEnvironment.
      ExecutionEnvironment newExecEnv = envHelper.getExecutionEnvironment();
      RequestEnvironment newReqEnv = envHelper.getRequestEnvironment();
  
      // Run the member query with the cube's account manager.
      newReqEnv.setCMRequestExecutor(cube.getAccountManager());
  
      // start log messages for cube loading
      ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPCubes.Loader", "Started member query.");

      // The inner finally logs the end and tears down the environment on every path, including an
      // early cache-hit return. The nested try makes sure teardown still runs if logging throws.
      try {
        // set up the RequestEnvironment and ConnectionElement
        setupRequestEnvironment(newReqEnv);

        // The connection element must exist before initializeRequestPAC reads it from the
        // execution environment.
        RolapV5Builder.setupConnectionElement(newExecEnv);
        newReqEnv.initializeRequestPAC(newExecEnv.getConnectionElement());

        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(newReqEnv);
        planEnv.setMetdataConnection(getMetadataConnection());
        
        // the createV5QuerySet() builds a V5 Query Tree AND calls resetTreeHasBeenModified()
        // on the plannedEnv after the V5 tree has been built
        V5QuerySet querySet = createV5QuerySet(planEnv);
       
        PlannedV5QuerySet plannedQuerySet = QueryPlanner.getInstance().planQuery(querySet, planEnv);
        
        if (cache != null) {
          // The cache key is built only from the first XSql found, prefixed with queryPrefix and
          // "#", for example "P#select ...". A plan with no XSql never consults the cache and runs
          // normally.
          IXQEQueryNode[] sqls = plannedQuerySet.getDescendantsOfType(XNodeTypeEnum.XSQL, false);          
          if (sqls != null && sqls.length > 0) {
            // only the first XSQL is used as the cache key
            String query = queryPrefix + "#" + ((XSql) sqls[0]).getSqlText();
            queryRef.set(query);
            SecurityLookupQueryCache.MemberSetEntry memberSet = cache.get(query);
            if (memberSet != null) {
              memberSetRef.set(memberSet);
              return null;
            }
          }
        }
        
        // get the dataset from this Query as we will fetch the data from it
        RSAPIDataset dataset = getDataset(QUERY_NAME, plannedQuerySet);
        // Null is returned only when the planned set has no datasets at all; see getDataset.
        if (dataset == null) {
          return null;
        }
      
        // return a Iterator which iterates over the Data Set
        return ROLAPQueryResultIteratorFactory.getIterator(dataset, newExecEnv);
      } finally {
        try {
          // log end of cube load
          ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Loader", "Finished member query.");
        } finally {
          // release query resources
          envHelper.tearDownEnvironment();
        }
      }
    } finally {
      traceCtx.exit();
    }
  }
  
  private String getModelPath() {
    return metaMdSchema.getCommonCubeModel().getModelPath();
  }
  
  @Override
  public String getName() {
    return QUERY_NAME;
  }
  
  private V5QuerySet createV5QuerySet(PlanningEnvironment planEnv) {
    RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
    XQETrace trace = planEnv.getTrace();
    // Trace level bit 0x100 (256) is switched off while the tree is built and switched back on
    // only if it was on before. This keeps the construction steps out of that trace.
    boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
    trace.removeTraceLevel(256);

    MetricsService.startCollectingMetric(reqEnv, "v5QueryToBinaryTree");
    
    XQENodeFactory nodeFactory = planEnv.getNodeFactory();

    V5QuerySet v5QuerySet = (V5QuerySet) nodeFactory.createV5Node("querySet");
    planEnv.getNodeIndex().addNode(v5QuerySet);

    // Explicit data items, when set, take precedence; otherwise the selection comes from the
    // attributes and sort objects added through the schema.
    if (dataItemsInfo != null) {
      buildV5QuerySetFromDataItems(v5QuerySet, planEnv);
    } else {
      buildV5QuerySetFromMdSchema(v5QuerySet, planEnv);
    }
  
    // The tree must be root before resetTreeHasBeenModified, so that planning starts from this
    // unmodified tree.
    planEnv.setRoot((IXQEQueryNode)v5QuerySet);
        
    MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");

    if (loggingOn) {
      trace.addTraceLevel(256);
    }

    // assume the V5 Tree is valid since we have just constructed it so reset the 
    // resetTreeHasBeenModified() flag
    planEnv.resetTreeHasBeenModified();
    return v5QuerySet;
  }

  private void buildV5QuerySetFromDataItems(V5QuerySet querySet, PlanningEnvironment planEnv) {
    XQENodeFactory nodeFactory = planEnv.getNodeFactory();
    String modelPath = getModelPath();
    RolapV5Builder.setV5QuerySetProperties(planEnv, modelPath, querySet);
    boolean autoSummary = true;
    IXQEQueryNode query = RolapV5Builder.addQueryNode(nodeFactory, querySet, QUERY_NAME);
    IXQEQueryNode selection = RolapV5Builder.addSelectionNode(nodeFactory, query, autoSummary);
    RolapV5Builder.addRelationalSourceNode(nodeFactory, query);
    IXQEQueryNode groupBody = RolapV5Builder.addGroupBodyNode(nodeFactory, QUERY_NAME);
    
    // create the DataItems for the QRD
    for (String[] info : dataItemsInfo) {
      // Each entry is read as {name, expression, sortOrder}, so every array needs at least three
      // elements.
      String dataItemName = info[0];
      String dataItemExpression = info[1];
      String aggregateType = DATAITEM_AGGREGATE_NONE;
      RolapV5Builder.addDataItem(nodeFactory, selection, groupBody, dataItemName, 
          dataItemExpression, aggregateType);
    }

    // create the QRD
    V5ValueSet valueSet = RolapV5Builder.buildAndInsertQRD(nodeFactory, querySet, QUERY_NAME, groupBody);
    
    // set sort properties
    for (String[] info : dataItemsInfo) {
      String refDataItemName = info[0];
      String sortOrder = info[2];
      IXQEQueryNode sortItem = nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
      sortItem.setPropertyValue("refDataItem", refDataItemName);
      sortItem.setPropertyValue("sortOrder", sortOrder);
      valueSet.addChild(sortItem);
    }

    addFilterClause(query, nodeFactory);
    
    if (sLogger.isOn()) {
      String msg = String.format("Built V5QuerySet from data items to fetch members for cube %s: \n%s", 
              cubeName, querySet.dumpToString());
      sLogger.log(msg);
    }
  }

  private void buildV5QuerySetFromMdSchema(V5QuerySet querySet, PlanningEnvironment planningEnvironment) {
    String modelPath = getModelPath();
    XQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
    RolapV5Builder.setV5QuerySetProperties(planningEnvironment, modelPath, querySet);
    IXQEQueryNode query = RolapV5Builder.addQueryNode(nodeFactory, querySet, QUERY_NAME);
    IXQEQueryNode selection = RolapV5Builder.addSelectionNode(nodeFactory, query, true);
    RolapV5Builder.addRelationalSourceNode(nodeFactory, query);
    IXQEQueryNode groupBody = RolapV5Builder.addGroupBodyNode(nodeFactory, QUERY_NAME);
    
    for (ROLAPMetaAttribute selectAttribute : selectAttributes) {
      selectAttribute.buildMemberQuerySelection(nodeFactory, selection, groupBody);
    }

    V5ValueSet valueSet = RolapV5Builder.buildAndInsertQRD(nodeFactory, querySet, QUERY_NAME, groupBody);

    for (ROLAPMetaObject sortObject : sortAttributes) {
      // skip inappropriate object types
      if ((sortObject instanceof ROLAPMetaOrderAttributeRef) 
          || (sortObject instanceof ROLAPMetaAttribute)) {
        String refDataItemName = "";
        // Attributes always sort ascending. Order attribute refs sort descending only when their
        // direction equals "desc"; any other value, including null, stays ascending.
        String sortOrder = V5_SORT_ORDER_ASCENDING;  // set ASC as default
        if (sortObject instanceof ROLAPMetaOrderAttributeRef) {
          ROLAPMetaOrderAttributeRef sortOrderAttributeRef = (ROLAPMetaOrderAttributeRef) sortObject;
          refDataItemName = sortOrderAttributeRef.getName();
          String sortDirection = sortOrderAttributeRef.getSortDirection();
          if (CUBE_MODEL_SORT_ORDER_DESC.equals(sortDirection)) {
            sortOrder = V5_SORT_ORDER_DESCENDING;
          }
        }
        if (sortObject instanceof ROLAPMetaAttribute) {
          ROLAPMetaAttribute sortAttribute = (ROLAPMetaAttribute) sortObject;
          refDataItemName = sortAttribute.getName();
        }
        IXQEQueryNode sortItem = nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
        sortItem.setPropertyValue("refDataItem", refDataItemName);
        sortItem.setPropertyValue("sortOrder", sortOrder);
        valueSet.addChild(sortItem);
      }
    }

    addFilterClause(query, nodeFactory);
    
    if (sLogger.isOn()) {
      String msg = String.format("Built V5QuerySet from MdSchema to fetch members for cube %s: \n%s", 
              cubeName, querySet.dumpToString());
      sLogger.log(msg);
    }
  }

  private void addFilterClause(IXQEQueryNode query, XQENodeFactory nodeFactory) {
    // With no filter expression, no detail filter node is added at all.
    if (this.mFilterExpression != null) {
      IXQEQueryNode detailFilter = nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
      query.addChild(detailFilter);
  
      IXQEQueryNode filterExpression = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
      filterExpression.setPropertyValue("expression", this.mFilterExpression);
      detailFilter.addChild(filterExpression);
    }
  }

  private void setupRequestEnvironment(RequestEnvironment reqEnv) {
    RolapV5Builder.setRequestEnvironmentCubeInfo(reqEnv, cube);

    reqEnv.setRequestID(this.requestID);
    
    // The sub-request ID is cleared so the member query runs as a top-level request under its own
    // requestID.
    reqEnv.setSubRequestID(null);
    
    reqEnv.setOperationName("command");

    // name the report after the hierarchy, if one is set
    if (this.mHierarchy != null) {
      // For example, dimension "Time" and hierarchy "Fiscal" give the report name "Time_Fiscal".
      // Without a hierarchy, no report name is set.
      String reportName = this.mHierarchy.getDimension().getName() + "_" + this.mHierarchy.getName();
      reqEnv.setReportName(reportName);
    }
    
  } 

  /**
   * Returns the dataset whose refQueryName matches queryName. If none matches, the last dataset is
   * returned instead. If there are no datasets, the result is null.
   */
  public static RSAPIDataset getDataset(String queryName, PlannedV5QuerySet v5QuerySet) {
    IXQEQueryNode[] datasets = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
    IXQEQueryNode[] v5Datasets = datasets;
    
    RSAPIDataset dataset = null;
    for (IXQEQueryNode aDataset : v5Datasets) {
      dataset = (RSAPIDataset) aDataset;
        if (dataset.getRefQueryName().compareTo(queryName) == 0)
          break;
    }
    return dataset;
  }
  
  public void setHierarchy(ROLAPHierarchy hierarchy) {
    this.mHierarchy = hierarchy;
  }
  
  @Override
  public MetadataConnection getMetadataConnection() {
    return cube.getConnection();
  }
  
  public void setFilterExpression(String filter) {
    mFilterExpression = filter;
  }
}
