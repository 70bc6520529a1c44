/*
 * Wraps an MFWGateway so it can serve metadata calls from several execution environments, each of
 * which gets its own gateway implementation stored in a MultiRequestReference. The implementation
 * is passed in for the creating environment and reopened from the saved Parameters for any other
 * environment. Every metadata operation first calls getGatewayImpl. It then passes the node handle
 * unwrapped from the MFWMultiRequestHandle to the underlying gateway and wraps any returned
 * MFWNodeHandles through createMultiRequestHandle(s). Non-property handles are deduplicated
 * through a map keyed by MFWNodeKey. Each opened gateway is registered with its environment as a
 * resource whose release closes it.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWGatewayReuseIndicator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKey;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IMultiRequestGateway;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * Implementation of {@link IMultiRequestGateway} based on an underlying
 * {@link MFWGateway}.
 */
class MFWMultiRequestGateway implements IMultiRequestGateway
{

    /**
     * Execution environment agnostic gateway parameters.
     */
    public static final class Parameters
    {

        /**
         * Copies both locales, the user passport and the advanced ID resolution flag, so that
         * getGatewayImpl can later build an equivalent MFWRequestContext for an environment that
         * has no gateway yet.
         */
        public static Parameters fromRequestContext(final MFWRequestContext requestContext)
        {
            final Parameters params = new Parameters();
            params.setProductLocale(requestContext.getProductLocale());
            params.setContentLocale(requestContext.getContentLocale());
            params.setUserPassport(requestContext.getUserPassport());
            params.setAdvancedIDResolution(requestContext.getAdvancedIDResolution());
            return params;
        }

        /**
         * Plain mutable values; they are read back only in getGatewayImpl, when a new request
         * context has to be created.
         */
        private String productLocale;
        private String contentLocale;
        private String userPassport;
        private boolean advancedIDResolution;

        /**
         * Package-private, so code outside this package can only obtain instances through
         * fromRequestContext.
         */
        Parameters()
        {
        }

        public String getProductLocale()
        {
            return this.productLocale;
        }

        public void setProductLocale(final String theProductLocale)
        {
            this.productLocale = theProductLocale;
        }

        public String getContentLocale()
        {
            return this.contentLocale;
        }

        public void setContentLocale(final String theContentLocale)
        {
            this.contentLocale = theContentLocale;
        }

        public String getUserPassport()
        {
            return this.userPassport;
        }

        public void setUserPassport(final String theUserPassport)
        {
            this.userPassport = theUserPassport;
        }

        public boolean getAdvancedIDResolution()
        {
            return this.advancedIDResolution;
        }

        public void setAdvancedIDResolution(final boolean useAdvancedIDResolution)
        {
            this.advancedIDResolution = useAdvancedIDResolution;
        }

    }

    /**
     * Passed to MFWGateway.open on every reopen and returned by getID; the constructor does not
     * check it for null.
     */
    private final String gatewayId;
    private final MFWMetadataSource metadataSource;
    private final Parameters parameters;
    /**
     * Handle cache keyed by node key, touched only through getOrCreateMultiRequestHandleCache and
     * using the no-argument get/set of MultiRequestReference, unlike gatewayImplRef.
     */
    private final MultiRequestReference<Map<MFWNodeKey, MFWMultiRequestHandle>> multiReqHandleCacheRef = new MultiRequestReference<Map<MFWNodeKey, MFWMultiRequestHandle>>();

    /**
     * Gateway implementation per execution environment: the constructor seeds it for the creating
     * environment, and getGatewayImpl fills it for any environment that has none.
     */
    private final MultiRequestReference<MFWGateway> gatewayImplRef = new MultiRequestReference<MFWGateway>();

