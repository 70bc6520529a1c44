package com.norbevia.developer.schemas.bibus._3;

public interface QueryService_PortType {
}
