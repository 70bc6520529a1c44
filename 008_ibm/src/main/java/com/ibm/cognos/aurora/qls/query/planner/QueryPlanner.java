/*
 * Builds a query engine loaded with the transformation rule libraries, then turns a query
 * specification over an associative model into a planned query node tree. The planner passes
 * itself to the engine as the environment factory, and each createPlanningEnvironment call returns
 * a fresh PlanningEnvironment. dispose hands cleanup to the one engine created in the constructor.
 */
package com.ibm.cognos.aurora.qls.query.planner;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeFactory;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.util.IIdentifiable;
import com.ibm.cognos.aurora.api.util.Identifiable;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.inference.IEnvironmentFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.inference.QueryEngine;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecAbstractNode;

public class QueryPlanner implements IEnvironmentFactory {
	
	private QueryEngine queryEngine;
	private static final int STARTING_ID = 20000; 
	
	public QueryPlanner() {
		QueryRuleLibraryManager libraryManager = new QueryRuleLibraryManager();
		libraryManager.loadTransformationLibraries();	
		queryEngine = new QueryEngine(libraryManager);
	}
	
	public void dispose(){
		queryEngine.dispose();
	}

	public IXQEQueryNode plan( IAssociativeModel model, IQuerySpecification query ) throws Exception
	{		
		// The specification must be a QuerySpecAbstractNode; any other implementation throws
		// ClassCastException here.
		QuerySpecAbstractNode queryNode = (QuerySpecAbstractNode) query;
		// Only the first physical model's data source is used; a model with no physical models
		// makes next() throw NoSuchElementException.
		IDataSource ds = model.getPhysicalModels().iterator().next().getDataSource();
		IIdentifiable ident = new Identifiable( "FILE_PATH", ds.getName() );
		// STARTING_ID and the node factory class are handed to the engine unchanged.
		return queryEngine.planQuery( this, model, ident, QueryNodeFactory.class, STARTING_ID, queryNode );
	}

	public PlanningEnvironment createPlanningEnvironment()
	{
		return new PlanningEnvironment();
	}
	
	
}
