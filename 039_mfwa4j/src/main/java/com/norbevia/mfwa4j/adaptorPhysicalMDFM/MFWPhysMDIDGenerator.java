package com.norbevia.mfwa4j.adaptorPhysicalMDFM;

import com.norbevia.mfw4j.framework.MFWIndexManager;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;

//###################################################################################
/**
 * <p>
 * Generates IDs for phsyical metadata objects
 * </p>
 */
//###################################################################################
public final class MFWPhysMDIDGenerator {
    // ***********************************************************************
    // *** VARIABLES
    // ***********************************************************************
    private MFWIndexManager mIndexManager = null;     // The index manager to query/set indexed properties
    /**
     * Looked up by a fixed GUID; the cast assumes that info is an MFWInfoProperty.
     */
    private MFWInfoProperty mIDInfo = null;           // We are indexing on the identifiers on nodes

    //###################################################################################
    /**
     * <p>
     * Initialize the generator with an index manager attached to the cluster we contribute to
     * </p>
     * 
     * @param anIndexMngr The index manager to get hooked into.
     */
    //###################################################################################
    public MFWPhysMDIDGenerator(MFWIndexManager anIndexMngr)
    {
        mIndexManager = anIndexMngr;
        mIDInfo = (MFWInfoProperty) MFWModel.getInstance().findInfoByGUID((short) 100);
    }
    
    // ---------------------------------------------------
    // -- Releases the index manager
    // ---------------------------------------------------
    public void destroy()
    {
        mIndexManager = null;
    }
    
    //###################################################################################
    /**
     * <p>
     * Generate an %ID for a given physical metadata node object based on its (pre-existing) parent
     * physical metadata node object
     * </p>
     * 
     * @param objPhys The physical metadata node object to set the %ID on
     * @param aCaption Some hint for ID Generation (may be null)
     */
    //###################################################################################
    public void generate(MFWNodeObject objPhys, String aCaption) {
        MFWModelRes gModelRes = MFWModelRes.getInstance();
        // -----------------------------------------------------------
        // Ensure we have an MXL object that supports IDs
        // -----------------------------------------------------------
        MFWException.ASSERT((objPhys.getObjectInfo().findChildInfo(gModelRes.RID_ID)!=null),
                            "Generating ID for a physical node that does not support an ID property");
        
        // -----------------------------------------------------------
        // For the root it is always the same static ID
        // -----------------------------------------------------------
        if (objPhys.getNameRID() == gModelRes.RID_physicalSources)
        {
            // The root always gets the same ID, and the duplicate check below is skipped for it.
            objPhys.addProperty(gModelRes.RID_ID, "[:physicalSources]");
            return;
        }
        // ---------------------------------------------------
        // Else generate from the parent by appending the appropriat separator
        // ---------------------------------------------------
        MFWNodeObject objParent = objPhys.getParentObject();
        // The parent must already exist with a non-zero info GUID and carry an ID, so nodes must
        // get IDs top-down.
        MFWException.ASSERT((objParent!=null && objParent.getInfo().getGUID()!=0),
                        "Expecting a valid parent for the given physical node");
        String parentID = objParent.getPropertyValue(gModelRes.RID_ID);
        MFWException.ASSERT((parentID!=null && parentID.length()>0), 
                        "Expecting a valid parent ID for the given physical node");
        
        // The child ID is the parent ID extended with the caption, so the same caption under the
        // same parent yields the same ID.
        String sID = MFWCrnIDHelper.addEntryToID(parentID, aCaption);
        // Only checks the index; this method does not add the new ID to it, so uniqueness depends
        // on the index being updated elsewhere.
        MFWException.ASSERT((mIndexManager.lookup(mIDInfo, sID)==null),
                            "Unexpected duplicate ID for a physical node:",sID);
        
        objPhys.addProperty(gModelRes.RID_ID, sID);
    }

}
