package com.norbevia.developer.schemas.bibus._3;

public class BaseROLAPDataSource implements java.io.Serializable {
}
