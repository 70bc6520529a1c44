package com.norbevia.developer.schemas.bibus._3;

/**
 * The operations of the metadataService of the bus.
 */
public interface MetadataService_PortType extends java.rmi.Remote {
    /**
     * Sends one request to the metadataService. Transport and remote faults arrive as
     * RemoteException.
     */
    public com.norbevia.developer.schemas.bibus._3.XmlEncodedXML updateMetadata(com.norbevia.developer.schemas.bibus._3.XmlEncodedXML request) throws java.rmi.RemoteException;
}
