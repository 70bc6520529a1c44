/*
 * Serves as the framework's entry point for physical metadata taken from Framework Modeled Models,
 * handing out connections and reuse info. Each override delegates to the connection or reuse class
 * in this package. createReuseInfo and reconstructReuseInfo produce the reuse info that connect
 * later receives.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMDFM;

import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;

//###################################################################################
/**
 * <p>
 * Rest adaptor implementation for accessing physical metadata as obtained from
 * Framework Modeled Models
 * </p>
 */
//###################################################################################
public final class MFWPhysMDFMAdaptor extends MFWAdaptor {
    // ***********************
    // *** Abstract Interface
    // ***********************

    /**
     * See {@link MFWAdaptor#connect(MFWConnectionReuseInfo, MFWRequestContextUser)}
     */
    public MFWConnection connect(
            MFWConnectionReuseInfo aReuseInfo,
            MFWRequestContextUser aContext) {
        // The request context is not forwarded here; the connection is built only from the reuse
        // info and this adaptor.
        return new MFWPhysMDFMConnection(aReuseInfo, this);
    }

    /**
     * See {@link MFWAdaptor#createReuseInfo(MFWRequestContextUser, MFWMetadataSource, MFWNodeObject)}
     */
    protected MFWConnectionReuseInfo createReuseInfo(
            MFWRequestContextUser aContext,
            MFWMetadataSource aMetadataSrc,
            MFWNodeObject aLinkParent) {
        // The reuse info splits the link parent's persistent cluster path. For example,
        // "a/b/T1.pmc" gives package "a/b" and timestamp "T1", and the persistent path becomes
        // "a/b/T1_Phys".
        return new MFWPhysMDFMConnectionReuse(aContext, aMetadataSrc, aLinkParent);
    }

    /**
     * See {@link MFWAdaptor#reconstructReuseInfo(MFWPersistentMetadataCluster, int)}
     */
    public MFWConnectionReuseInfo reconstructReuseInfo(MFWPersistentMetadataCluster aPMC, int aPosition) {
        // Uses the private no-argument constructor followed by load, so the constructor's path
        // assertions do not run.
        return MFWPhysMDFMConnectionReuse.reconstruct(aPMC, aPosition);
    }

    /**
     * See {@link MFWAdaptor#destroy()}
     */
    @Override
    protected void destroy() {
        // The adaptor holds no fields of its own, so only base cleanup runs.
        super.destroy();
    }

}
