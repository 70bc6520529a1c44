/*
 * Runs a predict explore request: the constructor copies parameters, connections, sampling, data
 * filters and time limit from the ExploreSpec into the inherited executor state. executeImpl
 * checks the version, runs the inherited sampling query and sends its rows, along with a JSON
 * parameter object built from the spec, to PredictService.runExplorations. It then turns the
 * ExploreResult into either the version 1 JSON layout or the version 2 layout, which is copied
 * from the result's nodes dataset. getInputIds supplies the target and candidates that become the
 * query's columns. The sampling query asserts that plannedQuery is set, so planExecution has to
 * run before executeImpl.
 */
package com.ibm.bi.qs.xqe.predict;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.explore.result.ExploreResult;
import com.ibm.bi.predict.explore.result.RelationshipResult;
import com.ibm.bi.predict.explore.result.RelationshipStrength;
import com.ibm.bi.predict.fastpattern.exceptions.InvalidDataException;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.service.PredictService;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.predict.generated.ExploreSpec;
import com.ibm.bi.qs.model.api.data.predict.generated.Filter;
import com.ibm.bi.qs.model.api.data.predict.generated.Group;
import com.ibm.bi.qs.model.api.data.predict.generated.Grouping;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

public class PredictExploreExecutor extends PredictExecutor {

    private static final String ITEM_A = "a";
    private static final String ITEM_B = "b";
    private static final String CANDIDATES = "candidates";
    private static final String ERRORS = "errors";
    private static final String GROUPINGS = "groupings";
    private static final String GROUPS = "groups";
    private static final String LOCALE = "locale";
    private static final String MEMBERS = "members";
    private static final String PREDICT_STATUS = "predictStatus";
    private static final String RELATIONSHIPS = "relationships";
    private static final String REQUESTED_ITEM_COUNT = "requestedItemCount";
    private static final String RESULTS = "results";
    private static final String STATE = "state";
    private static final String STRENGTH = "strength";
    private static final String TARGET = "target";
    private static final String VERSION = "version";
    private static final String VERSION_1 = "1";
    private static final String VERSION_2 = "2";
    private static final String WARNINGS = "warnings";

    /**
     * Resolves to the simple class name and is passed to the base executor as this executor's
     * request type.
     */
    public static final String REQUEST_TYPE = PredictExploreExecutor.class.getSimpleName();

    /**
     * Read at construction and again during execution for the version, candidates, target,
     * groupings, filters and requested item count.
     */
    private final ExploreSpec exploreSpec;
    private final PredictService predictService;

    public PredictExploreExecutor(ExploreSpec exploreSpec, DataSet dataset, ServletRequestContext servletRequestContext) {
        super(dataset, REQUEST_TYPE, servletRequestContext);
        this.exploreSpec = exploreSpec;

        setRequestAndGlobalParameters(exploreSpec);
        setConnections(exploreSpec.getConnections());
        // Any null sampling block or null field falls back to the inherited defaults of 11000 rows
        // and seed 12347.
        setupSampling(exploreSpec.getSampling());
        // The one-argument overload stores the filters as given and adds no not-null filter on the
        // target; a null or empty list means no filters are added to the query.
        setupDataFilters(exploreSpec.getDataFilters());

        this.timeLimit = exploreSpec.getTimeLimit();

        this.predictService = PredictService.getService();
    }

    /**
     * Both the plain and V2 forms of the request and global parameter values are handed to the
     * base executor unchanged, nulls included.
     */
    private void setRequestAndGlobalParameters(ExploreSpec exploreSpec) {
        setParameterValues(exploreSpec.getParameterValues());
        setGlobalParameterValues(exploreSpec.getGlobalParameterValues());
        setParameterValuesV2(exploreSpec.getParameterValuesV2());
        setGlobalParameterValuesV2(exploreSpec.getGlobalParameterValuesV2());
    }

    @Override
    public OrderedJSONObject executeImpl() {
        String version = exploreSpec.getVersion();
        // Only "1" and "2" are accepted; a null or other version fails before any query runs.
        if(!(VERSION_1.equals(version) || VERSION_2.equals(version))) {
            throw new QueryServiceException(QueryServiceMessageKeys.REST_ERROR_PREDICT_EXPLORE_VERSION, version);
        }

        // version 1 without requestedItemCount keeps the original result format
        OrderedJSONObject jsonResponse;
        // The version 1 layout is used only when version is "1" and requestedItemCount is null;
        // for example, version "1" with requestedItemCount 5 gets the version 2 layout and a
        // response version of "2".
        if(!VERSION_2.equals(version) && exploreSpec.getRequestedItemCount() == null) {
            jsonResponse = exploreToResult(getExploreResult(this.plannedQuery));
        } else {
            jsonResponse = exploreToResultV2(getExploreResult(this.plannedQuery));
        }

        return jsonResponse;
    }

