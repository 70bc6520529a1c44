package com.norbevia.developer.schemas.bibus._3;

public class IntProp implements java.io.Serializable {
}
