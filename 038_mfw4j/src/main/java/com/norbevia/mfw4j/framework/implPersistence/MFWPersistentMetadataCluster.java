/*
 * Manages one persistent metadata cluster file: a store whose fixed header holds a content status,
 * a major and minor version, and five int positions pointing to the connection reuse info, string
 * pool, index manager, link manager and root object. findOrCreate opens a usable file or writes a
 * new one, wiring the string pool, managers and root node to the store and attaching the result to
 * the cluster's connection. A new file is written with status incomplete and becomes reusable only
 * after saveAndReopen marks it complete. Static helpers examine files against eviction policies,
 * delete them, and dump a file's content as XML.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogEviction;
import com.norbevia.mfw4j.framework.log.MFWLogEvictionExaminationPMC;
import com.norbevia.mfw4j.framework.log.MFWLogPersistentCluster;
import com.norbevia.mfw4j.framework.policies.MFWEvictionPolicy;
import com.norbevia.mfw4j.persistence.MFWPStore;
import com.norbevia.mfw4j.utilities.MFWException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MFWPersistentMetadataCluster {
    /**
     * The file is reusable only when both version shorts equal these exactly; any other pair makes
     * open return false and findOrCreate write the file again.
     */
    private static final short PMC_MAJ_VER = 1;
    private static final short PMC_MIN_VER = 25;
    /**
     * open accepts only files carrying PMC_CONTENT_COMPLETE, so a file that was created but never
     * passed through saveAndReopen is rebuilt the next time it is found.
     */
    private static final short PMC_CONTENT_COMPLETE = 1;
    private static final short PMC_CONTENT_INCOMPLETE = 0;
    
    //  The Layout of a PMC file is:
    //      Offset  Type    Field
    //         0      s       ContentStatus
    //         2      s       PMCMajorVer
    //         4      s       PMCMinorVer
    //         6      i       MFWPersistedConnectionReuseInfo
    //         10     i       StringPool     
    //         14     i       IndexManager
    //         18     i       LinkManager
    //         22     i       Root object
    
    private static final int PMC_LAYOUT_OFFSET_CONTENT_STATUS = 0;
    private static final int PMC_LAYOUT_OFFSET_MAJ_VER  = 2;
    private static final int PMC_LAYOUT_OFFSET_MIN_VER  = 4;
    private static final int PMC_LAYOUT_OFFSET_REUSE_INFO = 6;
    private static final int PMC_LAYOUT_OFFSET_STRING_POOL = 10;
    private static final int PMC_LAYOUT_OFFSET_INDEX_MANAGER = 14;
    private static final int PMC_LAYOUT_OFFSET_LINK_MANAGER = 18;
    /**
     * The header ends at byte 26; create writes these slots one after another in this order, so
     * the offsets must stay in step with the put calls there.
     */
    private static final int PMC_LAYOUT_OFFSET_ROOT_OBJECT = 22;
    
    /**
     * Stays null on instances built by the no-argument constructor, which are used for eviction
     * examination and dumping.
     */
    private MFWCluster              mCluster = null;
    /**
     * Set by create, open, dumpContent or collectIfExpired; collectIfExpired resets it to null
     * when it is done.
     */
    private MFWPStore               mStorePMC = null;
    private MFWStringPoolPrst       mStringPool = null;
    private MFWIndexManagerPrst     mIndexManager = null;
    private MFWLinkManagerPrst      mLinkManager = null;
    private MFWNodeObjectRootPrst   mRootObject = null;
           
    //  Create a private instance of PMC
    //      Use static functions to manage PMC
    private MFWPersistentMetadataCluster(MFWCluster aCluster){
        mCluster = aCluster;
    }
    
    /**
     * Returns true when a new file had to be written, either because none exists at the reuse
     * info's path or because open returned false for the existing one; exceptions thrown inside
     * open propagate as RuntimeException.
     */
    public static boolean findOrCreate(MFWRequestContextUser aContext, MFWCluster aCluster, MFWConnectionReuseInfo inReuseInfo) {
        boolean       bCreated = false;
        MFWPersistentMetadataCluster myPMC = new MFWPersistentMetadataCluster(aCluster);

        File pmcFile = new File(inReuseInfo.getPersistentClusterFilePath());
        if (pmcFile.exists()==false){
            // no existing PMC, create one
            myPMC.create(inReuseInfo);
            bCreated = true;
        }
        else
        {
            //  one existing PMC, open it
            boolean bOpened = myPMC.open(inReuseInfo);
            if (bOpened == false){
                myPMC.create(inReuseInfo);
                bCreated = true;
            }   
        }
        
        // The connection keeps this instance, with the store left open by create or open, for
        // later calls to saveAndReopen, updateUsageInfoAndClose or deleteUnOwned.
        aCluster.getConnection().setPMC(myPMC);
        return bCreated;
    }
    
    /**
     * Adds the file's canonical path to mapExpiredPMCs under its metadata source type when a
     * policy asks for removal; the boolean returned by the instance method is discarded here.
     */
    public static void collectIfExpired(List<MFWEvictionPolicy> vPMCPolicies, final File aPMCFile, Map<String, ArrayList<String>> mapExpiredPMCs){
        MFWPersistentMetadataCluster newPMC = new MFWPersistentMetadataCluster();
        newPMC.collectIfExpired(vPMCPolicies, aPMCFile.getPath(), mapExpiredPMCs);
    }

    /**
     * Deletes the file, then deletes its parent directory if that directory has no entries left.
     */
    public static void deletePMCFile(String aPMCFilePath) {
        File  aPMCFile = new File(aPMCFilePath);
        MFWException.ASSERT(aPMCFile != null, "Unable to get a file handler for expired PMC file:", aPMCFilePath);
        aPMCFile.delete();
        if (aPMCFile.getParentFile().listFiles().length == 0){
            aPMCFile.getParentFile().delete();
        }
    }
    
    /**
     * Writes an XML description of the file to a sibling file named with the suffix _dump.xml in
     * UTF-8; dumpContent closes the writer.
     */
    static void dump(String pmcFilePath, boolean isDetailed) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(pmcFilePath + "_dump.xml"), Charset.forName("UTF-8"));
        MFWPersistentMetadataCluster dumpPMC = new MFWPersistentMetadataCluster();
        dumpPMC.dumpContent(pmcFilePath, isDetailed, osw);
    }
    
    /**
     * Opens the store read-only and rebuilds the same components as open, but without the isUsable
     * check; the link manager receives this instance's null cluster. The writer and the store are
     * closed in finally even when a read fails.
     */
    private void dumpContent(String pmcFilePath, boolean isDetailed, OutputStreamWriter osw) throws IOException {
        try{
            mStorePMC = new MFWPStore(pmcFilePath);
            mStorePMC.open(MFWPStore.EMode.kModeReadOnly);
            mStringPool     = MFWStringPoolPrst.open(mStorePMC, mStorePMC.getInt(PMC_LAYOUT_OFFSET_STRING_POOL));
            mIndexManager   = MFWIndexManagerPrst.open(this, mStorePMC.getInt(PMC_LAYOUT_OFFSET_INDEX_MANAGER));
            mLinkManager    = MFWLinkManagerPrst.open(this, mCluster, mStorePMC.getInt(PMC_LAYOUT_OFFSET_LINK_MANAGER));
            mRootObject     =  new  MFWNodeObjectRootPrst(this, mStorePMC.getInt(PMC_LAYOUT_OFFSET_ROOT_OBJECT));
          
            osw.write("<pmc>");
                dumpHeading(mStorePMC, osw);
                mStringPool.asXML(osw, isDetailed);
                // The reuse info is reconstructed here only for output and is not kept in a field.
                MFWPersistedConnectionReuseInfo pmcRI = MFWPersistedConnectionReuseInfo.reconstruct(this, mStorePMC.getInt(PMC_LAYOUT_OFFSET_REUSE_INFO));
                pmcRI.asXML(osw);
                mIndexManager.asXML(osw, isDetailed);
                mLinkManager.asXML(osw, isDetailed);
                osw.write("<model>");
                MFWDumpPMC.nodeAsXML(osw, mRootObject, isDetailed);
                osw.write("</model>");
            osw.write("</pmc>");
        }
        finally{
            osw.flush();
            osw.close();
            mStorePMC.close();
        }
    }
    
    private void dumpHeading(MFWPStore pmcStore, OutputStreamWriter osw) throws IOException {
        osw.write("<filePath v=\"");
            osw.write(pmcStore.getFilePath());
        osw.write("\"/>");
        
        // Any status other than PMC_CONTENT_COMPLETE is reported as incomplete.
        short contentStat = pmcStore.getShort(PMC_LAYOUT_OFFSET_CONTENT_STATUS);
        osw.write("<status v=\"");
        osw.write(contentStat == PMC_CONTENT_COMPLETE ? "complete\"/>" : "incomplete\"/>" );
        
        osw.write("<version major=\"");
            osw.write(    Short.toString(pmcStore.getShort(PMC_LAYOUT_OFFSET_MAJ_VER)));
        osw.write("\" minor=\"");
            osw.write(    Short.toString(pmcStore.getShort(PMC_LAYOUT_OFFSET_MIN_VER)));
        osw.write("\"/>"); 
    }
    
   /**
    * Used by the static helpers that work on a file without a live cluster; mCluster stays null.
    */
   private MFWPersistentMetadataCluster(){
        mCluster = null;
    }
    
    public MFWPStore getPMCStore(){
        return mStorePMC;
    }
    
    public MFWStringPoolPrst getStringPool() {
        return mStringPool;
    }
    
    public MFWIndexManagerPrst getIndexManager(){
        return mIndexManager;
    }
    
    public MFWLinkManagerPrst getLinkManager(){
        return mLinkManager;
    }
    
    public MFWNodeObjectRootPrst getRootObject(){
        return mRootObject;
    }
    
    public MFWCluster getCluster(){
        return mCluster;
    }
    
    
    //--------------------------------------  PMC Creation, Deletion, etc  ------------------------------
    
    //  Deletes the PMC of an unsaved adapter
    public void  deleteUnOwned(){
        try{
            // The store is closed before its file is deleted, and the string pool's cached values
            // are dropped. Checked failures are wrapped with the file path; runtime exceptions are
            // rethrown unchanged.
            mStorePMC.close();
            mStringPool.destroy();
            deletePMCFile(mStorePMC.getFilePath());
        }
        catch(Throwable th){
            if(th instanceof RuntimeException ) throw (RuntimeException)th;
            throw new RuntimeException("Failed to delete the un-owned PMC file:" + mStorePMC.getFilePath(), th);      
        }
    }
    
    private void create (MFWConnectionReuseInfo inReuseInfo) {
        String  pmcFilePath = inReuseInfo.getPersistentClusterFilePath();
        // Logs under the cluster's hashCode; on any error logEnd receives the failure before the
        // rethrow.
        MFWLogPersistentCluster pc = new MFWLogPersistentCluster(inReuseInfo, mCluster.hashCode(), "Create new PMC");
        try{
            mStorePMC = new MFWPStore(pmcFilePath);
            //  Create a new PMC file
            mStorePMC.create(100);
        
            //  First init main table of contents
            mStorePMC.putShort(PMC_CONTENT_INCOMPLETE);
            // The status stays incomplete until saveAndReopen, so a file abandoned before saving
            // fails isUsable later. The five zero ints reserve the position slots that updateInt
            // patches below.
            mStorePMC.putShort(PMC_MAJ_VER);
            mStorePMC.putShort(PMC_MIN_VER);
            mStorePMC.putInt(0);
            mStorePMC.putInt(0);
            mStorePMC.putInt(0);
            mStorePMC.putInt(0);
            mStorePMC.putInt(0);
        
            //  Now allocate other structures
            //  Must update each reference in the main table of contents as we go along
            mStringPool = MFWStringPoolPrst.create(mStorePMC);
            // The string pool is created before the other structures; each of them receives this
            // instance and can reach the pool through getStringPool.
            mStorePMC.updateInt(PMC_LAYOUT_OFFSET_STRING_POOL, mStringPool.getPosition());
            int riAddr = inReuseInfo.persist(this);
            mStorePMC.updateInt(PMC_LAYOUT_OFFSET_REUSE_INFO, riAddr);
            mIndexManager = MFWIndexManagerPrst.create(this);
            mStorePMC.updateInt(PMC_LAYOUT_OFFSET_INDEX_MANAGER, mIndexManager.getPosition());
            mLinkManager = MFWLinkManagerPrst.create (this, mCluster);
            mStorePMC.updateInt(PMC_LAYOUT_OFFSET_LINK_MANAGER, mLinkManager.getPosition());
            mRootObject = MFWNodeObjectRootPrst.create (this);
            mStorePMC.updateInt(PMC_LAYOUT_OFFSET_ROOT_OBJECT, mRootObject.getPosition());
       
            //  Note, we leave the PMC open.
            pc.logEnd();
        }
        catch(Throwable th){
            pc.logEnd(th);
            if(th instanceof RuntimeException ) throw (RuntimeException)th;
            throw new RuntimeException("Failed to create a persistent cluster:" + pmcFilePath, th);      
        }
    }
    
    /**
     * Returns false when the store cannot be opened (a negative open result) or when the header
     * fails isUsable, and findOrCreate then writes the file again. Exceptions are logged and
     * rethrown as RuntimeException. On success the store stays open read-only.
     */
    private boolean  open(MFWConnectionReuseInfo inReuseInfo){
        String  pmcFilePath = inReuseInfo.getPersistentClusterFilePath();
        
        MFWLogPersistentCluster pc = new MFWLogPersistentCluster(inReuseInfo, mCluster.hashCode(), "Open Existing PMC");
        try{
            mStorePMC = new MFWPStore(pmcFilePath);
            if   (mStorePMC.open(MFWPStore.EMode.kModeReadOnly) < 0){
                return false;
            }
            
            if (isUsable() == false){
                mStorePMC.close();
                return false;
            }
            
            mStringPool = MFWStringPoolPrst.open(mStorePMC, mStorePMC.getInt(PMC_LAYOUT_OFFSET_STRING_POOL));
            mIndexManager = MFWIndexManagerPrst.open(this, mStorePMC.getInt(PMC_LAYOUT_OFFSET_INDEX_MANAGER));
            mLinkManager = MFWLinkManagerPrst.open (this, mCluster, mStorePMC.getInt(PMC_LAYOUT_OFFSET_LINK_MANAGER));
            // The root object is wrapped directly at its recorded position instead of being opened
            // through a factory like the other components.
            mRootObject = new MFWNodeObjectRootPrst(this,  mStorePMC.getInt(PMC_LAYOUT_OFFSET_ROOT_OBJECT));
            pc.logEnd();
            return true;
        }catch(Throwable th){
            pc.logEnd(th);
            if(th instanceof RuntimeException ) throw (RuntimeException)th;
            throw new RuntimeException("Failed to open a persistent cluster:" + pmcFilePath, th);      
        }
    }
    
    /**
     * Example: a header with status 1, major 1 and minor 25 passes, while status 0 or minor 24
     * fails. Read errors are wrapped together with the canonical path.
     */
    private boolean isUsable()  {
        try{
            short     contentStat = mStorePMC.getShort(PMC_LAYOUT_OFFSET_CONTENT_STATUS);
            short     verMaj = mStorePMC.getShort(PMC_LAYOUT_OFFSET_MAJ_VER);
            short     verMin = mStorePMC.getShort(PMC_LAYOUT_OFFSET_MIN_VER);
            return (contentStat == PMC_CONTENT_COMPLETE && verMaj == PMC_MAJ_VER && verMin == PMC_MIN_VER);
        }
        catch (Throwable t){
            throw new RuntimeException("PMC file is not usable " + mStorePMC.getCanonicalFilePath(), t);
        }
    }
    
    /**
     * Opens the store read-write; if that raises OverlappingFileLockException, the file is skipped
     * and false is returned. Only the string pool and the reuse info are loaded, because the
     * policies need only those.
     */
    private boolean  collectIfExpired(List<MFWEvictionPolicy> vPMCPolicies, String pmcFilePath, Map<String, ArrayList<String>> mapExpiredPMCs){
        boolean                             bRemove = false;
        MFWLogEvictionExaminationPMC        log = null;
       
        try{
            mStorePMC = new MFWPStore(pmcFilePath);
            mStorePMC.open(MFWPStore.EMode.kModeReadWrite);
            mStringPool = MFWStringPoolPrst.open(mStorePMC, mStorePMC.getInt(PMC_LAYOUT_OFFSET_STRING_POOL));
            
            final MFWConnectionReuseInfo pmcReuseInfo = MFWPersistedConnectionReuseInfo.reconstruct(this, mStorePMC.getInt(PMC_LAYOUT_OFFSET_REUSE_INFO));
            log = new MFWLogEvictionExaminationPMC("MFWAdaptor::removePMCsIfRequired", pmcReuseInfo, pmcFilePath);
            bRemove = shouldRemovePMC(vPMCPolicies, pmcReuseInfo);
            
            if(bRemove){
                // Expired paths are grouped by metadata source type, and the first file of a type
                // creates its list.
                ArrayList<String>  expList = mapExpiredPMCs.get(pmcReuseInfo.getMetadataSource().getType());
                if(expList == null) {
                    expList = new ArrayList<>(100);
                    mapExpiredPMCs.put(pmcReuseInfo.getMetadataSource().getType(), expList);
                }
                expList.add(mStorePMC.getCanonicalFilePath());
            }
            
            mStorePMC.close();
            log.logEnd();
        }
        catch (OverlappingFileLockException e){
            // no write lock is available
            mStorePMC.close();
        }
        catch(Throwable th){
            // Other failures are logged only if the reuse info was already read, and then
            // swallowed, so one unreadable file does not stop examination of the rest; the result
            // is whatever bRemove held when the failure happened.
            if(log!= null)
                log.logEnd(th);
            mStorePMC.close();
        }
        finally{
            // This examination instance is discarded after one file, so its store reference is
            // cleared.
            mStorePMC = null;
        }
        return bRemove;
    }
   
    /**
     * Expects the read-only store left by open or saveAndReopen. It reopens the same file
     * read-write just long enough to refresh the last access time inside the stored reuse info,
     * and it leaves the store closed.
     */
    public void  updateUsageInfoAndClose(){        
        MFWException.ASSERT( mStorePMC.getMode() == MFWPStore.EMode.kModeReadOnly,
            "Expecting a rean-only mode when evicting PMC:", mStorePMC.getFilePath());
        
        mStorePMC.close();
        mStorePMC.open(MFWPStore.EMode.kModeReadWrite);
        MFWConnectionReuseInfo.refreshLastAccessTime(mStorePMC, mStorePMC.getInt(PMC_LAYOUT_OFFSET_REUSE_INFO));
        mStorePMC.close();
        // Releases the string pool's cached values once the store is closed.
        mStringPool.destroy();
    }   
    
    /**
     * Marks the header complete so that later open calls accept the file, then reopens read-only,
     * which is the mode updateUsageInfoAndClose asserts.
     */
    public void  saveAndReopen(){
        mStorePMC.updateShort(PMC_LAYOUT_OFFSET_CONTENT_STATUS,PMC_CONTENT_COMPLETE );
        mStorePMC.close();
        mStorePMC.open(MFWPStore.EMode.kModeReadOnly);
    }
    
    /**
     * Stops at the first policy returning 1 and logs which policy it was; an empty policy list
     * never removes a file.
     */
    private static boolean shouldRemovePMC(List<MFWEvictionPolicy> vPolicies, MFWConnectionReuseInfo pmcReuseInfo){
        boolean bRemove = false;
        for (int i =0; bRemove == false && i < vPolicies.size(); i++){
            MFWEvictionPolicy   aPolicy = vPolicies.get(i);
                
            final short  evictAction = aPolicy.getEvictionAction(pmcReuseInfo);
            // 1 means the policy asks for removal
            if (evictAction == 1){
                bRemove = true;
                MFWLogEviction log = new MFWLogEviction("MFWAdaptor::evictClusterIfRequred", pmcReuseInfo, aPolicy.toString());
                log.logEnd();
            }
        }
        return bRemove;
    }
    
    /**
     * Reads the GUID short stored at the start of the node's record and resolves its info before
     * choosing a proxy class.
     */
    MFWNode  getProxyFor(int objPosition){
        short aGUID = mStorePMC.getShort(objPosition);
        MFWInfo anInfo = MFWInfo.getInfoForGUID(aGUID, (short) 0);
        return getProxyFor(objPosition, anInfo);
    }
    
    /**
     * Returns the shared root for the root GUID and a new MFWNodeObjectPrst for other object
     * nodes. Link nodes get a new MFWNodeLinkPrst. Any other type fails the assertion and leaves
     * the result null.
     */
    MFWNode getProxyFor(int nodePosition, MFWInfo nodeInfo){
        MFWNode aProxy = null;
        switch (nodeInfo.getNodeType()){
            case MFWInfo.NODE_TYPE_OBJECT:
                // object node; GUID 0 is the root object
                if(nodeInfo.getGUID() == 0){
                    aProxy = mRootObject;
                }
                else{
                    aProxy = new MFWNodeObjectPrst(this, nodePosition);
                }
                
                break;
            case MFWInfo.NODE_TYPE_LINK:
                // link node
                aProxy = new MFWNodeLinkPrst (this, nodePosition);
                break;
            default:
                MFWException.ASSERT(false, "Unexpected node type when creating proxy for ",  nodeInfo.getName());
                break;
        }
        return aProxy;
    }
}
