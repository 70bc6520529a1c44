/*
 * Runs a key-driver analysis on sampled query data and turns the analysis output into a JSON
 * response. The constructor copies the spec's parameters, connections, sampling, data filters and
 * time limit into the base executor, then rejects any version other than "1" or "1.1". executeImpl
 * runs the sampling query, and the spec's version picks the path: "1" sends a JSON string to
 * FastPatternService and formats its list of key drivers, while "1.1" sends a JSONObject to
 * PredictService and formats its result together with status and messages. Both paths cut the
 * returned drivers down using the filters' top counts. The parameters name the target as index 0
 * and the inputs as 1 to n, the same order in which getInputIds lists them.
 */
package com.ibm.bi.qs.xqe.predict;

import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.fastpattern.FastPatternService;
import com.ibm.bi.predict.fastpattern.chaid.Tree;
import com.ibm.bi.predict.fastpattern.exceptions.BadParametersException;
import com.ibm.bi.predict.fastpattern.exceptions.InvalidDataException;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.result.FastPatternResult;
import com.ibm.bi.predict.fastpattern.result.InputField;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.service.PredictService;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.predict.generated.Filter;
import com.ibm.bi.qs.model.api.data.predict.generated.KeyDriverSpec;
import com.ibm.bi.qs.model.api.data.predict.generated.MethodType;
import com.ibm.bi.qs.service.ServletRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

public class KeyDriverExecutor extends PredictExecutor {

	/**
	 * Evaluates to "KeyDriverExecutor" and is passed to the base executor as the request type.
	 */
	public static final String REQUEST_TYPE = KeyDriverExecutor.class.getSimpleName();

	// JSON labels
	private static final String ACCURACY = "accuracy"; 
	private static final String ACCURACY_LEVEL = "accuracyLevel";
	private static final String CATEGORIES = "categories"; 
	private static final String DATA_ITEMS = "dataItems";
	private static final String DETAILS = "details"; 
	private static final String ERRORS = "errors"; 
	private static final String FIELDS = "fields"; 
	private static final String VIS = "vis";
	private static final String IMPORTANCE = "importance";
	private static final String INPUTS = "inputs"; 
	private static final String LABEL = "label"; 
	private static final String METHODS = "methods"; 
	private static final String LOCALE = "locale"; 
	private static final String PREDICT_STATUS = "predictStatus"; 
	private static final String RESULTS = "results"; 
	private static final String STATE = "state"; 
	private static final String STATUS = "status"; 
	private static final String SUCCESS = "SUCCESS"; 
	private static final String TARGET = "target"; 
	private static final String TYPE = "type"; 
	private static final String VERSION = "version"; 
	private static final String VERSION_1 = "1"; 
	private static final String VERSION_1_1 = "1.1"; 
	private static final String WARNINGS = "warnings"; 
	private static final String MESSAGES = "messages"; 

	
	/**
	 * Kept for the whole request because execution reads the version, inputs, methods and filters
	 * from it again.
	 */
	private final KeyDriverSpec keyDriverSpec;
	
	public KeyDriverExecutor(KeyDriverSpec keyDriverSpec, DataSet dataSet, ServletRequestContext servletRequestContext)
	{
		super(dataSet, REQUEST_TYPE, servletRequestContext);
		
		this.keyDriverSpec = keyDriverSpec;
		
		// All setup runs before validateVersion, so a spec with a bad version is still fully
		// applied to the base executor before the constructor throws.
		setRequestAndGlobalParameters(keyDriverSpec);
		setConnections(keyDriverSpec.getConnections());
		setupSampling(keyDriverSpec.getSampling());
		setupDataFilters(keyDriverSpec.getDataFilters(), keyDriverSpec.getTargetId());
		timeLimit = keyDriverSpec.getTimeLimit();
		validateVersion();
	}
	private void setRequestAndGlobalParameters(KeyDriverSpec keyDriverSpec)
	{
		setParameterValues(keyDriverSpec.getParameterValues());
		setGlobalParameterValues(keyDriverSpec.getGlobalParameterValues());
		setParameterValuesV2(keyDriverSpec.getParameterValuesV2());
		setGlobalParameterValuesV2(keyDriverSpec.getGlobalParameterValuesV2());
	}
	
