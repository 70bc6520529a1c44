package com.norbevia.developer.schemas.bibus._3;

public class GenericOptionBoolean implements java.io.Serializable {
}