    /**
     * Create an MRE-aware gateway wrapper over the specified
     * {@link MFWGateway}.
     *
     * @param theExecEnv reference to the current {@link ExecutionEnvironment}.
     * @param theGatewayId value to be provided by {@link #getID()}
     * @param theMetadataSource value to be provided by
     *            {@link #getAssociatedMetadataSource(MFWMultiRequestHandle)}.
     * @param theParameters parameters that the gateway was opened with. If the
     *            gateway implementation needs to be re-instantiated, these
     *            parameters will be used.
     * @param theGatewayImpl underlying gateway implementation against which
     *            subsequent operations will be delegated.
     *
     * @throws NullPointerException
     *             if the execution environment, metadata source, parameters
     *             or gateway implementation is null.
     */
    MFWMultiRequestGateway(final ExecutionEnvironment theExecEnv, final String theGatewayId, final MFWMetadataSource theMetadataSource, final Parameters theParameters, final MFWGateway theGatewayImpl)
    {

        // Four arguments are checked, but not the gateway id.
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

        // Stores the given implementation for the creating environment, then registers an adapter
        // so that the environment's resource release closes this gateway.
        this.gatewayImplRef.set(theExecEnv, theGatewayImpl);
        theExecEnv.registerResource(new MFWGatewayContextableAdapter(theGatewayImpl));
    }

    /**
     * Resolves the environment from ExecutionEnvironmentContext rather than taking it as a
     * parameter. On every call, even for an existing gateway, it reapplies that environment, the
     * request's context header, a new usage indicator and the connection element to the gateway's
     * context before returning it.
     */
    @Override
    public MFWGateway getGatewayImpl()
    {
        // recreate MFW gateway implementation if the current execution
        // environment has no instance yet
        final ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        final RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        MFWGateway impl = this.gatewayImplRef.get(execEnv);
        if (null == impl)
        {
            // Rebuilds a context from the saved Parameters; create takes only three values, so
            // advanced ID resolution has to be applied separately on the next line.
            final MFWRequestContext newReqCtx = MFWRequestContext.create(this.parameters.getProductLocale(), this.parameters.getContentLocale(), this.parameters.getUserPassport());
            newReqCtx.setAdvancedIDResolution(this.parameters.getAdvancedIDResolution());

            reqEnv.setUpMFWContextHeader(newReqCtx);

            newReqCtx.setXQEUsageIndicatorService(new MFWUsageIndicator());
            // The connection element is cloned into the new context only when the environment has
            // one; otherwise no connection spec is set here.
            if (null != execEnv.getConnectionElement())
            {
                final Element connectionSpec = (Element) execEnv.getConnectionElement().clone();
                newReqCtx.setConnectionSpec(connectionSpec);
            }
            newReqCtx.setXQEExecutionEnvironment(execEnv);

            // The newly opened gateway is registered for release before it is stored, so every
            // gateway opened here is closed with the environment that caused it to be opened.
            impl = MFWGateway.open(this.gatewayId, newReqCtx, this.metadataSource);
            execEnv.registerResource(new MFWGatewayContextableAdapter(impl));
            this.gatewayImplRef.set(execEnv, impl);
        }

        // make sure context is setup
        impl.getContext().setXQEExecutionEnvironment(execEnv);
        reqEnv.setUpMFWContextHeader(impl.getContext());
        impl.getContext().setXQEUsageIndicatorService(new MFWUsageIndicator());
        // Set unconditionally, so a null connection element is also written to the context.
        impl.getContext().setConnectionSpec(execEnv.getConnectionElement());

        return impl;
    }

    /**
     * Expose underlying <code>MFWNodeHandle</code> as an
     * {@link MFWMultiRequestHandle}.
     *
     * @param nodeHandle <code>MFWNodeHandle</code> to expose.
     *
     * @throws NullPointerException if <code>nodeHandle</code> is null
     *
     * @return Unique <code>MFWMultiRequestHandle</code> for the specified
     *         <code>MFWNodeHandle</code> within this gateway instance.
     */
    MFWMultiRequestHandle createMultiRequestHandle(final MFWNodeHandle nodeHandle)
    {
        // The single-handle delegating methods pass the underlying gateway's result straight in,
        // so a null node returned there surfaces as this NullPointerException.
        if (null == nodeHandle)
        {
            throw new NullPointerException("nodeHandle was null");
        }
        // Property handles are never cached: each call wraps the node in a new instance. Object
        // nodes get one instance per node key, so two queries returning the same node yield the
        // same MFWMultiRequestHandle.
        if (nodeHandle.isProperty())
        {
            return new MFWMultiRequestHandle(this, nodeHandle);

        }
        else
        {
            final Map<MFWNodeKey, MFWMultiRequestHandle> multiReqHandleCache = getOrCreateMultiRequestHandleCache();
            // expose a unique MFWMultiRequestHandle instance for a given
            // MFWNodeKey.
            final MFWNodeKey nodeKey = getGatewayImpl().getNodeKey(nodeHandle);
            // The key is computed through getGatewayImpl, so the lookup uses the gateway of the
            // current environment.
            MFWMultiRequestHandle multiReqHandle = multiReqHandleCache.get(nodeKey);
            if (null == multiReqHandle)
            {
                // The cached wrapper keeps the node handle from this first lookup; later hits with
                // the same key return it unchanged.
                multiReqHandle = new MFWMultiRequestHandle(this, nodeHandle);
                multiReqHandleCache.put(nodeKey, multiReqHandle);
            }
            return multiReqHandle;
        }
    }

