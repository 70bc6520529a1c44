package com.norbevia.developer.schemas.bibus._3;

public class AnyURIProp implements java.io.Serializable {
}
