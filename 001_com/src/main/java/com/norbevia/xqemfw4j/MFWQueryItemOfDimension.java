/*
 * Query item that must sit under a dimension, possibly inside query item folders; the constructor
 * rejects any other parent. The dimension is resolved once from that parent handle and also serves
 * as the query subject when it implements IQuerySubject.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItemOfDimension;
import com.norbevia.xqe.metadata.IQuerySubject;

class MFWQueryItemOfDimension extends MFWQueryItem implements IProperty, IQueryItemOfDimension {

	protected IDimension dimension = null;
	
	MFWQueryItemOfDimension(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
		
		MFWMultiRequestHandle parent = getParentHandleSkipItemFolders();
		// A null parent fails this check the same way as a parent that is not a dimension.
		if (parent == null || parent.getNameRID() != MFWModelRes.getInstance().RID_dimension) {
			throwInvalidObject();
		}
	}

	public IDimension getDimension() {
		if (dimension == null) {
			// The dimension is converted through the connection and cached, so later calls reuse
			// the same object.
			dimension = (IDimension)getConnection().mfwObjectToMetadataObject(getParentHandleSkipItemFolders());
		}
		return dimension;
	}
	
	@Override
	public IQuerySubject getQuerySubject() {
		IMetadata qs = getDimension();
		if (qs instanceof IQuerySubject){
			return (IQuerySubject)qs;
		}
		return null;
	}
	
	public String getSql() {
		MFWMultiRequestGateway gw = this.getConnection().getGateway();
		// The value is read straight from the gateway on each call, without caching.
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_sql);
	}
}
