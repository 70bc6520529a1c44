package com.norbevia.xqe.metadata.provider;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.IReleasable;

public interface IMetadataConnection extends IReleasable
{
	/**
	 * Connect to a cube using a cube/namespace reference path.
	 * 
	 * @param queryPath
	 *            String name of query path.
	 * @param providerName
	 *            String any provider-specific string to configure how the connection is created
	 * @param theEE
	 *            IExecutionEnvironment object.
	 */
	public void connect(String queryPath, String providerName, IExecutionEnvironment theEE, MFWRequestContext theRequestContext);

	/**
	 * Bind metadata reference using unique name.
	 * 
	 * @return IMetadata metadata object.
	 */
	IMetadata bindMetadataReference(String unescape);

	/**
	 * Returns the physical metadata objects for the given project, model and source.
	 */
	java.util.List<IMetadata> getPhysicalMetadata(String projectName, String modelName, String sourceName, String sufix, boolean releaseModel, boolean cleanCache);

	/**
	 * Returns the model data-security objects visible in the given request environment.
	 */
	java.util.List<String> getModelDataSecurityObjects(IRequestEnvironment requestEnvironment);
}
