/*
 * Wraps a physical source handle and answers the catalog and schema names by querying its own
 * catalog property with a resource-ID path, instead of walking up the parent handles as the
 * inherited versions do.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IPhysicalSource;

/** 
 * 
 * Helper class for building a model.
 *
 */
class MFWPhysicalSource extends MFWPhysicalMetadata 
	implements IPhysicalSource {
	
	public static final String PHYSICAL_SOURCE_ID = "[:physicalSources]";
	

    /**
     * Constructor
     */
    MFWPhysicalSource(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandleName){
        super(mfwConnection, mfwHandleName);
    }

        
    public String getCatalogName() {
        return queryValue(MFWModelRes.getInstance().RID_catalog, new short[] {MFWModelRes.getInstance().RID_name});
    }
    
       
    /**
     * Schema is read through the catalog property with the schema and then name IDs as the path.
     * Neither name is cached, so each call queries again.
     */
    public String getSchemaName() { 
        return queryValue(MFWModelRes.getInstance().RID_catalog, new short[] {MFWModelRes.getInstance().RID_schema, MFWModelRes.getInstance().RID_name});
    }

}
