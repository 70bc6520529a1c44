package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityEnumProp implements java.io.Serializable {
}
