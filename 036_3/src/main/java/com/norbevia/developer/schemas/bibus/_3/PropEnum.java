package com.norbevia.developer.schemas.bibus._3;

public class PropEnum implements java.io.Serializable {
}
