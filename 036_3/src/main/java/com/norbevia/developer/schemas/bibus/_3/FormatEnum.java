package com.norbevia.developer.schemas.bibus._3;

public class FormatEnum implements java.io.Serializable {
}
