package com.norbevia.developer.schemas.bibus._3;

public class Model implements java.io.Serializable {
}
