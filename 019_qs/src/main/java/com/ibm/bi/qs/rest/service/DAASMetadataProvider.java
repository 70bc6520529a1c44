/*
 * Variant of the BI provider in which the dataset id is a module URL and the request URL is
 * SERVICE_PREFIX, empty by default, plus v1/metadata?moduleUrl= and that id. Type, connection spec
 * and subset ids are ignored, and all fetching and caching is inherited.
 */
package com.ibm.bi.qs.rest.service;

import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.utils.Pair;

import java.util.List;

/**
 * Metadata Provider for Content Manager DAAS.
 * 
 */
public class DAASMetadataProvider extends BIDataSetMetadataProvider {

    private static final String URL_METADATA_ENDPOINT = "v1/metadata";
    private static final String MODULE_URL_PARAM_NAME = "?moduleUrl=";
    private static final long serialVersionUID = 1061314410114635569L;

    @Override
    public String getMetadataRequestURL(String modelURL, String datasetType, String connectionSpec, List<String> metadataSubset) {
        // With no SERVICE_PREFIX, id m1 gives v1/metadata?moduleUrl=m1.
        String servicePrefix = "";
        if (System.getProperties().containsKey("SERVICE_PREFIX")) {
            servicePrefix = (String) System.getProperties().get("SERVICE_PREFIX");
        }

        StringBuilder sb = new StringBuilder().append(servicePrefix).append(URL_METADATA_ENDPOINT).append(MODULE_URL_PARAM_NAME).append(modelURL);
        return sb.toString();
    }

    @Override
    protected Pair getUrlUserPair(String datasetID, String contentLocale, String connectionSpec, List<String> metadataSubsetIDs, DataSetType dsType) {
        // The type is fixed to module, so the request's dsType does not change the key.
        String url = getMetadataRequestURL(datasetID, "module", connectionSpec, metadataSubsetIDs);
        return new Pair(url, getPassportID() + contentLocale);
    }

    @Override
    protected String getPassportID() {
        // With no passport, the key varies only by URL and locale, so all users share cache
        // entries and locks.
        return null;
    }

}
