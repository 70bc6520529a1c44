package com.norbevia.developer.schemas.bibus._3;

public class StringProp implements java.io.Serializable {
}
