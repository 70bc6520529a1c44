package com.norbevia.developer.schemas.bibus._3;

public class EncodingEnum implements java.io.Serializable {
}