	//throws an exception if the version is invalid
	private void validateVersion() {
		String version = keyDriverSpec.getVersion();
		// A null version fails both equals checks and is rejected as well; a value such as "2" is
		// passed into the error message.
		if (!VERSION_1.equals(version) && !VERSION_1_1.equals(version)){
			throw new QueryServiceException (QueryServiceMessageKeys.REST_ERROR_KEYDRIVER_VERSION, version);
		}	
	}
	@Override
	public OrderedJSONObject executeImpl()
	{
		PredictDataAccessResultSet resultSet = executeSamplingQuery();
		return getKeyDrivers(resultSet);
	}

	/**
	 * The constructor already validated the version, so one branch always runs and the initial
	 * null is not returned.
	 */
	private OrderedJSONObject getKeyDrivers(PredictDataAccessResultSet resultSet) {
		OrderedJSONObject jsonResponse = null;
		String version =  keyDriverSpec.getVersion();
		if (VERSION_1.equals(version)) {

			// The parameters are built by string concatenation, so FastPatternService.VERSION is
			// inserted into the JSON without escaping.
			StringBuilder params = new StringBuilder( "{ \"version\": \"" + FastPatternService.VERSION + "\", \"target\": 0, \"dataItems\": [");

			// With three inputs this loop yields "dataItems": [1,2,3]; with no inputs the array
			// stays empty.
			for (int i =1 ;i <= keyDriverSpec.getInputs().size(); i++) {
				if (i > 1){
					params.append(",");
				}
				params.append(i);
			}
			params.append("]}");

			List<KeyDriver> keyDrivers = null;
			FastPatternService fastPatternService = FastPatternService.getService();
			try {
				keyDrivers = fastPatternService.run(resultSet, params.toString());
			} catch (BadParametersException e) {
				// Both library exceptions become 400 errors, each with its own message key, so
				// callers can tell bad parameters apart from bad data.
				throw new QueryServiceException(e, 400,
						QueryServiceMessageKeys.REST_ERROR_KEYDRIVER_BAD_PARAMETERS);
			} catch (InvalidDataException e) {
				throw new QueryServiceException(e, 400,
						QueryServiceMessageKeys.REST_ERROR_KEYDRIVER_DATA);
			}
			jsonResponse = keyDriversToResult(keyDrivers);
		}
		else if (VERSION_1_1.equals(version)) {
			jsonResponse = getFastPatternJsonResponse(resultSet);
		}
		return jsonResponse;
	}
	
	//Version 1.1
	private OrderedJSONObject getFastPatternJsonResponse (PredictDataAccessResultSet resultSet) {
		// Only the 1.1 parameters carry a locale; the version 1 string sends none.
		String locale = getProductLocale();

		JSONObject params = new JSONObject();
		try {
			params.put(VERSION, FastPatternService.VERSION);
			params.put(LOCALE, locale);
			params.put(TARGET,0);
			JSONArray dataItemsArray = new JSONArray();
			for (int i =1 ;i <= keyDriverSpec.getInputs().size(); i++) {
				dataItemsArray.add(i);
			}
			params.put(DATA_ITEMS,dataItemsArray);

			JSONArray methodsArray = new JSONArray();
			List<MethodType> methods = keyDriverSpec.getMethods();

			// An empty methods list still sends an empty methods array.
			if (methods.size() > 0){
				for (MethodType method :methods) {
					methodsArray.add(method.value());
				}
			}
			params.put(METHODS, methodsArray);
			
			// The sampledData key is added only when it is true, so it is absent rather than false
			// for unsampled data.
			if (resultSet.hasSampledData()) {
				params.put("sampledData", resultSet.hasSampledData());
			}
		} catch (JSONException e) {
			// A failure while building the request JSON is reported as an internal error and not
			// as a 400.
			throw new QueryServiceException (e, QueryServiceMessageKeys.INTERNAL_ERROR, "Error generating JSON request for keydrivers");
		}
		PredictService predictService = PredictService.getService();
		FastPatternResult fastPatternResult =  null;
		try {
			fastPatternResult = predictService.runPatterns(resultSet, params);
		} catch (BadParametersException e) {
			throw new QueryServiceException(e, 400,
					QueryServiceMessageKeys.REST_ERROR_KEYDRIVER_BAD_PARAMETERS);
		} catch (InvalidDataException e) {
			throw new QueryServiceException(e, 400,
					QueryServiceMessageKeys.REST_ERROR_KEYDRIVER_DATA);
		}
		return fastPatternResultToJsonResult (fastPatternResult);
	}