    @SuppressWarnings("null")
    private ExploreResult getExploreResult(IXQEQueryNode plannedSamplingQuery) {

        // If the first run raises SampleTooSmallException, this call adjusts the sampling, replans
        // and runs once more before returning.
        PredictDataAccessResultSet resultSet = executeSamplingQuery();

        JSONObject params = new JSONObject();
        try {
            // This is the request format version sent to the predict service, separate from the
            // "1" or "2" written into the response.
            params.put(VERSION, "1.0.2");

            JSONArray candidatesArray = new JSONArray();
            for (String candidate : exploreSpec.getCandidates()) {
                candidatesArray.add(candidate);
            }
            params.put(CANDIDATES, candidatesArray);
            params.put(TARGET, exploreSpec.getTargetId());
            params.put(LOCALE, getProductLocale());

            if (exploreSpec.getRequestedItemCount() != null)
                params.put(REQUESTED_ITEM_COUNT, exploreSpec.getRequestedItemCount());

            JSONArray groupingsArray = new JSONArray();
            for (Grouping grouping : exploreSpec.getGroupings()) {
                JSONObject groupingJson = new JSONObject();
                groupingJson.put(ID, grouping.getId());
                JSONArray groupsArray = new JSONArray();
                for (Group group : grouping.getGroups()) {
                    JSONObject groupJson = new JSONObject();
                    groupJson.put(ID, group.getId());
                    JSONArray membersArray = new JSONArray();
                    for (String member : group.getMembers()) {
                        membersArray.add(member);
                    }
                    groupJson.put(MEMBERS, membersArray);
                    groupsArray.add(groupJson);
                }
                groupingJson.put(GROUPS, groupsArray);
                groupingsArray.put(groupingJson);
            }
            params.put(GROUPINGS, groupingsArray);

            // The key is added only when sampled data is present, so unsampled data leaves
            // sampledData absent rather than false.
            if (resultSet.hasSampledData()) {
                params.put(SAMPLED_DATA, resultSet.hasSampledData());
            }
        }
        catch (JSONException e) {
            throw new QueryServiceException(e, QueryServiceMessageKeys.INTERNAL_ERROR, "Error generating JSON request for predict explore");
        }

        ExploreResult exploreResult = null;
        try {
            // Only these two predict exceptions are mapped to status 400 errors; any other
            // exception propagates unchanged.
            exploreResult = predictService.runExplorations(resultSet, params);
        } catch (BadParametersException e) {
            // TODO: Include the exception message in the new message
            throw new QueryServiceException(e, 400, QueryServiceMessageKeys.REST_ERROR_PREDICT_EXPLORE_BAD_PARAMETERS);
        } catch (InvalidDataException e) {
            // TODO: Include the exception message in the new message
            throw new QueryServiceException(e, 400, QueryServiceMessageKeys.REST_ERROR_PREDICT_EXPLORE_DATA);
        }
        return exploreResult;
    }

    @SuppressWarnings("unchecked")
    OrderedJSONObject exploreToResult(ExploreResult exploreResult) {
        JSONArray results = new JSONArray();

        OrderedJSONObject result = new OrderedJSONObject();
        // The version 1 layout expects the result content to be a list of RelationshipResult; the
        // cast is unchecked.
        List<RelationshipResult> relationshipResults = (List<RelationshipResult>) exploreResult.getContent();

        try {
            result.put(VERSION, "1");

            OrderedJSONObject predictStatus = new OrderedJSONObject();
            StatusCode status = exploreResult.getStatus();
            predictStatus.put(STATE, status.name());
            predictStatus.put(ERRORS, this.messagesToJSON(exploreResult.getErrorMessages()));
            predictStatus.put(WARNINGS, this.messagesToJSON(exploreResult.getWarningMessages()));
            result.put(PREDICT_STATUS, predictStatus);

            // Starts at the full result count and is lowered to the smallest topcount that is
            // below it; for example, 10 results with topcounts 20, 5 and 3 return 3, and topcount
            // 20 alone returns all 10.
            int relationshipResultsToReturn = relationshipResults.size();

            List<Filter> filters = exploreSpec.getFilters();
            if (filters != null) {
                for (Filter filter : filters) {
                    Integer topCount = filter.getTopcount();
                    if (topCount != null &&
                            topCount.intValue() < relationshipResultsToReturn) {
                        relationshipResultsToReturn = topCount;
                    }
                }
            }

            for (int i = 0; i < relationshipResultsToReturn; i++) {
                RelationshipResult relationshipResult = relationshipResults.get(i);
                OrderedJSONObject jsonRelationshipResult = new OrderedJSONObject();
                jsonRelationshipResult.put(ID, relationshipResult.getId());

                JSONArray relationshipsArray = new JSONArray();
                for (RelationshipStrength relationshipStrength : relationshipResult.getRelationships()) {
                    OrderedJSONObject relationship = new OrderedJSONObject();
                    // Each relationship gives its strength first, then the pair of items a and b
                    // it relates.
                    relationship.put(STRENGTH , relationshipStrength.getStrength());
                    relationship.put(ITEM_A, relationshipStrength.getA());
                    relationship.put(ITEM_B, relationshipStrength.getB());
                    relationshipsArray.add(relationship);
                }
                jsonRelationshipResult.put(RELATIONSHIPS, relationshipsArray);
                results.add(jsonRelationshipResult);
            }
            result.put(RESULTS, results);

        } catch (JSONException je) {
            throw QueryServiceException.wrap(je);
        }

        return result;


    }

    OrderedJSONObject exploreToResultV2(ExploreResult exploreResult) {

        try {
            // The service's nodes dataset is copied whole, and only the version key is set to "2"
            // on top of it.
            OrderedJSONObject result = new OrderedJSONObject(exploreResult.getNodesDataset());

            result.put(VERSION, VERSION_2);

            return result;

        } catch (JSONException je) {
            throw QueryServiceException.wrap(je);
        }

    }

    @Override
    protected List<String> getInputIds() {
        // The set removes duplicates, so a target that is also listed as a candidate becomes a
        // single column; the list order follows the HashSet, and that order decides the data item
        // names "1", "2" and so on.
        Set<String> inputIds = new HashSet<String>();
        inputIds.add(exploreSpec.getTargetId());
        inputIds.addAll(exploreSpec.getCandidates());
        return new ArrayList<String>(inputIds);
    }
}
