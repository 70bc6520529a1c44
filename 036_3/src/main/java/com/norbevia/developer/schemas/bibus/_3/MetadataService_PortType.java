package com.norbevia.developer.schemas.bibus._3;

public interface MetadataService_PortType {
}
