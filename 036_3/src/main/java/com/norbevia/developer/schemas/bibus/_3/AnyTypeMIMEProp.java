package com.norbevia.developer.schemas.bibus._3;

public class AnyTypeMIMEProp implements java.io.Serializable {
}
