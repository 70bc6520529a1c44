package com.norbevia.mfwa4j.adaptorPhysicalMD;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWCrnIDAdvancedLookup;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.CheckBoolean;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.CheckString;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWDump;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWPhysID;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.MFWPhysMDLog;
import com.norbevia.mfwa4j.adaptorPhysicalMDFM.MFWPhysMDIDGenerator;

import java.util.List;

public final class MFWPhysMDAdaptorConnection extends MFWConnection {

    private static MFWModelRes mPhysMDRes = MFWModelRes.getInstance();
    private MFWPhysMDLog mDbgTrace = MFWPhysMDLog.getInstance();
    private MFWNodeObject mPhysicalSources = null;
    /**
     * Unique ID generator.
     */
    private MFWPhysMDIDGenerator mIDGenerator;
    /**
     * Index property on metadata tree nodes.
     */
    private MFWInfoProperty mIndexProp = (MFWInfoProperty) MFWModel.getInstance().findInfoByGUID((short) 100);

    MFWPhysMDAdaptorConnection(MFWConnectionReuseInfo aReuseInfo, MFWPhysMDAdaptor anAdaptor) {
        super(aReuseInfo, anAdaptor);
        mDbgTrace.logStart();
        mDbgTrace.log("----------- Constructed physical metadata connection:  %d", hashCode());
        mDbgTrace.logEnd();
    }

    /**
     * @see com.norbevia.mfw4j.framework.MFWConnection#destroy
     */
    public void destroy() {
        // Fields are cleared before the base destroy, and the trace is nulled only after the final
        // log, so no call after destroy may log.
        mPhysicalSources = null;
        mIDGenerator = null;
        mIndexProp = null;
        super.destroy();
        mDbgTrace.logStart();
        mDbgTrace.log("----------- Destroyed physical metadata connection:  %d", hashCode());
        mDbgTrace.logEnd();
        mDbgTrace = null;
    }

    public MFWNodeObject getPhysicalSources() {
        return mPhysicalSources;
    }

    /**
     * Resolves physical metadata link query specifications that are nested through their
     * primary query specifications.
     * 
     * @param aQuerySpec Link query specification.
     * @return Normalized link query specification.
     */
    private MFWQuerySpec resolveLinkQuerySpec(MFWQuerySpec aQuerySpec) {
        // A physical metadata link may wrap the real query spec in up to two nested primary specs
        // with this same path; only when both levels match is the innermost primary spec used.
        final String sPhysMDLinkSpec = "/physicalSources/physicalSource";

        if (sPhysMDLinkSpec.equals(aQuerySpec.getXPathQuery())) {
            MFWQuerySpec resolvedQuerySpec = aQuerySpec.getPrimaryQuerySpec();

            if (resolvedQuerySpec != null && sPhysMDLinkSpec.equals(resolvedQuerySpec.getXPathQuery())) {
                MFWQuerySpec resolvedQuerySpec2 = resolvedQuerySpec.getPrimaryQuerySpec();
                if (resolvedQuerySpec2 != null) {
                    return resolvedQuerySpec2;
                }
            }
        }
        return aQuerySpec;
    }

