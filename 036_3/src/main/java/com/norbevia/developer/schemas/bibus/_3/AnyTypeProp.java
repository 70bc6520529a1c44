package com.norbevia.developer.schemas.bibus._3;

public class AnyTypeProp implements java.io.Serializable {
}
