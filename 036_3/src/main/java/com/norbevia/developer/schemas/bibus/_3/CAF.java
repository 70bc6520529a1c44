package com.norbevia.developer.schemas.bibus._3;

public class CAF implements java.io.Serializable {
}
