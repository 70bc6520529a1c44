/*
 * Declares what query planning needs from its environment when working over trees of
 * IXQEQueryNode. That covers trace and log writers, a node index with a flag for tree changes, the
 * root and the node factory, and randomization of transformations. It also covers time and size
 * limits, metadata and data sources, and the hooks that start and end a planning run. It has no
 * method bodies, so whatever implements it supplies the state behind these getters and setters.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEPlanningEnvironment;

import java.io.Writer;
import java.util.Random;

/**
 * Binding the inherited type parameter to IXQEQueryNode makes the planning methods from
 * QTEPlanningEnvironment work on this engine's node type.
 */
public interface IPlanningEnvironment extends QTEPlanningEnvironment<IXQEQueryNode> {

	public void setTrace(XQETrace trace);

	public XQETrace getTrace();
	
	public XQENodeIndex getNodeIndex();

	public void clearNodeIndex();

	public void resetTreeHasBeenModified();

	public boolean getTreeHasBeenModified();

	public boolean getUseLocalQueryProcessing();
	/**
	 * The setter takes a boxed Boolean while the getter returns a primitive, so the interface
	 * leaves open what a null argument does.
	 */
	public void setUseLocalQueryProcessing(Boolean useLocalQueryProcessing);

	public void setNodeFactory(XQENodeFactory nodeFactory);

	public XQENodeFactory getNodeFactory();

	public void setRoot(IXQEQueryNode root);

	public IXQEQueryNode getRoot();
	
	public boolean getRandomizeTransformations();
	public void setRandomizeTransformations(boolean randomizeTransformations);

	public Random getRandom();
	public void setRandom(Random random);
	
	/**
	 * R and E are inferred at each call site, so callers get the subtype they ask for without a
	 * cast; a wrong choice fails with a ClassCastException at that call site.
	 */
	public <R extends IRequestEnvironment> R getRequestEnvironment();
	public <E extends IExecutionEnvironment> E getExecutionEnvironment();
	public MultiRequestContext getMultiRequestContext();
	public ResponseMessageFolder getResponseMessageFolder();

	public void constructQueryLineage();

	public void releaseQueryLineage();

	public void setQueryPlanningTimeLimit(long queryPlanningTimeLimit);

	public long getQueryPlanningTimeLimit();

	public long getPlanTime();
	public void setPlanTime(long planTime);

	public <M extends IMetadataConnection> M getMetadataConnection();
	
	/**
	 * Any IMetadataConnection subtype is accepted, and the getter above hands it back typed by the
	 * caller's choice of M.
	 */
	public <M extends IMetadataConnection> void setMetdataConnection(M metadataConnection);

	public <R extends IRequestEnvironment>  XQETrace openPlanningLog(R requestEnvironment);

	public void closePlanningLog();

	public void setCurrentTraceWriter(Writer traceWriter);

	public Writer getCurrentTraceWriter();

	public void saveCurrentTraceWriter();

	public Writer getSavedTraceWriter();

	public void setTreeHasBeenModified();

	public <R extends IRequestEnvironment> void setPlanningActive(R requestEnvironment);

	public void setPlanningInactive();

	public String getModelPath();

	public void initializePlanning();

	public void finalizePlanning();
	
	public boolean getQueryLineageTrackingEnabled();
	
	public String getDefaultSchema();
	public void setDefaultSchema(String schema);
	
	public void addDataSource(IDataSource ds);
	/**
	 * Size limits are plain ints, and the interface sets no range and no meaning for zero or
	 * negative values.
	 */
	public void setMaximumNumberOfNodesInQueryTree(int maxNodes);
	public int getMaximumNumberOfNodesInQueryTree();	
	
	public void setQueryNodeMultiplierLimit(int limit);
	public int getQueryNodeIndexMultiplierLimit();
	public void setQueryNodeIndexMultiplierLimit(int limit);
	public int getQueryNodeMultiplerLimit();
	
	public void setMADataSource(IModelDataSource ds);
	public IModelDataSource getMADataSource();
	
	public void enableLockNodeQueryPlanning(int lockNodeType);
	public void disableLockNodeQueryPlanning();
	public int getLockNodeType();
	public boolean getLockNodeQueryPlanningEnabled();
	
	public int getCheckTransformationAppliedTwiceToNodeInSamePass();
	public void setCheckTransformationAppliedTwiceToNodeInSamePass(int checkTransformationAppliedTwiceToNodeInSamePass);
	
	public void setLoadingOfConfigurationInformation(boolean val);
	public boolean getLoadingOfConfigurationInformation();
	
	public boolean isBigSQL();
	
	public void setCubeName(String cubeName);
	public String getCubeName();
	
	public PersistentQueryPlan getQueryPlan();
	
	/**
	 * Declared without public, but interface methods are implicitly public, so this is as visible
	 * as the rest.
	 */
	void recordNodeType(IXQEQueryNode node);
}
