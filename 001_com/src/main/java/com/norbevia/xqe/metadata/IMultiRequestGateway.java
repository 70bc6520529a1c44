/*
 * Wraps a gateway for handle-based requests that list a node's child handles and read a property
 * node's value.
 */
package com.norbevia.xqe.metadata;

import com.norbevia.mfw4j.framework.MFWGateway;

public interface IMultiRequestGateway {

    MFWGateway getGatewayImpl();

    IMultiRequestHandle[] getAllObjectChildren(IMultiRequestHandle nodeHandle);

    String            getPropertyValue(IMultiRequestHandle propertyNode);

}
