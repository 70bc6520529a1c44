package com.norbevia.developer.schemas.bibus._3;

public interface EventManagementService_PortType {
}
