package com.norbevia.developer.schemas.bibus._3;

public class Option implements java.io.Serializable {
}
