package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Generate the normalized identifiers response
 *
 */
public class GenerateNormalizedIdentifiers {
	private static final String IDENTIFIERS = "identifiers";
	public static final String RESPONSE = "normalizedIDsResponse";
	private static final String RESULT = "normalizedIDsResult";
	private static final String OPEN_SQUARE_BRACKET = "[";

	/**
	 * Generate the response for the normalized identifiers command
	 * 
	 * @param environment
	 *            - the execution environment
	 * @param functionSpec
	 *            - the function spec of input.
	 * @return the element for response function spec of output
	 */
	public static Element generateResponse(ExecutionEnvironment environment, Element functionSpec) {
		
		MetadataConnection mdConnection = MoserCommandUtil.getMetadataConnection(environment, functionSpec);
		List<String> identifiers = getIdentifierList(functionSpec);
		GenerateNormalizedIdentifiers normalizer = new GenerateNormalizedIdentifiers();
		List<String> normalizedID = normalizer.getNormalizedIdentifiers(mdConnection, identifiers);

		Element elemResponse = DocumentHelper.createElement(RESPONSE);
		Element result = DocumentHelper.createElement(RESULT);
		elemResponse.add(result);
		Element itemEle = DocumentHelper.createElement("item");
		result.add(itemEle);
		
		JSONArray mdResponse = generateJSONResponse(identifiers, normalizedID);
		if (MoserCommandUtil.getPrettyPrint(functionSpec)) {
			itemEle.setText(JSONUtil.prettyPrint(mdResponse.toString()));
		} else {
			itemEle.setText(mdResponse.toString());
		}
		
		return elemResponse;		
	}
	
	private static JSONArray generateJSONResponse(List<String> identifiers, List<String> normalizedIdentifiers) {
		JSONArray jsonResponse = new JSONArray();
		for (int i = 0; identifiers != null && i < identifiers.size(); i++) {
			JSONObject jObj = new JSONObject();
			jObj.put("source", identifiers.get(i));
			// Pairs entries by index, so normalizedIdentifiers must be at least as long as
			// identifiers; getNormalizedIdentifiers adds exactly one entry for each input.
			jObj.put("target", normalizedIdentifiers.get(i));

			jsonResponse.add(jObj);
		}
		return jsonResponse;
	}

	/**
	 * Get the normalized identifiers, in the same order as the given identifiers
	 * 
	 * @param mdConnection
	 *            - the metadata connection
	 * @param identifiers
	 *            - the identifiers to normalize
	 * @return the normalized identifiers
	 */
	private List<String> getNormalizedIdentifiers(MetadataConnection mdConnection, List<String> identifiers) {
		List<String> normalizedIDs = new ArrayList<String>();
		if (identifiers == null) {
			return normalizedIDs;
		}
		for (String id : identifiers) {
			try {
				String normalizedID = null;
				IMetadata md = mdConnection.bindMetadataReference(id);
				// Only metadata that does not come from a MoserMetadataConnection is normalized;
				// all other ids are returned unchanged.
				if (md != null && isMetadataFromPackage(md)) {
					normalizedID = getIdentifier(extractAlias(id), md);
				}

				// Whenever no normalized form is found, the original id is passed through, so the
				// output always keeps the input order and count.
				if (normalizedID == null) {
					normalizedID = id;
				}
				normalizedIDs.add(normalizedID);
			} catch (MetadataBindingException e) {
				// can not get normalized id, copy the original id to output.
				normalizedIDs.add(id);
			}
		}
		return normalizedIDs;
	}
	
	private boolean isMetadataFromPackage(IMetadata md) {
		MetadataConnection mdConn = md.getConnection();
		// A null connection also counts as package metadata.
		return mdConn == null || !(mdConn instanceof MoserMetadataConnection);
	}

	private String extractAlias(String id) {
		int idxSQ = id.indexOf(OPEN_SQUARE_BRACKET);
		String alias = null;
		// The alias is the text before the "[", minus the one character that comes just before the
		// bracket. For example "a.[x]" gives "a". A leading "[" means there is no alias.
		if (idxSQ > 0) {
			alias = id.substring(0, idxSQ - 1);
		}

		return alias;
	}

	/**
	 * Gets the identifier. in "alias.uniquename" form
	 * 
	 * @param alias
	 *            - the alias, or null
	 * @param obj
	 *            - the model object
	 * @return the identifier
	 */
	String getIdentifier(String alias, IMetadata obj) {
		String id = null;
		if (obj instanceof IQueryItem) {
			IQueryItem qi = (IQueryItem) obj;
			// get the real parent QS, not folder
			IMetadata parentQS = qi.getParentObjectSkipFolders();

			// An item reached through a shortcut is identified by the shortcut's ID plus the
			// item's last name part, instead of by the item's own ID.
			if (parentQS instanceof IAccessedViaShortcut) {
				IAccessedViaShortcut qs = (IAccessedViaShortcut) parentQS;
				if (qs.isAccessedViaShortcut()) {
					IShortcut sc = qs.getShortcut();
					id = sc.getID() + "." + GenerateModuleMetadataForPackage.getLastNamePart(obj);
				}
			}
		}

		if (id == null) {
			id = obj.getID();
		}

		if (alias != null) {
			id = alias + "." + id;
		}

		return id;
	}

	private static List<String> getIdentifierList(Element functionSpec) {
		String json = MoserCommandUtil.getNamedValue(functionSpec, IDENTIFIERS);

		try {
			JSONArray jsonArray = JSONArray.parse(json);
			// An empty array, just like one that cannot be parsed, gives null, which the callers
			// treat as no identifiers.
			if (jsonArray == null || jsonArray.isEmpty()) {
				return null;
			}

			List<String> retArray = new ArrayList<String>();
			for (Object o : jsonArray) {
				retArray.add((String) o);
			}

			return retArray;
		} catch (IOException e) {
			// unparsable identifiers, treat as none
		}

		return null;
	}
}