    /**
     * @see com.norbevia.mfw4j.framework.MFWConnection#expand
     */
    protected void expand(MFWRequestContextUser aContext, MFWQuerySpec expandQuerySpec, MFWNodeObject objNode) {
        // Results from this connection are marked case sensitive before any lookup.
        super.setCaseSensitiveResult(true);
        mDbgTrace.logStart();
        mDbgTrace.log("+--------------------- Physical Metadata Query ---------------------");
        mDbgTrace.log("| Original Query:  %s", expandQuerySpec.getXPathQuery());
        MFWQuerySpec linkQuerySpec = resolveLinkQuerySpec(expandQuerySpec);
        mDbgTrace.log("| Resolved Query:  %s", linkQuerySpec.getXPathQuery());
        mDbgTrace.log("+-------------------------------------------------------------------");
        mDbgTrace.logEnd();

        MFWNodeObject expandedObject = null;

        try {
            short nTargetRID = linkQuerySpec.getCurrentStepPatternRID();

            // Only the physicalSources node expanding its physicalSource children is handled; any
            // other expansion leaves expandedObject null and still reaches the testcase dump.
            if (canExpand(objNode, nTargetRID)) {
                String sXPathQuery = linkQuerySpec.getXPathQuery();
                // Queries touching subroutines are never resolved here.
                if (!sXPathQuery.contains("/subroutine")) {
                    MFWPhysID objPhysID = MFWPhysID.parseXPath(sXPathQuery);
                    // First lookup the physical metadata in the index.
                    expandedObject = find(objPhysID, aContext);
                    if (expandedObject == null) {
                        // If the physical metadata is not found in the index, then attempt
                        // to load the physical metadata from the data source.
                        expandedObject = load(objPhysID, aContext);
                    }
                }
            }
        } catch (Throwable th) {
            // If creating the dump or logging fails, the original exception is rethrown instead of
            // the dump error, and checked throwables are wrapped in RuntimeException.
            try {
                if (mDbgTrace.isEnabled() || CheckBoolean.isTrue(MFWPhysMDAdaptor.capability_CreateTestcases(), false)) {
                    MFWDump dump = new MFWDump(this);
                    boolean bDumped = dump.createPhysicalMetadataDump(getLinkNodeParent(), expandQuerySpec, linkQuerySpec, expandedObject, th, aContext);

                    if (mDbgTrace.isEnabled()) {
                        mDbgTrace.logStart();
                        mDbgTrace.log("+========================== ERROR ===============================");
                        mDbgTrace.log("| An unhandled physical metadata exception occurred!");
                        mDbgTrace.log("| ");
                        mDbgTrace.log("| Query:                      %s", linkQuerySpec.getXPathQuery());
                        mDbgTrace.log("| Dump folder:                %s", dump.getDumpFolderName());
                        mDbgTrace.log("| Dump folder name is of the format CONNECTIONHASH_YYYYMMDD_HHMMSSMMM");
                        mDbgTrace.log("+----------------------------------------------------------------");
                        mDbgTrace.log("| Exception Message:          %s", th.getMessage());
                        mDbgTrace.log("| Dump created successfully:  %b", bDumped);
                        mDbgTrace.log("+================================================================");
                        mDbgTrace.logEnd();
                    }
                }
            } catch (Throwable th2) {
                if (th instanceof RuntimeException) {
                    throw (RuntimeException) th;
                } else {
                    throw new RuntimeException(th);
                }
            }

            if (th instanceof RuntimeException)
                throw (RuntimeException) th;
            else
                throw new RuntimeException(th);
        }
        // Runs only after a successful expansion; any failure while writing the testcase is
        // discarded so it never changes the result.
        try {
            if (CheckBoolean.isTrue(MFWPhysMDAdaptor.capability_CreateTestcases(), false)) {
                MFWDump dump = new MFWDump(this);
                boolean bDumped = dump.createPhysicalMetadataDump(getLinkNodeParent(), expandQuerySpec, linkQuerySpec, expandedObject, null, aContext);

                if (mDbgTrace.isEnabled()) {
                    mDbgTrace.logStart();
                    mDbgTrace.log("+-------------------------- TESTCASE ----------------------------");
                    mDbgTrace.log("| Creating testcases for all physical metadata queries.");
                    mDbgTrace.log("| ");
                    mDbgTrace.log("| Query:                      %s", linkQuerySpec.getXPathQuery());
                    mDbgTrace.log("| Dump folder:                %s", dump.getDumpFolderName());
                    mDbgTrace.log("| Dump folder name is of the format CONNECTIONHASH_YYYYMMDD_HHMMSSMMM");
                    mDbgTrace.log("+----------------------------------------------------------------");
                    mDbgTrace.log("| Dump created successfully:  %b", bDumped);
                    mDbgTrace.log("+----------------------------------------------------------------");
                    mDbgTrace.logEnd();
                }
            }
        } catch (Throwable th2) {
            // ignore errors that occur while generating testcase
	}
    }

