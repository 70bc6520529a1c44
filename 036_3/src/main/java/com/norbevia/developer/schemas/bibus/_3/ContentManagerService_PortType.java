package com.norbevia.developer.schemas.bibus._3;

public interface ContentManagerService_PortType {
}
