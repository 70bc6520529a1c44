/*
 * Fetches the metadata JSON of one named module item and returns it serialized as a string value.
 * The three string arguments are read and checked, and an empty model path falls back to the
 * request's model path. A metadata connection opened for that single object supplies the module's
 * unique name. A collector built with the request's passport and cookies then requests
 * "<moduleId>/metadata" with a "j=<item>" query parameter. An optional cleanup pass overwrites
 * changing fields with fixed placeholders, so that repeated calls produce identical text.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqemoser.BaseHTTPClient;
import com.norbevia.xqemoser.MoserCollectRequiredObjects;
import com.norbevia.xqemoser.MoserEnv;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModuleManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashSet;

/**
 * Returns the JSON metadata of an item of a module.
 * 
 * Syntax:
 * 
 *      string Modelj(item_name [, model_path [, response_control]])
 * 
 * Parameters:
 * 
 *      item_name        name of the module item within the model.
 *      model_path       optional path of the model; the request's model path is used when empty.
 *      response_control optional; when it contains "cleanup", volatile values in the
 *                       result are replaced by fixed ones.
 */
public class MFModelj extends MFAbstractFunction
{

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		int numArgs = theFunctionNode.getNumberChildren();
		// Between one and three arguments are accepted.
		if (numArgs < 1 || numArgs > 3)
		{
			throwErrorNumberOfArguments(numArgs, 1, 3);
		}

		// Stays null only when the first argument is not a string value.
		String mdIdentifier = null;
		
		IValue firstArg = theFunctionNode.getParameter(theContext, 0);
		if (firstArg instanceof StringValue)
		{
			mdIdentifier = firstArg.toString();
		}
		else
		{
			throwErrorInvalidArgumentType(1, firstArg, "string");
		}
		
		// An empty default means an explicit empty second argument behaves the same as an omitted
		// one, through the fallback below.
		String modelPath = "";
		if ( numArgs > 1 ) {
			IValue secondArg = theFunctionNode.getParameter(theContext, 1);
			if (secondArg instanceof StringValue) {
				modelPath = secondArg.toString();
			} else {
				throwErrorInvalidArgumentType(2, secondArg, "string");
			}
		}
		
		String reponseControl = "";
		if ( numArgs > 2 ) {
			IValue thirdArg = theFunctionNode.getParameter(theContext, 2);
			if (thirdArg instanceof StringValue) {
				reponseControl = thirdArg.toString();
			} else {
				throwErrorInvalidArgumentType(3, thirdArg, "string");
			}
		}
		
		
		// The cast requires the request environment to be a RequestEnvironment; anything else
		// raises ClassCastException.
		RequestEnvironment reqEnv = (RequestEnvironment)theContext.getEnvironment().getRequestEnvironment();
		
		// The set holds only the requested item name, so the connection is obtained for that
		// single object.
		HashSet<String> objNames = new HashSet<String>();
		objNames.add(mdIdentifier);
		if (modelPath.isEmpty()) {
			modelPath = reqEnv.getModelPath();
		}
		MetadataConnection metadataConnection = MetadataService.getInstance().getConnectionForObjects(
				"MOSER", 
				modelPath, 
				reqEnv.getExecutionEnvironment(),
				true,
				objNames);
		
		String userPassport = reqEnv.getCAMPassport();
		
		// collector used to fetch the module JSON
		MoserCollectRequiredObjects collector = new MoserCollectRequiredObjects(userPassport, reqEnv.getCookies());

		// Build query param to send
		StringBuilder sb = new StringBuilder();
		// The item name is appended unencoded when a default data file path is configured, and is
		// encoded with encodeURIComponent otherwise.
		sb.append("j=");
		if (MoserModuleManager.getDefaultDataFilePath() != null) {
		  sb.append(mdIdentifier);
		} else {
			// Must Encode when actually using the URL call
		  sb.append(BaseHTTPClient.encodeURIComponent(mdIdentifier));
		}

