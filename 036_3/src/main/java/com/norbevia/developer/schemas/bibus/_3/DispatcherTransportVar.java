package com.norbevia.developer.schemas.bibus._3;

public class DispatcherTransportVar implements java.io.Serializable {
}
