package com.norbevia.developer.schemas.bibus._3;

public class GuidProp implements java.io.Serializable {
}
