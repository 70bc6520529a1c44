/*
 * Loads a TM1 REST cell set's axes and cells on demand and renders them as text for logging, with
 * the caller's log levels deciding how much is fetched and printed. initialize must run before the
 * getters or the string methods show anything. It asks the RESTClient for the axes resource, and
 * each TM1RESTAxis then fetches its own tuples. It also asks for the cells resource, wrapping each
 * JSON entry as a TM1RESTAxis or TM1RESTCell. axesToString, cellsToString and toString read only
 * the stored fields, so anything not loaded prints as empty braces.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.List;

public class BasicTM1RESTResultSet {

    private static final String REST_CLIENT = ", RESTClient: ";

    private static final String CELL_SET_ID = "CellSetID: ";

    private static final String RESULT_SET = "ResultSet";

    public static final String AXES_COLON = "Axes:";

    public static final String CELLS_COLON = "Cells:";

    public static final String NUMBER_OF_CELLS = "Number of cells";

    /**
     * Identifier of the cell set on the server; every URI built here and by TM1RESTAxis is keyed
     * on it.
     */
    private final String cellSetId;

    /**
     * Stays null until initialize runs with a cells level of INFO or TRACE; the string methods
     * treat null as nothing to print.
     */
    private List<TM1RESTCell> cellList;

    /**
     * Like cellList, null until initialize loads axes at INFO or TRACE; it is then sized exactly
     * to the returned JSON array.
     */
    private TM1RESTAxis[] axisArray;

    RESTClient restClient;

    private final ExecutionEnvironment execEnvironment;

    public BasicTM1RESTResultSet(String cellSetId, RESTClient restClient, ExecutionEnvironment execEnvironment) {
        this.cellSetId = cellSetId;
        this.restClient = restClient;
				cellList = null;
				axisArray = null;
        this.execEnvironment = execEnvironment;
    }

    /**
     * Initialize the cell and axis information.
     */
    public void initialize(LogLevel axisLogLevel, LogLevel cellsLogLevel) {
        // Any Exception from the REST calls, from the JSON casts or from building an axis or cell
        // is rethrown as a TM1RESTODPException carrying only its localized message.
        try {

            // initialize axes only if the log level is INFO or TRACE
            if (axisLogLevel == LogLevel.INFO || axisLogLevel == LogLevel.TRACE) {

                // get all the axes
                String axesUri = RESTUriBuilder.getAxesUri(cellSetId, restClient.getUriBuilder());
                IJsonObject jsonAxisSet = restClient.getJsonResource(axesUri, execEnvironment);

								// store all the axes
                IJsonArray jsonAxisArray = jsonAxisSet.getArray("value");
								// Filled by position, so axisArray[k] is the k-th entry of the
								// JSON value array; each TM1RESTAxis constructor makes its own
								// REST call for tuples, so loading n axes costs n+1 requests.
								axisArray = new TM1RESTAxis[jsonAxisArray.size()];
                int i = 0;
                for (Object obj : jsonAxisArray) {
                    axisArray[i++] = new TM1RESTAxis((IJsonObject) obj, restClient, cellSetId, execEnvironment);
                }

            }

            // The INFO and TRACE branches exclude each other, so cells are fetched at most once
            // per call; at any other level cellList keeps its previous value.
            if (cellsLogLevel == LogLevel.INFO) { // only store the cellList...

                // get all the cells (if the logger log level is INFO)
                String cellSetsUri = RESTUriBuilder.getCellSetsUri(cellSetId, restClient.getUriBuilder());
                IJsonObject jsonCellSet = restClient.getJsonResource(cellSetsUri, execEnvironment);

                // store all the cells
                IJsonArray jsonCellArray = jsonCellSet.getArray("value");
								cellList = new ArrayList<TM1RESTCell>();
                for (Object cell : jsonCellArray) {
                    cellList.add(new TM1RESTCell((IJsonObject) cell));
                }
            }

            if (cellsLogLevel == LogLevel.TRACE) { // only store the cellList with additional formatted value if enabled...

							IJsonObject jsonCellSet;

							// The configuration flag is read on every TRACE initialize and
							// defaults to false, in which case the plain cells URI is used.
							XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE );
							Boolean logTM1RESTFormattedValue = configuration.getBooleanProperty("queryExecution.logTM1RESTFormattedValue[@enabled]", false);

							if (logTM1RESTFormattedValue){
								// get all the cells including their formatted values
								String cellSetsUriWithFormattedValue = RESTUriBuilder
												.getCellSetsUriWithFormattedValue(cellSetId, restClient.getUriBuilder());
								jsonCellSet = restClient.getJsonResource(cellSetsUriWithFormattedValue, execEnvironment);
							}
							else {
								String cellSetsUri = RESTUriBuilder.getCellSetsUri(cellSetId, restClient.getUriBuilder());
								jsonCellSet = restClient.getJsonResource(cellSetsUri, execEnvironment);
							}

							// store all the cells
							IJsonArray jsonCellArray = jsonCellSet.getArray("value");
							// Both cell branches create a fresh list, so calling initialize again
							// replaces the cells instead of adding to them.
							cellList = new ArrayList<TM1RESTCell>();
							for (Object cell : jsonCellArray) {
								cellList.add(new TM1RESTCell((IJsonObject) cell));
							}
            }
        } catch (Exception e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE, e.getLocalizedMessage());
        }
    }


    /**
     * Gets the array of axes.
     *
     * @return the array of TM1Axis objects or 'null' if the cell set has not yet been loaded.
     */
    public TM1RESTAxis[] getAxisArray() {
        return axisArray;
    }

    public List<TM1RESTCell> getCellList() {
        return cellList;
    }


    /**
     * Returns null rather than an empty block at levels other than INFO and TRACE, the same levels
     * at which initialize loads axes.
     */
    public String axesToString(LogLevel axisLogLevel) {
        if(axisLogLevel != LogLevel.INFO && axisLogLevel != LogLevel.TRACE ){
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        axesToString(axisLogLevel, sb);
        return sb.toString();
    }

    private void axesToString(LogLevel axisLogLevel, StringBuilder sb) {
        sb.append("\n");
        sb.append(AXES_COLON).append("{");
        sb.append("\n");
        if (getAxisArray() != null) {
            for (TM1RESTAxis currAxis : getAxisArray()) {
                sb.append(currAxis.toString(axisLogLevel, "  "));
                // The identity check against the last array slot puts a comma and line break
                // between axes but not after the final one; two axes give the header, axis 0, a
                // comma and line break, axis 1, then the closing brace.
                if (currAxis != getAxisArray()[getAxisArray().length -1]) {
                    sb.append(",").append("\n");
                }

            }
        }
        sb.append("}");
    }

    public String cellsToString(LogLevel cellsLogLevel) {
        if(cellsLogLevel != LogLevel.INFO && cellsLogLevel != LogLevel.TRACE){
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        cellsToString(cellsLogLevel, sb);
        return sb.toString();
    }

    private void cellsToString(LogLevel cellsLogLevel, StringBuilder sb) {
        sb.append("\n");
        sb.append(BasicTM1RESTResultSet.CELLS_COLON).append("{").append(" ");
        if (getCellList() != null) {
            // The count is printed at both INFO and TRACE; individual cells are listed only at
            // TRACE, each on its own line with a two-space indent.
            sb.append(BasicTM1RESTResultSet.NUMBER_OF_CELLS).append("=").append(getCellList().size());
            if(cellsLogLevel == LogLevel.TRACE ){ // show all the cells
                for (TM1RESTCell currCell : getCellList()) {
                    sb.append("\n");
                    sb.append(currCell.toString("  "));
                }
            }
        }
        sb.append("}");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("\n");

        sb.append(RESULT_SET);
        sb.append("(")
                .append(" ")
                .append(CELL_SET_ID).append(cellSetId)
                .append(REST_CLIENT).append(restClient.toString())
                .append(")");

        sb.append(" ").append("{");

        // Forces TRACE for both parts, so the full dump shows whatever was loaded regardless of
        // the levels passed to initialize.
        axesToString(LogLevel.TRACE, sb);
        cellsToString(LogLevel.TRACE, sb);

        sb.append("\n").append("}");

        return sb.toString();
    }

}
