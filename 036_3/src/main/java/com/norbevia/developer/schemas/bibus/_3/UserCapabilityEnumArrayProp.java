package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityEnumArrayProp implements java.io.Serializable {
}
