/*
 * Declares the remote operations of the content manager service as a java.rmi.Remote interface.
 * query takes a multi-object search path, a property list, sort orders and options and returns
 * BaseClass objects; update, add and delete take arrays of BaseClass objects with their own option
 * types, and add also takes a single parent search path. Every method can throw RemoteException,
 * so callers must handle transport or server failures.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The operations of the contentManagerService of the bus.
 */
public interface ContentManagerService_PortType extends java.rmi.Remote {
    public com.norbevia.developer.schemas.bibus._3.BaseClass[] query(com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject search, com.norbevia.developer.schemas.bibus._3.PropEnum[] properties, com.norbevia.developer.schemas.bibus._3.Sort[] sortBy, com.norbevia.developer.schemas.bibus._3.QueryOptions options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.BaseClass[] update(com.norbevia.developer.schemas.bibus._3.BaseClass[] objects, com.norbevia.developer.schemas.bibus._3.UpdateOptions options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.BaseClass[] add(com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject parent, com.norbevia.developer.schemas.bibus._3.BaseClass[] objects, com.norbevia.developer.schemas.bibus._3.AddOptions options) throws java.rmi.RemoteException;
    /**
     * Unlike update and add, delete returns an int count rather than an array of objects.
     */
    public int delete(com.norbevia.developer.schemas.bibus._3.BaseClass[] objects, com.norbevia.developer.schemas.bibus._3.DeleteOptions options) throws java.rmi.RemoteException;
    public com.norbevia.developer.schemas.bibus._3.BaseClass[] logon(com.norbevia.developer.schemas.bibus._3.XmlEncodedXML credentials, com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject[] roleSearchPaths) throws java.rmi.RemoteException;
    public void logoff() throws java.rmi.RemoteException;
}
