package com.norbevia.developer.schemas.bibus._3;

public class Sort implements java.io.Serializable {
}
