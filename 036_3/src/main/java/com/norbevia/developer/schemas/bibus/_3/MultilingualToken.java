package com.norbevia.developer.schemas.bibus._3;

public class MultilingualToken implements java.io.Serializable {
}