    /**
     * Gets the physical metadata link node parent instance for this connection.
     * 
     * @return Link node parent metadata instance (or null if not defined).
     */
    private MFWNodeObject getLinkNodeParent() {
        // Assumes the reuse info was created by MFWPhysMDAdaptor.createReuseInfo; any other type
        // throws ClassCastException.
        MFWPhysMDAdaptorConnectionReuse reuseInfo = (MFWPhysMDAdaptorConnectionReuse) getReuseInfo();
        return reuseInfo.getLinkNodeParent();
    }

    /**
     * Determines if the metadata node can be expanded (that is loaded lazily).
     * 
     * @param objNode The metadata object instance.
     * @param ridChild The RID of a containment child.
     * @return Flag indicating if the node can be expanded (that is dynamically loaded from data source metadata)
     */
    private boolean canExpand(MFWNodeObject objNode, short ridChild) {
        boolean bCanExpand = false;

        short nameRID = objNode.getNameRID();
        if (nameRID == mPhysMDRes.RID_physicalSources && ridChild == mPhysMDRes.RID_physicalSource) {

            // 1 means the children are already fully expanded
            bCanExpand = objNode.getExpandStatus(ridChild) != 1;
        }
        return bCanExpand;
    }

    /**
     * Determines if the physical ID object instance represents object metadata that can be dynamically loaded.
     * 
     * @param physID Physical ID object instance.
     * @return Value indicating if the metadata instance can be expanded.
     */
    private boolean canExpand(MFWPhysID physID) {
        // Only object IDs that have a table name can be expanded.
        if (CheckString.exists(physID.getTable())) {
            return true;
        } else
            return false;
    }

    /**
     * Locates the static or dynamic object instance (if any) that corresponds to the specified physical metadata ID.
     * 
     * @param objPhysID Physical metadata ID object instance.
     * @param aContext MFW request user context instance.
     * @return Metadata object instance corresponding to the specified physical ID.
     */
    public MFWNodeObject find(MFWPhysID objPhysID, MFWRequestContextUser aContext) {
        // An invalid ID returns null before any index access, and the caller then falls through to
        // load.
        if (!objPhysID.isValidPhysID()) {
            return null;
        }
        // Static nodes live in the link node parent's cluster and take precedence over dynamic
        // nodes in this connection's own cluster.
        MFWNodeObject matchedTarget = getStaticObject(objPhysID.getID());
        if (matchedTarget == null) {
            matchedTarget = getDynamicObject(objPhysID.getID());
        }
        return matchedTarget;
    }

    /**
     * Attempts to dynamically load the specified physical object.
     * 
     * @param objPhysID Physical metadata ID object instance.
     * @param aContext MFW request user context instance.
     * @return Metadata object instance (if any) corresponding to that specified physical metadata ID.
     */
    public MFWNodeObject load(MFWPhysID objPhysID, MFWRequestContextUser aContext) {
        MFWException.ASSERT(CheckString.exists(objPhysID.getID()), "Invalid sPhysID value");
        // This is to avoid resolving macros when attempting to load physical metadata.
        if (MFWCrnIDHelper.isMacro(objPhysID.getCmDatasource()) || MFWCrnIDHelper.isMacro(objPhysID.getCatalog()) || MFWCrnIDHelper.isMacro(objPhysID.getSchema())) {
            return null;
        }

        MFWNodeObject loadedObject = null;
        if (canExpand(objPhysID)) {
            // Try to load physical metadata directly from the data source.
            MFWPhysMDLoaderDatabase dbLoader = new MFWPhysMDLoaderDatabase(aContext, this, mIDGenerator);
            loadedObject = dbLoader.load(objPhysID);
        }
        return loadedObject;
    }

