package com.norbevia.developer.schemas.bibus._3;

public class RoutingInfo implements java.io.Serializable {
}
