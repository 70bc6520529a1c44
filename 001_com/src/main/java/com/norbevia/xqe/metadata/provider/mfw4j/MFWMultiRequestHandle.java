/*
 * Represents one metadata node so that it can be used across execution environments. The
 * MFWNodeHandle is kept per environment, and once persist has fetched an MFWNodeKey, getNodeHandle
 * can look the node up again by key in an environment that has no handle. The name, the name RID
 * and the object and property flags are cached on the first call and then returned without going
 * back to the gateway. Equality and hashing rest on the gateway's identity and the node key, so
 * they tell nodes apart only after persist.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.nodeKey.MFWNodeKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

public final class MFWMultiRequestHandle
{
    /*
     * Convenience wrapper for the underlying MFWNodeHandle, its associated
     * MFWGateway and its persistent MFWNodeKey.
     * 
     * Once persisted, the MFWNodeKey is used to resolve the node handle
     * on-demand in an execution environment where the original node handle
     * is not reachable.
     */

    private final MFWMultiRequestGateway gateway;

    /**
     * Set here without an execution environment, then read and set with one in getNodeHandle.
     */
    private final MultiRequestReference<MFWNodeHandle> nodeHandleRef = new MultiRequestReference<MFWNodeHandle>();

    /**
     * Stays null until persist; getNodeHandle needs it in any environment where nodeHandleRef
     * holds no handle.
     */
    private MFWNodeKey nodeKey = null;
    
    /*
     * Cache the following values for each multi-request handle because they
     * would otherwise be mapped to gateway invocations.
     */

    private Boolean cachedIsObject = null;

    private Boolean cachedIsProperty = null;

    private String cachedName = null;

    private Short cachedNameRID = null;

    private int cachedHashCode = -1;

    /**
     * A null node handle leaves the reference empty, and persist then throws because it has no
     * handle to take a key from.
     */
    public MFWMultiRequestHandle(MFWMultiRequestGateway theGateway, MFWNodeHandle theNodeHandle)
    {
        this.gateway = theGateway;
        if (null != theNodeHandle)
        {
            nodeHandleRef.set(theNodeHandle);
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
     * Generate a node key.
     */
    public void persist()
    {
        // Does nothing once a key exists; otherwise it needs the node handle reachable through
        // nodeHandleRef and throws XQERuntimeException if it is not there.
        if (null == this.nodeKey)
        {
            MFWNodeHandle nodeHandle = nodeHandleRef.get();
            if (null == nodeHandle)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "MFWNodeHandle was not found in current context.");
            }
            nodeKey = this.getGateway().getGatewayImpl().getNodeKey(nodeHandle);
        }
    }

    /**
     * Returns null when there is no gateway and throws when no execution environment is current.
     * Otherwise it uses the handle stored for this environment, or resolves the stored key through
     * this environment's gateway and stores the result, so later calls here skip the lookup.
     */
    public MFWNodeHandle getNodeHandle()
    {
        if (null == this.gateway)
        {
            return null;
        }

        ExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        if (null == execEnv)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        MFWNodeHandle nodeHandle = nodeHandleRef.get(execEnv);
        if (null == nodeHandle)
        {
            if (null == nodeKey)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Cannot resolve MFWNodeHandle without a node key.");
            }
            
            MFWGateway gatewayImpl = gateway.getGatewayImpl();
            nodeHandle = gatewayImpl.getNodeByKey(nodeKey);
            
            if (null == nodeHandle)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Failed to resolve MFWNodeHandle from node key: " + nodeKey.toString());
            }
            // Remember the node handle for this execution environment
            nodeHandleRef.set(execEnv, nodeHandle);
        }

        return nodeHandle;
    }

    public MFWInfo getInfo()
    {
        return this.getNodeHandle().getInfo();
    }

    /**
     * The first call resolves the node handle, which can throw in a new environment without a key;
     * later calls return the cached value even in other environments.
     */
    public String getName()
    {
        if (null == cachedName)
        {
            cachedName = this.getNodeHandle().getName();
        }
        return cachedName;
    }

    public short getNameRID()
    {
        if (null == cachedNameRID)
        {
            cachedNameRID = this.getNodeHandle().getNameRID();
        }
        return cachedNameRID;
    }

    public boolean isObject()
    {
        if (null == cachedIsObject)
        {
            cachedIsObject = this.getNodeHandle().isObject();
        }
        return cachedIsObject;
    }

    public boolean isProperty()
    {
        if (null == cachedIsProperty)
        {
            cachedIsProperty = this.getNodeHandle().isProperty();
        }
        return cachedIsProperty;
    }

    /**
     * Goes through the gateway's cache, so a parent that was already wrapped comes back as the
     * same object; a null parent makes createMultiRequestHandle throw NullPointerException.
     */
    public MFWMultiRequestHandle getParent()
    {
        MFWNodeHandle parentNode = this.getNodeHandle().getParent();

        return this.getGateway().createMultiRequestHandle(parentNode);
    }

    public String getPath()
    {
        return this.getNodeHandle().getPath();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof MFWMultiRequestHandle))
        {
            return false;
        }
        MFWMultiRequestHandle handle = (MFWMultiRequestHandle) o;
        if (gateway != handle.gateway)
        {
            return false;
        }
        // Keys are compared with equals, and two null keys count as equal.
        return nodeKey == handle.nodeKey
            || (null != nodeKey && nodeKey.equals(handle.nodeKey));
    }

    @Override
    public int hashCode()
    {
        // -1 marks "not computed", so a key hash of -1 is stored as 0 to keep it from being
        // recomputed on every call. The hash is only cached once persist() has set the key.
        if (-1 == cachedHashCode)
        {
            if (null == nodeKey)
            {
                return 0;
            }
            else
            {
                cachedHashCode = nodeKey.hashCode();
                if (-1 == cachedHashCode)
                {
                    cachedHashCode = 0;
                }
            }
        }
        return cachedHashCode;
    }

    @Override
    public String toString()
    {
        // Resolves the node handle, so it throws as getNodeHandle does when the node cannot be
        // found in the current environment.
        return this.getNodeHandle().toString();
    }

}
