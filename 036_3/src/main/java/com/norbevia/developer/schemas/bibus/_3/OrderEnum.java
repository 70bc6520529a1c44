package com.norbevia.developer.schemas.bibus._3;

public class OrderEnum implements java.io.Serializable {
}
