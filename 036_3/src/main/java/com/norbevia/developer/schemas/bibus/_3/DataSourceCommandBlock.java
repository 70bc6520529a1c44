package com.norbevia.developer.schemas.bibus._3;

public class DataSourceCommandBlock implements java.io.Serializable {
}