    /**
     * Expose underlying <code>MFWNodeHandle</code> as an appropriate number
     * of {@link MFWMultiRequestHandle}s.
     *
     * @param handles <code>MFWNodeHandle</code>s to expose.
     *
     * @throws NullPointerException if <code>handles</code> is or contains a null value
     *
     * @return Unique <code>MFWMultiRequestHandle</code>s for the specified
     *         <code>MFWNodeHandle</code>s within this gateway instance.
     */
    MFWMultiRequestHandle[] createMultiRequestHandles(final MFWNodeHandle[] handles)
    {
        if (null == handles)
        {
            throw new NullPointerException("handles was null");
        }

        // The result has the same length and order as the input; an empty array gives an empty
        // array, and a null element throws from createMultiRequestHandle.
        final MFWMultiRequestHandle[] result = new MFWMultiRequestHandle[handles.length];

        for (int i = 0; i < handles.length; i++)
        {
            result[i] = this.createMultiRequestHandle(handles[i]);
        }

        return result;
    }

    /**
     * Get the handle cache specific to this session/transaction, creating it if
     * necessary.
     *
     * This method should only be called from
     * {@link #createMultiRequestHandle(MFWNodeHandle)}, since there is a
     * strong expectation that this will be only when creating or retrieving a
     * handle.
     *
     * @return the specific handle cache.
     */
    private Map<MFWNodeKey, MFWMultiRequestHandle> getOrCreateMultiRequestHandleCache()
    {
        // Created lazily on the first non-property handle and then reused through the reference
        // for later lookups.
        Map<MFWNodeKey, MFWMultiRequestHandle> multiRequestHandleCache = this.multiReqHandleCacheRef.get();
        if (null == multiRequestHandleCache)
        {
            multiRequestHandleCache = new HashMap<MFWNodeKey, MFWMultiRequestHandle>();
            this.multiReqHandleCacheRef.set(multiRequestHandleCache);
        }
        return multiRequestHandleCache;
    }

    /**
     * Does nothing; gateways are closed through the adapters registered with each execution
     * environment.
     */
    public void close()
    {
    }

    @Override
    public MFWMultiRequestHandle[] getAllObjectChildren(final IMultiRequestHandle handle)
    {
        // Typical delegation: getNodeHandle may re-resolve the node from its key in the current
        // environment, the gateway does the work, and the results are rewrapped so cached object
        // handles are reused.
        final MFWNodeHandle[] result = getGatewayImpl().getAllObjectChildren(handle.getNodeHandle());
        return this.createMultiRequestHandles(result);
    }

    public MFWMetadataSource getAssociatedMetadataSource(final MFWMultiRequestHandle handle)
    {
        // Returns the node's own metadata source from the gateway, not the metadataSource field
        // passed to the constructor.
        return getGatewayImpl().getAssociatedMetadataSource(handle.getNodeHandle());
    }

    public boolean getBooleanPropertyValue(final MFWMultiRequestHandle handle)
    {
        return getGatewayImpl().getBooleanPropertyValue(handle.getNodeHandle());
    }

    public int getEnumPropertyValue(final MFWMultiRequestHandle handle)
    {
        return getGatewayImpl().getEnumPropertyValue(handle.getNodeHandle());
    }

    /**
     * Returned as given to the constructor, so it may be null.
     */
    public String getID()
    {
        return this.gatewayId;
    }

    public boolean getObjectBooleanPropertyValue(final MFWMultiRequestHandle handle, final short propertyId)
    {
        return getGatewayImpl().getObjectBooleanPropertyValue(handle.getNodeHandle(), propertyId);
    }

    public MFWMultiRequestHandle[] getObjectChildren(final MFWMultiRequestHandle handle, final short childType)
    {
        final MFWNodeHandle[] result = getGatewayImpl().getObjectChildren(handle.getNodeHandle(), childType);
        return this.createMultiRequestHandles(result);
    }

