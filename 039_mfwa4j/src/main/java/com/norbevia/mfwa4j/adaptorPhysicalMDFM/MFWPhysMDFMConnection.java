package com.norbevia.mfwa4j.adaptorPhysicalMDFM;

import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogRuntimeIndicators;
import com.norbevia.mfw4j.utilities.IMFWUsageIndicator;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.List;

//###################################################################################
/**
 * <p>
 * Connection implementation for physical metadata stored in published Framework Models
 * </p>
 */
//###################################################################################
final class MFWPhysMDFMConnection extends MFWConnection {
    // -----------------------------------------------------------------------
    // -- Constants for logging 
    // -----------------------------------------------------------------------
    private static final String TAG_buildPMC = "MFWA4J/PhysMDConnection/buildPhysMDPMC";

    // ***********************************************************************
    // *** CONSTRUCTION/DESTRUCTION
    // ***********************************************************************
 
    /**
     * @param aReuseInfo
     * @param anAdaptor
     */
    MFWPhysMDFMConnection(MFWConnectionReuseInfo aReuseInfo,
            MFWPhysMDFMAdaptor anAdaptor) {
        super(aReuseInfo, anAdaptor);
    }

    // ---------------------------------------------------
    // -- OVERRIDE {@link MFWConnection#destroy()}
    // ---------------------------------------------------
    @Override
    public void destroy() {
        super.destroy();
    }

    // ***********************************************************************
    // *** CONNECTION INTERFACE
    // ***********************************************************************

