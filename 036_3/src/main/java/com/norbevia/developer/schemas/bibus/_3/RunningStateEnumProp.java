package com.norbevia.developer.schemas.bibus._3;

public class RunningStateEnumProp implements java.io.Serializable {
}
