package com.norbevia.developer.schemas.bibus._3;

public class ParameterCapabilityEnum implements java.io.Serializable {
}
