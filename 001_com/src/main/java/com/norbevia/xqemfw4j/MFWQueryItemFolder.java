/*
 * Query item folder whose data type and cardinalities are read once from the MFW model and cached
 * under double-checked locking. The volatile flags are set only after the values they guard. Only
 * the datatype strings struct and multiset map to a type; any other value leaves the data type
 * null. The query subject is found by climbing parent objects until one implements IQuerySubject.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;

class MFWQueryItemFolder extends MFWFolder implements IQueryItemFolder {

	private volatile boolean dtLoaded = false;
	private volatile IDataType dt = null;
	private volatile boolean cardLoaded = false;
	private volatile IRelationship.Cardinality parentCard = null;
	private volatile IRelationship.Cardinality card = null;
	
	MFWQueryItemFolder(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	public IDataType getDataType() {
		loadDataType();
		return dt;
	}

	private void loadDataType() {
		// This is the fast path without locking. The volatile flag is written after dt, so a
		// reader that sees true also sees the loaded type.
		if (dtLoaded) {
			return;
		}
		synchronized (this) {
			if (!dtLoaded) {
				String dtName = queryValue(MFWModelRes.getInstance().RID_datatype);
				if("struct".equals(dtName)){
					dt = StructType.STRUCTTYPE;
				} else if("multiset".equals(dtName)){
					dt = MultisetType.MULTISETTYPE;
				}
				dtLoaded = true;
			}
		}
	}

	public IRelationship.Cardinality getParentCardinality() {
		loadCardinality();
		return parentCard;
	}

	public IRelationship.Cardinality getCardinality() {
		loadCardinality();
		return card;
	}

	private void loadCardinality(){
		if(cardLoaded){
			return;
		}
		synchronized(this){
			if(!cardLoaded){
				// The left max cardinality becomes the parent side and the right one becomes this
				// folder's side. For example, a right value of many gives ONE_MANY, while an
				// unrecognized value gives null.
				parentCard = convertStringToCardinality( queryValue(MFWModelRes.getInstance().RID_leftmaxcard) );
				card = convertStringToCardinality( queryValue(MFWModelRes.getInstance().RID_rightmaxcard) );
				
				cardLoaded = true;
			}
		}
	}
	
	/**
	 * Maps an MFW max-cardinality value to a cardinality; returns null for unrecognized values.
	 */
	private IRelationship.Cardinality convertStringToCardinality(String minPart) {
		if ("zero".equals(minPart)) {
			return IRelationship.Cardinality.ZERO_ONE;
		} else if ("one".equals(minPart)) {
			return IRelationship.Cardinality.ONE_ONE;
		} else if ("many".equals(minPart)) {
			return IRelationship.Cardinality.ONE_MANY;			
		}else {
			return null;
		}
	}

	public IQuerySubject getQuerySubject() {
		// locate the parent which is a querysubject and return it.
		IMetadata parent = this.getParentObject();
		while (parent != null){
			if (parent instanceof IQuerySubject){
				return (IQuerySubject)parent;
			}
			parent = parent.getParentObject();
		}
		return null;
	}
	
	public String getV5UniqueName() {
		// The ID serves as this folder's V5 unique name.
		return getID();
	}

	public boolean isHidden() {
		return super.isHidden();
	}
}
