package com.norbevia.developer.schemas.bibus._3;

public class StringArrayProp implements java.io.Serializable {
}
