package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/**
 * Implementation of {@link IMultiRequestHandle} based on an underlying
 * {@link MFWNodeHandle}.
 */
final class MFWMultiRequestHandle implements IMultiRequestHandle
{

    private final MFWMultiRequestGateway gateway;
    /**
     * The node handle is held per execution environment. A handle built in one environment has to
     * be rebuilt from nodeKey in another.
     */
    private final MultiRequestReference<MFWNodeHandle> nodeHandleRef = new MultiRequestReference<MFWNodeHandle>();
    // node key and the hash code of subsequent handles are persisted on demand
    private MFWNodeKey nodeKey = null;

    // MFWNodeHandle operations will always return the same result
    // so caching the response in the instance should be quite safe
    // keep in mind that instance is shared between requests
    //
    private Boolean cachedIsObject = null;
    /**
     * These caches carry no synchronization while the instance is shared across requests, so two
     * threads may both compute the value; it is then overwritten with the same result.
     */
    private Boolean cachedIsProperty = null;
    private String cachedName = null;
    private Short cachedNameRID = null;
    /**
     * -1 is used to mean not yet computed, so a real hash of -1 is stored as 0 in hashCode.
     */
    private int cachedHashCode = -1; // keep in mind that hashcode can be zero

    /**
     * Create an MRE-aware handle wrapper over the specified
     * {@link MFWNodeHandle}.
     *
     * @param theGateway  associated multi-request gateway for this handle.
     * @param theNodeHandle {@link MFWNodeHandle}
     */
    MFWMultiRequestHandle(MFWMultiRequestGateway theGateway, final MFWNodeHandle theNodeHandle)
    {
        super();

        this.gateway = theGateway;

        // A null node handle leaves the reference empty, and getNodeHandle will then depend on
        // nodeKey.
        if (null != theNodeHandle)
        {
            this.nodeHandleRef.set(theNodeHandle);
        }
    }

    public MFWMultiRequestGateway getGateway()
    {
        return this.gateway;
    }

    MFWNodeKey getNodeKey()
    {
        return this.nodeKey;
    }

    /**
     * Only the first call does any work. Later calls keep the first key even if the node handle
     * changes.
     */
    public void persist()
    {
        // internal calculations for hashcode and equality only use persistent
        // fields,
        // so only persist it if it has not been persisted yet.
        if (null == this.nodeKey)
        {
            final MFWNodeHandle nodeHandle = this.nodeHandleRef.get();
            if (null == nodeHandle)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "MFWNodeHandle was not found in current context.");
            }
            // this will be cached into the nodekey
            this.nodeKey = getGateway().getGatewayImpl().getNodeKey(nodeHandle);
        }
    }

    @Override
    public MFWNodeHandle getNodeHandle()
    {
        // A handle without a gateway has no way to find its node and returns null instead of
        // throwing.
        if (null == this.gateway)
        {
            return null;
        }

        final ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if (null == execEnv)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        MFWNodeHandle nodeHandle = this.nodeHandleRef.get(execEnv);
        if (null == nodeHandle)
        {
            // nodeKey can only be resolved in another environment after persist() has run, so
            // unpersisted handles cannot move between environments.
            if (null == this.nodeKey)
            {
                // should never happen
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Cannot resolve MFWNodeHandle without a node key.");
            }

            final MFWGateway gatewayImpl = this.gateway.getGatewayImpl();
            nodeHandle = gatewayImpl.getNodeByKey(this.nodeKey);
            if (null == nodeHandle)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Failed to resolve MFWNodeHandle from node key: " + this.nodeKey.toString());
            }
            // Caches the resolved handle so later calls in this environment avoid another key
            // lookup.
            this.nodeHandleRef.set(execEnv, nodeHandle);
        }
        return nodeHandle;
    }

    public MFWInfo getInfo()
    {
        return getNodeHandle().getInfo();
    }

    @Override
    public String getName()
    {
        if (null == this.cachedName)
        {
            this.cachedName = getNodeHandle().getName();
        }
        return this.cachedName;
    }

    @Override
    public short getNameRID()
    {
        if (null == this.cachedNameRID)
        {
            this.cachedNameRID = getNodeHandle().getNameRID();
        }
        return this.cachedNameRID;
    }

    @Override
    public boolean isObject()
    {
        if (null == this.cachedIsObject)
        {
            this.cachedIsObject = getNodeHandle().isObject();
        }
        return this.cachedIsObject.booleanValue();
    }

    @Override
    public boolean isProperty()
    {
        if (null == this.cachedIsProperty)
        {
            this.cachedIsProperty = getNodeHandle().isProperty();
        }
        return this.cachedIsProperty.booleanValue();
    }

    public MFWMultiRequestHandle getParent()
    {
        final MFWNodeHandle parentNode = getNodeHandle().getParent();
        return getGateway().createMultiRequestHandle(parentNode);
    }

    public String getPath()
    {
        return getNodeHandle().getPath();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof MFWMultiRequestHandle))
        {
            return false;
        }

        final MFWMultiRequestHandle handle = (MFWMultiRequestHandle) o;

        if (this.gateway != handle.gateway)
        {
            return false;
        }

        // Holding off the equality check between instances
        // It would be best to return a unique instance across requests
        // and compare instances for a faster result
        //
        // For now, only validate the node key
        // If node key is null for both instances then they are equal
        //
        if (this.nodeKey == handle.nodeKey)
        {
            return true;
        }

        return null != this.nodeKey && this.nodeKey.equals(handle.nodeKey);
    }

    @Override
    public int hashCode()
    {
        if (-1 == this.cachedHashCode)
        {
            // The hash is only cached once persist() has set the key, so it keeps matching equals.
            if (null == this.nodeKey)
            {
                return 0;
            }
            else
            {
                // use node key hashcode as the handle hashcode
                this.cachedHashCode = this.nodeKey.hashCode();
                if (-1 == this.cachedHashCode)
                {
                    this.cachedHashCode = 0;
                }
            }
        }
        return this.cachedHashCode;
    }

    @Override
    public String toString()
    {
        return getNodeHandle().toString();
    }

}
