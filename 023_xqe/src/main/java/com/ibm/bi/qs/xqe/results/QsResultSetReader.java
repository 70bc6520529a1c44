/*
 * Turns a QsResultSet into a version 2 JSON result page holding edges and, for non-list reports, a
 * data array. Meta handling follows the same steps as the version 1 reader: a perf placeholder,
 * then optional messages, column info and used parameters, then the real timing. Meta is removed
 * when there is no feedback. The result set is disposed in every case.
 */
package com.ibm.bi.qs.xqe.results;

import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.IResultPage;
import com.ibm.bi.qs.service.QsResultSetPage;
import com.ibm.bi.qs.xqe.v5.QueryFeedbackWrapper;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * Constructs a JSON-format response of the query results from a QsResultSet.
 */
public class QsResultSetReader {

    /**
     * The result set must be a QsResultSet, or the cast fails; it is disposed in the finally block
     * whether the page is built or an error is thrown.
     */
    public static IResultPage read(final IQSResultSet resultSet, final int startIndex, final int pageSize) {

        OrderedJSONObject wrappedEndorResultSet = new OrderedJSONObject();

        try {
            long begin = System.nanoTime();

            QsResultSet qsResultSet = (QsResultSet)resultSet;

            JSONObject meta = new OrderedJSONObject();

            wrappedEndorResultSet.put("version", "2");
            wrappedEndorResultSet.put("meta",meta);

            JSONArray edges = constructEdges(qsResultSet);
            wrappedEndorResultSet.put("edges", edges);

            // For list reports the output has no data key at all.
            if(!qsResultSet.isListReport()) {
              JSONArray dataPoints = constructDataPoints(qsResultSet, pageSize, wrappedEndorResultSet);
              // Unlike version 1, the more-data marker is appended as a final {"hasNext": true}
              // element inside the data array rather than as a top-level key.
              if(qsResultSet.hasNextDataPoint()) {
                    JSONObject theHasNext = new JSONObject();
                    theHasNext.put("hasNext", true);
                    dataPoints.add(theHasNext);
                }
                wrappedEndorResultSet.put("data", dataPoints);
            }

            // hasPrev appears only for a start index above zero.
            if (startIndex > 0)
                wrappedEndorResultSet.put("hasPrev", true);

            QueryFeedbackWrapper qfbWrapper = qsResultSet.getQueryFeedbackWrapper();

            if (null != qfbWrapper) {
                meta.put("perf", new JSONObject());

                if (qfbWrapper.requestedFeedback()) {
                    meta.put("messages", qfbWrapper.feedbackToJSON());
                }

                if (qfbWrapper.requestedColumnInfo()) {
                    meta.put("columnInfo", qfbWrapper.columnListToJSON());
                }

                if (qfbWrapper.requestedUsedParams()) {
                    meta.put("usedParams", qfbWrapper.usedParamsToJSON());
                }

                long end = System.nanoTime();
                qfbWrapper.incrementResultMarshallingTime(end-begin);
                meta.replace("perf", qfbWrapper.perfToJSON());

            } else {
                wrappedEndorResultSet.remove("meta");
            }

            IResultPage results = new QsResultSetPage(wrappedEndorResultSet, resultSet.getLastModified());
            return results;
        } catch (JSONException e) {
            throw QueryServiceException.wrap(e);
        }
        finally {
            resultSet.dispose();
        }
    }

    private static JSONArray constructEdges(QsResultSet qsResultSet)
        throws JSONException {

        JSONArray result = new JSONArray();
        QsResultSet.RsEdge[] rsEdges = qsResultSet.getRsEdges();

        // Each edge becomes one JSON element, in array order.
        for(QsResultSet.RsEdge rsEdge : rsEdges) {
            result.add(rsEdge.toJSON());
        }
        return result;
    }

    private static JSONArray constructDataPoints(QsResultSet qsResultSet, int pageSize, OrderedJSONObject wrappedQsResultSet )
        throws JSONException {

        JSONArray result = new JSONArray();
        List<QsResultSet.DataPoint> dataPoints = qsResultSet.getDataPoints();
        for(QsResultSet.DataPoint dataPoint : dataPoints) {
            result.add(dataPoint.toJSON());
        }
        return result;
    }
}
