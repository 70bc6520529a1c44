package com.norbevia.developer.schemas.bibus._3;

public class RefProp implements java.io.Serializable {
}
