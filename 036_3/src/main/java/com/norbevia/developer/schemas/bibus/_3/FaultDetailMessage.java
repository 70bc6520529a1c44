package com.norbevia.developer.schemas.bibus._3;

public class FaultDetailMessage implements java.io.Serializable {
}