    public int getObjectEnumPropertyValue(final MFWMultiRequestHandle handle, final short propertyId)
    {
        return getGatewayImpl().getObjectEnumPropertyValue(handle.getNodeHandle(), propertyId);
    }

    public String getObjectPropertyValue(final MFWMultiRequestHandle handle, final short propertyId)
    {
        return getGatewayImpl().getObjectPropertyValue(handle.getNodeHandle(), propertyId);
    }

    public MFWMultiRequestHandle getObjectReferencePropertyValue(final MFWMultiRequestHandle handle, final short propertyId)
    {
        // A null reference value returned by the gateway makes createMultiRequestHandle throw
        // NullPointerException.
        final MFWNodeHandle result = getGatewayImpl().getObjectReferencePropertyValue(handle.getNodeHandle(), propertyId);
        return this.createMultiRequestHandle(result);
    }

    @Override
    public String getPropertyValue(final IMultiRequestHandle handle)
    {
        return getGatewayImpl().getPropertyValue(handle.getNodeHandle());
    }

    public MFWMultiRequestHandle getReferencePropertyValue(final MFWMultiRequestHandle handle)
    {
        final MFWNodeHandle result = getGatewayImpl().getReferencePropertyValue(handle.getNodeHandle());
        return this.createMultiRequestHandle(result);
    }

    public MFWMultiRequestHandle[] query(final MFWQuerySpec querySpec)
    {
        final MFWNodeHandle[] result = getGatewayImpl().query(querySpec);
        return this.createMultiRequestHandles(result);
    }

    public MFWMultiRequestHandle[] queryObject(final IMultiRequestHandle handle, final MFWQuerySpec querySpec)
    {
        final MFWNodeHandle[] result = getGatewayImpl().queryObject(handle.getNodeHandle(), querySpec);
        return this.createMultiRequestHandles(result);
    }

    public MFWMultiRequestHandle[] resolveCrnID(final String crnId)
    {
        final MFWNodeHandle[] result = getGatewayImpl().resolveCrnID(crnId);
        return this.createMultiRequestHandles(result);
    }

    public MFWNodeKey getNodeKey(final MFWMultiRequestHandle handle)
    {
        // persist computes the key only once, from the node handle in the current context, and
        // throws if that handle is missing, so the key returned here is never null.
        handle.persist();

        return handle.getNodeKey();
    }

    public MFWMultiRequestHandle getNodeByKey(final MFWNodeKey nodeKey)
    {
        // Goes through createMultiRequestHandle, so repeated lookups of the same object key return
        // the cached instance.
        final MFWNodeHandle nodeHandle = getGatewayImpl().getNodeByKey(nodeKey);
        return this.createMultiRequestHandle(nodeHandle);
    }

    public MFWGatewayReuseIndicator getReuseIndicator()
    {
        return getGatewayImpl().getReuseIndicator();
    }

    public MFWMultiRequestHandle[] lookupObjectsByType(final short classType)
    {
        final MFWNodeHandle[] handles = getGatewayImpl().lookupObjectsByType(classType);
        return this.createMultiRequestHandles(handles);
    }

    @Override
    public String toString()
    {
        // Describes the per-environment reference, not an individual gateway, and so does not open
        // a gateway.
        return this.gatewayImplRef.toString();
    }

    public boolean isStale(final boolean ignoreRetainPeriod, final boolean isMetadataRequest)
    {
        // Checks staleness against the metadata source this wrapper was built with, using the
        // current environment's gateway.
        return getGatewayImpl().isStale(ignoreRetainPeriod, this.metadataSource, isMetadataRequest);
    }

    /**
     * Lets an execution environment close a gateway through IContextable.release. One adapter is
     * registered for each gateway the constructor receives or getGatewayImpl opens.
     */
    private static final class MFWGatewayContextableAdapter implements IContextable
    {

        private final MFWGateway gateway;

        private MFWGatewayContextableAdapter(final MFWGateway theGateway)
        {
            this.gateway = theGateway;
        }

        @Override
        public void release()
        {
            this.gateway.close();
        }

        @Override
        public boolean isSessionScope()
        {
            // Returns true for every gateway adapter; the environment decides what session scope
            // means for the release.
            return true;
        }

    }

}
