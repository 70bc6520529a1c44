package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IProject;
import com.norbevia.xqe.metadata.MetadataType;

/**
 * Represents a MFW project, traceable to a MFW
 * <tt>QueryPackage</tt> object.
 */
@SuppressWarnings("serial")
class MFWProject extends MFWMetadata implements IProject {
	
	protected String  name        = null;
	private   String  id          = null;

    /**
     * Same serialVersionUID value as MFWNamespace.
     */
    static final long serialVersionUID = 7647274105530911872L;
	
	/**
	 * Constructor for <tt>MFWProject</tt>
	 * @param mfwConnection
	 * @param mfwHandle
	 */
	MFWProject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	/**
	 * As per InterfaceMetadata
	 */
	public MetadataType getObjectType() {
		return MetadataType.PROJECT;
	}

  
	/**
	 * As per IModelObject
	 */
	public String getName() {
		if(name == null) {
            // Cached after the first non-null result; a null name is queried again next time.
            name = queryValue(MFWModelRes.getInstance().RID_name, new short[] {});
		}
		return name;
	}
    	
	/**
	 * As per IModelObject
	 */
	public String getID() {
		if(id == null) {
			id = queryValue(MFWModelRes.getInstance().RID_ID, new short[] {});
		}
		return id;
	}
}
