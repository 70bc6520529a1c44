package com.ibm.bi.qs.xqe.v5;

import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.Governors;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.model.api.QueryHint;

/*
 * This XQELocalCacheController class is to make decision on whether to turn on
 * XQE local cache for current query.
 */
public class XQELocalCacheController {
    private boolean isXQELocalCacheEnabled = false;
    private DataSet dataSet;

    public XQELocalCacheController(DataSet dataset, QueryHint queryHint) {
        this.dataSet = dataset;
        XQEConfiguration configuration = getXQEConfiguration();
        // Off unless the configuration enables it; the checks below can only turn it off, never
        // on.
        this.isXQELocalCacheEnabled = configuration.getBooleanProperty("queryExecution.dataSetServiceLocalCache[@enabled]", false);
        if (this.isXQELocalCacheEnabled) {
            DataSetType type = dataset.getType();
            switch (type) {
                // DATASET2 and UPLOADEDFILE are never cached, whatever the hint says.
                case DATASET2:
                case UPLOADEDFILE:
                    // Uploaded files and data sets are not cached
                    this.isXQELocalCacheEnabled = false;
                    break;
                default:
                    //  For other data source types, check if real-time reporting is enabled
                    if (queryHint.getRealtimeRefresh()) {//  if real-time reporting is enabled, do not cache
                        this.isXQELocalCacheEnabled = false;
                    }
                    break;
            }
        }
    }

    public boolean isXQELocalCacheEnabled() {
        return this.isXQELocalCacheEnabled;
    }

    /*
     Return local cache policy governor appropriate for current data set type
     */
    public Governors getLocalCachePolicyGovernor(V5Query v5Query) {
        Governors governorObj = null;
        if (this.isXQELocalCacheEnabled) {
            if (this.dataSet.getType().equals(DataSetType.MODULE)) {
                // No local cache policy for modules that contain a package.
                if (!this.dataSet.getContainsPackage()) {
                    // now get a copy of the original governors (if any)
                    governorObj = v5Query.getGovernors();
                    if (governorObj != null) {
                        // work on a copy of the original governors
                        governorObj = governorObj.copy();
                    } else {
                        // construct a new governorObj
                        governorObj = new Governors();
                    }
                    governorObj.setLocalCachePolicy(Governors.LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT.toString());
                }
            }
        }
        return governorObj;

    }

    protected XQEConfiguration getXQEConfiguration() {
        return XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    }

}
