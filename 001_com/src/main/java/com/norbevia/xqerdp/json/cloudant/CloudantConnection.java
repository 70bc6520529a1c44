/*
 * Specializes the JSON connection for Cloudant. Constructing one attaches capabilities to the data
 * source, and getQueryBuilder picks a builder by API type: Lucene-style for _search, selector JSON
 * for _find. augmentQuery merges an extra query into the request in the caller's properties map.
 * For any method other than POST it rewrites the URL's q or query parameter; for POST it rewrites
 * the DATA body, joining with AND for _search and $and for _find.
 */
package com.norbevia.xqerdp.json.cloudant;

import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqerdp.json.JSONConnection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Map;

public class CloudantConnection extends JSONConnection {

  private static final String QUERY = "query";
  private static final String Q = "q";
  private static final String AMPERSAND = "&";
  private static final String ESCAPED_QUESTION_MARK = "\\?";
  private static final String QUESTION_MARK = "?";
  private static final String SELECTOR = "selector";
  private static final String _SEARCH = "_search";
  private static final String _FIND = "_find";

  public CloudantConnection(IDataSource dataSource) {
    super(dataSource);

    // Reuse cached capabilities when available, otherwise create them.
    Map<String, Object> properties = dataSource.getMetadataProperties();
    IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
    String connectionString = dsConnection.getConnectionString(null);
    String apiType = (String) properties.get("subType");
    // The cache key uses the subType metadata property and the connection string read with a null
    // signon; its other parts are null.
    IDataSourceCapabilities capabilities = ProviderCapabilites.getInstance()
        .getCapabilities(
            new CapabilitiesKey(null, null, apiType, connectionString));
    if (capabilities == null) {
      CapabilitiesKeyParts parts = new CapabilitiesKeyParts(null, apiType,
          null, null, null, connectionString);
      dataSource.createCapabilities(parts, null);
    } else {
      dataSource.setCapabilities(capabilities);
    }
  }

  @Override
  public QueryFormatter getQueryBuilder(String apiType, boolean formatted) {
    // Stays null for a null apiType or one other than _search and _find.
    QueryFormatter queryBuilder = null;

    if (apiType != null) {
      if (apiType.equals(_SEARCH)) {
        queryBuilder = new LuceneQueryBuilder();
      } else if (apiType.equals(_FIND)) {
        queryBuilder = new CloudantQueryBuilder();
      }
    }

    return queryBuilder;
  }

  @Override
  public void augmentQuery(Map<String, Object> properties, String apiType,
      String query) {
    // If no query is to be added there is nothing to do.
    if (query == null || query.isEmpty()) {
      return;
    }
    String method = (String) properties.get("METHOD");
    if (!method.equals("POST")) {
      String datasetURL = (String) properties.get("URL");
      // Splits at "?" and then at "&", so the URL must carry a query part, e.g.
      // ".../_search?q=a:1&limit=5" gives "q=a:1" and "limit=5".
      String[] urlParts = datasetURL.split(ESCAPED_QUESTION_MARK);
      String[] queryParts = urlParts[1].split(AMPERSAND);
      int index = 0;
      for (String queryPart : queryParts) {
        // Only the first q or query parameter is rewritten, then the loop stops; with neither
        // present the URL is left as is. Example: q=a:1 with query b:2 becomes q=(a:1) AND (b:2),
        // and the other parameters keep their order.
        String[] keyValue = queryPart.split("=");
        if (keyValue[0].equals(Q) || keyValue[0].equals(QUERY)) {
          query = String.format("(%s) AND (%s)", keyValue[1], query);
          queryParts[index] = String.format("%s=%s", keyValue[0], query);
          StringBuilder urlBuilder = new StringBuilder(urlParts[0]);
          urlBuilder.append(QUESTION_MARK);
          for (int j = 0; j < queryParts.length; j++) {
            if (j > 0) {
              urlBuilder.append(AMPERSAND);
            }
            urlBuilder.append(queryParts[j]);
          }
          properties.put("URL", urlBuilder.toString());
          break;
        }
        index++;
      }
    } else {
      try {
        String data = (String) properties.get("DATA");
        JSONObject requestBody;
        // For _find the new query becomes the body and only the existing selector is carried over
        // from DATA. Example: existing {"selector":{"a":1}} and new {"selector":{"b":2}} give
        // {"selector":{"$and":[{"b":2},{"a":1}]}}, with the new selector first.
        if (apiType.equals(_FIND)) {
          requestBody = JSONObject.parse(query);
          JSONObject currentQuery = JSONObject.parse(data);
          if (currentQuery.containsKey(SELECTOR)) {
            if (!requestBody.containsKey(SELECTOR))
              requestBody.put(SELECTOR, currentQuery.get(SELECTOR));
            else { // we have selectors in both queries, build an AND query and
                   // insert both: {$and: [selector1, selector2]}
              JSONArray selectorArray = new JSONArray();
              selectorArray.add(requestBody.get(SELECTOR));
              selectorArray.add(currentQuery.get(SELECTOR));
              JSONObject andObject = new JSONObject();
              andObject.put("$and", selectorArray);
              requestBody.put(SELECTOR, andObject);
            }
          }
        } else { // apiType is _search
          // For _search the existing body is kept and only its query field is set, with any
          // existing query first: "(old) AND (new)".
          requestBody = JSONObject.parse(data);
          if (requestBody.containsKey(QUERY)) {
            // concatenate queries
            query = String.format("(%s) AND (%s)", requestBody.get(QUERY), query);
          }
          requestBody.put(QUERY, query);
        }
        // The merged body replaces DATA in the caller's map.
        properties.put("DATA", requestBody.toString());
      } catch (IOException e) {
        throw new XQERuntimeException(e);
      }
    }
  }
}
