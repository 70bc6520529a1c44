package com.norbevia.developer.schemas.bibus._3;

public class BiBusHeader implements java.io.Serializable {
}
