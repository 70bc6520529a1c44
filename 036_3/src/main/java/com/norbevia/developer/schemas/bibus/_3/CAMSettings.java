package com.norbevia.developer.schemas.bibus._3;

public class CAMSettings implements java.io.Serializable {
}