		// Get the module ID
		String moduleId = modelPath;
		// The module id starts as the model path and is replaced only when the connection is a
		// MoserMetadataConnection whose module exists and has a non-null unique name.
		if ( metadataConnection instanceof MoserMetadataConnection) {
			MoserMetadataConnection mmc = (MoserMetadataConnection)metadataConnection;
			if ( mmc.getModule() != null) {
				moduleId = mmc.getModule().getUniqueName();
				if (moduleId == null ) {
					moduleId = modelPath;
				}
			}
		}

		String queryParam = sb.toString();
		// The request path is the module id plus "/metadata"; for example, a model path "/m/x"
		// with no resolved module gives "/m/x/metadata".
		JSONObject jObj=collector.getModuleJSONWithQueryParam(moduleId+"/metadata", queryParam, new MoserEnv(theContext.getEnvironment(), MoserModuleManager.getMoserModuleReader()));

		// The check is a case-insensitive substring test, so a control string such as
		// "CleanUp,verbose" turns cleanup on.
		boolean cleanup = reponseControl.toLowerCase().contains("cleanup");
		// Cleanup runs only on a non-null result and first replaces the top-level cache key,
		// modification time and version with constants.
		if ( jObj != null && cleanup) {
			jObj.put("cacheKey", "aaaaa-cacheKey-bbbbb");
			jObj.put("lastModified", "2019-10-01 10:00:00");
			jObj.put("version", "m.n");
			
			// Cleanup more
			final String fixedDateTime = "2019-11-06 05:03:10";
			final String storeID = "storeID";
			final String fixedStoreID = "---storeID---";
			final String ancestorID = "---ancestor storeID---";
			
			// Each entry of a "dataSource" array gets its three cube timestamps set to one fixed
			// value; a missing or non-array field is skipped, and so are null entries.
			Object ds = jObj.get("dataSource");
			if (ds instanceof JSONArray) {
				JSONArray dsa = (JSONArray)ds;
				for (int i=0; i<dsa.size(); i++) {
					JSONObject jds = (JSONObject)dsa.get(i);
					if (jds != null) {
						jds.put("cubeCreatedOn",  fixedDateTime);
						jds.put("cubeDataUpdatedOn", fixedDateTime);
						jds.put("cubeSchemaUpdatedOn", fixedDateTime);
					}
				}
			}
			
			// Each "useSpec" entry's storeID is replaced, and so is the storeID of every entry in
			// its "ancestors" array, which uses a separate placeholder so the two kinds stay
			// distinguishable.
			ds = jObj.get("useSpec");
			if (ds instanceof JSONArray) {
				JSONArray dsa = (JSONArray)ds;
				for (int i=0; i<dsa.size(); i++) {
					JSONObject jds = (JSONObject)dsa.get(i);
					if (jds != null) {
						jds.put(storeID,  fixedStoreID);
						Object ancestors = jds.get("ancestors");
						if (ancestors instanceof JSONArray) {
							JSONArray anca = (JSONArray)ancestors;
							for (int k=0; k<anca.size(); k++) {
								JSONObject anc = (JSONObject)anca.get(k);
								if (anc != null) {
									anc.put(storeID,  ancestorID);
								}
							}
						}	
					}
				}
			}
			
			// Every element of a "use" array is overwritten in place with the same placeholder
			// string, so the array keeps its length.
			ds = jObj.get("use");
			if (ds instanceof JSONArray) {
				JSONArray dsa = (JSONArray)ds;
				for (int i=0; i<dsa.size(); i++) {
					dsa.set(i, "uuuu--use--uuuu");
				}
			}
		}

		// A null JSON result leaves the returned string value unset.
		StringValue outputVal = DataValueFactory.createStringValue();
		if (jObj != null) {
			// The builder only copies the JSON text produced by toString.
			StringBuilder strBuf = new StringBuilder(jObj.toString());
			outputVal.set(strBuf.toString());
		}
		return outputVal;
		
	}

	@Override
	public String getFunctionName()
	{
		return "Modelj";
	}

}
