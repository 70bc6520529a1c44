/*
 * Turns XML request documents into planned query trees for the query engine. The static
 * setupEnvironment builds a PlanningEnvironment with a trace and a composite node factory. Each
 * private setup method then reads one request form into a root node stored on that environment,
 * and plan runs the transformation engine over that root and records how long it took. planQuery
 * wraps the transformed children in a new PlannedV5QuerySet. planQueryAllowPlanReuse first looks
 * for a cached plan, then a persisted query plan, and plans afresh only when neither is found;
 * setCachingPropertiesOnPlanTree then marks plans that must not be cached.
 */
package com.norbevia.xqe.query.planner;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeFactory;
import com.norbevia.xqe.ast.ma.MANodeFactory;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQueryNode;
import com.norbevia.xqe.ast.macro.MXNodeFactory;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeFactory;
import com.norbevia.xqe.ast.olap.OLAPNodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5QuerySubject;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.ast.v5.update.V5UpdateSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeFactory;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PersistentQueryPlan;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.engine.V5Constants;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.moser.GenerateJoinGraph;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryForTableStatistics;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryFromMoserFacetQuery;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryFromMoserJoinQuery;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryFromMoserTableQuery;
import com.norbevia.xqe.transformation.moser.GenerateV5QueryFromMoserValidate;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqebifw.bibushandler.GenerateFunctionList;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqeqte.QTEPlanningEnvironment;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The planning methods keep their per-request state in the PlanningEnvironment and
 * RequestEnvironment they are passed, so the one shared instance is used for every request.
 */
public final class QueryPlanner {
	
	public static final String UTF_8 = "UTF-8";
	/**
	 * Element and attribute names used when a setup method writes a rejection into the planning
	 * trace before returning null.
	 */
	private static final String XML_ELEMENT_ERROR = "Error";
	private static final String XML_ATTRIBUTE_MESSAGE = "message";
	
	/**
	 * "sqlQuery" serves both as the request element name looked up in the describe-data-source
	 * request and as the V5 node name passed to createV5Node.
	 */
	private static final String SQLQUERY = "sqlQuery";
	private static final String TYPE = "type";

	protected JDBCConnection connection;

	/**
	 * Private, so the eagerly created instance below is the only one and callers reach it through
	 * getInstance.
	 */
	private QueryPlanner() {
		super();
	}

	private static QueryPlanner instance = new QueryPlanner();

	public static QueryPlanner getInstance() {
		return instance;
	}

	/**
	 * Every setup method in this class uses this form, so their environments always open a
	 * planning log.
	 */
	public static PlanningEnvironment setupEnvironment(IRequestEnvironment reqEnv) {
		return setupEnvironment(reqEnv, true); 
	}
	
	/**
	 * When openPlanLog is false a bare XQETrace is used: no planning log is opened, no request
	 * trace levels are added and no JDBC trace file name is determined.
	 */
	public static PlanningEnvironment setupEnvironment(IRequestEnvironment reqEnv, boolean openPlanLog) {
		// The request's own environment factory decides which PlanningEnvironment implementation
		// is built.
		PlanningEnvironment environment = reqEnv.getEnvFactory().createPlanningEnvironment();
		XQETrace trace = null;

		if (openPlanLog) {
			trace = environment.openPlanningLog(reqEnv);
			QueryEngineLoggingUtils.addTraceLevels(trace,reqEnv);
			environment.determineJDBCTraceFileName(reqEnv);
		} else {
			trace = new XQETrace();
		}

		// The createV5Node, createXNode and createNode calls elsewhere in this class all go
		// through this one composite, which is given the same trace and environment that are set
		// on the environment below.
		XQEUberNodeFactory uberNodeFactory = new XQEUberNodeFactory();
		uberNodeFactory.setTrace(trace);
		uberNodeFactory.setPlanningEnvironment(environment);
		uberNodeFactory.addNodeFactory(new RSAPINodeFactory());
		uberNodeFactory.addNodeFactory(new OLAPNodeFactory());
		uberNodeFactory.addNodeFactory(new SQLNodeFactory());
		uberNodeFactory.addNodeFactory(new XNodeFactory());
		uberNodeFactory.addNodeFactory(new LocalProcessingNodeFactory());
		uberNodeFactory.addNodeFactory(new MDXNodeFactory());
		uberNodeFactory.addNodeFactory(new RQPNodeFactory());
		uberNodeFactory.addNodeFactory(new QEPNodeFactory());
		uberNodeFactory.addNodeFactory(new MANodeFactory());
		uberNodeFactory.addNodeFactory(new MXNodeFactory());

		// V5 and V5 expression node factories are also registered as the dedicated V5 factories
		V5NodeFactory v5Factory = new V5NodeFactory();
		uberNodeFactory.addNodeFactory(v5Factory);
		uberNodeFactory.setV5NodeFactory(v5Factory);
		V5ExpNodeFactory v5ExpFactory = new V5ExpNodeFactory();
		uberNodeFactory.addNodeFactory(v5ExpFactory);
		uberNodeFactory.setV5ExpNodeFactory(v5ExpFactory);

		// The trace stored here is what the setup methods read back to suspend and restore trace
		// level 0x100.
		environment.setTrace(trace);
		environment.setNodeFactory(uberNodeFactory);
		OLAPDecorationRulesFactory ruleFactory = new OLAPDecorationRulesFactory();
		environment.setRuleFactory(ruleFactory);

		// Set the edge element factory
		EdgeElementFactory edgeElementFactory = new EdgeElementFactory();
		environment.setEdgeElementFactory(edgeElementFactory);
		// Planning stays active from here until plan or planQuery calls setPlanningInactive.
		environment.setPlanningActive(reqEnv);

		return environment;
	}
	
