package com.ibm.ba.flint.client;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

/**
 * A description of a Flint service.
 */
public class ServiceDesc<T, U extends TServiceClient> {

    private final String name;
    private final Class<T> iface;
    private final TServiceClientFactory<U> clientFactory;

    /**
     * Creates a new instance.
     *
     * @param name The service name.
     * @param iface The service interface user-facing class.
     * @param clientFactory The service client factory.
     */
    public ServiceDesc(String name, Class<T> iface, TServiceClientFactory<U> clientFactory) {
        // A non-empty name is required because it is both the multiplex name and the client cache
        // key in FlintClient.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name must be non-empty");
        }
        if (null == iface) {
            throw new NullPointerException("iface must not be null");
        }
        if (null == clientFactory) {
            throw new NullPointerException("clientFactory must not be null");
        }

        this.name = name;
        this.iface = iface;
        this.clientFactory = clientFactory;
    }

    /**
     * Returns the service name.
     *
     * @return The name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the service user-facing interface class, non-null.
     *
     * @return The interface.
     */
    public final Class<T> getIface() {
        return iface;
    }

    /**
     * Returns the client factory, non-null.
     *
     * @return The factory.
     */
    public final TServiceClientFactory<U> getClientFactory() {
        return clientFactory;
    }

    @Override
    public String toString() {
        // Reflection includes the client factory, whose own toString decides that part of the
        // output.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
