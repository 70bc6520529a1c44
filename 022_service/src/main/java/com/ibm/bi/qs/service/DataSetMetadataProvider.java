/*
 * Looks up a DataSet by path, locale and data source field names; the servlet request is passed in
 * through a separate injection method.
 */
package com.ibm.bi.qs.service;

import com.ibm.bi.qs.model.api.DataSet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface DataSetMetadataProvider {

    DataSet get(String obsoleteTimestamp, String pathName, boolean caseInsensitive, String locale, List<String> datasourceFieldNames,
                String obsoleteAuthenticationId);
    
    void injectServletRequest(HttpServletRequest httpServletRequest);
    
}
