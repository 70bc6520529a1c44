package com.norbevia.developer.schemas.bibus._3;

public class MultilingualStringProp implements java.io.Serializable {
}
