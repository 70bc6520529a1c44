/*
 * Creates an empty OLAP or relational physical model for the requested type and gives it this
 * factory's QLS before returning it.
 */
package com.ibm.cognos.aurora.qls.model.physical;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalModelType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModelFactory;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.qls.model.physical.olap.OlapModel;
import com.ibm.cognos.aurora.qls.model.physical.rel.RelModel;

/**
 * Simply instantiate engine specific physical model.
 *
 */
public class PhysicalModelFactory implements IPhysicalModelFactory
{
    private final IQueryLogicalStorage mQLS;
    
    
    
    /**
     * Creates the factory for the given QLS.
     * 
     * @param qls
     */
    public PhysicalModelFactory(IQueryLogicalStorage qls)
    {
        mQLS = qls;
    }
    
    
    
    /**
     * Maps OLAP to OlapModel and RELATIONAL to RelModel; any other type throws
     * IllegalArgumentException, and a null type fails in the switch with NullPointerException.
     */
    @Override
    public IPhysicalModel create(EPhysicalModelType type)
    {
        AbstractPhysicalModel instance = null;
        
        switch (type)
        {
            case OLAP:
                instance = new OlapModel();
                break;
                
            case RELATIONAL:
                instance = new RelModel();
                break;
                
            default:
                throw new IllegalArgumentException("Unsupport model type: " + type.name());
        }
        
        // The QLS must be set before the model is decoded, because decoding a local data source
        // passes getQLS() to LocalDataSource.
        instance.setQLS(mQLS);
        
        return instance;
    }
    
}
