package com.norbevia.developer.schemas.bibus._3;

public class SpecificationFormatEnum implements java.io.Serializable {
}
