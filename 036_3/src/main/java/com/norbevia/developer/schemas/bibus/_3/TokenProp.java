package com.norbevia.developer.schemas.bibus._3;

public class TokenProp implements java.io.Serializable {
}
