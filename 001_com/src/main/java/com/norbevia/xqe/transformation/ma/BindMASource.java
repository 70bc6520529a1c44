/*
 * In pass 0, opens the metadata connection for an MA request that has none and hands it to the
 * request, to its metadata, MUN validation, collection and constraint descendants, and to the
 * planning environment. apply reads the model path and type from the dataSource child of the
 * connection element. It takes an authoring locale from the first metadata query, or else from the
 * first functions query, and makes it the expression locale unless it is "en". The connection
 * comes from MetadataService, with a forced refresh when start_atPath is empty, and is replaced by
 * the LWOLAP module package connection when MoserModuleUtil reports LWOLAP.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAFunctionsQuery;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQueryNode;
import com.norbevia.xqe.ast.ma.MARequest;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemoser.MoserModuleUtil;

import org.dom4j.Element;

/**
 * This transform is for binding metadata source before execution
 * 
 * The step will identify the model path from the connection's data source
 * element and use it to obtain a metadata connection. The connection is
 * stored in the MARequest and assigned to all the detailed MA nodes
 * (MAMetadataQuery, MAMDSQuery, MAConstraint, MACoordinate) as well.
 */
public class BindMASource extends Transformation {

	/**
	 * Constructor for BindMASource.
	 */
	public BindMASource() {
		mName = "Bind MA datasource to metadata connection.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { MANodeTypeEnum.MA_REQUEST };
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MARequest maRequest = (MARequest) node;
		// apply sets the connection on the request, so this transform applies once per request.
		if (null != maRequest.getMetadataConnection()) {
			traceNodeCondition(false, "The MA source has been bound.", trace);
			return false;
		}

		traceNodeCondition(true, "The MA source has not been bound.", trace);
		return true;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		MARequest maRequest = (MARequest) node;
		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
				.getExecutionEnvironment();

		Element connectionElem = execEnv.getConnectionElement();
		// Without a dataSource element there is no model path, so this is reported through
		// throwInternalError.
		Element dataSourceElem = connectionElem.element("dataSource");
		if (null == dataSourceElem)
			node.throwInternalError("Element not found: dataSource");

		String modelPath = dataSourceElem.attributeValue("value");
		String modelType = dataSourceElem.attributeValue("type");

		maRequest.setModelPath(modelPath);

		String authoringLocale = null;
		MAMetadataQuery maQuery = (MAMetadataQuery) maRequest
				.getFirstChildByType(MANodeTypeEnum.MA_METADATA_QUERY);

		if (maQuery != null) {
			authoringLocale = (String) maQuery
					.getPropertyValue("authoringLocale");
		}

		// The functions query is checked only when the metadata query is absent or has no
		// authoring locale.
		if (null == authoringLocale) {
			MAFunctionsQuery funcQuery = (MAFunctionsQuery) maRequest
					.getFirstChildByType(MANodeTypeEnum.MA_FUNCTIONS_QUERY);
			if (null != funcQuery) {
				authoringLocale = (String) funcQuery
						.getPropertyValue("authoringLocale");
			}
		}

		RequestEnvironment requestEnv = environment.getRequestEnvironment();
		// A null locale or "en" leaves the expression locale unchanged.
		if (authoringLocale != null && !authoringLocale.equals("en")) {
			requestEnv.setExpressionLocale(authoringLocale);
		}

		boolean forceMetadataRefresh = getIsRefreshRequest(maRequest);
		// Cached connections are reused and CM-trusted access is not forced. Only the refresh flag
		// and the metadata-tree flag vary between requests.
		boolean reuseCachedConnection = true;
		boolean forceCMTrusted = false;
		boolean metadataRequest = requestEnv.isMetadataTreeRequest();
		boolean[] connectionOptions = MetadataService.getConnectionOptions(
				forceCMTrusted, forceMetadataRefresh, metadataRequest);
		MetadataConnection metadataConnection = MetadataService.getInstance()
				.getConnection(
						MetadataService.getProviderTypeFromModelPath(modelType,
								modelPath), modelPath, execEnv,
						reuseCachedConnection, connectionOptions);

		if (MoserModuleUtil.isLWOLAP(metadataConnection)) {
			metadataConnection = MoserModuleUtil
					.getLWOLAPModulePackageConnection(metadataConnection);

			// The request's model path is changed to the package connection's path, replacing the
			// one set from the dataSource element.
			maRequest.setModelPath(metadataConnection.getModelPath());

			// keep the original model path as the module search path and
			// switch the model path to the lwolap package connection's path.
			requestEnv.setModuleSearchPath(requestEnv.getModelPath());
			requestEnv.setModelPath(metadataConnection.getModelPath());
		}

		int[] types = { MANodeTypeEnum.MA_METADATA_QUERY,
				MANodeTypeEnum.MA_MUN_VALIDATION_QUERY,
				MANodeTypeEnum.MA_COLLECTION,
				MANodeTypeEnum.MA_CONSTRAINT };
		IXQEQueryNode[] maNodes = maRequest.getDescendantsOfTypes(types, false);
		// BindMAMetadataItem later reads the connection from these nodes to look up cubes and the
		// provider code.
		for (IXQEQueryNode maNode : maNodes) {
			MAQueryNode maQueryNode = (MAQueryNode) maNode;
			maQueryNode.setMetadataConnection(metadataConnection);
		}
		maRequest.setMetadataConnection(metadataConnection);
		// BuildMACollectionTree skips collections until this environment connection is set.
		environment.setMetdataConnection(metadataConnection);

		environment.setTreeHasBeenModified();

	}

	/**
	 * Returns true only when the first metadata query has a start_atPath property that is present
	 * and empty. For example, "" gives true, while a missing property or "/x" gives false.
	 */
	private boolean getIsRefreshRequest(MARequest maRequest) {
		MAMetadataQuery metadataQuery = (MAMetadataQuery) maRequest
				.getFirstChildByType(MANodeTypeEnum.MA_METADATA_QUERY);
		if (metadataQuery == null) {
			return false;
		}
		String startAtPathValue = (String) metadataQuery
				.getPropertyValue("start_atPath");
		return ((startAtPathValue != null) && startAtPathValue.isEmpty());
	}

}
