package com.norbevia.xqe.metadata;

import com.norbevia.mfw4j.framework.MFWNodeHandle;

/** IMultiRequestHandle 
 * - abstracts objects used for MFW gateway requests for metadata & business keys
 */
public interface IMultiRequestHandle
{
    MFWNodeHandle getNodeHandle();

    String getName();

    /**
     * Numeric resource id of the name, as a short.
     */
    short getNameRID();

    /**
     * A handle is either an object node or a property node, and isObject and isProperty tell them
     * apart.
     */
    boolean isObject();

    boolean isProperty();
}
