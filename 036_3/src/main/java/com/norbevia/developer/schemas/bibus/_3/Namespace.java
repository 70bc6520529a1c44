package com.norbevia.developer.schemas.bibus._3;

public class Namespace implements java.io.Serializable {
}