    /**
     * @see com.norbevia.mfw4j.framework.MFWConnection#lookup
     */
    protected MFWNodeObject lookup(MFWRequestContextUser aContext, MFWInfoProperty indexProp, String sPhysID, MFWNodeObject rootNode, List<MFWNodeObject> ancestorsChain) {
        mDbgTrace.logStart();
        mDbgTrace.log("+-------------------- Physical Metadata Lookup ---------------------");
        mDbgTrace.log("| Physical Metadata ID:  %s", sPhysID);
        mDbgTrace.log("+-------------------------------------------------------------------");
        mDbgTrace.logEnd();

        MFWNodeObject lookedNode = null;

        try {
            MFWPhysID objPhysID = MFWPhysID.parsePhysID(sPhysID);
            // First lookup the physical metadata in the index.
            lookedNode = find(objPhysID, aContext);
            if (lookedNode == null) {
                // If the physical metadata is not found in the index, then attempt
                // to load the physical metadata from the data source.
                lookedNode = load(objPhysID, aContext);
            }
            // The ancestors chain is filled only when a node was found or loaded and the caller
            // supplied a list.
            if (lookedNode != null && ancestorsChain != null) {
                // add child node to ancestorChain
                MFWCrnIDAdvancedLookup.addToAncestorsChain(lookedNode, mPhysicalSources, ancestorsChain);
            }
        } catch (Throwable th) {
            // Same error path as expand: dump failures never hide the original exception.
            try {
                if (mDbgTrace.isEnabled() || CheckBoolean.isTrue(MFWPhysMDAdaptor.capability_CreateTestcases(), false)) {
                    MFWDump dump = new MFWDump(this);
                    boolean bDumped = dump.createPhysicalMetadataDump(getLinkNodeParent(), sPhysID, lookedNode, th, aContext);
                    if (mDbgTrace.isEnabled()) {
                        mDbgTrace.logStart();
                        mDbgTrace.log("+========================== ERROR ===============================");
                        mDbgTrace.log("| An unhandled physical metadata exception occurred!");
                        mDbgTrace.log("| ");
                        mDbgTrace.log("| Lookup:                     %s", sPhysID);
                        mDbgTrace.log("| Dump folder:                %s", dump.getDumpFolderName());
                        mDbgTrace.log("| Dump folder name is of the format CONNECTIONHASH_YYYYMMDD_HHMMSSMMM");
                        mDbgTrace.log("+----------------------------------------------------------------");
                        mDbgTrace.log("| Exception Message:          %s", th.getMessage());
                        mDbgTrace.log("| Dump created successfully:  %b", bDumped);
                        mDbgTrace.log("+================================================================");
                        mDbgTrace.logEnd();
                    }
                }
            } catch (Throwable th2) {
                if (th instanceof RuntimeException) {
                    throw (RuntimeException) th;
                } else {
                    throw new RuntimeException(th);
                }
            }

            if (th instanceof RuntimeException) {
                throw (RuntimeException) th;
            } else {
                throw new RuntimeException(th);
            }
        }
        // Testcase dumps run after every successful lookup, including ones that returned null, and
        // their errors are ignored.
        try {
            if (CheckBoolean.isTrue(MFWPhysMDAdaptor.capability_CreateTestcases(), false)) {
                MFWDump dump = new MFWDump(this);
                boolean bDumped = dump.createPhysicalMetadataDump(getLinkNodeParent(), sPhysID, lookedNode, null, aContext);

                if (mDbgTrace.isEnabled()) {
                    mDbgTrace.logStart();
                    mDbgTrace.log("+-------------------------- TESTCASE ----------------------------");
                    mDbgTrace.log("| Creating testcases for all physical metadata lookups.");
                    mDbgTrace.log("| ");
                    mDbgTrace.log("| Lookup:                     %s", sPhysID);
                    mDbgTrace.log("| Dump folder:                %s", dump.getDumpFolderName());
                    mDbgTrace.log("| Dump folder name is of the format CONNECTIONHASH_YYYYMMDD_HHMMSSMMM");
                    mDbgTrace.log("+----------------------------------------------------------------");
                    mDbgTrace.log("| Dump created successfully:  %b", bDumped);
                    mDbgTrace.log("+----------------------------------------------------------------");
                    mDbgTrace.logEnd();
                }
            }
        } catch (Throwable th2) {
            // ignore errors that occur while generating testcase
	}
        return lookedNode;
    }

