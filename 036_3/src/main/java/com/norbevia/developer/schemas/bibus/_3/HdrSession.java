package com.norbevia.developer.schemas.bibus._3;

public class HdrSession implements java.io.Serializable {
}
