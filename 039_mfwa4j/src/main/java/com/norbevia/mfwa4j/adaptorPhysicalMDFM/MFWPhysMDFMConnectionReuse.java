package com.norbevia.mfwa4j.adaptorPhysicalMDFM;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;
import com.norbevia.mfw4j.utilities.MFWException;

//###################################################################################
/**
 * <p>
 * Implements truly passive reuse info for models as they come from repository managed FM models
 * </p>
 * 
 * <p>
 * Physical metadata as obtained from Framework Modeled Models get represents by an
 * MFW4J internal metadata cluster that has its content drive as an MXL navigational modeled
 * resource using this adaptor and access Framework Models through the MFWAdaptorModel
 * interface.
 * <br />
 * The content that we access through the MFWAdaptorModel interface will have navigation and
 * (potentially) retrieval required. This means that we have to check there on metadata cache 
 * sanity and for doing this it must store the significant metadata identifying the state of
 * the currently cached metadata.<br />
 * This class thus implements require reuse info functionality from the MXL package that need
 * to be used when dealing with extremely passive connections.
 * </p>
 */
//###################################################################################
final class MFWPhysMDFMConnectionReuse extends MFWConnectionReuseInfo {
    // ----------------------------------------------------------
    // -- VAR: persistent members 
    // -- NOTE: When updating the persistence schema remember
    // --       we use the persistence schema for model based
    // --       data REUSE keys
    // ----------------------------------------------------------
    private String  mFmModelPackageIdentifier  = null;   // REUSE key: The base model package for the Framework Models
    /**
     * Second REUSE key; compared in isCacheUpToDate to tell whether the cached cluster is stale.
     */
    private String  mFmModelTimeStamp          = null;   // REUSE key: The time stamp of the FM model package that we build on
    private String  mFmModelPath               = null;   // The original source path that we build the physical
                                                         // model on. NOT a REUSE key.

    static MFWPhysMDFMConnectionReuse reconstruct(MFWPersistentMetadataCluster aPMC, int aPosition) {
        // Built with the private constructor, so none of the assertions of the main constructor
        // run; load fills the fields.
        MFWPhysMDFMConnectionReuse outRI = new MFWPhysMDFMConnectionReuse();
        outRI.load(aPMC, aPosition);
        return outRI;
    }

    // ***********************************************************************
    // *** CONSTRUCTION/DESTRUCTION
    // ***********************************************************************
    /**
     * Constructor
     * @param aMetadataSrc The source describing the reuse info parameters
     * @param aContext The session context in use
     * @param aLinkParent The parent link node of the parent cluster to which we are linking
     */
    MFWPhysMDFMConnectionReuse( MFWRequestContextUser aContext,
                                MFWMetadataSource aMetadataSrc, 
                                MFWNodeObject aLinkParent)
    {
        super(aMetadataSrc);
      
        // -------------------------------------------------------
        // Ensure we have a linke parent
        // -------------------------------------------------------
        MFWException.ASSERT(aLinkParent!=null, "Expecting a valid link parent node when creating reuse info for physical metadata");
        
        // -------------------------------------------------------
        // Set up tracing of the base model path that we work on
        // -------------------------------------------------------
        mFmModelPath = (String)aMetadataSrc.getConnectionItem("cmSearchPath");
        // An empty cmSearchPath counts as absent and falls back to modelFilePath.
        if (mFmModelPath==null || mFmModelPath.length()==0)
            mFmModelPath = (String)aMetadataSrc.getConnectionItem("modelFilePath");
        // Only null is rejected here; an empty modelFilePath passes.
        MFWException.ASSERT(mFmModelPath!=null, "The published model must have a path where it is stored");
        
        // -------------------------------------------------------
        // Fill in the REUSE info elements from the link parent
        // -------------------------------------------------------
        String sFmModelPMCPath = aLinkParent.getCluster().getConnection().getReuseInfo().getPersistentClusterFilePath();
        MFWException.ASSERT(sFmModelPMCPath!=null,"Expecting a valid persistent cluster file path for parent of the physical metadata cluster");
        // The parent path is expected as "<package>/<timestamp>.pmc". Example: "a/b/123.pmc" gives
        // package "a/b" and timestamp "123". With no '/' the index is -1 and substring throws;
        // with no ".pmc" indexOf is -1 and substring throws.
        int lastSlash = sFmModelPMCPath.lastIndexOf('/');
        mFmModelPackageIdentifier = sFmModelPMCPath.substring(0,lastSlash);
        mFmModelTimeStamp = sFmModelPMCPath.substring(lastSlash+1,sFmModelPMCPath.indexOf(".pmc"));
       
        // Substring never returns null, so this check cannot fail once the lines above succeed.
        MFWException.ASSERT(mFmModelPackageIdentifier!=null && mFmModelTimeStamp!=null,
                             "Unable to extract reuse factors for physical metadata connection from PMC path:",
                             sFmModelPMCPath);
    }

    private MFWPhysMDFMConnectionReuse()
    {
    }
    
    // -------------------------------------------------------
    // -- OVERRIDE
    // -------------------------------------------------------
    @Override
    public void destroy() {
        super.destroy();
    }

    // ***********************************************************************
    // *** REUSE INFO INTERFACE
    // ***********************************************************************
    // -------------------------------------------------------
    // -- Overrides for {@link MFWConnectionReuseInfo#isReusableFor(MFWConnectionReuseInfo)}
    // -------------------------------------------------------
    protected boolean isReusableFor(MFWConnectionReuseInfo targetReuseInfo) {
        // Reuse matches on the package only; the timestamp is checked separately in
        // isCacheUpToDate. Assumes both sides were built by this class.
        boolean bMatch = mFmModelPackageIdentifier.equals(((MFWPhysMDFMConnectionReuse)targetReuseInfo).mFmModelPackageIdentifier);
        return bMatch;
    }

    // -------------------------------------------------------
    // -- Overrides for {@link MFWConnectionReuseInfo#getPersistentPath()}
    // -------------------------------------------------------
    public StringBuffer getPersistentPath() {
        // Example: package "a/b" with timestamp "123" gives "a/b/123_Phys", next to the parent's
        // own "123.pmc" file.
        StringBuffer path = new StringBuffer(mFmModelPackageIdentifier);
        path.append("/");
        path.append(mFmModelTimeStamp);
        path.append("_Phys");
        return path;
    }
    
    // -------------------------------------------------------
    // -- Overrides for {@link MFWConnectionReuseInfo#isCacheUpToDate(MFWRequestContextUser, MFWConnectionReuseInfo)}
    // -------------------------------------------------------
    protected boolean isCacheUpToDate(MFWRequestContextUser aContext,MFWConnectionReuseInfo targetReuseInfo) {
        boolean bMatch = false; 
        String  targetTimeStamp = ((MFWPhysMDFMConnectionReuse)targetReuseInfo).mFmModelTimeStamp;
        // Exact string match; any timestamp change marks the cache out of date.
        bMatch = mFmModelTimeStamp.equals(targetTimeStamp);
        return bMatch;
    }

    // -------------------------------------------------------
    // -- Returns the original source path of the base model
    // -------------------------------------------------------
    final String getBaseModelPath()
    {
        // Set only by the main constructor; a reconstructed instance has only what load restores.
        return mFmModelPath;
    }
}
