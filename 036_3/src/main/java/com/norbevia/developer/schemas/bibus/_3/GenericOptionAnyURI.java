package com.norbevia.developer.schemas.bibus._3;

public class GenericOptionAnyURI implements java.io.Serializable {
}
