package com.norbevia.developer.schemas.bibus._3;

public class NonNegativeIntegerProp implements java.io.Serializable {
}
