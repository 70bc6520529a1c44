package com.norbevia.developer.schemas.bibus._3;

public class BooleanProp implements java.io.Serializable {
}
