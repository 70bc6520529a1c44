package com.norbevia.developer.schemas.bibus._3;

public class QueryServiceStub implements java.io.Serializable {
}
