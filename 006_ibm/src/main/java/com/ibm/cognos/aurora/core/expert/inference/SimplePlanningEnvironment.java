package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.core.expert.ast.XQENodeIndex;
import com.ibm.cognos.aurora.core.expert.bibusservice.XQEEnvironment;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;

/**
 * Planning state: a node index, a tree-modified flag reset around each pass, and a query lineage
 * setting read once from the configuration.
 */
public class SimplePlanningEnvironment extends XQEEnvironment
{
    // Flag that indicates whether query Lineage tracking is enabled in the config
    private boolean mQueryLineageEnabledInConfig;

    public  XQENodeIndex getNodeIndex(){ 
        return nodeIndex; 
    }

    /**
     * A new index replaces the old one, and the old index is not cleared. Anyone still holding the
     * old index keeps a stale copy.
     */
    public  void clearNodeIndex(){ 
        nodeIndex = new XQENodeIndex(); 
    }

    // a flag that tracks if any node was changed during any pass.
    // it is reset before running the rules to all nodes.
    private boolean mTreeHasBeenModified; 

    public void setTreeHasBeenModified(){ 
        mTreeHasBeenModified = true; 
    }

    public void resetTreeHasBeenModified(){ 
        mTreeHasBeenModified = false; 
    }

    public boolean getTreeHasBeenModified(){ 
        return mTreeHasBeenModified; 
    }

    private XQENodeIndex nodeIndex = new XQENodeIndex();


    public SimplePlanningEnvironment()
    {
        // Load the config setting for query lineage tracking
        loadQueryLineageTrackingConfiguration();
    }

    private void loadQueryLineageTrackingConfiguration(){

        // Get the config service and get the configuration for AURORA service
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.AURORA);
 
        // Look up the query Lineage tracking setting from the config (enabled if not set). Without a configuration, query lineage tracking is disabled.
        if( configuration != null ){
            // The default is true when the property is absent. With no configuration at all,
            // lineage tracking is false.
            mQueryLineageEnabledInConfig = configuration.getBooleanProperty( "queryPlanning.queryLineage.tracking[@enabled]", true );
        }
        else{
            mQueryLineageEnabledInConfig = false;
        }
    }
    
    /**
     * Returns whether query lineage tracking is enabled in the configuration.
     */
    public boolean getQueryLineageTrackingEnabled()
    {
        return mQueryLineageEnabledInConfig;
    }
}
