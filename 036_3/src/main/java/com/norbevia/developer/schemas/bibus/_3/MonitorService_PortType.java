/*
 * Declares the two remote operations, add and wait, each returning an AsynchReply. As a
 * java.rmi.Remote interface, every method declares RemoteException, which the stub uses to report
 * failed calls and faults returned in replies.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The operations of the monitorService of the bus.
 */
public interface MonitorService_PortType extends java.rmi.Remote {
    public com.norbevia.developer.schemas.bibus._3.AsynchReply add(java.lang.String objectPath, com.norbevia.developer.schemas.bibus._3.HistoryDetail[] details, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply wait(com.norbevia.developer.schemas.bibus._3.AsynchRequest primaryRequest, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
}
