package com.norbevia.developer.schemas.bibus._3;

public class FaultDetail implements java.io.Serializable {
}
