package com.norbevia.developer.schemas.bibus._3;

public class DataSourceCredential implements java.io.Serializable {
}
