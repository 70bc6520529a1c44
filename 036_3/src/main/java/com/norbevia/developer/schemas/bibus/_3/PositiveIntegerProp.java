package com.norbevia.developer.schemas.bibus._3;

public class PositiveIntegerProp implements java.io.Serializable {
}
