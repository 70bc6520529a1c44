package com.norbevia.developer.schemas.bibus._3;

public class SimpleParmValueItem implements java.io.Serializable {
}