	/**
	 * Returns null after tracing an error when the root has neither a querySet nor a V5QuerySet
	 * child; for example a root holding only V5QuerySet is read with the V5 spec format disabled,
	 * while one holding querySet keeps it enabled.
	 */
	private PlanningEnvironment setupQuery(Document aDocument, PlanningEnvironment planEnv) {
		Element rootElement = aDocument.getRootElement();
		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		// A connection element already on the execution environment wins; the request's connection
		// child is only taken when none has been set.
		if (execEnv.getConnectionElement() == null) {
			execEnv.setConnectionElement(rootElement.element("connection"));
		}

		XQETrace trace = planEnv.getTrace();
		// The spec format is enabled first and switched off only on the V5QuerySet fallback, so
		// querySet is preferred when both children exist.
		planEnv.enableReadV5SpecFormat();
		Element querySetElement = rootElement.element("querySet");
		if (querySetElement == null) {
			querySetElement = rootElement.element("V5QuerySet");
			planEnv.disableReadV5SpecFormat();
		}
		if (querySetElement == null) {
			trace.beginElement(XML_ELEMENT_ERROR, 0);
			trace.attribute(XML_ATTRIBUTE_MESSAGE, "Not a valid V5 query...");  
			trace.endElement();
			return null;
		}

		// trace level 0x100 is suspended while the query tree is built
		boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
		// 256 and 0x100 are the same bit, so the bit is removed while the tree is built and put
		// back below only if it was set before.
		trace.removeTraceLevel(256);
		// The same metric name brackets tree construction in every setup method, so all request
		// kinds report under it.
		MetricsService.startCollectingMetric(reqEnv, "v5QueryToBinaryTree");
		XQENodeFactory uberNodeFactory = planEnv.getNodeFactory(); 
		V5QuerySet v5QuerySet = (V5QuerySet) uberNodeFactory.createV5Node("querySet");
		// The node is added to the node index before capture reads the XML into it.
		planEnv.getNodeIndex().addNode(v5QuerySet);
		v5QuerySet.capture(planEnv, querySetElement);
		// Properties come from the whole root element, not just the querySet element that capture
		// reads.
		v5QuerySet.recordPropertyElements(rootElement);
		// The datasets to retrieve are read from the root element and kept on the query set for
		// later copying into the planned result.
		v5QuerySet.setRetrieveDatasetArray(reqEnv.getRetrieveDatasets(rootElement));
		planEnv.setRoot(v5QuerySet);
		MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");
		if (loggingOn) {
			trace.addTraceLevel(256);
		}

		// The factory set back here is the same object read above; the rule factory is a fresh one
		// replacing the one set by setupEnvironment.
		planEnv.setNodeFactory(uberNodeFactory);
		OLAPDecorationRulesFactory ruleFactory = new OLAPDecorationRulesFactory();
		planEnv.setRuleFactory(ruleFactory);
		// Clears the modified flag so the transformations that follow start from an unmodified
		// tree.
		planEnv.resetTreeHasBeenModified();
		return planEnv;
	}

