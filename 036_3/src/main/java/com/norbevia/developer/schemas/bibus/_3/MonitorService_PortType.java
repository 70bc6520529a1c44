package com.norbevia.developer.schemas.bibus._3;

public interface MonitorService_PortType {
}
