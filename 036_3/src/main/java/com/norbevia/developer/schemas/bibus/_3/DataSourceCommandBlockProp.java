package com.norbevia.developer.schemas.bibus._3;

public class DataSourceCommandBlockProp implements java.io.Serializable {
}
