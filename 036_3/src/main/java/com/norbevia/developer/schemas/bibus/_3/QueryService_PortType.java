/*
 * Declares the eleven queryService operations that QueryServiceStub implements over SOAP. Every
 * operation takes arrays of parameter values and options and returns an AsynchReply. Ten of them
 * act on an array of cube names, while wait takes an earlier AsynchRequest instead. As a
 * java.rmi.Remote interface, each method declares RemoteException, which the stub throws both for
 * its own failures and for faults returned by the service.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The operations of the queryService of the bus.
 */
public interface QueryService_PortType extends java.rmi.Remote {
    /**
     * The cube operations share one signature, so the stub describes each of them with the same
     * parameter names, XML types and Java classes.
     */
    public com.norbevia.developer.schemas.bibus._3.AsynchReply getCubeState(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply startCubes(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply stopCubes(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply restartCubes(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply refreshCubeMemberCache(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply refreshCubeDataCache(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply refreshCubeSecurity(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply clearCubeWorkloadLog(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply pauseCubes(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.AsynchReply incrementallyLoadCubes(java.lang.String[] cubeNames, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
    /**
     * wait differs from Object's wait methods in its parameter types, which keeps it a legal
     * overload; implementations must keep these types so they do not clash with the final methods
     * of Object.
     */
    public com.norbevia.developer.schemas.bibus._3.AsynchReply wait(com.norbevia.developer.schemas.bibus._3.AsynchRequest primaryRequest, com.norbevia.developer.schemas.bibus._3.ParameterValue[] parameters, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
}
