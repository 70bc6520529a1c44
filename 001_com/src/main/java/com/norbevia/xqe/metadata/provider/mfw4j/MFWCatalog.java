/*
 * Represents a catalog from the model as ICatalog metadata. Name and unique name are both read
 * with queryValue() without a resource id and are cached on first use. The owning data source is
 * resolved lazily from the parent of this object's handle.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.MetadataType;

/**
 * @see com.norbevia.xqe.metadata.ICatalog
 */
public class MFWCatalog extends MFWMetadata implements ICatalog {
    protected String name = null;
    protected MFWDataSource datasource = null; 
    protected String uniqueName = null;  

    MFWCatalog( MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle ) {
        super( mfwConnection, mfwHandle );
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getObjectType()
     */
    public MetadataType getObjectType() {
        return MetadataType.CATALOG;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICatalog#getCubes()
     */
    public ICube[] getCubes( ) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, "MFWCatalog.getCubes()");
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.ICatalog#getCube(java.lang.String)
     */
    public ICube getCube( String cubeUniqueName ) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, "MFWCatalog.getCube()");
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getName()
     */
    public String getName( ) {
        if( name == null) {
            name = queryValue();
        }
        return name;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMetadata#getUniqueName()
     */
    public String getUniqueName( ) {
        if( uniqueName == null) {
            uniqueName = queryValue();
        }
        return uniqueName;
    }
    
    public IDatasource getDatasource( ) {
        return getMfwDatasource();
    }
    
    public MFWDataSource getMfwDatasource( ) {
        if ( datasource == null ) {
            // use the parent handle of the catalog directly
            datasource = (MFWDataSource) getConnection().mfwObjectToMetadataObject(getHandle().getParent());
        }
        return datasource;
    }

    public String toString() {
        // Example: a data source whose toString is D and a unique name C give "D/C"; the data
        // source is resolved on this call if it is not cached yet.
        return getDatasource().toString() + "/" + getUniqueName();
    }
}
