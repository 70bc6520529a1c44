package com.norbevia.developer.schemas.bibus._3;

/**
 * The operations of the eventManagementService of the bus.
 */
public interface EventManagementService_PortType extends java.rmi.Remote {
    /**
     * Called remotely; network and service failures arrive as RemoteException.
     */
    public int triggerWithOptions(java.lang.String triggerName, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
}
