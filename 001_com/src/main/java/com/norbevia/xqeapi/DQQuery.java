package com.norbevia.xqeapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.checksum.ICheckSum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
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
 * A prepared query bound to the session that created it; the public no-argument constructor leaves
 * session and plan null.
 */
public class DQQuery
{
    protected DQSession session;               // The session in which this query was prepared

    protected QueryEngine queryEngine = QueryEngine.getInstance();
    protected IExecutionEnvironment executionEnv;

    protected IXQEQueryNode plan;

    //
    //==== Constructors ========================================================
    //

    DQQuery(DQSession theSession)
    {
        session = theSession;
        // Captured once at construction, so the query always uses the execution environment its
        // session had at that time.
        executionEnv = session.getExecutionEnvironment();
    }

    DQQuery(DQSession theSession, IXQEQueryNode thePlan)
    {
        this (theSession);

        plan = thePlan;
    }

    public DQQuery()
    {
    }

    //
    //==== Public methods are listed first =====================================
    //

    //
    // Gets the requst environment in which this query was prepared
    //
    public IRequestEnvironment getRequestEnvironment()
    {
        return session.getRequestEnvironment();
    }

    //
    // Gets the execution plan for this query
    //
    public IXQEQueryNode getPlan()
    {
        return plan;
    }

    //
    // Gets the datasets of the plan for this query (type 401005)
    //
    public IXQEQueryNode[] getAllDatasets()
    {
        // Returns the dataset nodes in document order; the boolean is passed as false exactly as
        // in getResultSet.
        List<IXQEQueryNode> datasets = plan.getDescendantsOfTypeOrdered(RSAPINodeTypeEnum.DATASET,false);
        return datasets.toArray(new IXQEQueryNode[datasets.size()]);
    }
    public IXQEQueryNode[] getRootDatasets()
    {
        // Only direct children of the plan are searched, not deeper descendants.
        return plan.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
    }

    //
    // This method extracts the request parameters from the plan created for
    // this query.  This is specific to this implementation and should not be
    // used directly by a developer using this API.
    //

    public Parameters getRequestParameters()
    {
        // Only valid for V5-prepared plans; any other plan type throws ClassCastException.
        return ((PlannedV5QuerySet)plan).getRequestParameters();
    }

    //
    // Copies the request parameters for this query into this query's request
    // environment.  This is specific to this implementation and should not
    // be used directly by a developer using this API.
    //

    public void setupRequestParameters()
    {
        getRequestEnvironment().setRequestParameters(getRequestParameters());
    }

    //
    // Executes the query. Not supported here; subclasses override it.
    //
    public IValue execute ()
    {
        throw new UnsupportedOperationException ();
    }

    //
    // Creates a result set over the results of this query.
    //
    public DQResultSet getResultSet()
    {

    	// Collects the dataset nodes again and keeps only those whose type is 401005.
    	List<IXQEQueryNode> plannedDatasets = plan.getDescendantsOfTypeOrdered(RSAPINodeTypeEnum.DATASET,false);
    	List<RSAPIDataset> datasets = new ArrayList<RSAPIDataset>(plannedDatasets.size());
    	for (IXQEQueryNode planDescendant : plannedDatasets) {
    		if (planDescendant.getTypeObject().intValue() == RSAPINodeTypeEnum.DATASET) {
    			RSAPIDataset dataset = (RSAPIDataset)planDescendant;
    			datasets.add(dataset);
       		}
    	}
  
    	// Assume a single masterDateset
        RSAPIDataset dataset = datasets.get(0);
    	int nEdges = dataset.getNumEdges();
    	int startRowNumbers[] = new int[nEdges];
    	int numRows[] = new int[nEdges];
    	// For each edge, starts at row 1 with a count of 0, the same request for every edge; with
    	// two edges the arrays are {1,1} and {0,0}.
    	for (int i=0; i<nEdges; i++) {
    		startRowNumbers[i] = 1;
    		numRows[i]=0;
    	}
    	RSAPIPartialDataset partialDataset = queryEngine.getPartialDataset(dataset,startRowNumbers, numRows, true, true, session.getExecutionEnvironment());
    	return new DQResultSet(session,partialDataset);
    }

    //
    // ***** DEBUG SUPPORT
    //
    public void dumpFormattedXMLQuery (XQETrace trace)
    {
        plan.dumpFormattedXMLQuery (trace);
    }
    public String dumpToString (boolean includeRuntimeSpecifics)
    {
        return plan.dumpToString (includeRuntimeSpecifics);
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

    public boolean isValid()
    {
        // Always true; no validity check is done.
        return true;
    }

    //
    // This method should be used to tidy up resources.
    //

    public void release()
    {
    }
}
