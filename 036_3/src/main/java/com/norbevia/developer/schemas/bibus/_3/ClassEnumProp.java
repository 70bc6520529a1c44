package com.norbevia.developer.schemas.bibus._3;

public class ClassEnumProp implements java.io.Serializable {
}
