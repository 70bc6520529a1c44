package com.norbevia.developer.schemas.bibus._3;

public interface ContentManagerCacheService_PortType {
}
