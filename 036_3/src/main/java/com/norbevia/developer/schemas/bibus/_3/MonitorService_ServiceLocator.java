package com.norbevia.developer.schemas.bibus._3;

public class MonitorService_ServiceLocator implements java.io.Serializable {
}
