package com.norbevia.developer.schemas.bibus._3;

public class ParameterValue implements java.io.Serializable {
}