    // --------------------------------------------------------
    // -- Overrides for {@link MFWConnection#initialSetup(MFWRequestContextUser, MFWNodeObject)}
    // --------------------------------------------------------
    public void initialSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent) {
        // --------------------------------------------
        // Ensure a valid link node parent (which should be a project node !)
        // --------------------------------------------
        MFWException.ASSERT((aLinkNodeParent != null) && (aLinkNodeParent.getNameRID() == MFWModelRes.getInstance().RID_project),
                             "Expecting a link node parent of type project");
        
        // --------------------------------------------
        // Set up runtime logging for the load
        // --------------------------------------------
        MFWLogRuntimeIndicators dbg=null;
        // The base model path comes from the reuse info, so getReuseInfo() must hold an
        // MFWPhysMDFMConnectionReuse here or the cast fails.
        StringBuilder dbgHint = new StringBuilder("Loading Physical Metadata for FM model ");
        dbgHint.append( ((MFWPhysMDFMConnectionReuse)getReuseInfo()).getBaseModelPath());
        try
        {
            // Created inside the try so a failure anywhere below still closes this log entry
            // through the catch blocks.
            dbg = new MFWLogRuntimeIndicators(dbgHint.toString());
            
            // --------------------------------------------
            // Initialize the ID generator we are gonna work with
            // --------------------------------------------            
            MFWPhysMDIDGenerator myIDGenerator = new MFWPhysMDIDGenerator(getCluster().getIndexManager());
            
            // --------------------------------------------
            // Add the physical source node
            // --------------------------------------------
            MFWNodeObject objPhysMDSrcs = getCluster().getRootNode().addObjectNode(MFWModelRes.getInstance().RID_physicalSources);
            // Generate an ID for it
            myIDGenerator.generate(objPhysMDSrcs, null);
            
            // --------------------------------------------
            // Also setup a dynamic metadata link that will point over
            // to the model metadata
            // --------------------------------------------
            setupDynamicPhysicalMetadataLink(objPhysMDSrcs);
            
            // --------------------------------------------
            // We are ready to start building up the metadata cluster        
            // --------------------------------------------        
            long b4PMCBuildTime = System.currentTimeMillis();
             
            // Instantiate the physical metadata loader. That loader
            // will then walk through the framework model build by the
            // caller and it will resolve data elements specific to
            // physical metadata onto the passed in physical metadata root node
            MFWPhysMDFMLoader myLoader = new MFWPhysMDFMLoader(myIDGenerator,
                                                               objPhysMDSrcs,
                                                               aLinkNodeParent,
                                                               aContext);
           // Walk through the framework model and build up on the way
           // entities and resources for it
            myLoader.extractMetadata();
            
            // --------------------------------------------        
            // Measure the time it took for the build
            // --------------------------------------------        
            long executionTime = System.currentTimeMillis() - b4PMCBuildTime;  
        
            //--------------------------------------------
            // And report statistics
            // -------------------------------------------- 
            IMFWUsageIndicator usageIndicator = aContext.getXQEUsageIndicatorService();
            // The usage service may be absent, in which case timing is measured but not reported.
            if (usageIndicator!=null)
                usageIndicator.logMeasurements(TAG_buildPMC, executionTime);            
            // Only reached on success; the catch blocks end the log with the failure instead.
            dbg.logEnd();
        }
        catch (RuntimeException rt)
        {
            // Runtime exceptions are rethrown unchanged so callers see the original type.
            if (dbg!=null) dbg.logEnd(rt);
            throw rt;
        }
        catch (Exception e)
        {
            // Checked exceptions are wrapped, keeping the message and the cause.
            if (dbg!=null) dbg.logEnd(e);
            throw new RuntimeException(e.getMessage(),e);
        }
    }
    
    // ----------------------------------------------------------------------------------------
    // -- Helper method for {@link MFWPhysMDFMConnection#initialSetup(MFWRequestContextUser, MFWNodeObject)}
    // -- Manages a dynamic metadata link to the metadata of the FM model that this physical
    // -- model is based on
    // ----------------------------------------------------------------------------------------
    private void setupDynamicPhysicalMetadataLink(MFWNodeObject objPhysMDSrcs) {
            // --------------------------------------------
            // First build a model physical adaptor source that connects
            // to the general model adaptor for driving content from
            // models (both physical and logical)
            // It reuses the model path parameters of this connection's source
            // --------------------------------------------
            MFWMetadataSource aPhysSource = MFWMetadataSource.create("modelPhysical");
            // Only path items actually present are copied, so the new source carries no null
            // entries.
            String modelCMPath = (String)getSource().getConnectionItem("cmSearchPath");
            if (modelCMPath != null)
                aPhysSource.addConnectionItem("cmSearchPath", modelCMPath);
            
            String modelFilePath = (String)getSource().getConnectionItem("modelFilePath");
            if (modelFilePath != null)
                aPhysSource.addConnectionItem("modelFilePath", modelFilePath);
            
            // --------------------------------------------
            // Hook link to the root physical sources node
            // --------------------------------------------
            short idLinkSrc = getCluster().getLinkManager().findOrAddLink(aPhysSource, objPhysMDSrcs);
            // --------------------------------------------
            // Add a dynamic reference to it for others to access
            // --------------------------------------------
            objPhysMDSrcs.addLinkNode(MFWModelRes.getInstance().RID_physicalSource, 
                                      idLinkSrc, 
                                      "/physicalSources/physicalSource"); 
    }
    
    // --------------------------------------------------------
    // -- Overrides for {@link MFWConnection#reconstructSetup(MFWRequestContextUser, MFWNodeObject)}
    // --------------------------------------------------------
    protected void reconstructSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)  { }

    // --------------------------------------------------------
    // -- Overrides for {@link MFWConnection#expandAll(MFWRequestContextUser, MFWNodeObject)}
    // --------------------------------------------------------
    protected void expandAll(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)  { }

    // --------------------------------------------------------
    // -- Overrides for {@link MFWConnection#expand(MFWRequestContextUser, MFWQuerySpec, MFWNodeObject) }
    // --------------------------------------------------------
    protected void expand(MFWRequestContextUser aContext, 
                          MFWQuerySpec aQuerySpec,
                          MFWNodeObject objNode) { 
        // Expansion is left to the base class default, driven by the current step pattern of the
        // query.
        super.defaultExpand(aContext, aQuerySpec.getCurrentStepPatternRID(), objNode);
    }

    // --------------------------------------------------------
    // -- Overrides for {@link MFWConnection#lookup(MFWRequestContextUser, MFWInfoProperty, String, MFWNodeObject, List)}
    // --------------------------------------------------------
    protected MFWNodeObject lookup(MFWRequestContextUser context , 
            MFWInfoProperty indexProp , 
            String indexValue, 
            MFWNodeObject rootNode,
            List< MFWNodeObject > ancestorsChain) { 
        // Returns null for every lookup, whatever the index property or value.
        return null; 
    }
    
}
