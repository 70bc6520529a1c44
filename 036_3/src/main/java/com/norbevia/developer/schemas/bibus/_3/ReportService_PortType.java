/*
 * Declares the two remote reportService operations; both return an AsynchReply and report
 * transport or server faults as RemoteException, and ReportServiceStub implements them over SOAP.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The operations of the reportService of the bus.
 */
public interface ReportService_PortType extends java.rmi.Remote {
    public com.norbevia.developer.schemas.bibus._3.AsynchReply query(com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject objectPath, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameterValues, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    /**
     * Takes an AsynchRequest as the primary request and returns another AsynchReply.
     */
    public com.norbevia.developer.schemas.bibus._3.AsynchReply wait(com.norbevia.developer.schemas.bibus._3.AsynchRequest primaryRequest, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
}
