package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

public class TabStreamWrapper {
	public static final String NEED_TABSTREAM = "needTabularStream";

	protected CubeWrapper mCubeWrapper = null;
	
	protected AbstractProcessor mProcessor = null;

	protected TabStreamWrapper(CubeWrapper cubeWrapper){
		mCubeWrapper = cubeWrapper;
	}

	/**
	 * Returns true only for a non-list result on a tabular or relational-style query that has a
	 * source.
	 */
	public static boolean needTabStream(V5QueryResultDefinition v5QRD, V5Query v5Query){
		if(v5QRD.isList()){ // any query has to contain list item to have list container.
			return false;
		}
		if(!v5Query.isTabular() && !v5Query.isRelStyle()){
			return false;
		}
		// for Relational Queries, mIsTabular is false, but it is ok to use tab stream for calculating closing context
		V5Source src = v5Query.getV5Source();
		if(src == null){
			// there is no data items, no need to tab stream.
			return false;
		}
		return true;// if there are tabular or relational style, then it is needed.
	}

	public static void updateV5DataItemsToWrapperLevels(PlanningEnvironment environment, IXQENodeFactory nodeFactory, V5QuerySet v5QuerySet, V5QueryResultDefinition v5QRD, V5Query v5Query, CubeWrapper theCubeWrapper, List<IModelDataSource> datasources) {
		TabStreamWrapper tabStream = new TabStreamWrapper(theCubeWrapper);
		// The wrapper is registered on the cube before processing so the processor can reach it
		// through the cube.
		theCubeWrapper.setTabStreamWrapper(tabStream);
		// Tabular and relational-style queries always raise an internal error here; only other
		// queries reach the processor set-up.
		if(v5Query.isTabular() || v5Query.isRelStyle()){
			// This is an xtab on a relational like query such as all SQL query, dmr-sql or analysis query in a package.
			v5Query.throwInternalError("xtab on relational style query should be handled by single query approach.");
		}else {
			V5Source source = v5Query.getV5Source();
			// A processor is set only when the source has no children; with children mProcessor
			// stays null and the process call below fails.
			if(source.getNumberChildren() == 0){
				tabStream.mProcessor = new ScalarFunctionProcessor(tabStream);
			}
		}

		tabStream.mProcessor.process(environment, nodeFactory, v5QuerySet, v5QRD, v5Query);

		boolean bRelDataSourceSet = false;
		for(IModelDataSource ds: datasources){
			if(ds.isRelational()){
				theCubeWrapper.setDataSource(ds);
				bRelDataSourceSet = true;
				break;
			}
		}
		
		if(!bRelDataSourceSet){
			// Any relational source in the list wins and stops the loop; only when none is found
			// is the first entry's name used to build a placeholder, so an empty list fails here
			// with an index error.
			IModelDataSource iModelDataSource = datasources.get(0);
			DummyRelationalDataSource dummyDataSource = new DummyRelationalDataSource(theCubeWrapper.getName(),iModelDataSource.getCMDataSourceName());
			theCubeWrapper.setDataSource(dummyDataSource);
		}
	}

    public V5QuerySet createV5QuerySet(PlanningEnvironment planningEnv, List<IMetadata> projectedColumns, String queryName, boolean isV5QueryToLoadmembers) {
    	// Valid only after updateV5DataItemsToWrapperLevels has set a processor.
    	return mProcessor.createV5QuerySet(planningEnv, projectedColumns, queryName, isV5QueryToLoadmembers);
    }
}
