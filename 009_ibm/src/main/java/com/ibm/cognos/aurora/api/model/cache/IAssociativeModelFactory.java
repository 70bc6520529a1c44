package com.ibm.cognos.aurora.api.model.cache;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;

/**
 * Builds the model a cache holds under a key, the first time it is reserved.
 */
public interface IAssociativeModelFactory
{
    /**
     * Called only when the cache holds no model under the key.
     */
    IAssociativeModel create() throws Exception;
}