	/**
	 * Builds the version 1 response, which holds version "1", a status whose state is SUCCESS, and
	 * the results array. The status is always SUCCESS here because service failures throw earlier.
	 */
	OrderedJSONObject keyDriversToResult(List<KeyDriver> keyDrivers) {
		JSONArray results = new JSONArray();
		OrderedJSONObject result = new OrderedJSONObject();
		try {
			// Starts from every driver and lowers the count to the smallest top count below it.
			// For example, 10 drivers with filter top counts 5 and 3 return 3, and a top count of
			// 20 is ignored. A negative top count returns no drivers.
			int keyDriversToReturn = keyDrivers.size();
			List<Filter>filters = keyDriverSpec.getFilters();
			if (filters != null) {
				for (Filter filter : filters) {
					Integer topCount = filter.getTopcount();
					if (topCount != null && topCount < keyDriversToReturn) {
						keyDriversToReturn = topCount;
					}
				}
			}
			for (int i = 0; i < keyDriversToReturn;i++) {
				// Drivers are taken from the front of the list in the order the service returned
				// them.
				KeyDriver keyDriver = keyDrivers.get(i);
				OrderedJSONObject jsonKeyDriver = new OrderedJSONObject();
				jsonKeyDriver.put(ACCURACY, keyDriver.getAccuracy());
				jsonKeyDriver.put("id", keyDriver.getId());
				
				JSONObject fields = new JSONObject();
				JSONObject target = new JSONObject();
				String targetId = keyDriver.getTargetId(); 
				target.put("id", targetId);
				// Labels for the target and the inputs come from the inherited getLabel lookup by
				// field id.
				target.put(LABEL, getLabel(targetId));
				
				fields.put(TARGET, target);
				
				JSONArray inputs = new JSONArray();
				for (String fieldId : keyDriver.getFieldIds()) {
					JSONObject  input = new JSONObject();
					input.put("id",fieldId);
					input.put(LABEL,getLabel(fieldId));
					inputs.add(input);
				}
				fields.put(INPUTS, inputs);
				
				jsonKeyDriver.put(FIELDS, fields);
				
				JSONArray visRecomendations = new JSONArray();
				for (VisRecommendation visRecomendation : keyDriver.getVis()) {
					visRecomendations.add(visRecomendation.toJSON());
				}
				jsonKeyDriver.put(VIS, visRecomendations);
				
				results.add(jsonKeyDriver);
			}
			result.put(VERSION, VERSION_1);
			
			JSONObject state  = new JSONObject();
			state.put( STATE, SUCCESS);
			
			result.put(STATUS, state);
			result.put(RESULTS, results);
			return result;
		} catch (JSONException e) {
			throw QueryServiceException.wrap(e);
		}
	}
	
