package com.norbevia.developer.schemas.bibus._3;

public class Dispatcher_Type implements java.io.Serializable {
}
