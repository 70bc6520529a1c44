package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;
import com.norbevia.xqebifw.bibushandler.content.CMEntity;
import com.norbevia.xqebifw.bibushandler.content.CMSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Static helpers that load, merge and parse global parameters.
 */
public final class GlobalParametersUtil {

	private GlobalParametersUtil() {
		// prevent instantiation
	}

	/**
	 * Retrieves Global Parameters from CM, creating new CMSession.
	 * 
	 * @param reqEnv
	 *            IRequestEnvironment session info
	 * 
	 * @return map of Global Parameters
	 */
	public static Map<String, Parameter> loadGlobalParamsFromCM(IRequestEnvironment reqEnv) {
		// Asks for a new session with global parameters fetched again from content manager instead
		// of reusing cached ones.
		CMEntity entity = new CMEntity();
		//Call CMEntity.getSessionViaDispatcher directly (update Global Parameters)
		boolean needToGetGlobalParamsFromCM = true;
		CMSession cmSession = entity.getSessionViaDispatcher(reqEnv, needToGetGlobalParamsFromCM);
		return cmSession.getEffectiveGlobalParametersMap();
	}

	/**
	 * Adds global parameters from the MultiRequest context into the Parameter
	 * Access coordinator.
	 * 
	 * @param pac
	 *            Parameter Access Coordinator.
	 * @param mrc
	 *            MultiRequest context.
	 */
	@SuppressWarnings("rawtypes")
	public static void addGlobalParamMapToPAC(ParameterAccessCoordinator pac, MultiRequestContext mrc,
			RequestEnvironment reqEnv) {
		// Only adds a map when the coordinator has none yet, so a second call never replaces or
		// duplicates it.
		if (!pac.containsGlobalParametersMap()) {
			// If QM request context does not contain GlobalParamsMap, then don't add to PAC
			if(mrc.getGlobalParametersMap() == null) return;
			
			ParameterMapsApp globParamValuesMapApp = 
					new ParameterMapsApp("_env", IParameterMaps.EPRIORITY.GLOBAL_PARAMETERS.getKey());
			Map<String, Parameter> map = mrc.getGlobalParametersMap();

			for (Map.Entry<String, Parameter> entry : map.entrySet()) {
				String paramName = entry.getKey();
				Parameter param = entry.getValue();
				
				ParameterValues paramValues = param.getParameterValueItems();
				// skip parameters whose value was explicitly not supplied
				if (!paramValues.isValueExplicitlyNotSupplied()) {			
					ArrayList<String> valueList = new ArrayList<String>();
					// Only discrete V5 items with a non-null value are kept; ranges and other item
					// kinds are dropped.
					for (ParameterValueItem pvi : paramValues) {
						if (pvi instanceof V5ParameterValueItem) {
							if (!pvi.hasNullValue()) valueList.add(((V5ParameterValueItem)pvi).getInternalValue());
						}
					}
					// An empty list is still stored when every value was null or non-discrete, so
					// the name exists with no values.
					globParamValuesMapApp.setArray("_env", paramName, valueList);
				}
			}
			// The map is added only when it holds at least one parameter name.
			if (globParamValuesMapApp.getSize() > 0) {
				pac.addParameterMap(globParamValuesMapApp);
			}
		}
	}
	
	/**
	 * Parses GlobalParameters from QM Bus responses
	 * 
	 * @param globalParametersValueElement
	 *            bus: globalParametersValueItem element
	 * 
	 * @param mrc
	 *            MultiRequestContext
	 * 
	 * @return Map of parameter Name to Parameter.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Parameter> parseGlobalParametersFromElement(
			Element globalParametersValueElement, MultiRequestContext mrc) {

		// Each item pairs a name element with the parameter value data.
		List<Element> items = CollectionCast.uncheckedCast(globalParametersValueElement.elements("item"));
		Map<String, Parameter> globalParams = new HashMap<String, Parameter>();

		for (Element anItem : items) {

			Element nameElm = anItem.element("name");
			// Throws if an item has no name element.
			if (nameElm.getText() != null) {
				String paramName = nameElm.getText();
				
				// check if exist in request Parameters
				Parameters requestParameters = mrc.getRequestParameters().getParameters();
				Parameter reqParam = requestParameters.getParameter(paramName);
				if (reqParam == null) {
					// does not exist in request Params, create a new one	
					reqParam = new Parameter(paramName);
					reqParam.setIsGlobalParameter(true);
				}
				
				// A value sent with the request takes precedence over the server's global value.
				if (!reqParam.hasValueProvidedWithRequest()) {
					// value not provided with Bus request, override with value from server
					reqParam.parse(anItem);
				}
				
				globalParams.put(paramName, reqParam);
			}
		}

		return globalParams;
	}

}
