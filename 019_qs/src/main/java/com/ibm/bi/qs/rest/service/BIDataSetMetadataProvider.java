/*
 * Resolves dataset metadata for a request by building a metadata endpoint URL and a cache key,
 * then either serving a cached DataSet or fetching module JSON through BIDatasetHttpClient and
 * converting it. get locks the url/user Pair through the shared MetadataCacheManager and checks
 * the short-lived DataSet cache. On a miss it calls getDatasetMetadata, which consults the
 * longer-lived MoserMetadata cache, converts the module with BIToExpnMetadataConverter and
 * rewrites queryItem formats from XML to JSON. When specVersion is "2", no metadata is fetched;
 * only a connection path is resolved, through the module search-path cache and client for
 * packages. The dataset type, passport cookie and default HTTP client are all read from the
 * injected servlet request.
 */
package com.ibm.bi.qs.rest.service;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.service.DataSetMetadataProvider;
import com.ibm.bi.qs.utils.BIDatasetHttpClient;
import com.ibm.bi.qs.utils.BIToExpnMetadataConverter;
import com.ibm.bi.qs.utils.Pair;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.ArrayUtils;

/**
 * JSON IO decoration for Metadata availability.
 * 
 */
public class BIDataSetMetadataProvider implements DataSetMetadataProvider, Serializable {

    private static final long serialVersionUID = 707449149495555334L;

    /**
     * Pieces joined by getMetadataRequestURL; for id abc of type module they give
     * /bi/v1/metadata/modules/abc/metadata?shortIdForExpression=true&item=on&type=module.
     */
    private static final String MODULE_METADATA_ENDPOINT_POSTFIX = "/metadata";
    private static final String QUERY_SERVICE_PREFIX = "/bi/v1";
    private static final String BASEMODULE_METADATA_ENDPOINT_PREFIX = "/metadata/base_modules/";
    private static final String MODULE_METADATA_ENDPOINT_PREFIX = "/metadata/modules/";

    /**
     * Opens the query string with "?", so it must follow the path directly; every later parameter
     * starts with "&".
     */
    protected static final String SHORT_ID_EXPRESSION_PARAM = "?shortIdForExpression=true";
    private static final String TYPE = "&type=";
    private static final String ITEM = "&item=on";
    private static final String QUERYSUBJECT = "querySubject";
    private static final String QUERYITEM = "queryItem";
    private static final String FORMAT = "format";
    private static final String CONNECTION_SPEC = "&connectionSpec=";
    /**
     * For this spec version get and getDatasetMetadata return only a connection path, and nothing
     * is read from or written to the DataSet and MoserMetadata caches.
     */
    private static final String SPEC_VERSION = "2";

    /**
     * The %s is replaced by the dataset id in getSearchPathURL.
     */
    private static final String OBJECTS_SEARCH_PATH_RELATIVE_URL = "/objects/%s?fields=searchPath&schemaInfo=false";

    /**
     * Filled by JAX-RS injection or by setServletRequest or injectServletRequest; being transient,
     * it is null after deserialization until set again.
     */
    @Context
    protected transient HttpServletRequest servletRequest;

    /**
     * Set only through setHttpClient; while null, getDatasetMetadata builds a new client from the
     * servlet request on each call.
     */
    private transient BIDatasetHttpClient httpClient;

