package com.norbevia.developer.schemas.bibus._3;

public class DataSourceConnection implements java.io.Serializable {
}
