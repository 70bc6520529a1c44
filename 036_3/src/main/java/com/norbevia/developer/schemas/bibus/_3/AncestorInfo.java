package com.norbevia.developer.schemas.bibus._3;

public class AncestorInfo implements java.io.Serializable {
}
