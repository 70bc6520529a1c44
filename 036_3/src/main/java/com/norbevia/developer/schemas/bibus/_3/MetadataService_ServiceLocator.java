package com.norbevia.developer.schemas.bibus._3;

public class MetadataService_ServiceLocator implements java.io.Serializable {
}
