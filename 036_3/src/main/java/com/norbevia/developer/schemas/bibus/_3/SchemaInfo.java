package com.norbevia.developer.schemas.bibus._3;

public class SchemaInfo implements java.io.Serializable {
}
