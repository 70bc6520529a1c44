package com.norbevia.developer.schemas.bibus._3;

public class QueryOptions implements java.io.Serializable {
}
