/*
 * Builds the result-set cache key for an MDX query run against a ROLAP cube. makeKey finds the
 * cube's reservation in the current ROLAP context. It then gathers the authorization key, the
 * member and data cache IDs, the MDX text, its parameters, the collation key and the increment ID
 * into a ROLAPResultSetCacheKey. Because the key's equality compares both cache IDs, results
 * produced under different cache IDs never match. The cube must be reserved before the call, or an
 * IllegalStateException is thrown.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.IMDXParameterValue;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.BaseExecutionEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.IResultSetCacheKeyMaker;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.MapCast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;

/**
 * Utility class to create keys in the result set cache for line items cached
 * as MDX results.
 */
public final class ROLAPResultSetCacheKeyMaker implements IResultSetCacheKeyMaker {

    /** {@inheritDoc} */
    public Object makeKey(ICube cube, MDXQuery mdxQuery, XDataContext dataContext) {

        ROLAPContext rolapCtx = ROLAPContext.get(
            (ExecutionEnvironment)dataContext.getEnvironment());
        
        ROLAPCube rolapCube = 
            ROLAPCubeManager.getInstance().getCube(cube.getName());
        // The reservation pins this query to specific member, data and security caches, and their
        // IDs become part of the key.
        ROLAPCubeReservation reservation = rolapCtx.getReservation(rolapCube);

        // Used when there is no security cache or it has no security manager, so all such queries
        // share this one value.
        String securityKey = "Security not enabled";        
        
        // Checked before any cache is read, since every later step dereferences the reservation.
        if (reservation == null) {
            throw new IllegalStateException(
                String.format("Cannot generate a result set cache key, ROLAP cube "
                              + "\"%s\" has not been reserved.", cube.getName()));
        }
        
        
        if (reservation.getSecurityCache() != null) {
            SecurityManagerInterface secMan =
                reservation.getSecurityCache().getSecurityManager();
            if (secMan != null) {
                securityKey = secMan.getAuthorizationKeyForCurrentUser();
            }
        }

        // Stays 0 when the reservation holds no data cache.
        int dataCacheId = 0;
        if (reservation.getDataCache() != null) {
            dataCacheId = reservation.getDataCache().getID();
        }
        // Insertion order does not matter, because ROLAPResultSetCacheKey compares parameter maps
        // through sorted copies. A repeated parameter name overwrites the earlier value.
        Map<String, String> mdxParameters = 
            MapCast.uncheckedCast(new Flat3Map());
        
        final List<IXQEQueryNode> originalMdxParams = mdxQuery.getMDXParameters();
        
        for (final IXQEQueryNode node : originalMdxParams) {
            if (node instanceof IMDXParameterValue) {
                final IMDXParameterValue param = (IMDXParameterValue)node;
                
                // The external values are reduced to their toString text, so the map holds only
                // strings and two keys match when that text matches.
                mdxParameters.put(param.getName(), param.getExternalValues().toString());
            } else {
                // Any other node type stops key creation instead of silently dropping the
                // parameter from the key.
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                              "Unexpected type for MDX parameter: " + node.getClass().toString());
            }
        }
        
        // Remains null when the environment is not a BaseExecutionEnvironment.
        String localCollationSequenceKey = null;
        IExecutionEnvironment executionEnvironment =
            dataContext.getEnvironment();
        if (executionEnvironment instanceof BaseExecutionEnvironment) {
            localCollationSequenceKey =
                ((BaseExecutionEnvironment)executionEnvironment).getLocalCollationSequenceKey();
        }
        
        // Results computed under different increment IDs get distinct keys.
        int incrementId =
            MultiRequestContext.getCurrentIncrementId(executionEnvironment,
                                                      rolapCube);
        
        // The member cache is read without a null check, so the reservation must hold one.
        ROLAPResultSetCacheKey key = 
            new ROLAPResultSetCacheKey(cube.getName(), securityKey,
                                       reservation.getMemberCache().getID(),
                                       dataCacheId, mdxQuery.getMDX(),
                                       mdxParameters,
                                       localCollationSequenceKey,
                                       incrementId); 

        return key;
    }

}
