/*
 * Produces the GET response entity for a dataset's metadata. It returns either the dataset's
 * module unchanged or a trimmed JSON view. build() marshals the DataSet to JSON through the
 * ModelFactory, copies only the whitelisted top-level properties, then rewrites columnMetadata
 * through VisibleColumnsTransformer, which drops hidden columns and strips the listed column
 * properties. Last-modified and ETag come straight from the DataSet, and no cache control is
 * supplied. JSON and IO failures surface as a QueryServiceException with the internal-error key.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.rs.GETEntityBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * QueryServiceEntityBuilder conforms to the GETEntityBuilder and filters
 * the properties sent as part of the dataset metadata.
 */
class QueryServiceEntityBuilder implements GETEntityBuilder {
    /**
     * Top-level keys kept in the metadata response. Listed keys that are absent from the source
     * are omitted rather than written as null.
     */
    private static final String PUBLIC_PROPS[] = 
       {"name",
        "description",
        "lastUpdated",
        "columnMetadata",
        "filters",
        "refreshRate",
        "readonly"
       };
    
    /**
     * Default for optJSONArray when columnMetadata is missing or not an array. In that case the
     * output still gains an empty columnMetadata list instead of failing.
     */
    private static final JSONArray EMPTY_ARRAY = new JSONArray(0);
    
    private final DataSet dsMeta;
    private final ModelFactory modelFactory;
    private final Boolean returnModule;
    
    QueryServiceEntityBuilder(ModelFactory modelFactory, DataSet dsMeta, Boolean returnModule) {
        this.dsMeta = dsMeta;
        this.modelFactory = modelFactory;
        this.returnModule = returnModule;
    }

    public Date getLastModifiedFromResource()  {
        return dsMeta.getLastUpdated();
    }

    @SuppressWarnings("deprecation")
    public EntityTag getEtagFromResource() {
        return EntityTag.valueOf(dsMeta.getEtag());
    }

    public CacheControl getCacheControl() {
        return null;
    }

    public Object build() {
        // returnModule is unboxed here, so it must not be null. When it is true, the module is
        // returned with no property filtering.
        if(returnModule) {
            return dsMeta.getModule();
        }
        
        try {
            // First, get the JSONObject representing the dsMeta object.
            JSONObject jsonDsMeta = modelFactory.create(dsMeta);
            // Filter out all properties not in the PUBLIC_PROPS list.
            JSONObject simpleDsMeta = filterDatasetProps(jsonDsMeta);
            // Filter out all columns that are marked as not visible
            filterColumns(simpleDsMeta);
        return simpleDsMeta;
        }
        catch (JSONException | IOException e) {
             throw new QueryServiceException(e, QueryServiceMessageKeys.REST_INTERNAL_ERROR);
        }
    }

    private JSONObject filterDatasetProps(JSONObject jsonDsMeta) throws JSONException {
        // create empty JSONObject
        JSONObject simpleDsMeta = new JSONObject();
        // transfer only the "public" content from jsonDsMeta
        for(String prop: PUBLIC_PROPS ) {
            if (jsonDsMeta.containsKey(prop)) {
                simpleDsMeta.put(prop, jsonDsMeta.get(prop));
            }
        }
        return simpleDsMeta; 
    }
    
    private void filterColumns(JSONObject simpleDsMeta) throws JSONException {
        JSONArray srcColumns = simpleDsMeta.optJSONArray("columnMetadata", EMPTY_ARRAY);

        @SuppressWarnings("unchecked")
        List<Object> filteredColumns = 
                (List<Object>) CollectionUtils.collect(srcColumns, VisibleColumnsTransformer.INSTANCE, new ArrayList<>(srcColumns.size()));

        // The transformer maps hidden or non-object columns to null, and removing every null
        // leaves the visible columns in their original order. Example: [A, B with isVisible=false,
        // C] becomes [A, C], each with its private properties removed.
        filteredColumns.removeAll(Collections.singleton(null));

        simpleDsMeta.put("columnMetadata", filteredColumns);
    }
}