    public HttpServletRequest getServletRequest() {
        return servletRequest;
    }

    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    public void setHttpClient(BIDatasetHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Creates a new client every time and ignores the httpClient field; the request comes from the
     * parameter, not the field.
     */
    public BIDatasetHttpClient getHttpClient(HttpServletRequest servletRequest) {
        return new BIDatasetHttpClient(servletRequest);
    }

    /**
     * GET a Dataset from server.
     * 
     * @param datasetID external dataset item object reference.
     * @param contentLocale request content locale.
     * @param refresh refresh metadateCache in datasetService
     * @param connectionSpec dataset specific connection info string.
     * @param metadataSubsetIDs list of metadata ids to be retrieved. If list is empty, all metadata will be retrieved.
     * @param specVersion json specification version that details to metadata query formatting.
     * @return {@link DataSet}
     */
    @Override
    public DataSet get(String datasetID, String contentLocale, boolean refresh, String connectionSpec, List<String> metadataSubsetIDs,
            String specVersion) {
        // dsType stays null when no request is injected; otherwise DataSetType.fromValue maps the
        // request's type parameter.
        DataSetType dsType = null;
        if (null != servletRequest) {
            dsType = DataSetType.fromValue(servletRequest.getParameter("type"));
        }

        MetadataCacheManager cacheManager = MetadataCacheManager.getMetadataCacheManager();

        // The key pairs the URL with passport id plus locale, so each session and locale is cached
        // and locked separately; e.g. passport p1 and locale en give p1en, and with no passport
        // the text begins with null.
        Pair urlAndUser = getUrlUserPair(datasetID, contentLocale, connectionSpec, metadataSubsetIDs, dsType);
        String searchPathURL = getSearchPathURL(datasetID);

        // Serializes requests with the same key so one of them fetches and fills the caches while
        // the others wait; the finally block releases the lock on every exit, exceptions included.
        ReentrantLock lock = cacheManager.lockUser(urlAndUser);
        try {
            DataSet dataSet = null;
            // Cache reads are skipped on refresh and for spec version 2, whose path-only results
            // are never cached here.
            if (!refresh && !SPEC_VERSION.equals(specVersion)) {
                dataSet = cacheManager.getDataSetCache().getIfPresent(urlAndUser);
            }
            if (dataSet != null) {
                return dataSet;
            }
            dataSet = getDatasetMetadata(urlAndUser, datasetID, contentLocale, refresh, specVersion, dsType, searchPathURL);
            // A result carrying a sign-on error is returned without caching, so the next call for
            // the key fetches again.
            if (dataSet.getSignonErrorMessage() == null) {
                if (!SPEC_VERSION.equals(specVersion)) {
                    cacheManager.getDataSetCache().put(urlAndUser, dataSet);
                }

                return dataSet;
            }
            return dataSet;
        } finally {
            lock.unlock();
        }
    }

    // Get the URL and user pair, which to be looked up in cache.
    protected Pair getUrlUserPair(String datasetID, String contentLocale, String connectionSpec, List<String> metadataSubsetIDs, DataSetType dsType) {
        // The type string chooses between the modules and base_modules endpoints in
        // getMetadataRequestURL.
        String url = getMetadataRequestURL(datasetID, dsType.toString(), connectionSpec, metadataSubsetIDs);
        return new Pair(url, getPassportID() + contentLocale);
    }

    /**
     * Returns the value of the first cookie named cam_passport, or null when there is no request,
     * no cookie array or no such cookie.
     */
    protected String getPassportID() {
        if (servletRequest != null) {
            Cookie[] cookies = servletRequest.getCookies();
            if (ArrayUtils.isNotEmpty(cookies)) {
                for (Cookie cookie : cookies) {
                    if ("cam_passport".equals(cookie.getName())) {
                        return cookie.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Three outcomes: a path-only DataSet for spec version 2, a DataSet holding only the sign-on
     * error, or the converted DataSet, which is stored inside its MoserMetadata in the Moser
     * cache.
     */
    DataSet getDatasetMetadata(Pair urlAndUser, String datasetID, String contentLocale, boolean refresh, String specVersion, DataSetType dsType, String searchPathURL) {
        try {
            BIDatasetHttpClient client;
            if (this.httpClient == null) {
                client = getHttpClient(servletRequest);
            } else {
                client = httpClient;
            }

            String url = (String) urlAndUser.getFirst();
            /* Check if we have a previous Moser Metadata cached */
            MoserMetadata moser1Metadata = null;
            Pair cachedSearchPath = null;
            if (!refresh && !SPEC_VERSION.equals(specVersion)) {
                // The cached copy, or null, is passed to getMoserMetadataFromUrl below; if that
                // returns an initialized object, its stored DataSet is returned without converting
                // again.
                moser1Metadata = MetadataCacheManager.getMetadataCacheManager().getMoserMetadataCache().getIfPresent(urlAndUser);
            }

            if (SPEC_VERSION.equals(specVersion) && DataSetType.PACKAGE.equals(dsType)) {
                // The cached search path, possibly null, is handed to the client, and the client's
                // answer replaces it in the LRU map.
                cachedSearchPath = MetadataCacheManager.getMetadataCacheManager().getModuleId2SearchPathCache().get(datasetID);
            }

            if (SPEC_VERSION.equals(specVersion)) {
                DataSet dataSet = new DataSet();
                if (DataSetType.PACKAGE.equals(dsType)) {
                    Pair actualSearchPath = client.getSearchPathForModuleId(searchPathURL, cachedSearchPath, datasetID);
                    MetadataCacheManager.getMetadataCacheManager().getModuleId2SearchPathCache().put(datasetID, actualSearchPath);

                    // The first element of the returned Pair becomes the connection path; other
                    // types use the dataset id itself.
                    dataSet.setModuleConnectionPath(actualSearchPath.getFirst().toString());
                } else {
                    dataSet.setModuleConnectionPath(datasetID);
                }
                dataSet.setContentLocale(contentLocale);
                dataSet.setType(dsType);
                return dataSet;
            }

            MoserMetadata metadata = client.getMoserMetadataFromUrl(url, moser1Metadata, datasetID);

            // convert to DataSet in case of a signon error
            if (metadata.getSignonErrorMessage() != null) {
                DataSet dataSet = new DataSet();
                dataSet.setSignonErrorMessage(metadata.getSignonErrorMessage());
                return dataSet;
            }

            // Comparing with Boolean.TRUE treats a null result as not initialized, which leads to
            // conversion.
            if (Boolean.TRUE.equals(metadata.isInitialized())) {
                return metadata.getDataSet();
            }

            JsonObject module = metadata.getModule();

            // Creating dataset on base of BI & Exp Dashboard metadata
            DataSet dataSet = BIToExpnMetadataConverter.getInstance().getDashboardMetadata(module.toString(), dsType, datasetID);
            dataSet.setETag(metadata.getETag());
            dataSet.setRoutingKeyword(metadata.getRoutingKeyword());
            // The stored module is a reparsed copy with formats rewritten, while the converter
            // above worked from the unmodified module text.
            dataSet.setModule(buildJSONModule(module));
            dataSet.setContentLocale(contentLocale);

            // Update cached object with dashboard
            metadata.setDataSet(dataSet);
            // Marking it initialized before caching lets the next call with this key take the
            // early return and reuse the DataSet.
            metadata.setInitialized();
            MetadataCacheManager.getMetadataCacheManager().getMoserMetadataCache().put(urlAndUser, metadata);
            return dataSet;

        } catch (QueryServiceException qse) {
            // QueryServiceException passes through unchanged; any other exception is wrapped as
            // INTERNAL_ERROR with the dataset id.
            throw qse;
        } catch (Exception e) {
            throw new QueryServiceException(e, QueryServiceMessageKeys.INTERNAL_ERROR, datasetID);
        }
    }

    /**
     * Builds JSON module.
     * 
     * @param moduleFromMoser JSON module
     * @return built JSON module
     */
    private JSONObject buildJSONModule(JsonObject moduleFromMoser) {
        try {
            // Parsing the text gives a separate org.apache.commons.json object, so the format
            // rewrite leaves the source JsonObject untouched.
            JSONObject module = new JSONObject(moduleFromMoser.toString());
            module = transformXMLFormatToJSON(module);
            return module;
        } catch (JSONException ex) {
            throw new QueryServiceException(ex, QueryServiceMessageKeys.REST_INTERNAL_ERROR);
        }
    }

    /**
     * Retrieve all of the querySubject items in the moduleJSON
     * and transform the format of queryItem elements, if 
     * existing, from XML to JSON.
     * 
     * @param moduleJSON JSON module
     * @return the new JSON module
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    public static JSONObject transformXMLFormatToJSON(JSONObject moduleJSON) throws JSONException {
        // A module without a querySubject key is returned unchanged.
        if (!moduleJSON.containsKey(QUERYSUBJECT)) {
            return moduleJSON;
        }

        // Retrieve all of the queryItem elements that have a format
        // property
        JSONArray querySubjects = moduleJSON.getJSONArray(QUERYSUBJECT);
        // The items found are the same objects held in moduleJSON, so replacing their format edits
        // the module in place.
        for (int i = 0; i < querySubjects.size(); i++) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            BIDataSetMetadataProvider.findFormatQueryItems(querySubjects.getJSONObject(i), list);
            for (int j = 0; j < list.size(); j++) {
                JSONObject queryItem = list.get(j);
                // get xml format
                String xmlFormat = (String) queryItem.get(FORMAT);

                // convert xml format to json format
                String jsonFormat = BIToExpnMetadataConverter.getJSONFormatFromXML(xmlFormat);

                // update the modelJSON with the jsonFormat
                queryItem.remove(FORMAT);
                // Each format value is read as a String and replaced by its converted JSON text
                // under the same key.
                queryItem.put(FORMAT, jsonFormat);
            }
        }

        return moduleJSON;
    }

    /**
     * Finds all of the queryItems inside the JSON object which
     * have a format property.
     * 
     * @param object where to find
     * @param queryItems add to
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    private static void findFormatQueryItems(JSONObject object, List<JSONObject> queryItems) throws JSONException {
        // Every key is visited: a JSONObject stored directly under queryItem with a format key is
        // collected, e.g. {"queryItem":{"format":...}}, and every JSONObject value is searched
        // further; array elements are searched but never collected themselves.
        Iterator<?> it = object.keys();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = object.get(key);

            if (value instanceof JSONObject) {
                JSONObject jsonValue = (JSONObject) value;
                if (key.equals(QUERYITEM) && jsonValue.containsKey(FORMAT)) {
                    queryItems.add(object.getJSONObject((String) key));
                }
                findFormatQueryItems(jsonValue, queryItems);
            } else if (value instanceof JSONArray) {
                for (int j = 0; j < ((JSONArray) value).size(); j++) {
                    Object arrayValue = ((JSONArray) value).get(j);
                    if (arrayValue instanceof JSONObject) {
                        findFormatQueryItems((JSONObject) arrayValue, queryItems);
                    }
                }
            }
        }
    }

    /**
     * Assemble Endpoint URL
     * 
     * @param datasetID
     * @param datasetType
     * @param connectionSpec
     * @param metadataSubset
     * @return required endpoint to retrieve given metadata dataset.
     */
    public String getMetadataRequestURL(String datasetID, String datasetType, String connectionSpec, List<String> metadataSubset) {
        String servicePrefix = QUERY_SERVICE_PREFIX;
        // A SERVICE_PREFIX system property replaces /bi/v1; e.g. /api gives
        // /api/metadata/modules/... .
        if (System.getProperties().containsKey("SERVICE_PREFIX")) {
            servicePrefix = (String) System.getProperties().get("SERVICE_PREFIX");
        }

        String endpointPrefix;
        // Only module and social_media use the modules endpoint; e.g. type package gives
        // /bi/v1/metadata/base_modules/<id>/metadata... .
        if ("module".equals(datasetType) || "social_media".equals(datasetType)) {
            endpointPrefix = MODULE_METADATA_ENDPOINT_PREFIX;
        } else {
            // any other dataset type uses the base module endpoint
            endpointPrefix = BASEMODULE_METADATA_ENDPOINT_PREFIX;
        }

        // The id and type are appended as given, while the connection spec and subset ids are
        // URL-encoded by the helpers.
        StringBuilder sb = new StringBuilder().append(servicePrefix).append(endpointPrefix).append(datasetID).append(MODULE_METADATA_ENDPOINT_POSTFIX)
                .append(SHORT_ID_EXPRESSION_PARAM).append(ITEM).append(TYPE).append(datasetType).append(composeConnectionSpecURL(connectionSpec))
                .append(composeRequiredMetadataURL(metadataSubset));
        return sb.toString();
    }

    private String composeConnectionSpecURL(String connectionSpec) {
        try {
            // A null spec adds nothing; otherwise spec "a b" becomes &connectionSpec=a+b, since
            // URLEncoder writes spaces as plus signs.
            return connectionSpec != null ? (CONNECTION_SPEC + URLEncoder.encode(connectionSpec, "UTF-8")) : "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String composeRequiredMetadataURL(List<String> metadataSubset) {
        // A null or empty list adds nothing, meaning all metadata; otherwise each id is its own i
        // parameter, e.g. [x, y] gives &i=x&i=y.
        if (metadataSubset == null || metadataSubset.isEmpty()) {
            return "";
        } else {
            final StringBuilder mdURL = new StringBuilder();
            for (final String mdItem : metadataSubset) {
                mdURL.append("&i=");
                try {
                    mdURL.append(URLEncoder.encode(mdItem, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Never occurs as long as UTF-8 is a supported encoding
                }
            }
            return mdURL.toString();
        }
    }

    // Assemble search path Url
    public String getSearchPathURL(String datasetID) {
        // Same SERVICE_PREFIX override as the metadata URL; id abc gives
        // /bi/v1/objects/abc?fields=searchPath&schemaInfo=false.
        String servicePrefix = QUERY_SERVICE_PREFIX;
        if (System.getProperties().containsKey("SERVICE_PREFIX")) {
            servicePrefix = (String) System.getProperties().get("SERVICE_PREFIX");
        }
        return servicePrefix + String.format(OBJECTS_SEARCH_PATH_RELATIVE_URL, datasetID);
    }

    /**
     * Entry point of the provider interface, used by MetadataProviderFactory; same effect as
     * setServletRequest.
     */
    @Override
    public void injectServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }
}
