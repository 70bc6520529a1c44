package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerCacheService_ServiceLocator implements java.io.Serializable {
}
