/*
 * Fetches partial result sets from a master dataset through one shared instance that keeps no
 * state of its own. Every fetch follows the same order: mark the dataset's planning environment
 * active for the current request, call the dataset's getPartialDataset, then reset the planning
 * state in a finally block so a thrown exception cannot leave it active. The XML-driven entry
 * point first turns an element's edge children into start-row and row-count arrays, and afterwards
 * records execution time and a report count in the usage tracking service. The dataset operation
 * path checks a configuration switch and a list-report rule, reads the rows, and hands them to a
 * parquet dataset builder.
 */
package com.norbevia.xqe.query.executor;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.util.datasets.DatasetBuilder;
import com.norbevia.xqe.util.datasets.DatasetBuilderFactory;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.zipi.ZipiBridge;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * This class handles execution conversion for RSAPI datasets
 */
public final class QueryExecutor {


	private QueryExecutor(){
	}

	/**
	 * Created eagerly when the class loads; the class has no other fields, so concurrent callers
	 * share nothing through this instance.
	 */
	private static QueryExecutor instance = new QueryExecutor();
	
	public static QueryExecutor getInstance(){
		return instance;
	}

    /**
     * Retrieves a partial dataset from the master dataset based on the parameters received
     * @throws XQEException if a required attribute is missing or a row number is not numeric
     */
    public RSAPIPartialDataset execute(Element masterDatasetElement, RSAPIDataset masterDataset, IExecutionEnvironment environment, boolean reExecute) throws XQEException {

        // Start of the timing window, so the reported time covers attribute checks, edge parsing
        // and the fetch itself.
        long startExecuteTime = System.currentTimeMillis();
        
        if (masterDataset != null){
            ZipiBridge.setZipiContextAndObjPath(masterDataset.getName());
        }

        // Both context attributes must be present; their text is later read with Boolean.valueOf,
        // so only a case-insensitive true gives true, and any other text, such as yes, gives
        // false.
        String includeContextValues = masterDatasetElement.attributeValue("includeContextValues");
        String includeContext = masterDatasetElement.attributeValue("includeContext");
        if (includeContextValues == null) {
            throw new XQEException();
        }
        if (includeContext == null) {
            throw new XQEException();
        }
        // One start and one size per edge element, in document order; with no edge children both
        // arrays are empty. For example start=10 size=50 on the first edge gives
        // startRowNumber[0]=10 and numRows[0]=50.
        List<Element> edgeElements = masterDatasetElement.elements("edge");
        int[] startRowNumber = new int[edgeElements.size()];
        int[] numRows = new int[edgeElements.size()];
        int i = 0;
        for (Element edgeElement : edgeElements) {
            String sizeStr = edgeElement.attributeValue("size");
            if (sizeStr == null) {
                throw new XQEException();
            }
            String startStr = edgeElement.attributeValue("start");
            if (startStr == null) {
                throw new XQEException();
            }
            // A non-numeric or out-of-int-range value such as 1e3 makes parseInt throw, which is
            // rethrown as XQEException with the cause kept.
            try {
                startRowNumber[i] = Integer.parseInt(startStr);
                numRows[i] = Integer.parseInt(sizeStr);
                i++;
            } catch (NumberFormatException e) {
                throw new XQEException(e);
            }
        }

        masterDataset.getPlanningEnvironment().setPlanningActive(environment.getRequestEnvironment());

        // Call getPartialDataset from the masterDataset here
        RSAPIPartialDataset partialDataset;
        try {
            partialDataset =
            masterDataset.getPartialDataset(startRowNumber,
                                            numRows,
                                            Boolean.valueOf(includeContext).booleanValue(),
                                            Boolean.valueOf(includeContextValues).booleanValue(),
                                            environment,
                                            reExecute);
        } finally {
            // This is in a finally block, so even if getPartialDataset throws, the planning
            // environment is cleared.
            masterDataset.clearPlanningEnvironment();
        }

        // Elapsed milliseconds; a null indicator for this report name means nothing is recorded
        // and the value is dropped.
        long executeTime = System.currentTimeMillis() - startExecuteTime;
        IUsageIndicator executeTimeIndicator =
            UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, 
                                              UsageIndicatorCategory.EXECUTE_TIME,
                                              environment.getRequestEnvironment().getReportName());        
        if (executeTimeIndicator != null){
            executeTimeIndicator.add(executeTime);
        }
        
