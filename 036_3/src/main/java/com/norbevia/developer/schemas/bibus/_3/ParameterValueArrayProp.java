package com.norbevia.developer.schemas.bibus._3;

public class ParameterValueArrayProp implements java.io.Serializable {
}
