package com.norbevia.xqemfw4j;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataType;

/**
 * This class represents a metadata catalog object.
 */
class MFWCatalog extends MFWMetadata implements ICatalog {
    
    /**
     * Catalog name.
     */
    protected String name = null;
    
    /**
     * MFWCatalog's data source.
     */
    protected MFWDataSource datasource = null;
    
    /**
     * unique name of the catalog in its parent datasource
     */
    protected String uniqueName = null;
    
    /**
     * MFWCatalog constructor.
     *
     * @param mfwConnection the metadata connection that declares this MFWCatalog
     * @param mfwHandle the handle used to locate the object in the parent
     *               document.
     */
    MFWCatalog(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        // Name and unique name are read lazily from the same handle value.
        super(mfwConnection, mfwHandle);
    }
    
    @Override
    public MetadataType getObjectType() {
        return MetadataType.CATALOG;
    }
    
    /**
     * Not implemented for catalogs.
     * @throws XQERuntimeException always
     */
    @Override
    public ICube[] getCubes() {
        // Catalogs cannot list cubes; every call throws.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "MFWCatalog.getCubes()"); //NOI18N
    }
    
    @Override
    public ICube getCube(String cubeUniqueName) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "MFWCatalog.getCube()"); //NOI18N
    }
    
    /**
     * Get the name of the catalog.
     * @return the name of the catalog
     */
    @Override
    public String getName() {
        if (name == null) {
            name = queryValue();
        }
        return name;
    }
    
    /**
     * Get the unique name of the catalog.
     * @return the unique name of the catalog
     */
    @Override
    public String getUniqueName() {
        if (uniqueName == null) {
            // The unique name is the same queried value as the name.
            String queryVal = queryValue();
            uniqueName = queryVal;
        }
        return uniqueName;
    }
    
    public IModelDataSource getDatasource() {
        return getMfwDatasource();
    }
    
    public MFWDataSource getMfwDatasource() {
        if (this.datasource == null) {
            // The data source is the parent of this catalog's handle in the model document.
            MFWDataSource mfwDatasource = (MFWDataSource) getConnection().mfwObjectToMetadataObject(getHandle().getParent());
            datasource = mfwDatasource;
        }
        return datasource;
    }
    
    /**
     * a string representation of this catalog, in the format [DataSource]/[CatalogUniqueName]
     * @return a string representation in the format [DataSource]/[CatalogUniqueName]
     */
    @Override
    public String toString() {
        // Example output: "<datasource text>/<catalog unique name>". This fails with an exception
        // if the data source cannot be resolved.
        return getDatasource().toString() + "/" + getUniqueName();
    }
}
