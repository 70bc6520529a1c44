/*
 * Turns an EndorResultSet into a version 1 JSON result page. read casts the result set, builds the
 * dataItems array from the query-spec data items and the data array from the data points, then
 * adds paging flags. When query feedback exists, it fills a meta object with the requested
 * messages, column info, used parameters and timing. Otherwise it drops meta. The result set is
 * disposed whether the page is built or a JSON error is wrapped and thrown.
 */
package com.ibm.bi.qs.xqe.results;

import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.data.queryspec.generated.DataItem;
import com.ibm.bi.qs.service.EndorResultPage;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.IResultPage;
import com.ibm.bi.qs.xqe.v5.QueryFeedbackWrapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * Constructs a JSON-format response of the query results from an EndorResultSet.
 */
public class EndorResultSetReader {

    /**
     * Package-private; all work goes through the static read method.
     */
    EndorResultSetReader() { }

    /**
     * The result set must be an EndorResultSet, or the cast throws ClassCastException; startIndex
     * only decides the hasPrev flag.
     */
    public static IResultPage read( final IQSResultSet resultSet, final int startIndex, final int pageSize) {

        OrderedJSONObject wrappedEndorResultSet = new OrderedJSONObject();

        try {
            // Start of the marshalling measurement; the elapsed nanoseconds are later added to the
            // feedback's marshalling time.
            long begin = System.nanoTime();

            EndorResultSet endorResultSet = (EndorResultSet)resultSet;

            // Construct dataItems JSONArray
            JSONArray dataItems = constructItemClasses(endorResultSet);

            // Construct data JSONArray
            JSONArray dataPoints = constructDataPoints(endorResultSet, pageSize, wrappedEndorResultSet);

            // meta is put second so the ordered output reads version, meta, dataItems, data; it is
            // removed again when there is no feedback.
            JSONObject meta = new OrderedJSONObject();
            
            wrappedEndorResultSet.put("version", "1");
            wrappedEndorResultSet.put("meta",meta);
            wrappedEndorResultSet.put("dataItems", dataItems);
            wrappedEndorResultSet.put("data", dataPoints);
            // hasNext and hasPrev are written only when true, so a missing key means false;
            // startIndex 0 gives no hasPrev, while 20 gives hasPrev true.
            if (endorResultSet.hasNext())
                wrappedEndorResultSet.put("hasNext", true);
            if (startIndex > 0)
                wrappedEndorResultSet.put("hasPrev", true);

            QueryFeedbackWrapper qfbWrapper = endorResultSet.getQueryFeedbackWrapper();

            if (null != qfbWrapper) {
                // A placeholder perf entry is put first and replaced with the real timing once the
                // other meta entries are built.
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

                // The end time is taken after messages, column info and used parameters are
                // serialized, so their cost counts as marshalling time.
                long end = System.nanoTime();
                qfbWrapper.incrementResultMarshallingTime(end-begin);
                meta.replace("perf", qfbWrapper.perfToJSON());

            } else {
                wrappedEndorResultSet.remove("meta");
            }

            IResultPage results = new EndorResultPage(wrappedEndorResultSet, resultSet.getLastModified());
            return results;
        } catch (JSONException e) {
            throw QueryServiceException.wrap(e);
        }
        finally {
            // Runs on success and on error, so the result set is released however read ends.
            resultSet.dispose();
        }
    }

    //----------------------------------------------------------------------------------------------------
    //-----------------------------------  Private Methods -----------------------------------------------
    //----------------------------------------------------------------------------------------------------

    private static JSONArray constructItemClasses(EndorResultSet endorResultSet)
        throws JSONException {

        JSONArray result = new JSONArray();
        DataItem[] querySpecDataItems = endorResultSet.getDataItems();
        Map<String, EndorResultSet.ItemClass> itemClassLookupMap  = endorResultSet.getItemClassLookupMap();

        Map<EndorResultSet.ItemClass, List<EndorResultSet.Item>> itemClassesAndItems = endorResultSet.getItemClassesAndItems();

        for(DataItem querySpecDI : querySpecDataItems) {
            // For min/max results each data item yields several lookup keys, each producing its
            // own item class entry; otherwise each data item yields one entry keyed by its id.
            if(endorResultSet.isMinMaxResult()) {
                String[] minmaxKeys = EndorResultSet.generateItemClassesMinAndMaxLookupKeys(querySpecDI);
                for (String key : minmaxKeys) {
                    OrderedJSONObject classItemJSON = constructItemClass(key, itemClassLookupMap, itemClassesAndItems);
                    result.add(classItemJSON);
                }
            } else {
                OrderedJSONObject classItemJSON = constructItemClass(querySpecDI.getId(), itemClassLookupMap, itemClassesAndItems);
                result.add(classItemJSON);
            }
        }
        return result;
    }

    /**
     * Looks up the item class by key and then its items; when no item list exists, the entry
     * carries itemClass with no items key.
     */
    private static OrderedJSONObject constructItemClass(String classItemKey,
                                                         Map<String, EndorResultSet.ItemClass> itemClassLookupMap,
                                                         Map<EndorResultSet.ItemClass,List<EndorResultSet.Item>> itemClassesAndItems)
        throws JSONException {

        OrderedJSONObject itemClassJSON = new OrderedJSONObject();
        JSONArray itemsJSON = new JSONArray();

        EndorResultSet.ItemClass itemClass = itemClassLookupMap.get(classItemKey);
        List<EndorResultSet.Item> itemList = itemClassesAndItems.get(itemClass);

        if(itemList != null) {
            for(EndorResultSet.Item i : itemList) {
                itemsJSON.add(i.toJSON());
            }

            itemClassJSON.put("itemClass",itemClass.toJSON());
            itemClassJSON.put("items", itemsJSON);
        } else {
            itemClassJSON.put("itemClass",itemClass.toJSON());
        }
        return itemClassJSON;
    }

    private static JSONArray constructDataPoints(EndorResultSet endorResultSet, int pageSize, OrderedJSONObject wrappedEndorResultSet )
        throws JSONException {

        JSONArray result = new JSONArray();
        List<EndorResultSet.DataPoint> dataPoints = endorResultSet.getDataPoints();
        // Each data point becomes one JSON element, in list order.
        for(EndorResultSet.DataPoint dataPoint : dataPoints) {
            result.add(dataPoint.toJSON());
        }
        return result;
    }
}