	/**
	 * Runs the transformation engine over the given root; the Moser timestamp, finalizePlanning
	 * and setPlanningInactive are reached only when the transformations return normally.
	 */
	public void plan(IXQEQueryNode node, PlanningEnvironment environment) {
		long startPlanTime = System.currentTimeMillis();
		// Only V5 query set roots are written to the report logs directory; update, metadata and
		// describe roots skip this.
		if (node instanceof V5QuerySet) {
			CollectXQELogs xqeLogs = new CollectXQELogs(environment.getRequestEnvironment().getOrCreateReportLogsDir());
			xqeLogs.logV5Request((V5QuerySet)node);
		}
		
		// The trace writer is fetched before initializePlanning and closed in the finally block
		// whatever the outcome.
		Writer planningTraceWriter = environment.getCurrentTraceWriter();

		environment.initializePlanning();
		
		// The flag makes a failure to close the writer raise an exception only when the
		// transformations succeeded, so it never replaces an exception already in flight.
		boolean success = false;
		try {
			TransformationEngine.getInstance().applyTransformations(node, environment);
			success = true;
		} finally {
			if (planningTraceWriter != null) {
				try {
					planningTraceWriter.close();
				} catch (IOException ioe) {
					if (success) {
						throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ioe);
					}
				}
			}
			
			// Elapsed wall-clock milliseconds, including closing the writer; a start of 1000 and
			// an end of 1250 record 250.
			long planTime = System.currentTimeMillis() - startPlanTime;
			environment.setPlanTime(planTime);
			
			// The plan-time indicator is keyed by the report name and may be absent, in which case
			// the time is only stored on the environment.
			IUsageIndicator planTimeIndicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.PLAN_TIME, environment.getRequestEnvironment().getReportName());
			if(planTimeIndicator != null) {
				planTimeIndicator.add(planTime);
			}
			environment.setPlanTime(planTime);
		}
		
		setMoserDatasetLastModified(node, environment);
		
		environment.finalizePlanning();
		environment.setPlanningInactive();
	}

	/**
	 * Only the first RSAPI dataset found below the root is updated, and only when the metadata
	 * connection is a Moser one; otherwise nothing changes.
	 */
	private void setMoserDatasetLastModified(IXQEQueryNode qs, PlanningEnvironment planEnv) {
		// 401005 is the RSAPI dataset node type
		IXQEQueryNode[] datasets = qs.getDescendantsOfType(RSAPINodeTypeEnum.DATASET, true);
		if (datasets != null && datasets.length > 0) {
			RSAPIDataset dataSet = (RSAPIDataset)datasets[0];
			MetadataConnection mdConn = planEnv.getMetadataConnection();
			if (mdConn != null && mdConn instanceof MoserMetadataConnection) {	// If using Moser, set the last modified info from the 
																				// metadata cache
				MoserMetadataConnection moserConn = (MoserMetadataConnection)mdConn;
				dataSet.setLastModified(moserConn.getDatasetLastModified());
			}
		}
	}

	/**
	 * The root set by setupQuery is read back from the environment and handed to the query-set
	 * overload.
	 */
	public PlannedV5QuerySet planQuery(Document aDocument, PlanningEnvironment planEnv) {
		setupQuery(aDocument, planEnv);
		V5QuerySet querySet = (V5QuerySet) planEnv.getRoot();
		return planQuery(querySet, planEnv);
	}
	
	/**
	 * Call setup query to read in XML, but do not do any transformations.
	 * Rather, just copy the existing PlannedV5QuerySet (planTree).
	 */
	public PlannedV5QuerySet restoreQueryPlan(Document aDocument, PlanningEnvironment planEnv, PlannedV5QuerySet planTree) {
		// Re-reads the XML so the environment gets a fresh query set, but loads governors through
		// setupQueryPlan instead of running transformations.
		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
		setupQuery(aDocument, planEnv);
		V5QuerySet querySet = (V5QuerySet) planEnv.getRoot();
		setupQueryPlan(querySet, planEnv);	
		
		// Copies the request-specific fields that planQuery sets on a new tree, so a restored plan
		// carries this request's governors, operation, report name, datasets and collation key.
		planTree.setPlanTime(System.currentTimeMillis());
		planTree.setPlanDuration(planEnv.getPlanTime());
		planTree.incrementUseCount();
		planTree.setMasterDetailProvider(reqEnv.getMasterDetailProvider());
		planTree.setCacheable(!querySet.isNonReusable());
		planTree.setGovernorsObj(planEnv.getExecutionEnvironment().getGovernors());
		planTree.setOperation(reqEnv.getOperationName());
		planTree.setReportName(reqEnv.getReportName());
		planTree.setRetrieveDatasets(querySet.getRetrieveDatasetArray());
		planTree.setCachedCollationKey(reqEnv.getExecutionEnvironment().getLocalCollationSequenceKey());
		if (querySet.isNoDataMode()) {
			planTree.setNoDataMode();	
		}
		
		// The restored tree becomes the environment's root, just as a freshly planned tree does.
		planEnv.setPlanningInactive();		
		planEnv.setRoot(planTree);
		return planTree;
		
	}
	
	
	/**
	 * The ZipiBridge object path is set from the QRD name before planning, using the name
	 * planQueryAllowPlanReuse may have set from the retrieved datasets.
	 */
	public PlannedV5QuerySet planQuery(V5QuerySet querySet, PlanningEnvironment planEnv) {
		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
		ZipiBridge.setObjPath(ZipiContext.getQRDName());
		plan(querySet, planEnv);
		// plan ended with setPlanningInactive, so planning is switched back on while the result
		// node is created and filled, and off again before returning.
		planEnv.setPlanningActive(reqEnv);
	    // The 0x100 trace bit is removed here and not restored within this method.
	    planEnv.getTrace().removeTraceLevel(256);
		
		// 501133 is the planned V5 query set node type
		PlannedV5QuerySet plannedV5QuerySet = (PlannedV5QuerySet) planEnv.getNodeFactory().createXNode(XNodeTypeEnum.PLANNEDV5QUERYSET);
		// The plan time is the timestamp at which the wrapper is built; the duration is the
		// milliseconds plan recorded on the environment.
		plannedV5QuerySet.setPlanTime(System.currentTimeMillis());
		plannedV5QuerySet.setPlanDuration(planEnv.getPlanTime());
		plannedV5QuerySet.incrementUseCount();
		plannedV5QuerySet.setMasterDetailProvider(reqEnv.getMasterDetailProvider());
		// Starts cacheable unless the query set is non-reusable; setCachingPropertiesOnPlanTree
		// may later clear it but never sets it back.
		plannedV5QuerySet.setCacheable(!querySet.isNonReusable());
		plannedV5QuerySet.setGovernorsObj(planEnv.getExecutionEnvironment().getGovernors());
		plannedV5QuerySet.setOperation(reqEnv.getOperationName());
		plannedV5QuerySet.setReportName(reqEnv.getReportName());
		plannedV5QuerySet.setRetrieveDatasets(querySet.getRetrieveDatasetArray());
		
		// The sqlQueryFM property is read with an unchecked cast to a set of package names and
		// copied only when present.
		if (querySet.isExecutingSqlQuery()){
			plannedV5QuerySet.setExecutingSqlQuery();
			@SuppressWarnings("unchecked")
			Set<String> sqlQueryFM = (Set<String>)querySet.getPropertyValue("sqlQueryFM");
			if (sqlQueryFM != null){
				plannedV5QuerySet.setSqlQueryFMPackages(sqlQueryFM);
			}
		}
		plannedV5QuerySet.setCachedCollationKey(reqEnv.getExecutionEnvironment().getLocalCollationSequenceKey());
		if (querySet.isNoDataMode()) {
			plannedV5QuerySet.setNoDataMode();	
		}
		List<ISource> sources = querySet.getSources();
		// Sources are copied only when the list is non-null and non-empty.
		if (sources != null && !sources.isEmpty()) {
			plannedV5QuerySet.setSources(sources);
		}
		if(querySet.getQueryRefersToFMPackage()){
			plannedV5QuerySet.setQueryRefersToFMPackage();
		}

		// The loop walks the child array fetched once before any move, so each child the query set
		// had at that point moves under the planned set.
		List<IXQEQueryNode> children = java.util.Arrays.asList(querySet.getChildren());
		for (IXQEQueryNode child : children) {
			child.move(plannedV5QuerySet);
		}
		
		// For query plans, add the plan to the persistent query plan associated with the planning environment
		if (planEnv.getPlanningMode() == QTEPlanningEnvironment.PlanningMode.Compiling) {
			PersistentQueryPlan qp = planEnv.getQueryPlan();
			qp.addPlan(planEnv, plannedV5QuerySet);
		}

		planEnv.setPlanningInactive(); 
		planEnv.setRoot(plannedV5QuerySet);
		
		// Pass the effective data cache expiry from the governors on to a top-level RSAPI dataset
		long effectiveDataCacheExpiry = RQPUtilities.getDataCacheExpiryFromGovernors(planEnv, plannedV5QuerySet);
		// Applies only when the governors give a positive expiry and the planned set's first child
		// is an RSAPI dataset; an expiry of 0 leaves the dataset untouched.
		if(effectiveDataCacheExpiry > 0 && plannedV5QuerySet.getChild(0)!= null
				&& plannedV5QuerySet.getChild(0).getType() == RSAPINodeTypeEnum.DATASET){
			RSAPIDataset dataSet = (RSAPIDataset)plannedV5QuerySet.getChild(0);
			dataSet.setDataCacheExpiry(effectiveDataCacheExpiry);
		}		
		return plannedV5QuerySet;
	}


	/**
	 * Log the env map content at INFO level
	 */
	public static void logEnvMap(RequestEnvironment reqEnv, PlanningEnvironment planEnv, String loc) {
		// The logger is checked before building the text, so the parameter map CSV is produced
		// only when INFO is on; the message looks like "_env @planQuery" followed by a newline and
		// the CSV.
		XQELogger logger = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "RequestAdapter", LogLevel.INFO);
		if (logger.isOn(LogLevel.INFO)) {
			ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator(planEnv);
			String envContent = pac.getEnvMapAsCSV();
			String bld = "_env @" + loc +  "\n" + envContent;
			logger.log(LogLevel.INFO, bld);
		}
	}
	
	/**
	 * Plans the request, re-using a cached or persisted plan when one is
	 * available; a re-used plan gets the request's parameters merged in
	 * ( see Parameters.mergeCachedParameters() )
	 */
	public PlannedV5QuerySet planQueryAllowPlanReuse(Document requestDocument, PlanningEnvironment planEnv, String planKey) {
		// The parameters element is read up front so it can be prepared again on a reused plan.
		Element rootElement = requestDocument.getRootElement();
		Element parametersElement = rootElement.element("parameters");
		PlannedV5QuerySet planTree;


		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
		// The request's parameter access coordinator is initialized from the root before any cache
		// lookup, so merged and logged parameters reflect this request.
		reqEnv.initializeRequestPAC(requestDocument.getRootElement());
		logEnvMap(reqEnv, planEnv, "planQuery");
		
		// build the QRD name from the retrieved datasets
		String[] retrievedDatasets = reqEnv.getRetrieveDatasets(rootElement);
		if (retrievedDatasets != null && retrievedDatasets.length != 0){
			StringBuilder qrdNames = new StringBuilder();
			for (String qrdName : retrievedDatasets){
				qrdNames.append(qrdName);
			}
			ZipiContext.clearAndSetQRDName(qrdNames.toString());
		}
		// The retrieved datasets are stored on the request even when null or empty.
		reqEnv.setRetrieveDatasets(retrievedDatasets);
		
		// Tries the plan cache, then a persisted query plan; null means neither produced a plan.
		planTree = getCachedPlanAndMergeParameters(requestDocument, planKey, planEnv, parametersElement);
		
		if (planTree == null) {
			// With query plans requested, Compiling mode makes planQuery add the new plan to the
			// persistent plan, and saveQueryPlan then stores its bytes on the first dataset.
			if (useQueryPlans(requestDocument)) {
				planEnv.setPlanningMode(QTEPlanningEnvironment.PlanningMode.Compiling);
				planTree = planQuery(requestDocument, planEnv);
				setCachingPropertiesOnPlanTree(planTree, planKey, reqEnv);
				if (planTree != null){
					saveQueryPlan(planEnv, planTree);
				}
			} else {
				planTree = planQuery(requestDocument, planEnv);
				setCachingPropertiesOnPlanTree(planTree, planKey, reqEnv);
			}
		}

		else { // only for restore ( execution happens elsewhere )
			// Compiled mode is set by prepareQueryPlan when a persisted plan was read; such a plan
			// is restored by re-reading the XML, while a cache hit only has its profiling reset.
			if (planEnv.getPlanningMode() == QTEPlanningEnvironment.PlanningMode.Compiled) {
				planTree = restoreQueryPlan(requestDocument, planEnv, planTree);
				setCachingPropertiesOnPlanTree(planTree, planKey, reqEnv);
		
			} else {
				planTree.resetProfilingInfo(reqEnv);
				ZipiBridge.setObjPath(ZipiContext.getQRDName());
			}
		}
		
		return planTree;
	}
	
	/**
	 * No request document is available here, so persisted query plans are never consulted and no
	 * parameters element is prepared.
	 */
	public PlannedV5QuerySet planQueryAllowPlanReuse(V5QuerySet querySet, PlanningEnvironment planEnv){
		// the plan key is the dump of the query set
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		// A private trace writes the dump only into the StringWriter; flush and close push the
		// BufferedWriter's contents through before toString reads them, so query sets with
		// identical dumps share one key.
		XQETrace trace = new XQETrace();
		trace.addStream(bw);
		querySet.dump(trace, false);
		trace.flush();
		trace.close();
		String planKey = sw.toString();
		
		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
		PlannedV5QuerySet planTree = getCachedPlanAndMergeParameters(null, planKey, planEnv, null);
		if (planTree == null){
			planTree = planQuery(querySet, planEnv);
			setCachingPropertiesOnPlanTree(planTree, planKey, reqEnv);
		}
		return planTree;
	}

	/**
	 * Each rule below can only clear the cacheable flag, so a plan made non-cacheable earlier
	 * stays so; the request parameters, plan key and resolved macros are stored either way.
	 */
	public static void setCachingPropertiesOnPlanTree(PlannedV5QuerySet planTree, String planKey, IRequestEnvironment reqEnv) {
		planTree.setRequestParameters(reqEnv.getRequestParameters());
		planTree.setPlanKey(planKey);
		ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) reqEnv.getExecutionEnvironment();
		// If connection was dynamically changed, then disable caching of the plan
		if (executionEnvironment.getConnectionSearchPath() != null || executionEnvironment.getDataSourceConnectionName() != null){
			planTree.setCacheable(false);
		}
		planTree.setResolvedMacros(reqEnv.getResolvedMacros());
		// Validate and mixed requests are never cached, matching the rule that
		// getCachedPlanAndMergeParameters skips the cache lookup for them.
		if (reqEnv.isValidateRequest()||reqEnv.isMixedRequest()){
			planTree.setCacheable(false);
		}
		Parameters parameters = reqEnv.getRequestParameters();
		// A null or nil parameter value also blocks caching, again matching the lookup rule.
		if (parameters.containsParameterWithNullOrNilValue()){
			planTree.setCacheable(false);
		}
		
		// Report-as-datasource plans are not cached
		Governors gov = planTree.getGovernorsObj();
		if (gov != null && gov.getReportAsDatasource()){
			planTree.setCacheable(false);
		}
		// Records, sorted by name, the value items of each parameter the scroll cursor uses;
		// parameters without value items are left out.
		TreeMap<String, ParameterValues> paramValuesUsedbySC = new TreeMap<String, ParameterValues>();
		for (Parameter param : planTree.getRequestParameters().values()){
			if (param.isUsedByScrollCursor()){
				ParameterValues pv = param.getParameterValueItems();
				if (pv != null){
					paramValuesUsedbySC.put(param.getName(), pv);
				}
			}
		}
		planTree.setParamValuesUsedByScrollCursor(paramValuesUsedbySC);
	}
	
	/**
	 * Returns null when no plan is found; on a hit it reactivates the environment and merges this
	 * request's state into it before the plan is used.
	 */
	public PlannedV5QuerySet getCachedPlanAndMergeParameters(Document requestDocument, String planKey, PlanningEnvironment planEnv, Element parametersElement){
		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
		PlannedV5QuerySet planTree = null;
		Parameters parameters = reqEnv.getRequestParameters();
		// Cached plans are only looked up for non-validate, non-mixed requests without null or nil parameter values
		if (!reqEnv.isValidateRequest() && !reqEnv.isMixedRequest() && !parameters.containsParameterWithNullOrNilValue()) {
			planTree = QueryEngine.getInstance().getCacheManager().getPlanTree(planKey, planEnv);
		}
		
		// With no request document, as from the query-set overload, only the cache is tried.
		if (planTree == null && (requestDocument != null && useQueryPlans(requestDocument)) ) {
			planTree = prepareQueryPlan(planEnv, reqEnv, requestDocument);
		} 
		
		if (planTree != null){
			// The environment's planning log is reopened and planning switched on again before the
			// merge steps below.
			reactivatePlanningEnvironment(reqEnv, planEnv);
			// A metadata connection already on the environment wins; otherwise the one kept with
			// the plan is used.
			if (null == planEnv.getMetadataConnection()) {
				MetadataConnection mdConnection = planTree.getMetadataConnection();
				planEnv.setMetdataConnection(mdConnection);
			}
			ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
			if (planEnv.getMetadataConnection() != null)
			{
				List <IModelDataSource> modelDataSources = planEnv.getMetadataConnection().getModelDataSources();
				// Each data source of the metadata connection is registered with the execution
				// environment so a reused plan finds them.
				for (IModelDataSource modelDS : modelDataSources) {
			        executionEnvironment.getOrAddDataSource(modelDS);
				}
			}
			Parameters cachedParameters = planTree.getRequestParameters();
			// The cached plan's parameters are merged into the multi-request context's parameters
			// for this request.
			executionEnvironment.getMultiRequestContext().getRequestParameters().mergeCachedParameters(cachedParameters, reqEnv);
			// A provider stored on the plan is pushed to the request; otherwise the request's
			// provider is stored on the plan.
			if (planTree.getMasterDetailProvider() != null){
				reqEnv.setMasterDetailProvider(planTree.getMasterDetailProvider());
			}
			else {
				planTree.setMasterDetailProvider(reqEnv.getMasterDetailProvider());
			}
			// Parameters are prepared from the request's parameters element only when the caller
			// supplied one.
			if (parametersElement != null){
				parameters.prepare(parametersElement, planEnv);
			}
			planTree.resetProfilingInfo(planEnv.getRequestEnvironment());
			
			/** 
			 * only when re-using cached plans, the collation sequence key
			 * is associated with the retrieved RR data cache entry and needs 
			 * to be re-registered with the data source cache manager
			 */
			String collationKey = planTree.getCachedCollationKey();
			if (collationKey != null) {
				executionEnvironment.registerDataSourceCollationInformation(collationKey, null);
			}
		} 
		return planTree;
	}
	
	/**
	 * The parameter access coordinator is initialized after setup here, while the metadata and
	 * Moser setups do it inside setup.
	 */
	public IXQEQueryNode planDescribeDataSourceQuery(Document requestDocument, RequestEnvironment reqEnv) {
		PlanningEnvironment environment = setupDescribeDataSourceQuery(requestDocument, reqEnv);

		IXQEQueryNode node = environment.getRoot();
		reqEnv.initializeRequestPAC(requestDocument.getRootElement());
		plan(node, environment);
		return node;
	}

	/**
	 * The planning log is closed once planning is done, and the root node itself is returned
	 * rather than a wrapper.
	 */
	public IXQEQueryNode planMetadataQuery(Document aDocument, RequestEnvironment reqEnv) {
		PlanningEnvironment environment = setupMetadataQuery(aDocument, reqEnv);
		IXQEQueryNode node = environment.getRoot();
		plan(node, environment);
		environment.closePlanningLog();
		return node;
	}
	
	/**
	 * Same shape as planMetadataQuery, with the root built from the Moser function spec.
	 */
	public IXQEQueryNode planMoserQuery(Document aDocument, RequestEnvironment reqEnv) {
		PlanningEnvironment environment = setupMoserQuery(aDocument, reqEnv);
		IXQEQueryNode node = environment.getRoot();
		plan(node, environment);
		environment.closePlanningLog();
		return node;
	}
	
	/**
	 * Builds the V5 query for a Moser function request; the function type chosen from the spec
	 * selects which generator builds it.
	 */
	private PlanningEnvironment setupMoserQuery(Document requestDocument, RequestEnvironment reqEnv) {
		
		PlanningEnvironment environment = setupEnvironment(reqEnv);		
		Element rootElement = requestDocument.getRootElement();
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		if (execEnv.getConnectionElement() == null) {
			execEnv.setConnectionElement(rootElement.element("connection"));
		}
		XQETrace trace = environment.getTrace();
		reqEnv.initializeRequestPAC(requestDocument.getRootElement());
		logEnvMap(reqEnv, environment, "setupMoserQuery");

		ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator(environment);
		// The coordinator is put on the execution environment before the generators run.
		reqEnv.getExecutionEnvironment().setPAC(pac);

		boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
		trace.removeTraceLevel(256);
		MetricsService.startCollectingMetric(reqEnv, "v5QueryToBinaryTree");
				
		XQENodeFactory uberNodeFactory = environment.getNodeFactory(); 
		
		// the input is a moser function spec; its name/value items give the moserFunctionType
		// which selects the generator for the V5 query
		Element functionSpec = rootElement.element("moserFunction");
		String moserFunctionType = "unknown";
		// The first item whose name is "moserFunctionType" gives the type; later items are
		// ignored, and with none the type stays "unknown".
		for (Object item : functionSpec.elements()) {
			Element name = ((Element)item).element("name");
			if (name.getStringValue().equals("moserFunctionType")) {
				moserFunctionType = ((Element)item).element("value").getStringValue();
				break;
			}
		}
		// "validate" and "validateAll" share one generator, and "getFunctionList" builds an MA
		// query rather than a V5 query set.
		if (moserFunctionType.equals("getFacetValues")) {
			GenerateV5QueryFromMoserFacetQuery.generateV5QuerySet(environment, functionSpec);
		} else if (moserFunctionType.equals("getTableValues")) {
			GenerateV5QueryFromMoserTableQuery.generateV5QuerySet(environment, functionSpec);
		}else if (moserFunctionType.equals(V5Constants.GETJOINVALUES)) {
			GenerateV5QueryFromMoserJoinQuery.generateV5QuerySet(environment, functionSpec);
		} else if (moserFunctionType.equals("validate") || moserFunctionType.equals("validateAll")) {
			GenerateV5QueryFromMoserValidate.generateV5QuerySet(environment, functionSpec);
		} else if (moserFunctionType.equals("getTableStatistics")) {
			GenerateV5QueryForTableStatistics.generateV5QuerySet(environment, functionSpec);
		} else if (moserFunctionType.equals("getFunctionList")){ 
			GenerateFunctionList.generateMAQuery(environment, functionSpec);
		} else if (moserFunctionType.equals("joingraph")){ 
			GenerateJoinGraph.generateV5QuerySet(environment, functionSpec);
		
		} else {
			// An unmatched type, including the default "unknown", ends setup with an exception.
			throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidMoserFunctionType, moserFunctionType);
		}
		
		MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");
		
		if (loggingOn) {
			trace.addTraceLevel(256);
		}

		environment.setNodeFactory(uberNodeFactory);
		OLAPDecorationRulesFactory ruleFactory = new OLAPDecorationRulesFactory();
		environment.setRuleFactory(ruleFactory);
		return environment;
	}
	
	/**
	 * The update set captured during setup is planned in place and returned; no planned wrapper is
	 * built.
	 */
	public V5UpdateSet planUpdateQuery(Document requestDocument, RequestEnvironment reqEnv) {
		PlanningEnvironment environment = null;
		environment = setupUpdateQuery(requestDocument, reqEnv);

		V5UpdateSet updateSet = (V5UpdateSet) environment.getRoot();
		reqEnv.initializeRequestPAC(requestDocument.getRootElement());
		plan(updateSet, environment);
		return updateSet;
	}
	
	/**
	 * Accepts only a root element named "Metadata"; any other name traces an error and returns
	 * null.
	 */
	private PlanningEnvironment setupMetadataQuery(Document requestDocument, RequestEnvironment reqEnv) {
		PlanningEnvironment environment = setupEnvironment(reqEnv);
		Element rootElement = requestDocument.getRootElement();
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		
		// If there is an explicit connection component in the request use it
		if (execEnv.getConnectionElement() == null) {
			execEnv.setConnectionElement(rootElement.element("connection"));
		}
		XQETrace trace = environment.getTrace();
	
		IXQEQueryNode node = null;
	
		String nodeName = rootElement.getName();
	
		if (!nodeName.equals("Metadata")) {
			trace.beginElement("Error", 0);
			trace.attribute(XML_ATTRIBUTE_MESSAGE, "Not a valid MA query...");
			trace.endElement();
			return null;
		}
		
		reqEnv.initializeRequestPAC(requestDocument.getRootElement());
		logEnvMap(reqEnv, environment, "setupMetadataQuery");

		// The coordinator is set on the execution environment before the MA request node captures
		// the root element.
		ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator(environment);
		reqEnv.getExecutionEnvironment().setPAC(pac);
		
		boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
		trace.removeTraceLevel(256);

		MetricsService.startCollectingMetric(reqEnv, "v5QueryToBinaryTree");

		XQENodeFactory uberNodeFactory = environment.getNodeFactory();
		// 1101013 is the metadata query node type
		node = uberNodeFactory.createNode(MANodeTypeEnum.MA_REQUEST); 
		((MAQueryNode) node).capture(environment, rootElement);
		// The captured MA request node becomes the root that planMetadataQuery reads back.
		environment.setRoot(node);
		
		MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");

		if (loggingOn) {
			trace.addTraceLevel(256);
		}

		environment.setNodeFactory(uberNodeFactory);
		OLAPDecorationRulesFactory ruleFactory = new OLAPDecorationRulesFactory();
		environment.setRuleFactory(ruleFactory);
		return environment;
	}
	
	/**
	 * Builds the root from an optional sqlQuery and an optional querySubject element; when both
	 * exist the query subject is captured last and becomes the root.
	 */
	private PlanningEnvironment setupDescribeDataSourceQuery(Document aDocument, RequestEnvironment reqEnv) {
		PlanningEnvironment environment = setupEnvironment(reqEnv);
		
		Element rootElement = aDocument.getRootElement();
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		
		// If there is an explicit connection component in the request use it
		if (execEnv.getConnectionElement() == null) {
			execEnv.setConnectionElement(rootElement.element("connection"));
		}
		XQETrace trace = environment.getTrace();
		
		boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
		trace.removeTraceLevel(256);
		MetricsService.startCollectingMetric(reqEnv, "v5QueryToBinaryTree");

		// A modelPath element is required; its text is trimmed and its type attribute, together
		// with the path, picks the metadata provider.
		Element modelPathEle = rootElement.element("modelPath");
		String modelPath = modelPathEle.getText();
		modelPath = modelPath.trim();
		String modelType = modelPathEle.attributeValue(TYPE);
		XQENodeFactory uberNodeFactory = environment.getNodeFactory(); 
		Element sqlQueryElement = rootElement.element(SQLQUERY);
		if (sqlQueryElement != null) {
			V5SqlQuery v5SqlQuery = (V5SqlQuery) uberNodeFactory.createV5Node(SQLQUERY);
			environment.getNodeIndex().addNode(v5SqlQuery);
			v5SqlQuery.capture(environment, sqlQueryElement);
			v5SqlQuery.setModel(modelPath);
			environment.setRoot(v5SqlQuery);
		}
		Element querySubjectElement = rootElement.element("querySubject");
		if (querySubjectElement != null) {
			V5QuerySubject v5QuerySubject = (V5QuerySubject) uberNodeFactory.createV5Node("querySubject");
			environment.getNodeIndex().addNode(v5QuerySubject);
			v5QuerySubject.capture(environment, querySubjectElement);
			v5QuerySubject.setModel(modelPath);
			environment.setRoot(v5QuerySubject);
		}
		// We need to create a connection to the metadata provider and 
		// initialize the stuff we know from the request.
		MetadataConnection metadataConnection = MetadataService.getInstance().getConnection(MetadataService.getProviderTypeFromModelPath(modelType, modelPath), modelPath, environment.getExecutionEnvironment(), true);
		reqEnv.setModelPath(modelPath);
		environment.setMetdataConnection(metadataConnection);

		MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");

		if (loggingOn) {
			trace.addTraceLevel(256);
		}

		environment.setNodeFactory(uberNodeFactory);
		OLAPDecorationRulesFactory ruleFactory = new OLAPDecorationRulesFactory();
		environment.setRuleFactory(ruleFactory);
		return environment;
	}
	
	/**
	 * Unlike the describe request, the modelPath element is read from inside the updateSet
	 * element, and the connection is set on both the update set and the environment.
	 */
	private PlanningEnvironment setupUpdateQuery(Document aDocument, RequestEnvironment reqEnv) {
		PlanningEnvironment environment = setupEnvironment(reqEnv);
		Element rootElement = aDocument.getRootElement();
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		
		// If there is an explicit connection component in the request use it
		if (execEnv.getConnectionElement() == null) {
			execEnv.setConnectionElement(rootElement.element("connection"));
		}
		XQETrace trace = environment.getTrace();
		Element updateSetElement = rootElement.element("updateSet");
		// A request without an updateSet element is rejected with a traced error and null.
		if (updateSetElement == null) {
			trace.beginElement(XML_ELEMENT_ERROR, 0);
			trace.attribute(XML_ATTRIBUTE_MESSAGE, "Not a valid V5 UpdateSet...");
			trace.endElement();
			return null;
		}
		boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
		trace.removeTraceLevel(256);
		MetricsService.startCollectingMetric(reqEnv, "v5QueryToBinaryTree");
		XQENodeFactory uberNodeFactory = environment.getNodeFactory(); 
		// 101070 is the update set node type
		V5UpdateSet v5UpdateSet = (V5UpdateSet) uberNodeFactory.createNode(V5NodeTypeEnum.UPDATESET);
		environment.getNodeIndex().addNode(v5UpdateSet);
		v5UpdateSet.capture(environment, updateSetElement);
		Element modelPathEle = updateSetElement.element("modelPath");
		String modelPath = modelPathEle.getText();
		modelPath = modelPath.trim();
		String modelType = modelPathEle.attributeValue(TYPE);
		MetadataConnection metadataConnection = MetadataService.getInstance().getConnection(MetadataService.getProviderTypeFromModelPath(modelType, modelPath), modelPath, environment.getExecutionEnvironment(), true);
		v5UpdateSet.setMetadataConnection(metadataConnection);
		reqEnv.setModelPath(modelPath);
		environment.setMetdataConnection(metadataConnection);
		environment.setRoot(v5UpdateSet);
		MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");

		if (loggingOn) {
			trace.addTraceLevel(256);
		}

		environment.setNodeFactory(uberNodeFactory);
		MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");
		return environment;
	}

	/**
	 * Used on the reuse path so a cached or persisted plan runs with a fresh planning log, the
	 * request's trace levels and planning switched on.
	 */
	public static void reactivatePlanningEnvironment(RequestEnvironment reqEnv, PlanningEnvironment planEnv) {
		XQETrace trace = planEnv.openPlanningLog(reqEnv);
		QueryEngineLoggingUtils.addTraceLevels(trace,reqEnv);
		planEnv.setPlanningActive(reqEnv);
	}
	
	/**
	 * Expects the root's first child to be a V5 query set; its children move under a new planned
	 * set, which is never cacheable.
	 */
	public PlannedV5QuerySet planConvertedToV5Query(IXQEQueryNode rootQueryNode, PlanningEnvironment planEnv) {
		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
		plan(rootQueryNode, planEnv); // capture and run transformations
		planEnv.setPlanningActive(reqEnv);
	    planEnv.getTrace().removeTraceLevel(256);

		PlannedV5QuerySet plannedV5QuerySet = (PlannedV5QuerySet) planEnv.getNodeFactory().createXNode(XNodeTypeEnum.PLANNEDV5QUERYSET);
		plannedV5QuerySet.setPlanTime(System.currentTimeMillis());
		plannedV5QuerySet.setPlanDuration(planEnv.getPlanTime());
		plannedV5QuerySet.incrementUseCount();
		plannedV5QuerySet.setMasterDetailProvider(reqEnv.getMasterDetailProvider());
		plannedV5QuerySet.setCacheable(false);
		plannedV5QuerySet.setGovernorsObj(planEnv.getExecutionEnvironment().getGovernors());
		// After the moves the emptied query set is extracted from the tree.
		IXQEQueryNode v5QuerySet = rootQueryNode.getChild(0);
		List<IXQEQueryNode> children = java.util.Arrays.asList(v5QuerySet.getChildren());
		for (IXQEQueryNode child : children) {
			child.move(plannedV5QuerySet);
		}
		v5QuerySet.extract();
		planEnv.setPlanningInactive();
		planEnv.setRoot(plannedV5QuerySet);
		return plannedV5QuerySet;
	}
	

	/**
	 * Uses the environment's metadata connection or opens one from the request's model path and
	 * type, timing that under "mfwRequest".
	 */
	private PlannedV5QuerySet prepareQueryPlan(PlanningEnvironment planEnv, RequestEnvironment reqEnv, Document requestDocument) {
		PlannedV5QuerySet result = null;
		MetadataConnection metadataConnection = planEnv.getMetadataConnection();
		ExecutionEnvironment execEnv = planEnv.getExecutionEnvironment();
		
		if (metadataConnection == null) {

			MetricsService.startCollectingMetric(reqEnv, "mfwRequest");
			String modelPath = reqEnv.getModelPath();
			metadataConnection = MetadataService.getInstance().getConnection(MetadataService.getProviderTypeFromModelPath(reqEnv.getModelType(), modelPath), modelPath, execEnv, true);
			MetricsService.endCollectingMetric(reqEnv, "mfwRequest");
		} 
		List <IModelDataSource> dataSources = metadataConnection.getModelDataSources();
		// Data sources are registered only when the connection returns a list.
		if (dataSources != null){
			for (int i = 0; i < dataSources.size(); i++){
				IModelDataSource modelDS = dataSources.get(i);
				execEnv.getOrAddDataSource(modelDS);
			}
		}
		planEnv.setMetdataConnection(metadataConnection);
		// Compiled mode is set only when a persisted plan is actually read, which is what makes
		// planQueryAllowPlanReuse restore rather than reuse it.
		result = PersistentQueryPlan.readPlan(planEnv, reqEnv, requestDocument);
		if (result != null) {
			planEnv.setPlanningMode(QTEPlanningEnvironment.PlanningMode.Compiled);
		}
		return result;
	}

	/**
	 * Do fundamental set up required to "run" an existing query plan.
	 */
	private void setupQueryPlan(V5QuerySet querySet, PlanningEnvironment environment) {
		//create the param env
		RequestEnvironment requestEnv = environment.getRequestEnvironment();
		// Loads governors from the request's parameters plus any request hints in the query set,
		// and sets them on both the query set and the execution environment.
		ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
		
		ParameterAccessCoordinator pac = environment.getRequestEnvironment().getParameterAccessCoordinator(environment);
		//create the request map for request hints in v5 spec
		ParameterMapsApp hintMap = new ParameterMapsApp("_governor", IParameterMaps.EPRIORITY.CQE_REQUEST.getKey());
		
		// If there are request hints, add them to the param env
		if (querySet.containsRequestHints()){
			// Each hint value is stored as text: Boolean true becomes "true", Integer 50 becomes
			// "50"; other value types are skipped.
			for (V5QuerySet.RequestHint requestHint : V5QuerySet.RequestHint.values()){
				String hintName = requestHint.getPropertyName();
				Object value = querySet.getPropertyValue(hintName);
				if (value != null){
					if (value instanceof String){
						hintMap.set("_governor", hintName, (String)value);
					}
					else if (value instanceof Boolean){
						hintMap.set("_governor", hintName, Boolean.toString((Boolean)value));
					}
					else if (value instanceof Integer){
						hintMap.set("_governor", hintName, Integer.toString((Integer)value));
					}
				}
					
			}
		}
		// The hint map joins the coordinator only when at least one hint was set.
		if (hintMap.getSize() > 0) {
			pac.addParameterMap(hintMap);
		}
		Governors governors = new Governors();
		governors.loadGovernors(pac);
		querySet.setGovernors(governors);
		execEnv.setGovernors(governors);

	}
	
	/**
	 * Save the planned V5 query as a query plan
	 */
	private void saveQueryPlan(PlanningEnvironment env, PlannedV5QuerySet qs) {
		// The persistent plan's bytes are stored on the first RSAPI dataset; with no dataset the
		// bytes are not stored.
		PersistentQueryPlan qp = env.getQueryPlan();
		IXQEQueryNode[] datasets = qs.getDescendantsOfType(RSAPINodeTypeEnum.DATASET, true);
		if (datasets != null && datasets.length > 0) {
			RSAPIDataset dataSet = (RSAPIDataset)datasets[0];
			dataSet.setQueryPlan(qp.getBytes(env));
		}
	}
	
	/**
	 * Test if query plans should be used based on request.
	 */
	
	private boolean useQueryPlans(Document requestDocument) {
		// True only when the first useQueryPlans child has a value attribute exactly "true";
		// value="TRUE" or a missing element gives false.
		boolean result = false;
		Element v5RootElement = requestDocument.getRootElement();
		List<Element> list = v5RootElement.elements("useQueryPlans");
		if (list.size() > 0) {
			Element child = list.get(0);
			String value = child.attributeValue("value");
			if (value != null && value.equals("true")){
				result = true;
			}
		}
		return result;
	}
	
}
