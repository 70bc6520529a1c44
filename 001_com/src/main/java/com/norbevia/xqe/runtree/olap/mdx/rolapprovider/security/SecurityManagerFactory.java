/*
 * Builds the security manager for a cube when it starts or when its member cache or security is
 * refreshed, and returns null for any other action. For a regular cube, a start or a missing
 * current manager builds the manager from the loaded model's security views. A refresh reloads the
 * schema and compares it with the current one: if they are equal, the views are taken from the
 * reloaded schema; otherwise a copy of the current manager is made and a warning is logged. For a
 * virtual cube, the manager is built while its source cubes are reserved.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeAction;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeNameWrapper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaView;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

import java.util.Map;

public class SecurityManagerFactory
{
    public SecurityManagerInterface create(ROLAPCubeAction cubeAction, ROLAPBaseCube cube,
            SecurityManagerInterface currentSecurityManager)
    {
        // Only START, REFRESH_MEMBER_CACHE and REFRESH_SECURITY continue past this check.
        if (ROLAPCubeAction.START != cubeAction && ROLAPCubeAction.REFRESH_MEMBER_CACHE != cubeAction
                && ROLAPCubeAction.REFRESH_SECURITY != cubeAction)
        {
            return null;
        }

        SecManager secMgr = null;

        // INITIALIZATION CASE: trigger is "START" or there is no current security manager
        if (ROLAPCubeAction.START == cubeAction || currentSecurityManager == null)
        {
            // Security views come from the cube model that is already loaded.
            Map<String, ROLAPMetaView> securityViews = SecViewDefinitionsFactory.getFromLoadedCubeModel(cube);
            secMgr = new SecManager(cube, securityViews);
        }
        // REFRESH CASE: security manager already exists
        else if (ROLAPCubeAction.REFRESH_MEMBER_CACHE == cubeAction || ROLAPCubeAction.REFRESH_SECURITY == cubeAction)
        {
            // New security views are applied only if the reloaded cube model is unchanged; otherwise only the
            // security user mappings are refreshed.

            ROLAPMetaMdSchema schemaOriginal = null;
            ROLAPMetaMdSchema schemaReload = null;

            try
            {
                // Both the current schema and a newly loaded one are fetched so they can be
                // compared below; any Throwable, including errors, is rethrown as a cube init
                // failure that names the cube.
                schemaOriginal = cube.getSchema();
                schemaReload = cube.loadSchema();
            }
            catch (Throwable th)
            {
                // If there is a problem reading and processing the metadata, throw an exception
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeInitFailed, th, new ROLAPCubeNameWrapper(cube
                        .getName()));
            }

            // When the two models match, the manager is rebuilt from the security views in the
            // reloaded schema.
            if (ROLAPMetaCube.nodesEqual(schemaOriginal, schemaReload))
            {
                // no difference, use the new security views
                Map<String, ROLAPMetaView> refreshedSecurityViews = SecViewDefinitionsFactory
                        .getSecurityViewFromRefreshedSchema(schemaReload, cube);
                secMgr = new SecManager(cube, refreshedSecurityViews);
            }
            else
            {
                // The current manager is cast to SecManager, so a manager of another class here
                // ends in a ClassCastException. The flag passed is false for REFRESH_SECURITY and
                // true for REFRESH_MEMBER_CACHE.
                if (ROLAPCubeAction.REFRESH_SECURITY == cubeAction)
                {
                    secMgr = new SecManager((SecManager) currentSecurityManager, false);
                }
                else
                {
                    secMgr = new SecManager((SecManager) currentSecurityManager, true);
                }

                // The cube records a message and a warning is logged, so callers can see that only
                // user mappings were refreshed.
                cube.getMessages().addMessage(XQEMessageKeys.RLU_SecurityRefreshOnlyUserMapping);
                ROLAPLog.logWarn("ROLAPCubes.Security",
                        "Security views and rules have not been refreshed since the cube model has been significantly changed; therefore only security user mappings have been refreshed");
            }
        }

        // Every action that passes the first check reaches one of the two branches, so secMgr has
        // been assigned here.
        return secMgr;
    }

    public SecurityManagerInterface create(ROLAPCubeAction cubeAction, ROLAPVirtualCube cube)
    {
        if (ROLAPCubeAction.START != cubeAction && ROLAPCubeAction.REFRESH_MEMBER_CACHE != cubeAction
                && ROLAPCubeAction.REFRESH_SECURITY != cubeAction)
        {
            return null;
        }

        SecurityManagerInterface secMgr = null;

        ROLAPCube[] sourceCubes = cube.getSourceCubes();

        // Source cubes stay reserved while the virtual manager is built and are released in the
        // finally block, even when construction throws.
        ROLAPCubeReservation[] res = ROLAPVirtualCube.reserveSourceCubes(sourceCubes);
        try
        {
            secMgr = new ROLAPVirtualSecurityManager(cube, sourceCubes);
        }
        finally
        {
            ROLAPVirtualCube.unreserveSourceCubes(res);
        }

        return secMgr;
    }
}
