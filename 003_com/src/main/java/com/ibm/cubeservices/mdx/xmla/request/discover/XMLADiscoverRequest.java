/*
 * Turns an XMLA Discover request into a response object that writes its body later. It reads the
 * LocaleIdentifier and Content properties, sets up the session connection, and then looks up the
 * first RequestType text in a map of response classes. A matching class is created by reflection
 * and handed the request state. A missing or unknown type gets a DiscoverNoOpResponse, and any
 * Throwable gets an ErrorHttpResponse that carries whatever connection was obtained.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Node;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XMLADiscoverRequest extends XMLARequest {
	
	
	/**
	 * Used only as the initial capacity of the map.
	 */
	protected static final int NUM_OF_DISCOVER_REQUEST_TYPES = 13;
	/**
	 * Only the boolean constructor fills this map, so lookups need an instance built that way. The
	 * map is read-only once constructed.
	 */
	protected Map<String, Class<?>> discoverMap;
	
	public XMLADiscoverRequest() {
		
	}

	public XMLADiscoverRequest(boolean usingJetty) {
		super(usingJetty);
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>(
				NUM_OF_DISCOVER_REQUEST_TYPES);

		tempMap.put("MDSCHEMA_CUBES", DiscoverMDSchemaCubesResponse.class);
		tempMap.put("MDSCHEMA_HIERARCHIES", DiscoverMDSchemaHierrarchiesResponse.class);
		tempMap.put("MDSCHEMA_MEASURES", DiscoverMDSchemaMeasuresResponse.class);
		tempMap.put("MDSCHEMA_DIMENSIONS", DiscoverMDSchemaDimensionsResponse.class);
		tempMap.put("MDSCHEMA_LEVELS", DiscoverMDSchemaLevelsResponse.class);
		tempMap.put("MDSCHEMA_MEMBERS", DiscoverMDSchemaMembersResponse.class);
		tempMap.put("MDSCHEMA_PROPERTIES", DiscoverMDSchemaPropertiesResponse.class);
		// These names are accepted but produce the same response as an unknown type.
		tempMap.put("MDSCHEMA_FUNCTIONS", DiscoverNoOpResponse.class);
		tempMap.put("MDSCHEMA_SETS", DiscoverNoOpResponse.class);
		tempMap.put("MDSCHEMA_SETS", DiscoverNoOpResponse.class);
		tempMap.put("DISCOVER_DATASOURCES", DiscoverDatasourcesResponse.class);
		tempMap.put("DBSCHEMA_CATALOGS", DiscoverDBSchemaCatalogsResponse.class);
		tempMap.put("DISCOVER_PROPERTIES", DiscoverPropertiesResponse.class);
		discoverMap = Collections.unmodifiableMap(tempMap);
	}

	@Override
	protected IHttpResponse handleRequestImpl(Document requestDocument, QueryContext info, ConnectionInfo connInfo) {
		IServerConnection connection = null;
		try {
			
			// Start filling out the shared query info information
			String localeIdentifier = null;
			info.setRequestType("Discover");

			String[] discoverProperties = {"LocaleIdentifier", "Content"};
			// The returned values line up by index with the names passed in: [0] is the locale and
			// [1] is the content; an entry is null when that property is absent.
			discoverProperties = this.getPropertyValues(requestDocument, discoverProperties);
			if (discoverProperties[0] != null) {
				// A value that is not numeric throws here and ends as the ErrorHttpResponse below.
				localeIdentifier = getLocaleString(Integer.valueOf(discoverProperties[0]));
			}

			boolean includeSchema = true;
			boolean includeData = true;
			// "Schema" gives schema only, "Data" gives data only and "None" gives neither. Any
			// other value, or no value, keeps both.
			if (discoverProperties[1] != null) {
				if (discoverProperties[1].equals("Schema")) {
					includeData = false;
				} else if (discoverProperties[1].equals("Data")) {
					includeSchema = false;
				} else if (discoverProperties[1].equals("None")) {
					includeData = false;
					includeSchema = false;
				}
			}

			
			// Assigned before dispatch so that the catch block can attach it to the error
			// response.
			connection = processSessionInformation(requestDocument, connInfo, localeIdentifier);
			
			// Have to further break down the discover requests
			NodeList list = requestDocument.getElementsByTagNameNS("*", "RequestType");
			Node node;
			XMLHttpResponse response;
			String requestType = null;
			if (list != null && list.getLength() > 0) {
				node = list.item(0);
				requestType = node.getFirstChild().getNodeValue();
				Common.getLog();
				LogCommon.print(50007, requestType);
				Class<?> discoverImplClass = discoverMap.get(requestType);
				if (discoverImplClass != null) {
					// Needs a public no-argument constructor and a subclass of XMLHttpResponse;
					// otherwise the Throwable catch turns the failure into an error response.
					response = (XMLHttpResponse) discoverImplClass.newInstance();
					response.setConnection(connection);
					response.setIncludeData(includeData);
					response.setIncludeSchema(includeSchema);
					response.setInfoData(info);
					response.setConnInfo(connInfo);
					response.setRequestDocument(requestDocument);
					return response;
				}
			} 
		
			// The fallback gets only the connection and connection info, not the include flags or
			// the request document.
			response = new DiscoverNoOpResponse();
			response.setConnection(connection);
			response.setConnInfo(connInfo);
			return response;

		} catch (Throwable t) {
			ErrorHttpResponse er = new ErrorHttpResponse(t);
			er.setConnInfo(connInfo);
			er.setConnection(connection);
			return er;
		}
	
	}

}
