package com.norbevia.developer.schemas.bibus._3;

public class Base64BinaryMIMEProp implements java.io.Serializable {
}
