/*
 * Physical source metadata whose catalog and schema names are read through chained property paths
 * in the model, with no caching, so each call queries again.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IPhysicalSource;

public class MFWPhysicalSource extends MFWPhysicalMetadata implements
		IPhysicalSource {
	public static final String PHYSICAL_SOURCE_ID = "[:physicalSources]";

	public MFWPhysicalSource(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}

	public String getCatalogName() {
		return queryValue(MFWModelRes.getInstance().RID_catalog, MFWModelRes.getInstance().RID_name);
	}

	public String getSchemaName() {
		// The schema is reached through the catalog, following catalog, then schema, then name.
		return queryValue(MFWModelRes.getInstance().RID_catalog, MFWModelRes.getInstance().RID_schema, MFWModelRes.getInstance().RID_name);
	}
}
