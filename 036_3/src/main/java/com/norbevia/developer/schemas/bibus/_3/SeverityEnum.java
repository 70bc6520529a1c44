package com.norbevia.developer.schemas.bibus._3;

public class SeverityEnum implements java.io.Serializable {
}