        IUsageIndicator simpleReportCount =
            UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, 
                                              UsageIndicatorCategory.REPORT,
                                              environment.getRequestEnvironment().getReportName());
        if (simpleReportCount != null){
            simpleReportCount.increment();
        }

        return partialDataset;
    }

    /**
     * Extracts a partial dataset from the Master dataset on demand
     */
    public RSAPIPartialDataset getPartialDataset(RSAPIDataset masterDataset,
                                                int[] startRowNumber,
                                                int[] numRows,
                                                boolean includeContext,
                                                boolean includeContextValues,
                                                IExecutionEnvironment environment) {

        RSAPIPartialDataset partialDataset;

        // Same fetch as execute but without XML parsing or usage tracking; reExecute is passed as
        // false, and boxing then unboxing the flags passes them through unchanged.
        masterDataset.getPlanningEnvironment().setPlanningActive(environment.getRequestEnvironment());

        try {
            // call the dataset's method here
            partialDataset = masterDataset.getPartialDataset(startRowNumber,
                                                             numRows,
                                                             Boolean.valueOf(includeContext).booleanValue(),
                                                             Boolean.valueOf(includeContextValues).booleanValue(),
                                                             environment,
                                                             false);
        } finally {
            // Unlike the other two methods, this one ends planning with setPlanningInactive rather
            // than clearPlanningEnvironment.
            masterDataset.getPlanningEnvironment().setPlanningInactive();
        }

        return partialDataset;
    }

    /**
     * Execute a dataset operation
     * @return the result of creating the dataset
     */
    public String executeDatasetOperation(RSAPIDataset masterDataset, IExecutionEnvironment environment) {
        
        // Throw exception if key is disabled.
        if (!XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE)
                .getBooleanProperty("general.datasetOperations[@enabled]", true)) {
            // Thrown before planning is activated, so nothing needs resetting; the property
            // defaults to true, so only an explicit false in configuration reaches this throw.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Dataset operations are not supported.");
        }
        
        masterDataset.getPlanningEnvironment().setPlanningActive(environment.getRequestEnvironment());
        // Declared outside the try so the finally block can release it; it stays null if the
        // list-report check or the fetch fails.
        RSAPIPartialDataset resultset = null;
        try {
            // Get all of the data and the metadata
            if (!masterDataset.isListReport()) {
                // Dataset is supported only on top of list report.
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "Dataset is only supported on top of list report.");
            }

            // One entry per edge, each zero, passed as both the start rows and the row counts;
            // what a zero count yields is decided by getPartialDataset.
            int[] allRows = new int[masterDataset.getNumEdges()];
            resultset = masterDataset.getPartialDataset(allRows, allRows, false, false, environment, false);

            // metadata + result set is passed on to the dataset builder.
            DatasetBuilder builder = DatasetBuilderFactory.getBuilder("parquet", environment); //$NON-NLS-1$
            // The dataset takes the referenced query's name, and any existing dataset with that
            // name is deleted first so createDataset writes it afresh.
            String datasetName = masterDataset.getRefQueryName();
            builder.deleteDataset(datasetName);
            
            // The finally block still runs after this return, so planning is cleared and the rows
            // are released once the builder has finished.
            return builder.createDataset(masterDataset, resultset, datasetName);
            
        } catch (IOException e) {
            // something failed in creating the data set
            throw new XQERuntimeException(e);
        } finally {
            masterDataset.clearPlanningEnvironment();
            // Only a result set that was actually fetched is released; an IOException from the
            // builder is wrapped as XQERuntimeException, and release still happens.
            if (null != resultset){
                resultset.release();
            }
        }
    }

}
