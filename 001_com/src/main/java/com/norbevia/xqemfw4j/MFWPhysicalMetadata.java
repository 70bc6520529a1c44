package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IPhysicalMetadata;
import com.norbevia.xqe.metadata.IPhysicalSource;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

/** 
 * Abstraction of a physical metadata object that gives access to Physical
 * Metadata from the Physical Source. 
 */
abstract class MFWPhysicalMetadata extends MFWMetadata 
	implements IPhysicalMetadata {
	
	/**
	 * Format patterns for building bracketed IDs and name-predicate paths under the physical
	 * source root.
	 */
	public static final String PHYSICAL_METADATA_ID_FORMAT = "[%1$s]";	
    public static final String PHYSICAL_METADATA_XPATH_NAME_FORMAT = "[name='%1$s']";
    public static final String PHYSICAL_METADATA_DOT = ".";
    public static final String PHYSICAL_METADATA_XPATH_PREAMBLE = "/project/physicalSource";
        
    
	private String name;

    /**
     * Constructor
     */
    MFWPhysicalMetadata(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
        super(mfwConnection, mfwHandles);
    }

    /**
     * Cached after the first non-null result.
     */
    public String getName() {
        if(name == null) {
            name = queryValue(MFWModelRes.getInstance().RID_name, new short[] {});
        }
        return name;
    }
    
    /**
     * As per interface 'InterfaceMetadata'.
     */
    public BeanPropertySupport getBeanPropertySupport() {
        // These identity accessors always throw; callers must not rely on them for physical
        // metadata.
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "not implemented");
    }
    
    /**
     * As per interface 'InterfaceMetadata'.
     */
    public String getID() {
        // not supported - not applicable for MFW 
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "not implemented");
    }

    /**
     * As per interface 'InterfaceMetadata'.
     */
    public String getUniqueID() {
        // not supported - not applicable for MFW 
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "not implemented");
    }


    /**
     * As per IMetadata, Traditional Object Model
     * This method must uniquelyIdentify a Metadata object.
     */

    public String getUniqueName() {
        // The name serves as the unique name, so it is only unique where names are unique among
        // siblings.
        return getName();
    }
    
    /**
     * As per interface 'InterfaceMetadata'.
     */
    public String getV5UniqueName() {
        // not supported - not applicable for MFW 
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "not implemented");
    }
    
    public IPhysicalSource getPhysicalSource() {
    	//TODO This isn't efficient
    	for (MFWMultiRequestHandle curHandle = getHandle(); curHandle != null; curHandle = curHandle.getParent()) {
    		if (curHandle.getNameRID() == MFWModelRes.getInstance().RID_physicalSource) {
    			return (IPhysicalSource)getConnection().mfwObjectToMetadataObject(curHandle);
    		}
    	}
    	// We shouldn't ever get here
    	throw new XQERuntimeException();
    }
    
    private MFWMultiRequestHandle getParentHandleForId( MFWMultiRequestHandle initialHandle, short resId ) {
        // TODO This isn't efficient
        MFWMultiRequestHandle curHandle = initialHandle;
    	// Empty body: the loop stops at the first handle whose name RID matches, or null at the
    	// root.
    	for (; curHandle != null && curHandle.getNameRID() != resId; curHandle = curHandle.getParent()) {
    	}
    	return curHandle;
    }
    
    /**
     * Null when no schema ancestor exists.
     */
    public String getSchemaName() {
        String schema = null;
    	MFWMultiRequestHandle handle = getParentHandleForId( getHandle(), MFWModelRes.getInstance().RID_schema );
    	if ( handle != null ) {
    		schema = queryValue(handle, MFWModelRes.getInstance().RID_name, new short[] {});
    	}
    	return schema;
    }
    
    /**
     * Null when no catalog ancestor exists.
     */
    public String getCatalogName() {
        String catalog = null;
    	MFWMultiRequestHandle handle = getParentHandleForId( getHandle(), MFWModelRes.getInstance().RID_catalog );
    	if ( handle != null ) {
    		catalog = queryValue(handle, MFWModelRes.getInstance().RID_name, new short[] {});
    	}
    	return catalog;
    }
    
}
