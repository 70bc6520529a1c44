package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerService_ServiceLocator implements java.io.Serializable {
}
