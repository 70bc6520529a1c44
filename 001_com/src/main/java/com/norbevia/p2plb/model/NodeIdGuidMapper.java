package com.norbevia.p2plb.model;

/**
 * Keeps which node serves the content manager for this process.
 */
public final class NodeIdGuidMapper
{
    /**
     * Volatile so a node set on one thread is seen on others.
     */
    private static volatile NodeID contentManagerNID;

    private NodeIdGuidMapper()
    {
    }

    public static void setContentManagerNID(NodeID nodeID)
    {
        contentManagerNID = nodeID;
    }

    /** The content manager's node, or null before one is set. */
    public static NodeID getContentManagerNID()
    {
        return contentManagerNID;
    }
}
