/*
 * Defines the root object of a persistent metadata cluster. create writes a new object record,
 * described by the model's root object info, and wraps the returned position, while the
 * constructor wraps a position that already exists. The root reports no parent object. Its owning
 * cluster is the non-persisted cluster held by the persistent cluster it was built with.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWInfoObjectImpl;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWNodeObjectRoot;
import com.norbevia.mfw4j.persistence.MFWPStore;

/**
 * See {@link MFWNodeObjectRoot} for detailed documentation on interface members. 
 *
 */
public final class MFWNodeObjectRootPrst extends MFWNodeObjectPrst implements MFWNodeObjectRoot
{
    
    static MFWNodeObjectRootPrst create( MFWPersistentMetadataCluster myPMC )
    {
        // The root object info comes from the model singleton, so every root record created here
        // uses the same type description.
        MFWInfoObjectImpl objInfo   = MFWModel.getInstance().getRootObjInfo();
        MFWPStore        myStore   = myPMC.getPMCStore();
        // The returned store position becomes the root's identity and is handed to the
        // constructor.
        int             objPos    = MFWNodeObjectPrst.initalizePrstObject( myStore, 0, objInfo );
        
        return new MFWNodeObjectRootPrst( myPMC, objPos );
    }
    
    /**
     * constructor for Root Node.
     * @param myPMC     the cluster that will manage this instance (and owns this node) 
     * @param rootPos   the persistent position of this node
     */
    MFWNodeObjectRootPrst( MFWPersistentMetadataCluster myPMC, int rootPos )
    {
        // Both values go to the superclass; this class keeps no fields of its own.
        super( myPMC, rootPos );
    }
    
    //==========================================================================================================
    // MFWNode methods (overrides)                                                                          BEGIN
    //==========================================================================================================
    
    @Override
    public MFWNodeObject getParentObject()
    {
        // Null marks the root as the top of the node tree.
        return null;
    }


    //==========================================================================================================
    // MFWNode methods (overrides)                                                                            END
    //==========================================================================================================
    //==========================================================================================================
    // MFWNodeObjectRoot methods (overrides)                                                                BEGIN
    //==========================================================================================================
    
    @Override
    public MFWCluster getOwnerCluster()
    {
    	// The cluster is reached through the persistent cluster passed in at construction, not
    	// read from the store.
    	return super.getPMC().getCluster();
    }
    
    //==========================================================================================================
    // MFWNodeObjectRoot methods (overrides)                                                                  END
    //==========================================================================================================
    
    @Override
    public void destroy()
    {
        // Adds nothing beyond the superclass cleanup.
        super.destroy();
    }
}