	private OrderedJSONObject fastPatternResultToJsonResult (FastPatternResult fastPatternResult) {
		JSONArray results = new JSONArray();
		OrderedJSONObject result = new OrderedJSONObject();
		// The unchecked cast assumes the result content is a list of KeyDriver; any other content
		// type fails here, before the try block.
		@SuppressWarnings("unchecked")
		List<KeyDriver> keyDrivers = (List<KeyDriver>)fastPatternResult.getContent();

		try {
			result.put(VERSION, VERSION_1_1);
			OrderedJSONObject predictStatus = new OrderedJSONObject();
			StatusCode status = fastPatternResult.getStatus(); 
			// Unlike version 1, the state comes from the service's StatusCode name, and errors,
			// warnings and captioned messages come with it.
			predictStatus.put(STATE,status.name());
			predictStatus.put(ERRORS, messagesToJSON(fastPatternResult.getErrorMessages()));
			predictStatus.put(WARNINGS, messagesToJSON(fastPatternResult.getWarningMessages()));
			predictStatus.put(MESSAGES, captionedMessagesToJSON(fastPatternResult.getMessages()));
			result.put(PREDICT_STATUS, predictStatus);

			// Same top-count cut as in version 1: the smallest non-null top count below the driver
			// count wins.
			int keyDriversToReturn = keyDrivers.size();
			List<Filter>filters = keyDriverSpec.getFilters();
			if (filters != null) {
				for (Filter filter : filters) {
					Integer topCount = filter.getTopcount();
					if (topCount != null && topCount < keyDriversToReturn) {
						keyDriversToReturn = topCount;
					}
				}
			}
			for (int i = 0; i < keyDriversToReturn;i++) {
				KeyDriver keyDriver = keyDrivers.get(i);
				OrderedJSONObject jsonKeyDriver = new OrderedJSONObject();
				jsonKeyDriver.put(ACCURACY, keyDriver.getAccuracy());
				jsonKeyDriver.put(ACCURACY_LEVEL, keyDriver.getAccuracyLevel());
				jsonKeyDriver.put("id", keyDriver.getId());
				// The driver's type enum is written by its name.
				jsonKeyDriver.put(TYPE, keyDriver.getType().name());
				

				JSONObject fields = new JSONObject();
				JSONObject target = new JSONObject();
				String targetId = keyDriver.getTargetId(); 
				target.put("id", targetId);
				target.put(LABEL, getLabel(targetId));
				String[] targetCategories = keyDriver.getTargetCategories();
				// The categories key is left out when the target has no categories, rather than
				// written as an empty array.
				if (targetCategories != null && targetCategories.length > 0) {
					JSONArray targetCategoriesJson = new JSONArray();
					for (String category : targetCategories) {
						targetCategoriesJson.add(category);
					}
					target.put(CATEGORIES, targetCategoriesJson);
				}
				fields.put(TARGET, target);
				
				JSONArray inputs = new JSONArray();
				// Input labels here come from each InputField, not from getLabel as in version 1.
				for (InputField inputField : keyDriver.getInputFields()) {
					JSONObject  input = new JSONObject();
					input.put("id",inputField.getId());
					input.put(LABEL,inputField.getLabel());
					
					Double importance = inputField.getImportance();
					//only save importance if its applicable
					if (importance != null && !importance.equals(Double.NaN)) {
						input.put(IMPORTANCE, importance);
					}
					
					List<String> categories = inputField.getCategories();
					// The same rule as for the target applies: empty or null category lists add no
					// key.
					if (categories != null && categories.size() > 0) {
						JSONArray categoriesJson = new JSONArray();
						for (String category : categories) {
							categoriesJson.add(category);
						}
						input.put(CATEGORIES, categoriesJson);
					}
					inputs.add(input);
				}
				fields.put(INPUTS, inputs);
				jsonKeyDriver.put(FIELDS, fields);
				
				JSONArray visRecomendations = new JSONArray();
				for (VisRecommendation visRecomendation : keyDriver.getVis()) {
					visRecomendations.add(visRecomendation.toJSON());
				}
				jsonKeyDriver.put(VIS, visRecomendations);
				
				//add tree details
				if (keyDriver instanceof Tree) {
					JSONObject structure = ((Tree) keyDriver).getStructure();					
					jsonKeyDriver.put(DETAILS, structure);
				}
				
				results.add(jsonKeyDriver);
			}
			result.put(RESULTS, results);
			return result;
		} catch (JSONException e) {
			throw QueryServiceException.wrap(e);
		}
	}

	@Override
	protected List<String> getInputIds() {
		// The target goes first and the inputs follow, so the list holds one more entry than the
		// number of inputs, and its positions match target 0 and data items 1 to n in the
		// parameters.
		List<String> inputIds = new ArrayList<String>();
		inputIds.add(keyDriverSpec.getTargetId());
		inputIds.addAll( keyDriverSpec.getInputs());
		return inputIds;
	}

}
