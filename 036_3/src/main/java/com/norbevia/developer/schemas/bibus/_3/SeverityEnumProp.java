package com.norbevia.developer.schemas.bibus._3;

public class SeverityEnumProp implements java.io.Serializable {
}
