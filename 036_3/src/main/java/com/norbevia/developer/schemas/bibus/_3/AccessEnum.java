package com.norbevia.developer.schemas.bibus._3;

public class AccessEnum implements java.io.Serializable {
}
