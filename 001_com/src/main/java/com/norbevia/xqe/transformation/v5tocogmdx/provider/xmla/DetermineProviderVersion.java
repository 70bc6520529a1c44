/*
 * Resolves data source capabilities for an MDX query's provider once per query node, during
 * planning pass 0. apply looks up the provider by the query's data source type and resolves
 * capabilities for the cube's data source, using the content locale of the cube's model
 * connection. It then marks the node with a flag that passesQueryCondition checks, so the node is
 * rejected on later visits.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.provider.xmla;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

public final class DetermineProviderVersion extends ProviderTransformation
{
	/** Node property to indicate this transformation has been applied */
	private static final String TRANSFORMATION_APPLIED = "DetermineProviderVersionApplied";

	/**
	 *  Default constructor.
	 */
	public DetermineProviderVersion()
	{
		super(new String[] { "XI", 
				"XO",
                "X8",
                "XM" });	// provider
		
		mName = "Determine Provider Version for capabilities";
		// Runs only in planning pass 0 and only on MDX query nodes.
		mPassNumbers = new int[] { 0 }; 
		// MDX query nodes
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}

	
	/**
	 * Resolves the data source capabilities of the query's provider and marks the node as processed.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment peEnvironment)
	{
		MDXQuery query = null;
		query = (MDXQuery) node;
 
		RequestEnvironment reqEnv = peEnvironment.getRequestEnvironment();
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		// The provider is chosen by the query's data source type rather than by the cube.
		IDataProvider provider = ProviderManager.getInstance().getProvider(query.getDataSourceType());

		MDXFromCube from = query.getMDXFrom();
		ICube cube = from.getCube();
		// The data source is fetched from, or added to, the execution environment before its
		// capabilities are resolved.
		provider.resolveDataSourceCapabilities(execEnv, execEnv.getOrAddDataSource(cube), cube.getModelDataSource().getConnection().getContentLocale());
		
		// This flag stops a second run, and setTreeHasBeenModified reports that planning changed
		// the tree.
		node.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);
		peEnvironment.setTreeHasBeenModified();
	}	
	
	/**
	 * Does the node qualify?  This transformation should only run once.
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment peEnvironment)
	{
		boolean status = false;
		XQETrace trace = peEnvironment.getTrace();

		// The identity test works because apply stores this exact constant; any other value lets
		// the node pass.
		if (node.getPropertyValue(TRANSFORMATION_APPLIED) == Boolean.TRUE)
		{
			traceNodeCondition(false, "The determine provider version has already been applied.", trace);
			return false;
		}

		status = true;
		traceQueryCondition(true, "We found the MDXQuery node.", trace);

		return status;
	}	
}
