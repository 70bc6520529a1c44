package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;

/**
 * Factory to return a ROLAPQueryResultIterator or a ROLAPQueryResultDirectIterator depending on the
 * value of the configuration 'rolap.directIterator[@enabled]'
 */
public class ROLAPQueryResultIteratorFactory
{
    /**
     * Gets an iterator on top of an RSAPIDataset
     * @param rsapiDataset RSAPIDataset to enumerate
     * @param execEnv ExecutionEnvironment for this retrieval
     */
    public static IROLAPQueryResultIterator getIterator(RSAPIDataset rsapiDataset, ExecutionEnvironment execEnv)
    {
        // Get configuration
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The direct iterator is on by default when the property is absent.
        boolean directAccess = configuration.getBooleanProperty("rolap.directIterator[@enabled]", true); //$NON-NLS-1$
        
        IROLAPQueryResultIterator it;

        // The direct iterator is used only when it is enabled and the dataset has no DQ post processing;
        // otherwise a ROLAPQueryResultIterator is created.
        if (!directAccess || rsapiDataset.hasDQPostProcessing()) 
            it = new ROLAPQueryResultIterator(rsapiDataset, execEnv);
        else
            it = new ROLAPQueryResultDirectIterator(rsapiDataset, execEnv);
            
        // The returned iterator owns its resources, and the caller must close it.
        return it;
    }

}
