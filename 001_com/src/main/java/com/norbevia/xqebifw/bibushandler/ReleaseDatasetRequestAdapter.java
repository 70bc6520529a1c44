/*
 * Handles a releaseDataset request. executeRequest reads three child lists of the body's
 * releaseDataset element (partial, master and planned master datasets) and passes them to
 * releaseDataset, which releases each kind in that order. Each step runs in its own try block, so
 * a failure in one does not stop the others. After all steps, the last failure is rethrown wrapped
 * in XQERuntimeException and earlier ones are logged. The request returns the shared null response
 * adapter.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.util.List;

import org.dom4j.Element;

public class ReleaseDatasetRequestAdapter extends RequestAdapter
{
	public static final String RELEASE_DATASET_ELEMENT_NAME = "releaseDataset";
	private static final String ID_ATTRIBUTE = "id";
    private static final String MASTER_DATASET = "masterDataset";
    public static final String PARTIAL_DATASET = "partialDataset";
    private static final String PLANNED_MASTER_DATASET = "plannedMasterDataset";

	private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "Exception", LogLevel.ERROR);

	public ResponseAdapter executeRequest(RequestEnvironment environment) throws XQEException
	{
	    //collect metrics info
		MetricsService.collectMetricInfo(environment, "requestType", ReleaseDatasetRequestAdapter.RELEASE_DATASET_ELEMENT_NAME);

		BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
		Element releaseDatasetElement = requestEnvelope.getBody().element(RELEASE_DATASET_ELEMENT_NAME);
		// Each list is empty when the request has no children of that name.
		List<Element> masterDatasetElementList = releaseDatasetElement.elements(MASTER_DATASET);
        List<Element> partialDatasetElementList = releaseDatasetElement.elements(PARTIAL_DATASET);
        List<Element> plannedMasterDatasetElementList = releaseDatasetElement.elements(PLANNED_MASTER_DATASET);

		releaseDataset(environment, masterDatasetElementList, partialDatasetElementList,
				plannedMasterDatasetElementList);

		return NULL_RESPONSE_ADAPTER;
	}
	
	public String getOperationName() {
		return RELEASE_DATASET_ELEMENT_NAME;
	}

    @Override
	protected boolean requiresCancelableRegistration() {
		return false;
	}

	/**
	 * Each entry's id attribute names the object to release; entries with a missing or empty id
	 * are skipped.
	 */
	public static void releaseDataset(RequestEnvironment environment, List<Element> masterDatasetIDs,
			List<Element> partialDatasetIDs, List<Element> plannedMasterDatasetIDs)
	{
		Throwable error = null;
		
		try
        {
        	//Initialize request management
        	QueryEngine.getInstance().setCachedMultiRequestContext(environment);
        }
		catch(Throwable t) {
			error = t;
		}

        try
        {
        	StringBuilder zipiObjPath = new StringBuilder();
	        for (Element partialDatasetElement : partialDatasetIDs)
	        {
	            String id = partialDatasetElement.attributeValue(ID_ATTRIBUTE);
	            if (null != id && id.length() > 0){
	                //zipi
		            String mdsID = null;
	            	// The partial dataset is looked up before it is released, so its master
	            	// dataset's ID and name can still be read.
	            	RSAPIPartialDataset pds = QueryEngine.getInstance().getPartialDatasetByID(id);
		            if (pds != null){
                        RSAPIDataset ds = pds.getMasterDataset();
                        if (ds != null){
	                		mdsID = ds.getUniqueID();
	                		// Master names are appended with no separator, so masters named A and
	                		// B give the object path AB.
	                		zipiObjPath.append(ds.getName());
	                	}
	                }

	                QueryEngine.getInstance().releasePartialDataset(id);
                    //end the first page of the master dataset
                    ROLAPContext.endFirstPage(mdsID);
	            }	   	            
	        }
	        //zipi
	        ZipiBridge.setZipiContextAndObjPath(zipiObjPath.toString());
        }
        catch(Throwable t){
        	// error holds only the newest Throwable, so the one it replaces is logged first; if
        	// steps one and three fail, the first is logged and the third is rethrown.
        	if (error != null) {
    			ERROR_LOGGER.log(LogLevel.ERROR, error);
    		}
        	error = t;
        }
        
        //Try releasing master dataset data
        try
        {
            for (Element masterDatasetElement : masterDatasetIDs)
            {
                String id = masterDatasetElement.attributeValue(ID_ATTRIBUTE);
                if (null != id && id.length() > 0) {
                    QueryEngine.getInstance().releaseMasterDataset(environment.getExecutionEnvironment(), id);
                }
            }
            
        }
        catch(Throwable t){
        	if (error != null) {
    			ERROR_LOGGER.log(LogLevel.ERROR, error);
    		}
        	error = t;
        }

        //Try releasing master dataset tree nodes
        try
        {
            // Planned master datasets are removed together with their multi-request context after
            // the data releases above.
            for (Element plannedDatasetElement : plannedMasterDatasetIDs)
            {
                String id = plannedDatasetElement.attributeValue(ID_ATTRIBUTE);
                if (null != id && id.length() > 0) {
                    QueryEngine.getInstance().removeMasterDatasetAndMultiRequestContext(id, environment);
                }
            }
        }
        catch(Throwable t){
        	if (error != null) {
    			ERROR_LOGGER.log(LogLevel.ERROR, error);
    		}
        	error = t;
        }
        
        //Re-throw the last error; earlier ones have already been logged
		if (error != null) {
			throw new XQERuntimeException(error);
		}
	}

}
