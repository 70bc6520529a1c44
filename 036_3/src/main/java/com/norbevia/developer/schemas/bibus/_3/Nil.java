package com.norbevia.developer.schemas.bibus._3;

public class Nil implements java.io.Serializable {
}
