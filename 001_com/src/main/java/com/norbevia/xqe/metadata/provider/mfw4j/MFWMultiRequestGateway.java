/*
 * Gives callers one metadata gateway object that stays usable across several execution
 * environments, while the real MFWGateway behind it is kept separately for each environment.
 * getGatewayImpl looks up the implementation for the environment taken from
 * ExecutionEnvironmentContext. When there is none, it opens one from the stored Parameters,
 * metadata source and gateway id, then registers an adapter so the environment closes it on
 * release. The public operations delegate to that implementation and wrap each returned
 * MFWNodeHandle through createMultiRequestHandle, whose map keyed by MFWNodeKey returns the same
 * MFWMultiRequestHandle for a node already seen. The constructor seeds the implementation for the
 * environment it is given, so calls made there reuse theGatewayImpl instead of opening another.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWGatewayReuseIndicator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKey;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemfw4j.MFWUsageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class MFWMultiRequestGateway
{
    /**
     * Strongly-typed parameters for opening Norbevia connections.
     * 
     */
    public static final class Parameters
    {
        /**
         * The four fields hold the settings copied into each MFWRequestContext that getGatewayImpl
         * builds when it opens a gateway for an execution environment that has none yet.
         */
        private String productLocale;
        
        private String contentLocale;
        
        private String userPassport;
        
        private boolean advancedIDResolution;
        
        /**
         * Copies the two locales, the passport and the advanced ID resolution flag out of an
         * existing request context, so later gateways open with the same settings; the connection
         * spec, envelope and usage indicator are not copied but are set per environment in
         * getGatewayImpl.
         */
        public static Parameters fromRequestContext(MFWRequestContext requestContext)
        {
            Parameters params = new Parameters();
            params.setProductLocale(requestContext.getProductLocale());
            params.setContentLocale(requestContext.getContentLocale());
            params.setUserPassport(requestContext.getUserPassport());
            params.setAdvancedIDResolution(requestContext.getAdvancedIDResolution());
            return params;
        }
        
        public String getProductLocale()
        {
            return productLocale;
        }

        public void setProductLocale(String theProductLocale)
        {
            this.productLocale = theProductLocale;
        }

        public String getContentLocale()
        {
            return contentLocale;
        }

        public void setContentLocale(String theContentLocale)
        {
            this.contentLocale = theContentLocale;
        }

        public String getUserPassport()
        {
            return userPassport;
        }

        public void setUserPassport(String theUserPassport)
        {
            this.userPassport = theUserPassport;
        }

        public boolean getAdvancedIDResolution()
        {
            return advancedIDResolution;
        }

        public void setAdvancedIDResolution(boolean useAdvancedIDResolution)
        {
            this.advancedIDResolution = useAdvancedIDResolution;
        }
    }
    
    /**
     * Passed as the gateway id to MFWGateway.open and returned by getID.
     */
    private final String gatewayId;
    
    /**
     * Used with parameters in each MFWGateway.open call, so every per-environment implementation
     * reads the same metadata source.
     */
    private final MFWMetadataSource metadataSource;
    
    private final Parameters parameters;
    
    /**
     * Every argument except theGatewayId must be non-null, or a NullPointerException naming it is
     * thrown before any field is set.
     */
    public MFWMultiRequestGateway(
        ExecutionEnvironment theExecEnv,
        String theGatewayId,
        MFWMetadataSource theMetadataSource,
        Parameters theParameters,
        MFWGateway theGatewayImpl)
    {
        if (null == theExecEnv)
        {
            throw new NullPointerException("theExecEnv was null");
        }
        if (null == theMetadataSource)
        {
            throw new NullPointerException("theMetadataSource was null");
        }
        if (null == theParameters)
        {
            throw new NullPointerException("theParameters was null");
        }
        if (null == theGatewayImpl)
        {
            throw new NullPointerException("theGatewayImpl was null");
        }
        
        this.gatewayId = theGatewayId;
        this.metadataSource = theMetadataSource;
        this.parameters = theParameters;
        
        // Pre-set the gateway implementation reference for the current execution 
        // environment.
        this.gatewayImplRef.set(theExecEnv, theGatewayImpl);
        // The adapter lets theExecEnv close theGatewayImpl when it releases its resources; close
        // on this wrapper does nothing, so the gateway is closed only through the adapter's
        // release.
        theExecEnv.registerResource(new MFWGatewayContextableAdapter(theGatewayImpl));
    }
    
    /**
     * Returns the MFWGateway for the current execution environment, opening and registering one on
     * first use there. Whether reused or new, its context is then pointed at the current
     * environment, that environment's request envelope and a fresh usage indicator, because a
     * reused gateway may still hold those of an earlier execution.
     */
    public MFWGateway getGatewayImpl()
    {
        ExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        // See if we already have the gateway impl for the current execution environment
        MFWGateway impl = gatewayImplRef.get(execEnv);
        if (null == impl)
        {
            // A new request context is built from the stored parameters, so every gateway opened
            // here carries the same locales, passport and ID resolution setting.
            MFWRequestContext newReqCtx = MFWRequestContext.create(
                this.parameters.getProductLocale(),
                this.parameters.getContentLocale(),
                this.parameters.getUserPassport());
            newReqCtx.setAdvancedIDResolution(this.parameters.getAdvancedIDResolution());
            newReqCtx.setBiBusEnvelope(reqEnv.getRequestEnvelope());
            newReqCtx.setXQEUsageIndicatorService(new MFWUsageIndicator());
            // Pass in any connection information as appropriate
            if (null != execEnv.getConnectionElement())
            {
                // The connection element is cloned so that the request context holds its own copy,
                // and later changes to the environment's element or to the context's spec do not
                // reach each other.
                Element connectionSpec = (Element)execEnv.getConnectionElement().clone();
                newReqCtx.setConnectionSpec(connectionSpec);
            }
            // Storing the new implementation in gatewayImplRef and registering its adapter right
            // after opening means later calls in this environment reuse it, and releasing the
            // environment closes it.
            impl = MFWGateway.open(this.gatewayId, newReqCtx, this.metadataSource);
            // Register an adapter for the new gateway 
            execEnv.registerResource(new MFWGatewayContextableAdapter(impl));
            gatewayImplRef.set(execEnv, impl);
        }
        
        // Update the execution environment (may change between executions) and
        // the request envelope (same).
        impl.getContext().setXQEExecutionEnvironment(execEnv);
        impl.getContext().setBiBusEnvelope(reqEnv.getRequestEnvelope());
        impl.getContext().setXQEUsageIndicatorService(new MFWUsageIndicator());
        
        return impl;
    }

    /**
     * Wraps an MFWGateway as an IContextable so that an execution environment which registered it
     * closes the gateway through release.
     */
    private static final class MFWGatewayContextableAdapter implements IContextable
    {
        private final MFWGateway gateway;
        
        private MFWGatewayContextableAdapter(MFWGateway theGateway)
        {
            this.gateway = theGateway;
        }
        
        @Override
        public void release()
        {
            gateway.close();
        }

        @Override
        public boolean isSessionScope()
        {
            return true;
        }
    }
    
    /**
     * Returns the cached wrapper for the node when one exists, or else builds and caches a new
     * one. The key comes from the current gateway's getNodeKey, so two different MFWNodeHandle
     * objects that map to the same key share one MFWMultiRequestHandle. A null nodeHandle throws
     * NullPointerException, which also stops createMultiRequestHandles when any element of the
     * returned array is null.
     */
    MFWMultiRequestHandle createMultiRequestHandle(MFWNodeHandle nodeHandle)
    {
        if (null == nodeHandle)
        {
            throw new NullPointerException("nodeHandle was null");
        }
        
        Map<MFWNodeKey, MFWMultiRequestHandle> multiReqHandleCache =
            getOrCreateMultiRequestHandleCache();
        MFWNodeKey nodeKey = this.getGatewayImpl().getNodeKey(nodeHandle);
        MFWMultiRequestHandle multiReqHandle = multiReqHandleCache.get(nodeKey);
        if (null == multiReqHandle)
        {
            // The new wrapper gets the node handle but no key; its own nodeKey stays null until
            // persist is called, even though the cache key was already computed here.
            multiReqHandle = new MFWMultiRequestHandle(this, nodeHandle);
            multiReqHandleCache.put(nodeKey, multiReqHandle);
        }
        
        return multiReqHandle;
    }
    
    /**
     * Builds an array of the same length in which element i wraps handles[i]; an empty input gives
     * an empty array.
     */
    MFWMultiRequestHandle[] createMultiRequestHandles(MFWNodeHandle[] handles)
    {
        if (null == handles)
        {
            throw new NullPointerException("handles was null");
        }
        
        MFWMultiRequestHandle[] result = new MFWMultiRequestHandle[handles.length];
        for ( int i = 0; i < handles.length; i++)
        {
            // Leverage the cache in createMultiRequestHandle.
            result[i] = createMultiRequestHandle(handles[i]);
        }
        return result;
    }
    
    /**
     * Holds the map used by createMultiRequestHandle; it is read and set without passing an
     * environment, unlike gatewayImplRef, which is always given the environment explicitly.
     */
    private final MultiRequestReference<Map<MFWNodeKey, MFWMultiRequestHandle>> multiReqHandleCacheRef = 
        new MultiRequestReference<Map<MFWNodeKey, MFWMultiRequestHandle>>();
    
    /**
     * Creates an empty HashMap on first use and stores it back, so later calls through the same
     * reference get the same map.
     */
    private Map<MFWNodeKey, MFWMultiRequestHandle> getOrCreateMultiRequestHandleCache()
    {
        Map<MFWNodeKey, MFWMultiRequestHandle> multiRequestHandleCache;
        multiRequestHandleCache = multiReqHandleCacheRef.get();
        if (null == multiRequestHandleCache)
        {
            multiRequestHandleCache = new HashMap<MFWNodeKey, MFWMultiRequestHandle>();
            multiReqHandleCacheRef.set(multiRequestHandleCache);
        }
        return multiRequestHandleCache;
    }
    
    /**
     * Holds one MFWGateway per execution environment and is written only by the constructor and
     * getGatewayImpl.
     */
    private final MultiRequestReference<MFWGateway> gatewayImplRef = 
        new MultiRequestReference<MFWGateway>();
    
    /*
     * MFWGateway operations, delegated to the gateway implementation of the
     * current execution environment.
     */

    public void close()
    {
        // The per-environment gateways are closed by their registered adapters, not here.
        ; // Nothing to do.
    }

    /**
     * Each delegate calls getGatewayImpl when it runs, so it works in whichever execution
     * environment is current. It converts the argument through getNodeHandle, which may look the
     * node up again from a persisted key.
     */
    public MFWMultiRequestHandle[] findChildObjects(MFWMultiRequestHandle parentHandle, short classType,
        short propertyType, String name)
    {
        MFWNodeHandle[] result = this.getGatewayImpl().findChildObjects(parentHandle.getNodeHandle(), classType, propertyType,
            name);
        return createMultiRequestHandles(result);
    }

    public MFWMultiRequestHandle[] getAllObjectChildren(MFWMultiRequestHandle parentHandle)
    {
        MFWNodeHandle[] result = this.getGatewayImpl().getAllObjectChildren(parentHandle.getNodeHandle());
        return createMultiRequestHandles(result);
    }

    public MFWMetadataSource getAssociatedMetadataSource(MFWMultiRequestHandle handle)
    {
        return this.getGatewayImpl().getAssociatedMetadataSource(handle.getNodeHandle());
    }

    public boolean getBooleanPropertyValue(MFWMultiRequestHandle handle)
    {
        return this.getGatewayImpl().getBooleanPropertyValue(handle.getNodeHandle());
    }

    public int getEnumPropertyValue(MFWMultiRequestHandle handle)
    {
        return this.getGatewayImpl().getEnumPropertyValue(handle.getNodeHandle());
    }

    public String getID()
    {
        return gatewayId;
    }

    public boolean getObjectBooleanPropertyValue(MFWMultiRequestHandle handle, short propertyID)
    {
        return this.getGatewayImpl().getObjectBooleanPropertyValue(handle.getNodeHandle(), propertyID);
    }

    public MFWMultiRequestHandle[] getObjectChildren(MFWMultiRequestHandle parentHandle, short classType)
    {
        MFWNodeHandle[] result = this.getGatewayImpl().getObjectChildren(parentHandle.getNodeHandle(), classType);
        return createMultiRequestHandles(result);
    }

    public int getObjectEnumPropertyValue(MFWMultiRequestHandle handle, short propertyID)
    {
        return this.getGatewayImpl().getObjectEnumPropertyValue(handle.getNodeHandle(), propertyID);
    }

    public String getObjectPropertyValue(MFWMultiRequestHandle handle, short propertyID)
    {
        return this.getGatewayImpl().getObjectPropertyValue(handle.getNodeHandle(), propertyID);
    }

    public MFWMultiRequestHandle getObjectReferencePropertyValue(
        MFWMultiRequestHandle handle, 
        short propertyID)
    {
        MFWNodeHandle result = this.getGatewayImpl().getObjectReferencePropertyValue(
            handle.getNodeHandle(), propertyID);
        return createMultiRequestHandle(result);
    }

    public String getPropertyValue(MFWMultiRequestHandle handle)
    {
        return this.getGatewayImpl().getPropertyValue(handle.getNodeHandle());
    }

    public MFWMultiRequestHandle getReferencePropertyValue(MFWMultiRequestHandle handle)
    {
        MFWNodeHandle result = this.getGatewayImpl().getReferencePropertyValue(handle.getNodeHandle());
        return createMultiRequestHandle(result);
    }

    public MFWMultiRequestHandle[] query(MFWQuerySpec querySpec)
    {
        MFWNodeHandle[] result = this.getGatewayImpl().query(querySpec);
        return createMultiRequestHandles(result);
    }

    public MFWMultiRequestHandle[] queryObject(MFWMultiRequestHandle handle, MFWQuerySpec querySpec)
    {
        MFWNodeHandle[] result = this.getGatewayImpl().queryObject(handle.getNodeHandle(), querySpec);
        return createMultiRequestHandles(result);
    }

    public MFWMultiRequestHandle[] resolveCrnID(String crnID)
    {
        MFWNodeHandle[] result = this.getGatewayImpl().resolveCrnID(crnID);
        return createMultiRequestHandles(result);
    }

    /**
     * Resolves the id and, when the last node of the result is named "shortcut", reads its
     * RID_refobj property and resolves that value instead. For example, a result of three handles
     * ending in a shortcut node is replaced as a whole by the resolution of the referenced
     * object's id. Only one shortcut level is followed; a target that is itself a shortcut is
     * returned as it is.
     */
    public MFWMultiRequestHandle[] resolveCrnIDandUnwindShortcut(String crnID)
    {
        MFWNodeHandle[] result = this.getGatewayImpl().resolveCrnID(crnID);
        if(result.length > 0)
        {
            MFWNodeHandle targetNodeHandle = result[result.length - 1];
            if(targetNodeHandle.getName().equals("shortcut"))
            {
                String refObjStr = this.getGatewayImpl().getObjectPropertyValue(targetNodeHandle,
                    MFWModelRes.getInstance().RID_refobj);
                result = this.getGatewayImpl().resolveCrnID(refObjStr);
            }
        }

        return createMultiRequestHandles(result);
    }
    
    /**
     * Persists the handle first so that it has a key, then returns the key stored on the handle
     * rather than asking the gateway again.
     */
    public MFWNodeKey getNodeKey(MFWMultiRequestHandle handle)
    {
        handle.persist();
        return handle.getNodeKey();
    }
    
    public MFWMultiRequestHandle getNodeByKey(MFWNodeKey nodeKey)
    {
        MFWNodeHandle nodeHandle = this.getGatewayImpl().getNodeByKey(nodeKey);
        return createMultiRequestHandle(nodeHandle);
    }

    public MFWGatewayReuseIndicator getReuseIndicator()
    {
        return this.getGatewayImpl().getReuseIndicator();
    }
    
    public MFWMultiRequestHandle[] lookupObjectsByType(short classType)
    {
        MFWNodeHandle[] handles = this.getGatewayImpl().lookupObjectsByType(classType);
        
        return createMultiRequestHandles(handles);
    }
    
    /**
     * Returns null rather than an empty array when the gateway gives no handles, whereas the other
     * array-returning delegates return an empty array for an empty result.
     */
    public MFWMultiRequestHandle[] getLowestLevelsInScope(
            MFWMultiRequestHandle measureItem,
            MFWMultiRequestHandle measureDim,
            MFWMultiRequestHandle regularDim)
    {
        MFWNodeHandle[] handles = this.getGatewayImpl().getLowestLevelsInScope(
            measureItem.getNodeHandle(),
            measureDim.getNodeHandle(),
            regularDim.getNodeHandle());
        
        if ((handles == null) || (handles.length == 0))
        {
            return null;
        }
        return createMultiRequestHandles(handles);
    }
    
    @Override
    public String toString()
    {
        // Describes the gateway by its per-environment reference, not by the gateway id.
        return gatewayImplRef.toString();
    }
}
