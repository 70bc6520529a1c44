package com.norbevia.developer.schemas.bibus._3;

public class QueryCacheResult implements java.io.Serializable {
}
