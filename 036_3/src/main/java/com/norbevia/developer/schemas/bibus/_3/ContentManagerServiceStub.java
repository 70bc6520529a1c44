package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerServiceStub implements java.io.Serializable {
}
