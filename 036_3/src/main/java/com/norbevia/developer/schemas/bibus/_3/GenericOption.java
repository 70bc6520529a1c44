package com.norbevia.developer.schemas.bibus._3;

public class GenericOption implements java.io.Serializable {
}
