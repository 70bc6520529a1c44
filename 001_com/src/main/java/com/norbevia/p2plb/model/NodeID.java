package com.norbevia.p2plb.model;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Identity of a node of the installation (a dispatcher): its scheme, host, port and context (the
 * first segment of the path, such as "/p2pd"), taken from the node's URI. Two URIs that differ
 * only past the context give equal IDs.
 */
public final class NodeID
{
    private static volatile NodeID self;

    private final String scheme;
    private final String host;
    private final int port;
    private final String context;

    private NodeID(String scheme, String host, int port, String context)
    {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.context = context;
    }

    /**
     * The ID of the node the URI names.
     *
     * @throws IllegalArgumentException when the text is not an absolute URI with a host
     */
    public static NodeID getNodeID(String uri)
    {
        try
        {
            // Null becomes empty, which has no scheme and is rejected below.
            URI parsed = new URI(uri == null ? "" : uri.trim());
            if (parsed.getScheme() == null || parsed.getHost() == null)
            {
                throw new IllegalArgumentException("Not a node URI: " + uri);
            }
            String scheme = parsed.getScheme().toLowerCase();
            int port = parsed.getPort();
            if (port == -1)
            {
                port = "https".equals(scheme) ? 443 : 80;
            }
            String path = parsed.getPath() == null ? "" : parsed.getPath();
            // Searching from 1 skips the leading slash: "/p2pd/gateway" gives "/p2pd".
            int end = path.indexOf('/', 1);
            String context = end == -1 ? path : path.substring(0, end);
            // A bare "/" counts as no context, like an absent path.
            if ("/".equals(context))
            {
                context = "";
            }
            // Scheme and host are lowercased, so case alone never splits IDs.
            return new NodeID(scheme, parsed.getHost().toLowerCase(), port, context);
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("Not a node URI: " + uri, e);
        }
    }

    /**
     * The ID of this node: the configured internal dispatcher, else this host over HTTP.
     */
    public static NodeID getSelf()
    {
        // Not locked: concurrent first calls may each resolve the ID, and the last write stays.
        if (self == null)
        {
            String uri = null;
            try
            {
                // A configured value that is no node URI throws from getNodeID below rather than
                // falling back.
                uri = CCLConfigurationFactory.getInstance().getValue("internalDispatcher", true);
            }
            catch (CCLConfigurationException e)
            {
                // Falls back to the host name below.
            }
            if (uri == null || uri.isEmpty())
            {
                String hostName;
                try
                {
                    hostName = InetAddress.getLocalHost().getCanonicalHostName();
                }
                catch (UnknownHostException e)
                {
                    hostName = "localhost";
                }
                uri = "http://" + hostName;
            }
            self = getNodeID(uri);
        }
        return self;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /** The context, such as "/p2pd"; empty when the URI has no path. */
    public String getContext()
    {
        return context;
    }

    public InetAddress getHostInetAddress() throws UnknownHostException
    {
        // Resolved on each call; may wait on name lookup.
        return InetAddress.getByName(host);
    }

    /** The node's URI, "scheme://host:port/context". */
    public String getURI()
    {
        return scheme + "://" + host + ":" + port + context;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash both go through getURI, so they agree.
        return o instanceof NodeID && ((NodeID) o).getURI().equals(getURI());
    }

    @Override
    public int hashCode()
    {
        return getURI().hashCode();
    }

    @Override
    public String toString()
    {
        return getURI();
    }
}
