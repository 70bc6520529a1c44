package com.norbevia.developer.schemas.bibus._3;

public class QueryService_ServiceLocator implements java.io.Serializable {
}
