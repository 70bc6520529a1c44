package com.norbevia.xqe.metadata;

import java.util.List;

/**
 * Interface for functions or 'stored procedures' at the metadata level 
 */
public interface IFunction extends IMetadata {

    /**
     * Name of the function as used by the data source, as distinct from its unique name in the
     * model.
     */
    String getCanonicalName();
    
    IModelDataSource getDataSource();
    
    List<IProcParameter> getProcParameters();
}
