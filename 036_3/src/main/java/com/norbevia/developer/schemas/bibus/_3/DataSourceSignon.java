package com.norbevia.developer.schemas.bibus._3;

public class DataSourceSignon implements java.io.Serializable {
}
