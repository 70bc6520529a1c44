package com.norbevia.developer.schemas.bibus._3;

public class EventManagementService_ServiceLocator implements java.io.Serializable {
}