    /**
     * Attempts to locate a static metadata instance in the index for the specified child
     * relative to another parent physical metadata instance in the index.
     * 
     * @param parentObject Parent metadata instance in the index relative to which the child object should be located
     * @param sChildName Name of the child object.
     * @return Static metadata instance in the index corresponding to the child (or null, if not found).
     */
    public MFWNodeObject getStaticObject(MFWNodeObject parentObject, String sChildName) {
        String sParentID = parentObject.getPropertyValue(mPhysMDRes.RID_ID);
        // The child ID is the parent's ID property extended by the child name, matching how IDs
        // are indexed.
        String sID = MFWCrnIDHelper.addEntryToID(sParentID, sChildName);
        return getStaticObject(sID);
    }

    /**
     * Attempts to locate a static physical metadata instance in the index.
     * 
     * @param sID ID that identifies the node object instance.
     * @return Static physical metadata instance in the index (or null, if not found).
     */
    protected MFWNodeObject getStaticObject(String sID) {
        MFWCluster aCluster = getLinkNodeParent().getCluster();
        MFWNodeObject lookedNode = aCluster.getIndexManager().lookup(mIndexProp, sID);
        return lookedNode;
    }

    /**
     * Attempts to locate a dynamic metadata instance in the index for the specified child
     * relative to another parent physical metadata instance in the index.
     * 
     * @param parentObject Parent metadata instance in the index relative to which the child object should be located
     * @param sChildName Name of the child object.
     * @return Dynamic metadata instance in the index corresponding to the child (or null, if not found).
     */
    public MFWNodeObject getDynamicObject(MFWNodeObject parentObject, String sChildName) {
        String sParentID = parentObject.getPropertyValue(mPhysMDRes.RID_ID);
        String sID = MFWCrnIDHelper.addEntryToID(sParentID, sChildName);
        return getDynamicObject(sID);
    }

    /**
     * Attempts to locate a dynamic physical metadata instance in the index.
     * 
     * @param sQueryPhysID ID that identifies the node object instance.
     * @return Dynamic physical metadata instance in the index (or null, if not found).
     */
    MFWNodeObject getDynamicObject(String sQueryPhysID) {
        MFWCluster aCluster = getCluster();
        MFWNodeObject lookedNode = aCluster.getIndexManager().lookup(mIndexProp, sQueryPhysID);
        return lookedNode;
    }

    /**
     * @param aContext MFW request context user.
     * @param aLinkNodeParent Link node parent of type physical sources.
     * @see com.norbevia.mfw4j.framework.MFWConnection#initialSetup
     */
    public void initialSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent) {
        // Setup requires a physicalSources link parent; anything else fails the assertion before
        // any state is created.
        MFWException.ASSERT(aLinkNodeParent != null && aLinkNodeParent.getNameRID() == mPhysMDRes.RID_physicalSources, "Expecting a link node parent of type physical sources");
        // The generator must exist before generate is called on the new physical sources node.
        mIDGenerator = new MFWPhysMDIDGenerator(getCluster().getIndexManager());
        // Create the physical sources object child to the root node.
        mPhysicalSources = getCluster().getRootNode().addExpandableObjectNode(mPhysMDRes.RID_physicalSources);
        // Add the ID properties to the physical sources object.
        mIDGenerator.generate(mPhysicalSources, null);
    }
}
