package com.norbevia.developer.schemas.bibus._3;

public class AncestorInfoArrayProp implements java.io.Serializable {
}
