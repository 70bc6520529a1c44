package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeAction;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;

/**
 * Security cache for a cube.  This cache contains the security manager used
 * to access the cube.
 * 
 * All methods in this class that setup or reset some information about the
 * cache (such as setting up the secuirty manager) must be implemented to
 * assert that the cache is not in the released state.  This will ensure that
 * any cache objects that reference this cache (such as the member information
 * caches) will not keep any objects alive when ejected from the cubelet
 * manager.
 * 
 * @see ROLAPCacheBase
 * @see ROLAPMemberCache
 * @see ROLAPDataCache
 */
public class ROLAPSecurityCache extends ROLAPCacheBase {
    
    // Stores the security manager used to access the cube for this cache.
    // Will be null if we are in the released state.
    private SecurityManagerInterface securityManager;
    
    /**
     * Constructor.  Creates the security cache for the given cube.
     *
     * @param cube the cube in which this security cache is used
     */
    public ROLAPSecurityCache(final ROLAPCube cube) {
        super(cube);

        ROLAPLog.log("ROLAPCubes.Management",
                     String.format("Security cache %d was created.",
                                   getID()));
    }
    
    /**
     * Initializes this cache based on the given action by creating a new
     * security manager.  When the cube action is REFRESH_SECURITY, a temporary
     * reservation of the current revisions of the cube's caches is added to
     * the context, and the missing leaves are reserved as well, for the
     * duration of the initialization.
     *
     * @param cubeAction the action requested for the cube
     * @param currentSecurityManager the current security manager that will be used
     *          if the cube action is REFRESH_SECURITY
     */
    public void initialize(final ROLAPCubeAction cubeAction,
                           final SecurityManagerInterface currentSecurityManager) {
        final ROLAPCube cube = getCube();
        
        // On a security refresh, the current member, data and security revisions are reserved, so
        // they are not released while the new manager is built.
        if (ROLAPCubeAction.REFRESH_SECURITY == cubeAction)
        {
            ExecutionEnvironment execEnv = 
                (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
            ROLAPContext context = ROLAPContext.get(execEnv);
            // The data and security revisions come from the current member cache revision, so all
            // three belong to one consistent set.
            ROLAPCubeReservation reservation =
                    new ROLAPCubeReservation(cube,
                                             cube.getMemberCacheManager().getCurrentRevision(),
                                             cube.getMemberCacheManager().getCurrentRevision().
                                                 getDataCacheManager().getCurrentRevision(),    
                                             cube.getMemberCacheManager().getCurrentRevision().getSecurityCacheManager().getCurrentRevision());        
            
            context.addReservation(reservation, execEnv);

            // Temporarily add a reservation for all cubes
            // that the new layer of this cube depends on.
            ArrayList<ROLAPCubeReservation> missingRes =
                new ArrayList<ROLAPCubeReservation>();
            // For virtual cubes, the source cubes this one depends on must be held while the
            // security manager is created.
            context.reserveMissingLeaves(cube,missingRes);
            try {
                // The current member cache is reported as released before the new security manager
                // is created.
                cube.onMemberCacheReleased(cube.getMemberCacheManager().getCurrentRevision().getID());
                // The normal initialize. Will perform initialization step.
                initializeSecurityCacheWithoutReservation(ROLAPCubeAction.REFRESH_SECURITY, 
                                                          currentSecurityManager,
                                                          cube);
            } finally {
                // Release copy of all missing leaves of cubes that this
                // (virtual) cube depends on.
                context.unreserveMissingLeaves(missingRes);
                // The reservations are removed in reverse order of adding them: missing leaves
                // first, then the cube's own reservation.
                context.removeReservation(reservation);
            }
        }
        else
        {
            // The normal initialize. Will perform initialization step.
            initializeSecurityCacheWithoutReservation(cubeAction, 
                                                      currentSecurityManager,
                                                      cube);
        }
    }

    // Creates the security manager for the cube without any of the
    // "missing leaves" reservation handling.
    public void initializeSecurityCacheWithoutReservation(
            final ROLAPCubeAction cubeAction,
            final SecurityManagerInterface currentSecurityManager,
            final ROLAPCube cube) {
        // The cube name is set on the context so the factory can see it; the returned flag removes
        // it only if this call added it.
        boolean needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());
        try {
            // Base cubes pass on the current manager, which a security refresh can reuse; virtual
            // cubes always get a new one.
            if (!cube.isVirtual()) {
                securityManager = ROLAPCubeManager.getInstance().getSecurityManagerFactory().create(cubeAction, (ROLAPBaseCube)cube, currentSecurityManager);
            }
            else {
                securityManager = ROLAPCubeManager.getInstance().getSecurityManagerFactory().create(cubeAction, (ROLAPVirtualCube)cube);
            }
        } finally {
            // Restore any information put on the library context by this method.
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }
    }
     
    /**
     * Returns the retrieved security manager associated with this cache setup.
     * 
     * @return the security manager.
     */
    public SecurityManagerInterface getSecurityManager() {
        // After release the manager is null; assertValid guards reads made at that point.
        assertValid();
        return securityManager;
    }

    /** {@inheritDoc} */
    public void release() {
        // To ensure that we don't keep any memory alive, the security manager
        // is set to null when released.
        securityManager = null;
    }
}
