/*
 * Wraps a query plan prepared by a DQWarmupSession for warmup callers. It lists the plan's dataset
 * nodes and its SQL and MDX descendant queries, forwards dumps and checksums to the plan, and
 * copies the plan's request parameters into the session's request environment. getResultSet picks
 * the first dataset in the plan, asks the query engine for a partial dataset over it, and wraps
 * that in a DQWarmupResultSet.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.checksum.ICheckSum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * The query object used by the DQWarmup module.
 */
public class DQWarmupQuery
{
  protected DQWarmupSession  session;
  protected QueryEngine      queryEngine = QueryEngine.getInstance();
  protected IExecutionEnvironment   executionEnv;
  protected IXQEQueryNode    plan;

  DQWarmupQuery(DQWarmupSession theSession)
  {
    session = theSession;
    executionEnv = session.getExecutionEnvironment();
  }
  DQWarmupQuery(DQWarmupSession theSession, IXQEQueryNode thePlan)
  {
    this(theSession);
    plan = thePlan;
  }
  /**
   * Leaves session, environment and plan null, so any method that reads the plan or the session
   * needs one of the package constructors instead.
   */
  public DQWarmupQuery()
  {
  }

  public IRequestEnvironment getRequestEnvironment() {
    return session.getRequestEnvironment();
  }

  public IXQEQueryNode getPlan()
  {
    return plan;
  }

  public IXQEQueryNode[] getAllDatasets()
  {
    // Walks every descendant in order, unlike getRootDatasets, which returns only direct children
    // of the plan.
    List<IXQEQueryNode> datasets = plan.getDescendantsOfTypeOrdered(RSAPINodeTypeEnum.DATASET, false);
    return datasets.toArray(new IXQEQueryNode [ datasets.size() ]);
  }

  public IXQEQueryNode[] getRootDatasets()
  {
    return plan.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
  }

  public Parameters getRequestParameters() {
    // The plan must be a PlannedV5QuerySet, as built by the session's prepareV5Request; any other
    // plan type fails with a ClassCastException.
    return ((PlannedV5QuerySet)plan).getRequestParameters();
  }

  public void setupRequestParameters() {
    // Copies the plan's parameters into the session's request environment, so this needs a query
    // created with a session.
    getRequestEnvironment().setRequestParameters(getRequestParameters());
  }

  /**
    * Not supported by this query.
    *
    * @throws UnsupportedOperationException always
    */
  public IValue execute() {
    throw new UnsupportedOperationException();
  }

  /**
   * Get a result set over the first dataset of the plan
   *
   * @return the result set for the first dataset
   */
  public DQWarmupResultSet getResultSet()
  {
    List<IXQEQueryNode> plannedDatasets = plan.getDescendantsOfTypeOrdered(RSAPINodeTypeEnum.DATASET, false);
    List <RSAPIDataset> datasets = new ArrayList <RSAPIDataset> (plannedDatasets.size());
    for (IXQEQueryNode planDescendant: plannedDatasets) {
      if (planDescendant.getTypeObject().intValue() == RSAPINodeTypeEnum.DATASET) {
        RSAPIDataset dataset = (RSAPIDataset) planDescendant;
        datasets.add(dataset);
      }
    }
    //  take the first dataset, starting at row 1 on every edge
    RSAPIDataset dataset = datasets.get(0);
    int nEdges = dataset.getNumEdges();
    int []startRowNumbers = new int [nEdges];
    int []numRows = new int [nEdges];
    // For a dataset with two edges this yields start rows {1, 1} and row counts {0, 0}.
    for ( int i = 0; i < nEdges; i++ ) {
      startRowNumbers [i] = 1;
      numRows [i] = 0;
    }
    RSAPIPartialDataset partialDataset = queryEngine.getPartialDataset(dataset, startRowNumbers, numRows,
        true, true, session.getExecutionEnvironment());
    // The result set takes over the partial dataset and releases it in its own release method.
    return new DQWarmupResultSet(session, partialDataset);
  }
  
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    plan.dumpFormattedXMLQuery(trace);
  }
  
  public String dumpToString(boolean includeRuntimeSpecifics)
  {
    return plan.dumpToString(includeRuntimeSpecifics);
  }
  
  public ICheckSum getCheckSum()
  {
    return plan.getCheckSum();
  }
  
  public List<IXQEQueryNode> getSQLQueries()
  {
    return plan.getDescendantsOfCategory(XNodeTypeEnum.XSQL, false);
  }

  public List<IXQEQueryNode> getMDXQueries()
  {
    return plan.getDescendantsOfCategory(XNodeTypeEnum.XMDX, false);
  }
  
  /**
   * No check is made; every query reports itself as valid.
   */
  public boolean isValid()
  {
    return true;
  }
  
  /**
   * Holds no resources of its own; the partial dataset is released through the result set.
   */
  public void release()
  {
  }
  
}
