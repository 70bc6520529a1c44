/*
 * Frees the master, partial and planned master datasets listed under a releaseDataset body element
 * and returns the null response adapter. The static releaseDataset is also called by
 * GetPartialDatasetRequestAdapter for releases sent along with a getPartialDataset request.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.List;

import org.dom4j.Element;

/**
 * <p>Handles a SOAP-based RSAPI request for a releaseDataset
 * environment.</p>
 * 
 * <p>The request may contain plannedMasterDataset, masterDataset and
 * partialDataset elements.</p> 
 */
public class ReleaseDatasetRequestAdapter extends RequestAdapter {

	public static final String RELEASE_DATASET_ELEMENT_NAME = "releaseDataset";

	private static final String ID_ATTRIBUTE = "id";

	private static final String MASTER_DATASET = "masterDataset";

	public static final String PARTIAL_DATASET = "partialDataset";

	private static final String PLANNED_MASTER_DATASET = "plannedMasterDataset";

	private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "Exception", LogLevel.ERROR);

	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException {
		MetricsService.collectMetricInfo(environment, "requestType",
				"releaseDataset");
		BIBusEnvelope requestEnvelope = environment
				.getRequestEnvelope();
		Element releaseDatasetElement = requestEnvelope.getBody().element(
				RELEASE_DATASET_ELEMENT_NAME);
		List<Element> masterDatasetElementList = releaseDatasetElement
				.elements(MASTER_DATASET);
		List<Element> partialDatasetElementList = releaseDatasetElement
				.elements(PARTIAL_DATASET);
		List<Element> plannedMasterDatasetElementList = releaseDatasetElement
				.elements(PLANNED_MASTER_DATASET);

		releaseDataset(environment, masterDatasetElementList,
				partialDatasetElementList, plannedMasterDatasetElementList);

		return RequestAdapter.NULL_RESPONSE_ADAPTER;
	}

	@Override
	public String getOperationName() {
		return RELEASE_DATASET_ELEMENT_NAME;
	}

	@Override
	protected boolean requiresCancelableRegistration() {
		return false;
	}

	/**
	 * Works in four guarded stages: it sets the cached context, then releases partial, master and
	 * planned master datasets in that order, so one failing stage does not stop the later ones. A
	 * failure inside a stage skips the rest of that stage's ids. Only the last error is rethrown,
	 * wrapped in XQERuntimeException, and each earlier error is logged when a later one replaces
	 * it. For example, if setting the context fails and a partial release then fails, the first
	 * error is logged and the second is thrown.
	 */
	public static void releaseDataset(RequestEnvironment environment,
			List<Element> masterDatasetIDs,
			List<Element> partialDatasetIDs,
			List<Element> plannedMasterDatasetIDs) {
		Throwable error = null;
		try 
		{
			QueryEngine.getInstance().setCachedMultiRequestContext(environment);
		} catch (Throwable t){
			error = t;
		}
		try
		{
			for (Element partialDatasetElement : partialDatasetIDs) {
				String id = partialDatasetElement.attributeValue(ID_ATTRIBUTE);
				// Elements with no id attribute or an empty id are skipped rather than treated as
				// errors.
				if (null != id && id.length() > 0) {
					QueryEngine.getInstance().releasePartialDataset(id);
				}
			}
		}
		catch (Throwable t)
		{
			if (error != null)
				ERROR_LOGGER.log(LogLevel.ERROR, error);
			error = t;
		}
		try
		{
			for (Element masterDatasetElement : masterDatasetIDs) {
				String id = masterDatasetElement.attributeValue(ID_ATTRIBUTE);
				if (null != id && id.length() > 0) {
					QueryEngine.getInstance().releaseMasterDataset(environment.getExecutionEnvironment(), id);
				}
			}
		}
		catch (Throwable t)
		{
			if (error != null)
				ERROR_LOGGER.log(LogLevel.ERROR, error);
			error = t;
		}
		try
		{
			for (Element plannedDatasetElement : plannedMasterDatasetIDs) {
				String id = plannedDatasetElement.attributeValue(ID_ATTRIBUTE);
				if (null != id && id.length() > 0) {
					// Planned master datasets are removed together with their multi-request
					// context, unlike the master datasets above, which are released through the
					// execution environment.
					QueryEngine.getInstance().removeMasterDatasetAndMultiRequestContext(id, environment);
				}
			}
		}
		catch (Throwable t)
		{
			if (error != null)
				ERROR_LOGGER.log(LogLevel.ERROR, error);
			error = t;
		}
		if ( error != null )
			throw new XQERuntimeException(error);
	}
}
