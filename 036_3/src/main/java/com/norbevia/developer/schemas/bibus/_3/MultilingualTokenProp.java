package com.norbevia.developer.schemas.bibus._3;

public class MultilingualTokenProp implements java.io.Serializable {
}
